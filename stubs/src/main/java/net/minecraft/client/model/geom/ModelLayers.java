// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** The game's own model layers that the mod bakes. */
public final class ModelLayers {
    public static final ModelLayerLocation f_171147_ = new ModelLayerLocation(new ResourceLocation("minecraft", "evoker_fangs"), "main");
    public static final ModelLayerLocation f_171209_ = new ModelLayerLocation(new ResourceLocation("minecraft", "vex"), "main");

    private ModelLayers() {
    }
}

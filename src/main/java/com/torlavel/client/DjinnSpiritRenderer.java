/*
 * Renders the spirit with the standard vex model and animation, changing only the texture.
 */
package com.torlavel.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.VexRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Vex;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DjinnSpiritRenderer extends VexRenderer {

    private static final ResourceLocation NORMAL =
            new ResourceLocation("torlavel", "textures/entity/djinn/djinn_spirit.png");
    private static final ResourceLocation CHARGING =
            new ResourceLocation("torlavel", "textures/entity/djinn/djinn_spirit_charging.png");

    public DjinnSpiritRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(Vex vex) {
        // Chosen per frame from the vex's charging flag: the charging texture while it charges,
        // the normal one otherwise.
        return vex.m_34028_() ? CHARGING : NORMAL;
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.VexModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Vex;

/** Draws a vex: full bright, its texture changes while it charges. */
public class VexRenderer extends MobRenderer<Vex, VexModel> {
    private static final ResourceLocation VEX = new ResourceLocation("textures/entity/illager/vex.png");
    private static final ResourceLocation VEX_CHARGING = new ResourceLocation("textures/entity/illager/vex_charging.png");

    public VexRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VexModel(ctx.m_174023_(ModelLayers.f_171209_)), 0.3f);
    }

    @Override
    protected int m_6086_(Vex vex, BlockPos pos) {
        return 15;
    }

    @Override
    public ResourceLocation m_5478_(Vex vex) {
        return vex.m_34028_() ? VEX_CHARGING : VEX;
    }
}

/*
 * Draws the BrisePont with the model above, baked from BrisePontModel.MODEL_LAYER, and adds an
 * EyesLayer that renders a second glow texture over it. Before the normal mob rendering it lowers
 * the pose by an amount that shrinks as the entity's gnawAmount rises.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlavel.entity.BrisePont;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BrisePontRenderer extends MobRenderer<BrisePont, BrisePontModel<BrisePont>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("torlavel", "textures/entity/rift/brise_pont.png");
    private static final RenderType GLOW =
            RenderType.m_110488_(new ResourceLocation("torlavel", "textures/entity/rift/brise_pont_glow.png"));

    public BrisePontRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new BrisePontModel<>(ctx.m_174023_(BrisePontModel.MODEL_LAYER)), 0.8F);
        // The anonymous layer only swaps in the GLOW render type, so the glow texture goes through
        // EyesLayer's own drawing.
        this.m_115326_(new EyesLayer<BrisePont, BrisePontModel<BrisePont>>(this) {
            @Override
            public RenderType m_5708_() { return GLOW; }
        });
    }

    @Override
    protected void m_7523_(BrisePont entity, PoseStack pose, float bob, float rotY, float pt) {
        // Sink the model 2.3px when standing, easing to 0.3px while gnawing (1px = 1/16 block)
        float sink = Mth.m_14179_(entity.gnawAmount(pt), 2.3F, 0.3F);
        // At g 0 this moves the model 2.3/16 ≈ 0.144 block down, and at g 1 it moves 0.3/16 ≈
        // 0.019 block down.
        pose.m_252880_(0.0F, -sink / 16.0F, 0.0F);
        // The translation is applied before delegating, so it affects everything super draws.
        super.m_7523_(entity, pose, bob, rotY, pt);
    }

    @Override
    public ResourceLocation m_5478_(BrisePont entity) { return TEXTURE; }
}

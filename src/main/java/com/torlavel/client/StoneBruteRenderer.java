/*
 * Draws stone brutes with StoneBruteModel, built from the part tree registered under its
 * MODEL_LAYER, over a fixed base texture. It then adds an eyes layer that draws the separate glow
 * texture on top.
 */
package com.torlavel.client;

import com.torlavel.entity.StoneBrute;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renderer for the stone brute, with a glowing eyes layer. */
@OnlyIn(Dist.CLIENT)
public class StoneBruteRenderer extends MobRenderer<StoneBrute, StoneBruteModel<StoneBrute>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("torlavel", "textures/entity/corrupted/stone_brute.png");
    /**
     * Built once from the glow texture and reused for every frame and every brute.
     */
    private static final RenderType GLOW = RenderType.m_110488_(
            new ResourceLocation("torlavel", "textures/entity/corrupted/stone_brute_glow.png"));

    public StoneBruteRenderer(EntityRendererProvider.Context ctx) {
        // Passes 1.1F to MobRenderer as the shadow radius.
        super(ctx, new StoneBruteModel<>(ctx.m_174023_(StoneBruteModel.MODEL_LAYER)), 1.1F);
        // An anonymous EyesLayer whose render type is the static GLOW, so the glow texture is
        // drawn as a second pass over the model.
        this.m_115326_(new EyesLayer<StoneBrute, StoneBruteModel<StoneBrute>>(this) {
            @Override
            public RenderType m_5708_() {
                return GLOW;
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(StoneBrute entity) {
        // The base texture is the same for every brute.
        return TEXTURE;
    }
}

/*
 * Draws the Rootling with a RootlingModel baked from RootlingModel.LAYER and one fixed base
 * texture, plus an extra glow pass; 0.35 is the shadow radius.
 */
package com.torlavel.client;

import com.torlavel.entity.Rootling;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renderer Rootling — texture de base + couche émissive. */
@OnlyIn(Dist.CLIENT)
public class RootlingRenderer extends MobRenderer<Rootling, RootlingModel<Rootling>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("torlavel", "textures/entity/corrupted/rootling.png");
    /**
     * Built once when the class loads and shared by every renderer instance and every frame.
     */
    private static final RenderType GLOW = RenderType.m_110488_(
            new ResourceLocation("torlavel", "textures/entity/corrupted/rootling_glow.png"));

    public RootlingRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new RootlingModel<>(ctx.m_174023_(RootlingModel.LAYER)), 0.35F);
        // Couche émissive = calque séparé rootling_glow.png → ne s'allume que sur les zones peintes.
        this.m_115326_(new EyesLayer<Rootling, RootlingModel<Rootling>>(this) {
            // Overriding the render type points the eyes layer at the separate glow texture
            // instead of the base one.
            @Override public RenderType m_5708_() { return GLOW; }
        });
    }

    @Override
    public ResourceLocation m_5478_(Rootling entity) {
        // Every Rootling gets the same texture; there is no per-entity variant.
        return TEXTURE;
    }
}

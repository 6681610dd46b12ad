/*
 * Draws the djinn with DjinnModel baked from its layer key, its main texture, and a second pass of
 * an eyes texture through an EyesLayer, after shrinking the model slightly each frame.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlavel.entity.Djinn;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DjinnRenderer extends MobRenderer<Djinn, DjinnModel<Djinn>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("torlavel", "textures/entity/djinn/djinn.png");
    /**
     * RenderType eyes draws full-bright, so the eye texture shows regardless of light.
     */
    private static final RenderType EYES = RenderType.m_110488_(
            new ResourceLocation("torlavel", "textures/entity/djinn/djinn_eyes.png"));

    public DjinnRenderer(EntityRendererProvider.Context ctx) {
        // 0.45 is the shadow radius.
        super(ctx, new DjinnModel<>(ctx.m_174023_(DjinnModel.LAYER)), 0.45F);
        this.m_115326_(new EyesLayer<Djinn, DjinnModel<Djinn>>(this) {
            @Override public RenderType m_5708_() { return EYES; }
        });
    }

    @Override
    protected void m_7546_(Djinn djinn, PoseStack pose, float partialTick) {
        // Uniform 15/16 scale applied to the pose before the model is drawn.
        pose.m_85841_(0.9375F, 0.9375F, 0.9375F); // slightly smaller than the model's size
    }

    @Override
    public ResourceLocation m_5478_(Djinn djinn) {
        // The same texture for every djinn; variation comes only from the eyes layer.
        return TEXTURE;
    }
}

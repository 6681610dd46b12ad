/*
 * Draws DjinnFangs with the vanilla evoker fangs model and its own texture, with both visibility
 * and animation driven by fangs.m_36936_(partialTick). When that value is exactly zero the model
 * is skipped. Otherwise the pose is rotated by the entity's m_146908_ value, mirrored, scaled and
 * shifted, the model is animated with the value and drawn once, and the pose is restored. The
 * superclass render call runs in both cases.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlavel.entity.DjinnFangs;

import net.minecraft.client.model.EvokerFangsModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the Djinn's fangs with the vanilla {@link EvokerFangsModel} and the "djinn_fangs" texture.
 * The eruption animation follows {@code warmup} = {@link DjinnFangs#m_36936_}.
 */
@OnlyIn(Dist.CLIENT)
public class DjinnFangsRenderer extends EntityRenderer<DjinnFangs> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("torlavel", "textures/entity/djinn/djinn_fangs.png");

    private final EvokerFangsModel<DjinnFangs> model;

    public DjinnFangsRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new EvokerFangsModel<>(ctx.m_174023_(ModelLayers.f_171147_));
    }

    @Override
    public void m_7392_(DjinnFangs fangs, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float warmup = fangs.m_36936_(partialTick);
        if (warmup != 0.0F) {
            // Scale stays at 2 until warmup passes 0.9, then shrinks linearly to 0 at 1; for
            // example, warmup 0.95 gives 2 × 0.05 / 0.1 = 1.
            float scale = 2.0F;
            if (warmup > 0.9F) {
                scale *= (1.0F - warmup) / 0.1F;
            }
            // Pushing here and popping after drawing keeps the rotation, scales and shift out of
            // the superclass call and out of whatever is drawn next.
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(90.0F - fangs.m_146908_()));
            // The negative x and y factors mirror the model on both axes, and the later 0.5 scale
            // halves everything, so the drawn size is scale × 0.5.
            pose.m_85841_(-scale, -scale, scale);
            pose.m_85837_(0.0D, -0.626D, 0.0D);
            pose.m_85841_(0.5F, 0.5F, 0.5F);
            // Warmup goes in as the model's first animation argument, alongside the entity's
            // m_146908_ and m_146909_ values.
            model.m_6973_(fangs, warmup, 0.0F, 0.0F, fangs.m_146908_(), fangs.m_146909_());
            VertexConsumer consumer = buffers.m_6299_(model.m_103119_(TEXTURE));
            model.m_7695_(pose, consumer, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            pose.m_85849_();
        }
        super.m_7392_(fangs, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(DjinnFangs fangs) {
        return TEXTURE;
    }
}

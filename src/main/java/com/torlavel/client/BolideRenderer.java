/*
 * Draws the bolide model twice per frame, first with a base skin and then with a glow pass, and
 * heat picks both textures. m_5478_ chooses the hot or cool skin, while the added layer draws the
 * model again with the matching glow texture, tinted brighter as heat rises. Both choices use the
 * same cutoff of 0.5. Entities that are not FailleAnimated count as heat 0 and get the cool pair
 * at the dimmest tint.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlavel.entity.FailleAnimated;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the bolide with a hot or cool skin chosen by the entity's heat, plus a
 * fullbright glow layer whose brightness scales with the heat.
 */
@OnlyIn(Dist.CLIENT)
public class BolideRenderer<T extends Mob> extends MobRenderer<T, BolideModel<T>> {
    private static final ResourceLocation HOT = new ResourceLocation("torlavel", "textures/entity/rift/bolide_hot.png");
    private static final ResourceLocation COOL = new ResourceLocation("torlavel", "textures/entity/rift/bolide_cool.png");
    // glow layer textures, drawn fullbright over the base skin
    private static final ResourceLocation HOT_GLOW = new ResourceLocation("torlavel", "textures/entity/rift/bolide_hot_glow.png");
    private static final ResourceLocation COOL_GLOW = new ResourceLocation("torlavel", "textures/entity/rift/bolide_cool_glow.png");

    public BolideRenderer(EntityRendererProvider.Context ctx) {
        // Builds the model from the parts baked under BolideModel.MODEL_LAYER.
        super(ctx, new BolideModel<>(ctx.m_174023_(BolideModel.MODEL_LAYER)), 1.0F);
        this.m_115326_(new RenderLayer<T, BolideModel<T>>(this) {
            @Override
            public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light, T entity,
                                float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                                float netHeadYaw, float headPitch) {
                float heat = entity instanceof FailleAnimated f ? f.failleHeat() : 0.0F;
                // Must use the same 0.5 cutoff as m_5478_ so the glow matches the base skin;
                // changing one without the other pairs a hot skin with a cool glow.
                boolean hot = heat >= 0.5F;
                // fullbright eyes-type layer, tinted brighter as the heat rises
                RenderType rt = RenderType.m_110488_(hot ? HOT_GLOW : COOL_GLOW);
                // The tint runs from 0.55 at heat 0 to 1.0 at heat 1, and heat 0.5 gives 0.775.
                // Nothing clamps heat here, so values outside 0..1 push the tint outside that
                // range.
                float k = 0.55F + 0.45F * heat;
                this.m_117386_().m_7695_(poseStack, buffer.m_6299_(rt), 15728640,
                        OverlayTexture.f_118083_, k, k, k, 1.0F);
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        float heat = entity instanceof FailleAnimated f ? f.failleHeat() : 0.0F;
        // Heat of exactly 0.5 already counts as hot.
        return heat >= 0.5F ? HOT : COOL;
    }
}

/*
 * Renders the mob with ColosseModel, a fixed texture and a shadow radius of 0. An eyes layer draws
 * a second glow texture over the body.
 */
package com.torlavel.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ColosseRenderer<T extends Mob> extends MobRenderer<T, ColosseModel<T>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("torlavel", "textures/entity/rift/colosse.png");
    /**
     * Built once and shared by every renderer instance and the layer below.
     */
    private static final RenderType GLOW = RenderType.m_110488_(
            new ResourceLocation("torlavel", "textures/entity/rift/colosse_glow.png"));

    public ColosseRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ColosseModel<>(ctx.m_174023_(ColosseModel.MODEL_LAYER)), 0f);
        // The anonymous layer only supplies the glow render type.
        this.m_115326_(new EyesLayer<T, ColosseModel<T>>(this) {
            @Override
            public RenderType m_5708_() {
                return GLOW;
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return TEXTURE;
    }
}

/*
 * Draws another mob type with ArchonteModel, one base texture and an EyesLayer whose render type
 * comes from a separate glow texture. It mirrors AncreurRenderer, except that 0 is passed to
 * MobRenderer as the shadow radius.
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
public class ArchonteRenderer<T extends Mob> extends MobRenderer<T, ArchonteModel<T>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("torlavel", "textures/entity/rift/archonte.png");
    /**
     * Created once by RenderType.m_110488_ and shared by every call of the eye layer below.
     */
    private static final RenderType GLOW = RenderType.m_110488_(
            new ResourceLocation("torlavel", "textures/entity/rift/archonte_glow.png"));

    public ArchonteRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ArchonteModel<>(ctx.m_174023_(ArchonteModel.MODEL_LAYER)), 0f);
        this.m_115326_(new EyesLayer<T, ArchonteModel<T>>(this) {
            @Override
            public RenderType m_5708_() {
                return GLOW;
            }
        });
    }
    /**
     * Returns the same TEXTURE for every entity.
     */
    @Override public ResourceLocation m_5478_(T e) { return TEXTURE; }
}

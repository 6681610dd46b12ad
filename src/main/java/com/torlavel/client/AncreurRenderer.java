/*
 * Draws the anchor-carrying mob with AncreurModel, a single texture and an EyesLayer fed from a
 * separate glow texture. The model is built from the part tree returned for
 * AncreurModel.MODEL_LAYER, and 1.1 is passed to MobRenderer as the shadow radius.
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
public class AncreurRenderer<T extends Mob> extends MobRenderer<T, AncreurModel<T>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("torlavel", "textures/entity/rift/ancreur.png");
    /**
     * Built once when the class loads from the glow texture path by RenderType.m_110488_. The eye
     * layer below then returns this same object on every call.
     */
    private static final RenderType GLOW = RenderType.m_110488_(
            new ResourceLocation("torlavel", "textures/entity/rift/ancreur_glow.png"));

    public AncreurRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AncreurModel<>(ctx.m_174023_(AncreurModel.MODEL_LAYER)), 1.1f);
        this.m_115326_(new EyesLayer<T, AncreurModel<T>>(this) {
            @Override
            public RenderType m_5708_() {
                return GLOW;
            }
        });
    }
    /**
     * Every entity of this renderer gets the same TEXTURE, whatever its state.
     */
    @Override public ResourceLocation m_5478_(T e) { return TEXTURE; }
}

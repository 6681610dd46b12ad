/*
 * Draws the mob with a DevoreurModel baked from the context's DevoreurModel.MODEL_LAYER and
 * textured with TEXTURE, then adds one EyesLayer whose render type is GLOW, so the glow texture is
 * drawn as a second pass over the body. The shadow radius given to the superclass is 0, so no
 * shadow is drawn.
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

/**
 * Renders the Dévoreur with its base texture and a full-bright glow layer on top.
 */
@OnlyIn(Dist.CLIENT)
public class DevoreurRenderer<T extends Mob> extends MobRenderer<T, DevoreurModel<T>> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("torlavel",
            "textures/entity/rift/devoreur.png");
    /**
     * Built once when the class loads and shared by every renderer instance; the anonymous layer
     * below returns this same object on each call.
     */
    private static final RenderType GLOW = RenderType.m_110488_(new ResourceLocation("torlavel",
            "textures/entity/rift/devoreur_glow.png"));

    public DevoreurRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DevoreurModel<>(ctx.m_174023_(DevoreurModel.MODEL_LAYER)), 0f);
        // glow texture drawn as an eyes layer, unaffected by lighting
        this.m_115326_(new EyesLayer<T, DevoreurModel<T>>(this) {
            @Override public RenderType m_5708_() { return GLOW; }
        });
    }

    /**
     * Ignores the entity's state, so every instance draws with the same base texture.
     */
    @Override
    public ResourceLocation m_5478_(T entity) {
        return TEXTURE;
    }
}

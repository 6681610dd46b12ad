/*
 * Draws the Néant-tide with the model baked from NeantideModel.MODEL_LAYER, a 0.5 shadow radius
 * and one base texture for every instance. An extra layer then draws the same model again with the
 * glow texture through an eyes-style render type.
 */
package com.torlavel.client;

import com.torlavel.entity.Neantide;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Rendu du Néant-tide : corps texturé + lueur en full-bright via
 * {@link #GLOW} (EyesLayer).
 */
@OnlyIn(Dist.CLIENT)
public class NeantideRenderer extends MobRenderer<Neantide, NeantideModel<Neantide>> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("torlavel",
            "textures/entity/void/neantide.png");
    /**
     * Built once per class and returned by the glow layer for every entity it draws.
     */
    private static final RenderType GLOW = RenderType.m_110488_(
            new ResourceLocation("torlavel", "textures/entity/void/neantide_glow.png"));

    public NeantideRenderer(EntityRendererProvider.Context ctx) {
        // The model is built from the part tree baked for MODEL_LAYER; 0.5 is the shadow radius.
        super(ctx, new NeantideModel<>(ctx.m_174023_(NeantideModel.MODEL_LAYER)), 0.5F);
        // Couche lueur rendue sans tenir compte de la lumière ambiante.
        m_115326_(new EyesLayer<Neantide, NeantideModel<Neantide>>(this) {
            @Override
            public RenderType m_5708_() {
                return GLOW;
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(Neantide entity) {
        // The same texture for every entity, whatever its state.
        return TEXTURE;
    }
}

/*
 * Draws the mob with a GeodonModel built from MODEL_LAYER, using one fixed base texture plus an
 * EyesLayer that renders a separate glow texture through GLOW.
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
public class GeodonRenderer<T extends Mob> extends MobRenderer<T, GeodonModel<T>> {
	private static final ResourceLocation TEXTURE =
			new ResourceLocation("torlavel", "textures/entity/rift/geodon.png");
	/**
	 * Built once from the glow texture and handed to the eyes layer below.
	 */
	private static final RenderType GLOW =
			RenderType.m_110488_(new ResourceLocation("torlavel", "textures/entity/rift/geodon_glow.png"));

	public GeodonRenderer(EntityRendererProvider.Context ctx) {
		// The model is built from whatever ctx returns for GeodonModel.MODEL_LAYER; 1.0F is the
		// shadow radius.
		super(ctx, new GeodonModel<>(ctx.m_174023_(GeodonModel.MODEL_LAYER)), 1.0F);
		// Anonymous EyesLayer whose only change is to return GLOW.
		m_115326_(new EyesLayer<T, GeodonModel<T>>(this) {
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

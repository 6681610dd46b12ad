/*
 * Three renderer subclasses that each move the pose stack down by a fixed amount before delegating
 * to their base renderer, so the whole model is drawn lower.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renderers des formes Geodon / Ancreur / Bolide : le modele est descendu d'un
 * decalage fixe avant le rendu de base, pour que le bas du modele touche le sol.
 */
@OnlyIn(Dist.CLIENT)
public final class FailleRenderers {
    private FailleRenderers() {}

    static final float GEODON_DROP = 0.25f;
    /**
     * Block units in sixteenths: 4/16, 7.5/16 and 1/16.
     */
    static final float ANCREUR_DROP = 0.46875f;
    static final float BOLIDE_DROP = 0.0625f;

    public static class Geodon extends GeodonRenderer<com.torlavel.entity.Geodon> {
        public Geodon(EntityRendererProvider.Context ctx) { super(ctx); }

        @Override
        protected void m_7523_(com.torlavel.entity.Geodon e, PoseStack ps,
                               float age, float yaw, float pt) {
            // Translating before the super call shifts everything the base renderer then draws.
            ps.m_252880_(0.0F, -GEODON_DROP, 0.0F);
            super.m_7523_(e, ps, age, yaw, pt);
        }
    }

    public static class Ancreur extends AncreurRenderer<com.torlavel.entity.Ancreur> {
        public Ancreur(EntityRendererProvider.Context ctx) { super(ctx); }

        @Override
        protected void m_7523_(com.torlavel.entity.Ancreur e, PoseStack ps,
                               float age, float yaw, float pt) {
            ps.m_252880_(0.0F, -ANCREUR_DROP, 0.0F);
            super.m_7523_(e, ps, age, yaw, pt);
        }
    }

    public static class Bolide extends BolideRenderer<com.torlavel.entity.Bolide> {
        public Bolide(EntityRendererProvider.Context ctx) { super(ctx); }

        @Override
        protected void m_7523_(com.torlavel.entity.Bolide e, PoseStack ps,
                               float age, float yaw, float pt) {
            ps.m_252880_(0.0F, -BOLIDE_DROP, 0.0F);
            super.m_7523_(e, ps, age, yaw, pt);
        }
    }
}

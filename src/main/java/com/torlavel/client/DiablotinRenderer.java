/*
 * Draws a Vex with the vanilla VexModel and textures, but wraps the buffer source on each render
 * call so that every vertex consumer the model asks for is a Tinted wrapper that multiplies the
 * incoming colour channels by this renderer's R, G and B. m_6086_ fixes the light value at 15, and
 * m_5478_ switches to the charging texture while vex.m_34028_() is true. The tone is set once, in
 * the constructor, for each renderer instance.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.VexModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Vex;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders a Vex with the vanilla {@link VexModel} and textures, with every vertex colour tinted by
 * a per-renderer tone and drawn fullbright.
 */
@OnlyIn(Dist.CLIENT)
public class DiablotinRenderer extends MobRenderer<Vex, VexModel> {

    /** Vanilla vex textures. */
    private static final ResourceLocation VEX = new ResourceLocation("textures/entity/illager/vex.png");
    private static final ResourceLocation VEX_CHARGING = new ResourceLocation("textures/entity/illager/vex_charging.png");

    /**
     * Channel multipliers copied into each Tinted wrapper; with the defaults 1.0, 0.32 and 0.18, a
     * white vertex (255, 255, 255) comes out as (255, 81, 45).
     */
    private final float R;
    private final float G;
    private final float B;

    /** Default fiery orange-red tint. */
    public DiablotinRenderer(EntityRendererProvider.Context ctx) {
        this(ctx, 1.0F, 0.32F, 0.18F);
    }

    /** Tinting base ; each vertex colour is scaled by (r, g, b). */
    public DiablotinRenderer(EntityRendererProvider.Context ctx, float r, float g, float b) {
        super(ctx, new VexModel(ctx.m_174023_(ModelLayers.f_171209_)), 0.3f);
        this.R = r;
        this.G = g;
        this.B = b;
    }

    @Override
    public ResourceLocation m_5478_(Vex vex) {
        return vex.m_34028_() ? VEX_CHARGING : VEX;
    }

    @Override
    protected int m_6086_(Vex vex, BlockPos pos) {
        return 15; // fullbright
    }

    @Override
    public void m_7392_(Vex vex, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // A new wrapping source is made on every call, and it wraps whatever consumer buffers
        // returns for each requested render type, so everything super draws through it gets the
        // tint while the caller's buffers object is left as it was.
        MultiBufferSource tint = rt -> new Tinted(buffers.m_6299_(rt), R, G, B);
        super.m_7392_(vex, yaw, partialTick, pose, tint, light);
    }

    /** Scales the colour the model writes by this instance's tone. */
    private static final class Tinted implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float R;
        private final float G;
        private final float B;

        Tinted(VertexConsumer delegate, float r, float g, float b) {
            this.delegate = delegate;
            this.R = r;
            this.G = g;
            this.B = b;
        }

        /**
         * Each forwarding method returns this wrapper rather than the delegate's return value, so
         * later calls in a chain still pass through the tint.
         */
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) { delegate.m_5483_(x, y, z); return this; }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // The int casts truncate: green 200 with G at 0.32 gives (int) 64.0 = 64, and 255
            // gives 81. Alpha is passed through unscaled.
            delegate.m_6122_((int) (r * R), (int) (g * G), (int) (b * B), a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) { delegate.m_7421_(u, v); return this; }

        @Override
        public VertexConsumer m_7122_(int u, int v) { delegate.m_7122_(u, v); return this; }

        @Override
        public VertexConsumer m_7120_(int u, int v) { delegate.m_7120_(u, v); return this; }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) { delegate.m_5601_(x, y, z); return this; }

        @Override public void m_5752_() { delegate.m_5752_(); }
        /**
         * Scales its colour arguments the same way as m_6122_, so colour set through either path
         * gets the tone; m_5752_ and m_141991_ only delegate.
         */
        @Override public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_((int) (r * R), (int) (g * G), (int) (b * B), a);
        }
        @Override public void m_141991_() { delegate.m_141991_(); }
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/** Draws a living entity with its model and layers (nothing is drawn here). */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context ctx, M model, float shadowRadius) {
        super(ctx);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /** Posts RenderLivingEvent.Pre; a cancelled event skips the (empty) drawing. */
    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack ps, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<T, M>(entity))) return;
        ps.m_85836_();
        m_7523_(entity, ps, entity.f_19797_ + partialTick, entity.m_146908_(), partialTick);
        m_7546_(entity, ps, partialTick);
        ps.m_85849_();
    }

    /** Turns the model to the entity's body yaw (degrees). */
    protected void m_7523_(T entity, PoseStack ps, float ageInTicks, float yaw, float partialTick) {
        ps.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
    }

    /** Scales the model before drawing: nothing by default. */
    protected void m_7546_(T entity, PoseStack ps, float partialTick) {
    }
}

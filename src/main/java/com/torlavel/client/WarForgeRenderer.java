package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.torlavel.warforge.WarForgeBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Dibuja el ítem de la forja sobre el bloque, con pose según la fase: en reposo flota y gira lento; en la fase 2
 *  queda quieto, tumbado y a plena luz con sacudidas en los golpes; en la fase 3 sube girando rápido y luego baja. */
@OnlyIn(Dist.CLIENT)
public class WarForgeRenderer implements BlockEntityRenderer<WarForgeBlockEntity> {
    public WarForgeRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(WarForgeBlockEntity be, float pt, PoseStack pose, MultiBufferSource buf, int light, int overlay) {
        ItemStack st = be.display();
        // Nothing is drawn for an empty stack or while the block entity has no level.
        if (st.m_41619_() || be.m_58904_() == null) return;
        // Game time plus the partial tick gives smooth motion between ticks.
        float now = be.m_58904_().m_46467_() + pt;
        // Ticks since the current phase began; the phase timings below are measured from this.
        float t = (float) (be.m_58904_().m_46467_() - be.phaseStart()) + pt;
        double y = 1.3; float spin = now * 2.0f; int lt = light;
        switch (be.phase()) {
            case 2 -> {                                                    // quieto y tumbado; sacude en cada golpe
                y = 1.27;
                // Fixed light replaces the block light passed in.
                spin = 90.0f; lt = 15728880;
                for (int h : new int[]{6, 16, 26}) {
                    // There are three hits, at ticks 6, 16 and 26. Each hit shakes by up to 0.04
                    // for 3 ticks.
                    if (t >= h && t < h + 3) y += 0.04 * Math.sin((t - h) * 6.0f);
                }
            }
            case 3 -> {                                                    // sube girando rápido y después vuelve a bajar
                // The item rises 0.40 over ticks 0-10 and holds until tick 28. It is back down by
                // tick 40.
                float k = Math.min(1f, t / 10f);
                float back = Math.max(0f, (t - 28f) / 12f);
                y = 1.3 + 0.40 * k - 0.40 * Math.min(1f, back);
                spin = now * 14.0f; lt = 15728880;
            }
            default -> y = 1.3 + 0.10 * Math.sin(now * 0.08);              // flota + gira lento
        }
        pose.m_85836_();
        pose.m_85837_(0.5, y, 0.5);
        // Spin is applied before the tilt, so in phase 2 the tilt axis is already turned 90
        // degrees.
        pose.m_252781_(Axis.f_252436_.m_252977_(spin));                     // GIRA
        if (be.phase() == 2) pose.m_252781_(Axis.f_252529_.m_252977_(90f));   // tumbado en la fase 2
        // Scaling comes last so the translation stays in block units.
        pose.m_85841_(0.6f, 0.6f, 0.6f);
        Minecraft.m_91087_().m_91291_().m_269128_(st, ItemDisplayContext.FIXED, lt, OverlayTexture.f_118083_, pose, buf, be.m_58904_(), 0);
        pose.m_85849_();
    }
}

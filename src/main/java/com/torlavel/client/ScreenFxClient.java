/*
 * Turns each ScreenFxPacket into client effects that share static state. onPacket sets a flash
 * colour and length, a shake strength and length, and a heart start stamp. onTick counts the flash
 * and shake ticks down once per client tick, and onCamera and onGui subtract the partial tick from
 * what is left so both effects fade smoothly to zero. drawHeart runs first inside onGui and times
 * itself from the stamp, not from ticks.
 */
package com.torlavel.client;

import com.torlavel.network.ScreenFxPacket;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 客户端屏幕特效接收端（收 {@link ScreenFxPacket}）。
 *  闪屏 + 相机抖动 + HUD 心跳图标——抖动挂 ComputeCameraAngles、
 *  闪屏与图标挂 RenderGuiEvent.Post。 */
@Mod.EventBusSubscriber(modid = "torlavel", value = Dist.CLIENT)
public final class ScreenFxClient {
    private ScreenFxClient() {}

    /**
     * flashLeft and shakeLeft count down to zero, while flashTotal and shakeTotal keep the
     * starting counts that the fades divide by.
     */
    private static int flashColor = 0, flashTotal = 0, flashLeft;
    private static float shake = 0;
    private static int shakeTotal = 0;
    private static int shakeLeft;
    /** 心跳图标：记时起点（0=无）。 */
    private static long heartAt = 0L;
    private static final long HEART_MS = 1300L, HEART_APPROACH_MS = 700L;

    public static void onPacket(ScreenFxPacket p) {
        if (p.icon == 1) heartAt = Util.m_137550_();
        if (p.flashColor != 0) {
            flashColor = p.flashColor;
            // Math.max(1, …) keeps the divisor in onGui above zero when a packet carries zero
            // ticks.
            flashTotal = flashLeft = Math.max(1, p.ticks);
        }
        // 仅当新抖动不弱于当前剩余强度时才覆盖
        if (p.shake > 0f && (shakeLeft <= 0 || p.shake >= shake * shakeLeft / Math.max(1f, shakeTotal))) {
            shake = p.shake;
            shakeTotal = shakeLeft = Math.max(1, p.ticks);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (flashLeft > 0) flashLeft--;
        if (shakeLeft > 0) shakeLeft--;
    }

    /** 相机抖动：叠加在渲染视角上；多频正弦，随剩余时长衰减，暂停时不抖。 */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles ev) {
        if (shakeLeft <= 0 || Minecraft.m_91087_().m_91104_()) return;
        double t = (Minecraft.m_91087_().f_91073_ != null
                ? Minecraft.m_91087_().f_91073_.m_46467_() + ev.getPartialTick() : 0D);
        // k falls linearly from shake to zero. With shake 1, shakeTotal 10, shakeLeft 5 and
        // partial tick 0.5, k is 0.45, so yaw moves by at most 1.4 × 0.45 = 0.63.
        float k = shake * Math.max(0f, (shakeLeft - (float) ev.getPartialTick()) / shakeTotal);
        ev.setYaw(ev.getYaw() + (float) Math.sin(t * 2.7D) * 1.4f * k);
        ev.setPitch(ev.getPitch() + (float) Math.sin(t * 3.3D + 1.7D) * 1.4f * k);
        ev.setRoll(ev.getRoll() + (float) Math.sin(t * 2.1D + 0.6D) * 2.0f * k);
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post ev) {
        drawHeart(ev);
        if (flashLeft <= 0) return;
        float k = Math.max(0f, (flashLeft - ev.getPartialTick()) / (float) flashTotal);
        // The packet colour's own alpha is scaled: alpha 0x80 with 5 of 10 ticks left and partial
        // tick 0 gives 64, which is then joined with the colour's RGB.
        int a = (int) (((flashColor >>> 24) & 0xff) * k);
        if (a <= 0) return;
        int w = ev.getWindow().m_85445_(), h = ev.getWindow().m_85446_();
        ev.getGuiGraphics().m_280509_(0, 0, w, h, (a << 24) | (flashColor & 0xffffff));
    }

    /** 心跳图标：从屏幕中央放大，沿弧线飞向左上角并缩小，落位后闪一圈红环淡出。 */
    private static void drawHeart(RenderGuiEvent.Post ev) {
        if (heartAt == 0L) return;
        long t = Util.m_137550_() - heartAt;
        long total = HEART_MS;
        if (t > total) { heartAt = 0L; return; }
        GuiGraphics g = ev.getGuiGraphics();
        int w = ev.getWindow().m_85445_(), h = ev.getWindow().m_85446_();
        float sx = w / 2f, sy = h / 2f - 20f;
        float tx = 14f, ty = 55 + (ConquestHud.bottom() > 0 ? 0 : 0); // 终点
        float x, y, s;
        if (t < 350L) {                                  // 放大 + 起飞
            float k = t / 350f;
            x = sx; y = sy - k * 6f; s = 0.5f + k * 2.5f;
        } else if (t < 350L + HEART_APPROACH_MS) {       // 飞向终点并缩小（正弦弧线）
            float k = (t - 350L) / (float) HEART_APPROACH_MS;
            // Smoothstep eases the flight in and out. At k 0.5 the term sin(π/2) lifts the icon a
            // full 40 above the straight path, and s is 2.
            k = k * k * (3f - 2f * k);
            x = sx + (tx - sx) * k;
            y = sy - 6f + (ty - sy + 6f) * k - (float) Math.sin(k * Math.PI) * 40f;
            s = 3f - 2f * k;
        } else {                                         // 落位后闪一圈红环淡出
            // k runs from 0 to 1 over the last 250 of HEART_MS, so the ring radius grows from 4 to
            // 14 while alpha drops from 200 to 0.
            float k = (t - 350L - HEART_APPROACH_MS) / (float) (total - 350L - HEART_APPROACH_MS);
            int r = (int) (4 + k * 10);
            int a = (int) (200 * (1f - k));
            int col = (a << 24) | 0xEB5A5A;
            // Four strips, each one pixel thick, form the square outline.
            g.m_280509_((int) tx - r, (int) ty - r, (int) tx + r, (int) ty - r + 1, col);
            g.m_280509_((int) tx - r, (int) ty + r - 1, (int) tx + r, (int) ty + r, col);
            g.m_280509_((int) tx - r, (int) ty - r, (int) tx - r + 1, (int) ty + r, col);
            g.m_280509_((int) tx + r - 1, (int) ty - r, (int) tx + r, (int) ty + r, col);
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 400f);
        g.m_280168_().m_85841_(s, s, 1f);
        com.torlavel.client.ConquestHudKit.icon(g, "icon_heart", -4f, -4f, 0xEB5A5A);
        g.m_280168_().m_85849_();
    }
}

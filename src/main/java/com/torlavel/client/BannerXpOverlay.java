/*
 * Animates a banner XP gain in a panel that slides down from the top edge of the screen. show()
 * stores the banner, the XP range and the start time in static fields. onGui runs after each GUI
 * render and reads them: the panel slides in over 400 ms, the XP fills from `from` to `to` over
 * the next 3200 ms, and the panel is hidden after 9000 ms. During the fill, the animated XP is
 * compared with lastLevel and lastStars, so each level or star crossed sets flashAt once and plays
 * a sound; that flash drives the rim glow, the bar flash, the level-up line and the panel wash.
 */
package com.torlavel.client;

import com.torlavel.horde.conquest.BannerDesign;
import com.torlavel.horde.conquest.ConquestBanner;
import com.torlavel.horde.conquest.ConquestProfile;
import com.torlavel.i18n.WSLang;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Banner XP panel that slides down from the top of the screen: the banner,
 * an animated XP fill, and a flash with a sound whenever a level or star is
 * crossed.
 */
@Mod.EventBusSubscriber(modid = "torlavel", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BannerXpOverlay {

    /**
     * All in milliseconds: the slide-in time, the fill time that follows it, and the total time on
     * screen, of which the last 500 are the slide-out.
     */
    private static final long IN = 400, FILL = 3200, TOTAL = 9000;

    private static int banner = -1;
    private static int from, to, lastLevel, lastStars;
    private static BannerDesign design;
    private static long start, flashAt;

    private BannerXpOverlay() {}

    public static void show(int banner, int from, int to, BannerDesign design) {
        BannerXpOverlay.design = design;
        // An out-of-range banner index or a gain that is not positive leaves the current animation
        // running.
        if (banner < 0 || banner >= ConquestBanner.values().length || to <= from) return;
        BannerXpOverlay.banner = banner;
        BannerXpOverlay.from = from;
        BannerXpOverlay.to = to;
        BannerXpOverlay.start = Util.m_137550_();
        // The baselines come from the starting XP, so only thresholds crossed during this fill
        // will flash.
        BannerXpOverlay.lastLevel = ConquestProfile.levelFor(from);
        BannerXpOverlay.lastStars = ConquestProfile.starsFor(from);
        flashAt = 0;
    }

    private static float smooth(float k) {
        k = Math.max(0, Math.min(1, k));
        // Smoothstep on a clamped input: an input of 0.25 gives 0.0625 × 2.5 = 0.15625.
        return k * k * (3 - 2 * k);
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post ev) {
        if (banner < 0) return;
        Minecraft mc = Minecraft.m_91087_();
        long t = Util.m_137550_() - start;
        // Once t passes TOTAL the animation ends; while mc.f_91066_.f_92062_ is set nothing is
        // drawn, but the clock keeps running.
        if (t > TOTAL || mc.f_91066_.f_92062_) {
            if (t > TOTAL) banner = -1;
            return;
        }
        GuiGraphics g = ev.getGuiGraphics();
        Font font = mc.f_91062_;
        ConquestBanner b = ConquestBanner.values()[banner];
        int sw = ev.getWindow().m_85445_();

        // slide in / hold / slide out
        float slide = smooth(t / (float) IN) * (1 - smooth((t - TOTAL + 500) / 500f));
        int w = 236, h = 62;
        int x = (sw - w) / 2;
        // At slide 0 the panel sits at -62, fully above the screen; at slide 1 its top is at 24.
        int y = (int) (-h + (h + 24) * slide);

        // The fill only starts after the slide-in: at t = 2000 the input is 1600 / 3200 = 0.5, so
        // xp is halfway from `from` to `to`.
        float k = smooth((t - IN) / (float) FILL);
        int xp = (int) (from + (to - from) * k);
        int lv = ConquestProfile.levelFor(xp);
        if (lv > lastLevel) {
            lastLevel = lv;
            flashAt = Util.m_137550_();
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12496_, 1.0F, 0.8F));
        }
        // Before any crossing, the flash is treated as long past, so no flash effect is drawn.
        long sinceFlash = flashAt == 0 ? 99999 : Util.m_137550_() - flashAt;

        ConquestHudKit.panel(g, x, y, w, h);

        // -- banner, bobbing gently --
        float sc = 0.6f;
        int bx = x + 8, byy = y + 6 + (int) Math.round(Math.sin(t / 380.0) * 2);
        int bw = Math.round(BannerArt.W * sc), bh = Math.round(BannerArt.H * sc);
        // gold rim flash after a level or star is crossed
        if (sinceFlash < 1500) {
            int a = (int) ((1 - sinceFlash / 1500f) * 200);
            g.m_280509_(bx - 3, byy - 3, bx + bw + 3, byy + bh + 1, (a << 24) | 0xE8BE60);
        }
        BannerArt.draw(g, b, design, ConquestProfile.rankFor(xp), bx, byy, sc,
                BannerArt.time(0), false);

        int tx = x + 46;
        String name = WSLang.t("conquest.banner." + b.id).toUpperCase(Locale.ROOT);
        ConquestHudKit.drawMid(g, font, name, ConquestHudKit.CINZEL, tx, y + 12, 0xE8BE60, true, 1.1f);
        String lv2 = WSLang.t("conquest.banner.level", lv);
        // a new star also flashes and plays the sound
        if (ConquestProfile.starsFor(xp) > lastStars) {
            // Stars use a higher pitch (1.3) than levels (0.8).
            lastStars = ConquestProfile.starsFor(xp);
            flashAt = Util.m_137550_();
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12496_, 1.0F, 1.3F));
        }
        ConquestHudKit.drawMid(g, font, lv2, ConquestHudKit.INTER_BOLD,
                x + w - 10 - ConquestHudKit.width(font, lv2, ConquestHudKit.INTER_BOLD),
                y + 12, 0xEEE8DE, true, 1);

        // -- XP bar; past level 10 it tracks progress to the next star --
        int cur = ConquestProfile.XP[lv - 1];
        // Below level 10 the bar runs between this level's threshold and the next: with 100 and
        // 250 as thresholds and xp at 175, prog is 0.5.
        int next = lv >= 10 ? cur : ConquestProfile.XP[lv];
        float prog = lv >= 10 ? 1 : (float) (xp - cur) / Math.max(1, next - cur);
        int stars = ConquestProfile.starsFor(xp);
        // From level 10 the bar runs toward the next star, starting from XP[9] for the first star;
        // at five stars it stays full.
        if (lv >= 10 && stars < 5) {
            cur = stars == 0 ? ConquestProfile.XP[9] : ConquestProfile.STAR_XP[stars - 1];
            next = ConquestProfile.STAR_XP[stars];
            prog = (float) (xp - cur) / Math.max(1, next - cur);
        }
        float px = tx, py = y + 22, pw = (float) (w - 56);
        ConquestHudKit.fill(g, px, py, px + pw, py + 5, 0xFF282C38);
        ConquestHudKit.fill(g, px, py, px + pw * prog, py + 5,
                0xFF000000 | (sinceFlash < 400 ? 0xFFFFFF : 0x3FC8C0));

        String gain = "+" + (to - from) + " XP"
                + (lv >= 10 && stars >= 5 ? "" : "   " + xp + " / " + next)
                + (lv >= 10 ? "   §e" + "★".repeat(stars) : "");
        ConquestHudKit.drawMid(g, font, gain, ConquestHudKit.INTER, tx, y + 34, 0x969CAC, false, 1);

        // level-up banner line
        if (flashAt != 0) {
            // The line shrinks from 1.25× to normal size over 250 ms, and it shows lastLevel even
            // when the flash came from a star.
            float a = Math.min(1, sinceFlash / 250f);
            String up = WSLang.t("conquest.banner.levelup", lastLevel);
            ConquestHudKit.drawMid(g, font, up, ConquestHudKit.CINZEL, tx, y + 46,
                    0xE8BE60, true, 1.0f + 0.25f * (1 - a));
            String rw = ConquestBannerScreen.rewardAt(lastLevel);
            if (rw != null) {
                // The reward text is only ever scaled down, never up, so that it fits before the
                // panel's right margin.
                ConquestHudKit.drawMid(g, font, rw, ConquestHudKit.INTER,
                        tx + ConquestHudKit.width(font, up, ConquestHudKit.CINZEL) + 8,
                        y + 46, 0xEEE8DE, false,
                        Math.min(1, (x + w - 10 - tx - ConquestHudKit.width(font, up, ConquestHudKit.CINZEL) - 8)
                                / Math.max(1f, ConquestHudKit.width(font, rw, ConquestHudKit.INTER))));
            }
        }
        // whole-panel warm wash on the crossing frame
        if (sinceFlash < 300) {
            int a = (int) ((1 - sinceFlash / 300f) * 120);
            g.m_280509_(x, y, x + w, y + h, (a << 24) | 0xFFE9A0);
        }
    }
}

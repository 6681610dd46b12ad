/*
 * Draws a top-left HUD panel from the latest `ConquestHudPacket`. The panel shows a title, the
 * objective text, a ten-segment progress bar, and a status row with lives, relief and loot.
 * `receive` stores the packet, or null when the packet says hide, together with its arrival time.
 * `render` draws only while that packet is under 3 s old, the HUD is shown and a player exists.
 * Each call to `render` updates `bottom`, so other overlays can stack below the panel or use the
 * top when it reads 0.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.ConquestHudPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/** Conquest status panel anchored top-left; all drawing goes through ConquestHudKit. */
@OnlyIn(Dist.CLIENT)
public final class ConquestHud implements IGuiOverlay {
    public static final ConquestHud INSTANCE = new ConquestHud();
    private ConquestHud() {}

    private static final int WIDTH = 178;

    // Data older than 3 s is treated as hidden.
    private static ConquestHudPacket data;
    private static long at;
    private static int bottom; // bottom y (px) of the last drawn panel; 0 = hidden
    public static void receive(ConquestHudPacket p) {
        // A hide packet clears the data at once instead of waiting for it to go stale.
        data = p.show ? p : null;
        at = System.currentTimeMillis();
    }

    /** Bottom edge (px) of the last drawn panel, 0 if hidden — for stacking
     *  overlays under it. */
    public static int bottom() { return bottom; }

    private static boolean visible() {
        // The server must keep sending packets. If none arrives for 3 s, the panel disappears.
        return data != null && System.currentTimeMillis() - at < 3000L;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenW, int screenH) {
        Minecraft mc = Minecraft.m_91087_();
        // `bottom` is reset to 0 on every early exit, so stacked overlays move up whenever the
        // panel is not drawn.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || !visible()) { bottom = 0; return; }
        Font font = mc.f_91062_;
        // The field is read once, so every row of this frame uses the same packet.
        ConquestHudPacket d = data;

        final int x = 4, y = 4;
        // Objective wraps to at most 3 lines.
        List<FormattedCharSequence> obj =
                font.m_92923_(ConquestHudKit.text(d.objective, ConquestHudKit.INTER_BOLD), WIDTH - 28);
        // Empty text still counts as one line, so `extra` never goes negative.
        if (obj.isEmpty()) obj = List.of(FormattedCharSequence.f_13691_);
        if (obj.size() > 3) obj = obj.subList(0, 3);
        // Each extra objective line pushes everything below it down 10 px. Three lines give
        // `extra` = 20 and a panel height of 90.
        int extra = (obj.size() - 1) * 10;
        int h = 70 + extra;

        ConquestHudKit.panel(g, x, y, WIDTH, h);

        // ── Header: sprite shield + Cinzel title ≤ 1.35x inside the width ──
        ConquestHudKit.icon(g, "icon_banner", x + 7, y + 6, ConquestHudKit.GOLD);
        String title = d.title.toUpperCase(Locale.ROOT);
        // The title shrinks to fit the 150 px space and never grows past 1.35. A 200 px title gets
        // a scale of 0.75. `Math.max(1, …)` guards against an empty title.
        float ts = Math.min(1.35f, (WIDTH - 28) / (float) Math.max(1, ConquestHudKit.width(font, title, ConquestHudKit.CINZEL)));
        ConquestHudKit.drawMid(g, font, title, ConquestHudKit.CINZEL, x + 20, y + 11, ConquestHudKit.GOLD, true, ts);

        // Separator at 60% opacity.
        ConquestHudKit.blit(g, ConquestHudKit.tex("separator"), x + 7, y + 17, WIDTH - 14, 1, 128, 2, ConquestHudKit.TEAL, 0.6f);

        // ── Objective row (icon centered on line 1) ──
        int col = d.state == 1 ? ConquestHudKit.GREEN : d.state == 2 ? ConquestHudKit.RED : ConquestHudKit.GOLD;
        ConquestHudKit.icon(g, "icon_target", x + 7, y + 22, col);
        int ty = y + 25;
        for (var line : obj) {
            g.m_280649_(font, line, x + 20, ty, 0xFF000000 | ConquestHudKit.TEXT, true);
            ty += 10;
        }

        // ── 10-segment progress bar (state-colored; numbers only when objective has a count) ──
        float bx = x + 20, by = y + 35 + extra;
        // The bar is 128 px wide with nine 1 px gaps, so each segment is (128 − 9) / 10 = 11.9 px.
        float bw = WIDTH - 50, seg = (bw - 9) / 10f;
        float prog = d.progress();
        for (int k = 0; k < 10; k++) {
            float sx = bx + k * (seg + 1);
            ConquestHudKit.fill(g, sx, by, sx + seg, by + 4,
                    k / 10f < prog ? 0xFF000000 | col : -14144456);
        }
        if (d.max > 0)
            ConquestHudKit.drawMid(g, font, d.cur + " / " + d.max, ConquestHudKit.INTER, x + WIDTH - 26, by + 2,
                    ConquestHudKit.GREY, false, 1f);

        // ── Status row: up to 6 heart sprites or a single one; lives text; relief; loot ──
        int ly = y + 47 + extra;
        float lx = x + 7, mid = ly + 7; // text vertical middle
        if (d.down) {
            ConquestHudKit.icon(g, "icon_heart_o", lx, ly + 3, ConquestHudKit.GREY);
            lx += 13;
            lx += ConquestHudKit.drawMid(g, font, WSLang.t("conquest.hud.down"), ConquestHudKit.INTER_BOLD, lx, mid, 16750230, true, 1f);
        } else {
            // Using the larger value means lives above `maxLives` still get a heart each.
            int max = Math.max(d.maxLives, d.lives);
            // Up to six hearts are drawn 11 px apart. Beyond that, a single heart stands in and
            // the count is shown only as text.
            if (max <= 6) {
                for (int k = 0; k < max; k++)
                    ConquestHudKit.icon(g, k < d.lives ? "icon_heart" : "icon_heart_o",
                            lx + k * 11, ly + 3, k < d.lives ? ConquestHudKit.RED : ConquestHudKit.GREY);
                lx += max * 11 + 2;
            } else {
                ConquestHudKit.icon(g, "icon_heart", lx, ly + 3, ConquestHudKit.RED);
                lx += 13;
            }
            lx += ConquestHudKit.drawMid(g, font, d.lives + " / " + d.maxLives, ConquestHudKit.INTER_BOLD, lx, mid, 16750230, true, 1f);
            if (d.relief > 0)
                lx += 3 + ConquestHudKit.drawMid(g, font, WSLang.t("conquest.hud3.relief", d.relief),
                        ConquestHudKit.INTER_BOLD, lx + 3, mid, ConquestHudKit.TEAL, true, 1f);
        }
        // Label texts are dropped where they would overlap the next cluster.
        float lootX = Math.max(x + WIDTH - 80, lx + 8);
        // The lives label is drawn only if it ends at least 4 px before the loot column.
        if (lx + 5 + ConquestHudKit.width(font, WSLang.t("conquest.hud3.lives"), ConquestHudKit.INTER) <= x + WIDTH - 80 - 4)
            ConquestHudKit.drawMid(g, font, WSLang.t("conquest.hud3.lives"), ConquestHudKit.INTER, lx + 5, mid, ConquestHudKit.GREY, false, 1f);
        ConquestHudKit.icon(g, "icon_seal", lootX, ly + 2, ConquestHudKit.GOLD);
        float px = lootX + 13;
        px += ConquestHudKit.drawMid(g, font, d.loot + " PR", ConquestHudKit.INTER_BOLD, px, mid, ConquestHudKit.GOLD, true, 1f);
        // The loot label is drawn only if it ends within 3 px of the panel's right edge.
        if (px + 5 + ConquestHudKit.width(font, WSLang.t("conquest.hud3.loot"), ConquestHudKit.INTER) <= x + WIDTH - 3)
            ConquestHudKit.drawMid(g, font, WSLang.t("conquest.hud3.loot"), ConquestHudKit.INTER, px + 5, mid, ConquestHudKit.GREY, false, 1f);

        // This is recorded only after a full draw, so other overlays see the panel's real bottom,
        // including the extra objective lines.
        bottom = y + h;
    }
}

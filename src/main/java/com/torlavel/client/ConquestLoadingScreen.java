package com.torlavel.client;

import com.torlavel.i18n.WSLang;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Screen shown while a conquest arena is being prepared: a pixel islet that
 * builds up with the progress, a segmented progress bar, a countdown and a
 * random tip.
 */
@OnlyIn(Dist.CLIENT)
public class ConquestLoadingScreen extends Screen {

    /**
     * progress and shown are static, written by receive() and read by whichever screen is open.
     */
    private static float progress;
    private static float shown;
    /** Seconds left on the server clock, <=0 in the final phase. */
    private static int seconds;

    /** Tip keys; one is picked at random per screen. */
    private static final String[] TIPS = {
            "conquest.loading.tip1", "conquest.loading.tip2", "conquest.loading.tip3",
            "conquest.loading.tip4", "conquest.loading.tip5"
    };

    private final String tip;

    private ConquestLoadingScreen() {
        super(Component.m_237113_(WSLang.t("conquest.loading.title")));
        // The tip is fixed for the life of this screen.
        tip = TIPS[(int) (Math.random() * TIPS.length)];
    }

    /** Shows, updates or closes the screen with the server's progress and remaining seconds. */
    public static void receive(boolean show, float p, int s) {
        Minecraft mc = Minecraft.m_91087_();
        if (!show) {
            // A different open screen is left alone. A hide message also leaves progress and
            // seconds untouched.
            if (mc.f_91080_ instanceof ConquestLoadingScreen) mc.m_91152_(null);
            return;
        }
        progress = Math.max(0f, Math.min(1f, p));
        seconds = s;
        if (!(mc.f_91080_ instanceof ConquestLoadingScreen)) {
            // A newly opened screen starts at the current progress instead of easing up from 0.
            shown = progress;
            mc.m_91152_(new ConquestLoadingScreen());
        }
    }

    /**
     * The seed is fixed per screen, so clouds and the underside keep their shape across frames but
     * differ between openings.
     */
    private final long seed = (long) (Math.random() * 1_000_000_000);
    private final long openedAt = Util.m_137550_();

    /** Integer hash -> 0..1, from this screen's random seed. */
    private double noise(int i) {
        long h = (seed + i * 0x9E3779B97F4A7C15L) * 0xBF58476D1CE4E5B9L;
        h ^= (h >>> 31);
        // The low 16 bits are divided by 65535, so both 0 and 1 are possible.
        return (h & 0xFFFF) / 65535.0;
    }

    /** Pixel islet that builds up with the shown progress. */
    private void drawIsland(GuiGraphics g, int cx, int base, float pt) {
        int px = 3, R = 22;
        float k = Math.max(0f, Math.min(1f, shown));
        long t = Util.m_137550_() - openedAt;
        // Very slow bob.
        int bob = (int) Math.round(Math.sin(t / 600.0) * 2);
        int topY = base - 34 + bob;

        // Drifting clouds.
        for (int c = 0; c < 4; c++) {
            int cw = 18 + (int) (noise(100 + c) * 22);
            // The x position wraps every width+60 pixels, shifted by -30 so clouds enter and leave
            // off-screen. Cloud 0 moves about 33 pixels per second.
            int x = (int) ((noise(110 + c) * f_96543_ + t / (30.0 + c * 8)) % (f_96543_ + 60)) - 30;
            int y = topY - 10 + (int) (noise(120 + c) * 50);
            g.m_280509_(x, y, x + cw, y + 4, 0x30FFFFFF);
            g.m_280509_(x + 4, y - 3, x + cw - 6, y, 0x22FFFFFF);
        }

        // The underside: a depth per column, revealed from the bottom rows up
        // until it is complete at k = 0.55.
        int[] depth = new int[2 * R + 1];
        int maxD = 0;
        for (int i = -R; i <= R; i++) {
            double e = 1.0 - Math.pow(Math.abs(i) / (double) R, 1.6);
            // The result is at least 1 at the edges. Near the centre it is 8 to 11 rows, from
            // 9+noise*2.2-0.6.
            depth[i + R] = Math.max(1, (int) Math.round(e * 9 + noise(i) * 2.2 - 0.6));
            maxD = Math.max(maxD, depth[i + R]);
        }
        float under = Math.min(1f, k / 0.55f);
        int rowsShown = (int) Math.ceil(under * maxD);
        for (int i = -R; i <= R; i++) {
            for (int d = 1; d <= depth[i + R]; d++) {
                // The deepest rows appear first. With maxD=10 and rowsShown=3, only d of 8 to 10
                // are drawn.
                if (maxD - d + 1 > rowsShown) continue;
                int col = d <= 1 ? 0xFF6B4A2E
                        : d <= 3 ? 0xFF7A7F88
                        : ((d + i) % 5 == 0 ? 0xFF5A5E66 : 0xFF676C75);
                g.m_280509_(cx + i * px, topY + d * px, cx + i * px + px, topY + d * px + px, col);
            }
        }

        // Grass top, laid from left to right between 0.55 and 0.65.
        if (k > 0.55f) {
            float gk = Math.min(1f, (k - 0.55f) / 0.10f);
            // At gk=1 last is 23, and the i<=R bound stops the loop at the 45th column.
            int last = -R + (int) (gk * (2 * R + 1));
            for (int i = -R; i < last && i <= R; i++)
                g.m_280509_(cx + i * px, topY, cx + i * px + px, topY + px, 0xFF5FA845);
        }

        // Buildings rise row by row after 0.65.
        if (k > 0.65f) {
            float fk = Math.min(1f, (k - 0.65f) / 0.32f);
            // {x0, x1, height} per building.
            int[][] shape = {{-9, 9, 5}, {-12, -9, 8}, {9, 12, 8}, {-5, 5, 9}, {-2, 2, 13}};
            int maxH = 13;
            // fk reaches 1 at k=0.97, which is exactly when the flag appears.
            int built = (int) Math.ceil(fk * maxH);
            for (int[] s : shape) {
                for (int hgt = 1; hgt <= Math.min(s[2], built); hgt++) {
                    for (int i = s[0]; i <= s[1]; i++) {
                        boolean crenel = hgt == s[2] && (i - s[0]) % 2 == 1;
                        if (crenel) continue;
                        // Windows sit two rows below the top, only on buildings wider than 4
                        // columns.
                        boolean win = hgt == s[2] - 2 && (i - s[0]) % 3 == 1 && s[1] - s[0] > 4;
                        int col = win ? 0xFF2A1E14 : ((i + hgt) % 4 == 0 ? 0xFF8C8F96 : 0xFF9EA1A8);
                        g.m_280509_(cx + i * px, topY - hgt * px, cx + i * px + px, topY - hgt * px + px, col);
                    }
                }
            }
            // Waving flag on the tower once the town is complete.
            if (k >= 0.97f) {
                int fx = cx, fy = topY - 13 * px;
                g.m_280509_(fx, fy - 7 * px, fx + 1, fy, 0xFF6B5638);
                for (int j = 0; j < 4; j++) {
                    int wave = (int) Math.round(Math.sin(t / 150.0 + j * 0.9));
                    g.m_280509_(fx + 1 + j * px, fy - 7 * px + wave,
                            fx + 1 + (j + 1) * px, fy - 4 * px + wave, 0xFFE8BE60);
                }
            }
        }
    }

    // ── Cannot be closed with Escape and does not pause the game ──
    @Override public boolean m_6913_() { return false; }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Dim the world behind.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xB0080A12);

        // The gap closes by 15% per rendered frame, so the easing speed follows the frame rate.
        // For example, a gap of 0.4 becomes 0.34.
        shown += (progress - shown) * 0.15f; // ease toward the server's progress

        int w = Math.min(300, f_96543_ - 40);
        int h = 78;
        int x = (f_96543_ - w) / 2;
        int y = (f_96544_ - h) / 2 + 40; // below the islet

        drawIsland(g, f_96543_ / 2, y - 18, pt);
        ConquestHudKit.panel(g, x, y, w, h);
        String title = WSLang.t("conquest.loading.title").toUpperCase(Locale.ROOT);
        float ts = 1.6f;
        float tw = ConquestHudKit.width(this.f_96547_, title, ConquestHudKit.CINZEL) * ts;
        ConquestHudKit.drawMid(g, this.f_96547_, title, ConquestHudKit.CINZEL,
                x + (w - tw) / 2f, y + 16, 0xE8BE60, true, ts);
        ConquestHudKit.blit(g, ConquestHudKit.tex("separator"), x + 10, y + 28, w - 20, 1f,
                128, 2, 0x3FC8C0, 0.6f);

        // Progress bar in 20 segments.
        float bx = x + 14, by = y + 38, bw = w - 28;
        // There are 20 segments with 19 one-pixel gaps. A 272-pixel bar gives segments of about
        // 12.65 pixels.
        float seg = (bw - 19) / 20f;
        for (int k = 0; k < 20; k++) {
            float sx = bx + k * (seg + 1);
            ConquestHudKit.fill(g, sx, by, sx + seg, by + 5,
                    (k / 20f) < shown ? 0xFF3FC8C0 : 0xFF282C38);
        }
        // Countdown from the server clock, or the final-phase text.
        String sub = seconds > 0
                ? WSLang.t("conquest.loading.seconds", seconds)
                : WSLang.t("conquest.loading.final");
        float sw = ConquestHudKit.width(this.f_96547_, sub, ConquestHudKit.INTER);
        ConquestHudKit.drawMid(g, this.f_96547_, sub, ConquestHudKit.INTER,
                x + (w - sw) / 2f, y + 53, 0x969CAC, false, 1f);
        String t = WSLang.t(tip);
        float tw2 = ConquestHudKit.width(this.f_96547_, t, ConquestHudKit.INTER);
        // The tip is scaled down to fit w-20, but never scaled up. The max(1, width) guard avoids
        // dividing by a zero width.
        ConquestHudKit.drawMid(g, this.f_96547_, t, ConquestHudKit.INTER,
                x + (w - Math.min(tw2, w - 20)) / 2f, y + 66, 0xEEE8DE, false,
                Math.min(1f, (w - 20) / Math.max(1f, tw2)));
    }
}

package com.torlavel.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Shared drawing helpers for the Conquest HUD panels: fonts, tinted sprites,
 *  nine-slice panels and sub-pixel fills. */
@OnlyIn(Dist.CLIENT)
public final class ConquestHudKit {
    private ConquestHudKit() {}

    // Palette
    public static final int INK = 790042;
    public static final int TEAL = 4180160, GOLD = 15253088, TEXT = 15657182, GREY = 9870508;
    public static final int RED = 15424090, GREEN = 7262830;

    // ── Fonts ──
    public static final ResourceLocation CINZEL = new ResourceLocation("torlavel", "cinzel_hud");
    public static final ResourceLocation INTER = new ResourceLocation("torlavel", "inter_hud");
    public static final ResourceLocation INTER_BOLD = new ResourceLocation("torlavel", "inter_hud_bold");

    public static ResourceLocation tex(String name) {
        return new ResourceLocation("torlavel", "textures/gui/conquest/hud/" + name + ".png");
    }

    public static Component text(String s, ResourceLocation font) {
        return Component.m_237113_(s)
                .m_130938_(st -> st.m_131150_(font));
    }

    /** Left-anchored text at a fractional position (the pose carries the sub-pixel part). */
    public static int draw(GuiGraphics g, Font f, String s,
                           ResourceLocation font, float x, float y, int rgb, boolean shadow) {
        var c = text(s, font);
        g.m_280168_().m_85836_();
        // The integer part goes to the text call and the fraction to the pose. For example, x =
        // 10.5 draws at 10 with a 0.5 shift.
        g.m_280168_().m_252880_(x - (int) x, y - (int) y, 0);
        g.m_280614_(f, c, (int) x, (int) y, 0xFF000000 | rgb, shadow);
        g.m_280168_().m_85849_();
        // Returns the unscaled integer width.
        return f.m_92852_(c);
    }

    /** Scaled text whose vertical middle sits at midY. Returns the scaled width. */
    public static float drawMid(GuiGraphics g, Font f, String s,
                                ResourceLocation font, float x, float midY, int rgb, boolean shadow, float scale) {
        var c = text(s, font);
        // Cinzel sits slightly higher, so it uses a smaller offset from the top to the midline.
        float cap = font == CINZEL ? 1.65f : 2f; // px from the text top to its midline
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, midY - cap * scale, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(f, c, 0, 0, 0xFF000000 | rgb, shadow);
        g.m_280168_().m_85849_();
        // Width is multiplied by scale so callers can advance x by the drawn size.
        return f.m_92852_(c) * scale;
    }

    /** Top y for Inter text centered on midY. */
    public static float interTop(float midY) { return midY - 2f; }

    public static int width(Font f, String s, ResourceLocation font) {
        return f.m_92852_(text(s, font));
    }

    /**
     * Shader colour is global state, so every tint must be paired with untint. Otherwise later
     * draws stay tinted.
     */
    private static void tint(int rgb, float alpha) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(
                ((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, alpha);
    }

    private static void untint() {
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** Float-positioned sprite slice (source px u,v,uw,vh → w×h at x,y) via pose
     *  scale — blit() itself only takes integer dest boxes. */
    private static void part(GuiGraphics g, ResourceLocation t, float x, float y,
                             float w, float h, int u, int v, int uw, int vh, int texW, int texH) {
        // Skips empty boxes. This also keeps the pose from being scaled to zero or flipped.
        if (w <= 0 || h <= 0) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // Maps uw × vh source pixels onto w × h destination pixels.
        g.m_280168_().m_85841_(w / uw, h / vh, 1f);
        g.m_280163_(t, 0, 0, u, v, uw, vh, texW, texH);
        g.m_280168_().m_85849_();
    }

    /** Whole-texture stamp stretched to the dest box. */
    public static void blit(GuiGraphics g, ResourceLocation t, float x, float y,
                            float w, float h, int texW, int texH, int rgb, float alpha) {
        tint(rgb, alpha);
        part(g, t, x, y, w, h, 0, 0, texW, texH, texW, texH);
        untint();
    }

    public static void icon(GuiGraphics g, String name, float x, float y, int rgb) {
        blit(g, tex(name), x, y, 10, 10, 10, 10, rgb, 1f);
    }

    /** 9-slice: corners keep their shape, edges stretch ONE axis, centre both. */
    public static void nine(GuiGraphics g, ResourceLocation t, float x, float y, float w, float h,
                            int size, int border, int rgb, float alpha) {
        tint(rgb, alpha);
        // Corners are drawn at half the source size. A border of 8 gives 4 px corners.
        float b = border / 2f; // corners drawn at half the source size
        // Width of the stretchable middle in source pixels. For example, size 24 with border 8
        // gives 8.
        int m = size - 2 * border;
        // Goes negative when the box is smaller than two corners. part() then skips the edge and
        // centre slices.
        float cw = w - 2 * b, ch = h - 2 * b;
        part(g, t, x, y, b, b, 0, 0, border, border, size, size);
        part(g, t, x + b, y, cw, b, border, 0, m, border, size, size);
        part(g, t, x + w - b, y, b, b, size - border, 0, border, border, size, size);
        part(g, t, x, y + b, b, ch, 0, border, border, m, size, size);
        part(g, t, x + b, y + b, cw, ch, border, border, m, m, size, size);
        part(g, t, x + w - b, y + b, b, ch, size - border, border, border, m, size, size);
        part(g, t, x, y + h - b, b, b, 0, size - border, border, border, size, size);
        part(g, t, x + b, y + h - b, cw, b, border, size - border, m, border, size, size);
        part(g, t, x + w - b, y + h - b, b, b, size - border, size - border, border, border, size, size);
        untint();
    }

    /** Half-pixel-precision rect fill via pose scale (vanilla's fill() takes whole px). */
    public static void fill(GuiGraphics g, float x1, float y1, float x2, float y2, int argb) {
        g.m_280168_().m_85836_();
        // Halves the scale and doubles the coordinates, so rounding lands on half pixels. For
        // example, 11.9 becomes round(23.8) = 24, which is 12.0.
        g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
        g.m_280509_(Math.round(x1 * 2), Math.round(y1 * 2), Math.round(x2 * 2), Math.round(y2 * 2), argb);
        g.m_280168_().m_85849_();
    }

    public static int argb(int rgb, float alpha) {
        // Alpha is clamped to 0..1 before packing. For example, 0.6 becomes 153.
        return (Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24) | (rgb & 0xFFFFFF);
    }

    /** Shared chrome: ink fill → teal frame (8px border) → teal left rail → gold corner diamonds. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The fill is drawn before the frame so the frame stays on top.
        nine(g, tex("panel_fill"), x, y, w, h, 24, 8, INK, 0.8f);
        nine(g, tex("panel_frame"), x, y, w, h, 24, 8, TEAL, 1f);
        g.m_280509_(x, y + 3, x + 1, y + h - 3, -12597056); // opaque teal rail on the left edge
        for (int cx : new int[]{x, x + w})
            for (int cy : new int[]{y, y + h})
                blit(g, tex("diamond"), cx - 1.5f, cy - 1.5f, 3, 3, 6, 6, GOLD, 1f);
    }
}

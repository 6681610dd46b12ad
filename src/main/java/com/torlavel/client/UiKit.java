package com.torlavel.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Pequeño kit compartido por las GUIs (marco sombra+oro, marchamo dorado, paleta, texto Cinzel escalado,
 *  ítems a escala y botones). NO es un framework: cada pantalla dibuja su contenido (texto/items/barras) y llama
 *  a estas primitivas para el LOOK.
 *
 *  LETRA CINZEL: se dibuja como un Component con Style.withFont(CINZEL); el id debe coincidir con el de la
 *  fuente en assets/torlavel/font/cinzel.json. La UI vanilla (botones, listas, inventario) no la usa. */
@OnlyIn(Dist.CLIENT)
public final class UiKit {
    private UiKit() {}

    /** Fuente CINZEL (id de assets/torlavel/font/cinzel.json). */
    public static final ResourceLocation CINZEL = new ResourceLocation("torlavel", "cinzel");
    /** Paleta (ARGB). */
    public static final int GOLD = 0xFFE9C25A, GOLD_D = 0xFF967028, INK = 0xFFECE8DC, MUTED = 0xFF969CAF;

    /** Marco sombra + borde + borde interior atenuado sobre un relleno liso, con cruces en las esquinas. */
    public static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int edge, int fill, int corner) {
        // Fill first so the outlines drawn after it stay on top of the background.
        g.m_280509_(x0, y0, x1, y1, fill);
        g.m_280637_(x0, y0, x1 - x0, y1 - y0, 0xFF06070C);
        g.m_280637_(x0 + 1, y0 + 1, x1 - x0 - 2, y1 - y0 - 2, edge);
        // The inset of 3 leaves one row of fill between the edge line and this dimmed line. At
        // 45%, GOLD's red channel goes from 0xE9 to 0x68.
        g.m_280637_(x0 + 3, y0 + 3, x1 - x0 - 6, y1 - y0 - 6, dim(edge, 0.45f));
        // Corner centres sit on the edge line, one pixel in from the shadow. Right and bottom use
        // -2 because x1 and y1 are exclusive.
        int[][] cs = {{x0 + 1, y0 + 1}, {x1 - 2, y0 + 1}, {x0 + 1, y1 - 2}, {x1 - 2, y1 - 2}};
        // Each cross is a 3x1 bar plus a 1x3 bar centred on c, so its tips reach one pixel onto
        // the shadow line.
        for (int[] c : cs) { g.m_280509_(c[0] - 1, c[1], c[0] + 2, c[1] + 1, corner); g.m_280509_(c[0], c[1] - 1, c[0] + 1, c[1] + 2, corner); }
    }

    /** Marchamo dorado: líneas + diamante central (separador de sección). */
    public static void ornament(GuiGraphics g, int x0, int x1, int y, int line, int gem) {
        // The side lines stop 6 px from the middle to leave room for the gem, which is 7 px wide
        // at its centre row.
        int m = (x0 + x1) / 2;
        g.m_280509_(x0, y, m - 6, y + 1, line); g.m_280509_(m + 6, y, x1, y + 1, line);
        // Row k spans y-k to y+k+1 and narrows by one pixel each side. At k=3 it is a single
        // column 7 px tall, which together with the other rows forms the diamond.
        for (int k = 0; k < 4; k++) g.m_280509_(m - 3 + k, y - k, m + 4 - k, y + k + 1, gem);
    }

    /** Diamante sólido (bullet/ojo). */
    public static void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        // This covers the upper half plus the middle row, which is 2r+1 wide. For r=2 the widths
        // are 5, 3 and 1, and r=0 draws a single pixel.
        for (int k = 0; k <= r; k++) g.m_280509_(cx - (r - k), cy - k, cx + (r - k) + 1, cy - k + 1, color);
        for (int k = 1; k <= r; k++) g.m_280509_(cx - (r - k), cy + k, cx + (r - k) + 1, cy + k + 1, color);
    }

    // ===== TEXTO CINZEL + ÍTEMS A ESCALA =====

    /** Component con la fuente CINZEL puesta. */
    public static Component cinzel(String s) { return Component.m_237113_(s).m_130938_(st -> st.m_131150_(CINZEL)); }

    /** DIBUJA una línea en Cinzel escalada: el glifo base mide 11 px, se escala a {@code px}.
     *  Devuelve el ANCHO final dibujado (para centrar/hilar). */
    public static int cz(GuiGraphics g, Font f, String s, float x, float y, float px, int argb, boolean shadow) {
        // The scale factor is px / 11. For example, px=22 gives a factor of 2.
        float k = px / 11f;
        Component c = cinzel(s);
        // Push and pop keep the translation and scale from leaking into later draws. Drawing at
        // 0,0 after the translate puts the top-left corner at x,y whatever the scale.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f); g.m_280168_().m_85841_(k, k, 1f);
        g.m_280614_(f, c, 0, 0, argb, shadow);
        g.m_280168_().m_85849_();
        // The width is measured unscaled, then multiplied by k and rounded, the same way czWidth
        // does it.
        return Math.round(f.m_92852_(c) * k);
    }

    /** Ancho que ocuparía {@code s} en Cinzel a {@code px} (para centrar lo escalado). */
    public static int czWidth(Font f, String s, float px) { return Math.round(f.m_92852_(cinzel(s)) * px / 11f); }

    /** Línea Cinzel CENTRADA en {@code cx}, alto = px. */
    public static void czCenter(GuiGraphics g, Font f, String s, float cx, float y, float px, int argb, boolean shadow) {
        cz(g, f, s, cx - czWidth(f, s, px) / 2f, y, px, argb, shadow);
    }

    /** Cache de stacks por id para no re-armarlos cada frame; ids inválidos o aire usan un ítem de reemplazo. */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();
    /**
     * Entries are never evicted, and invalid ids are cached too. Every caller gets the same stored
     * stack for a given id.
     */
    public static ItemStack stack(String id) {
        return ICONS.computeIfAbsent(id, k -> {
            ResourceLocation rl = ResourceLocation.m_135820_(k);
            Item it = rl == null ? null : BuiltInRegistries.f_257033_.m_7745_(rl);
            // A null parse, a null lookup or air all fall back to the replacement item.
            return new ItemStack(it == null || it == Items.f_41852_ ? Items.f_42516_ : it);
        });
    }
    /** ÍTEM a escala {@code size} px (los nativos miden 16; size=32 = doble). */
    public static void item(GuiGraphics g, ItemStack st, float x, float y, float size) {
        g.m_280168_().m_85836_();
        // Native items are 16 px, so size=24 gives a scale of 1.5.
        g.m_280168_().m_252880_(x, y, 0f); g.m_280168_().m_85841_(size / 16f, size / 16f, 1f);
        g.m_280480_(st, 0, 0);
        g.m_280168_().m_85849_();
    }
    public static void item(GuiGraphics g, String id, float x, float y, float size) { item(g, stack(id), x, y, size); }

    /** BOTÓN del kit: relleno {@code fill}, marco {@code border}, hover ilumina, label centrado. Solo dibuja. */
    public static void button(GuiGraphics g, Font f, int x, int y, int w, int h, String label, int fill, int border, boolean hover) {
        g.m_280509_(x, y, x + w, y + h, hover ? brighten(fill) : fill);
        g.m_280637_(x, y, w, h, border);
        // (h - 8) / 2 centres 8-px-tall text; h=20 gives an offset of 6. The label uses the plain
        // font, not Cinzel.
        g.m_280056_(f, label, x + (w - f.m_92895_(label)) / 2, y + (h - 8) / 2, 0xFFFFFFFF, false);
    }
    private static int brighten(int argb) {
        // Each channel gains 20, capped at 255, and alpha is kept. 0xFF303030 becomes 0xFF444444.
        int a = argb >>> 24, r = Math.min(255, ((argb >> 16) & 0xFF) + 20), g = Math.min(255, ((argb >> 8) & 0xFF) + 20), b = Math.min(255, (argb & 0xFF) + 20);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** ¿el mouse está dentro del rect? Para los hover/clics de las pantallas. */
    public static boolean in(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }

    /** Escala los canales RGB por {@code k}, conservando el alfa. */
    public static int dim(int argb, float k) {
        // Channels are truncated. With k in 0..1 each channel stays within 0..255.
        int a = (argb >>> 24), r = (int) (((argb >> 16) & 0xFF) * k), gg = (int) (((argb >> 8) & 0xFF) * k), b = (int) ((argb & 0xFF) * k);
        return (a << 24) | (r << 16) | (gg << 8) | b;
    }
}

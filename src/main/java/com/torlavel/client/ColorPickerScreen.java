/*
 * Shows the sixteen chat color codes as a centered 4×4 grid of swatches, with a "none" button and
 * a cancel button below it. The same geometry (gridX, gridY, a 34-pixel pitch and 28-pixel
 * swatches) drives both drawing and the hit test in at, so the two must change together. A swatch
 * click or the none button returns to the parent screen and then passes the code, or null, to the
 * callback. Cancel and close return without calling it.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Modal panel listing the 16 Minecraft color codes (and neutral). One click → picks the code and returns to the editor. */
@OnlyIn(Dist.CLIENT)
public class ColorPickerScreen extends Screen {
    private static final String CODES = "0123456789abcdef";
    private static final int SW = 28; // swatch size
    private static final int GAP = 6;

    private final Screen parent;
    /**
     * May be null for no current code. In that case no swatch gets the gold border.
     */
    private final Character current;
    private final Consumer<Character> onPick;

    public ColorPickerScreen(Screen parent, Character current, Consumer<Character> onPick) {
        super(Component.m_237113_(WSLang.t("ui.color_pick")));
        this.parent = parent;
        this.current = current;
        this.onPick = onPick;
    }

    /**
     * Four columns span 3 × 34 + 28 = 130 pixels, so with width 320 the grid runs from x 95 to
     * 225.
     */
    private int gridX() { return this.f_96543_ / 2 - 65; } // 4 swatches × 34 - gap = 130
    private int gridY() { return this.f_96544_ / 2 - 65 - 10; }

    @Override
    protected void m_7856_() {
        // Places the buttons 10 pixels below the hover preview line, which is drawn at gridY() +
        // 132.
        int y = gridY() + 112 + 18 + 12;
        m_142416_(Button.m_253074_(Component.m_237113_("§7\u2205 " + WSLang.t("ui.color_none")), b -> pick(null))
                .m_252987_(this.f_96543_ / 2 - 104, y, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.annuler")), b -> f_96541_.m_91152_(parent))
                .m_252987_(this.f_96543_ / 2 + 4, y, 100, 20).m_253136_());
    }

    /**
     * The parent screen is restored first and the callback runs afterwards, with null meaning
     * "none".
     */
    private void pick(Character c) { this.f_96541_.m_91152_(parent); onPick.accept(c); }

    /**
     * Returns the swatch index 0–15 under the point, or -1. The 6-pixel gaps count as misses:
     * gridX() + 30 is past swatch 0, which ends at +28, and before swatch 1, which starts at +34.
     */
    private int at(double mx, double my) {
        for (int i = 0; i < 16; i++) {
            int x = gridX() + (i % 4) * 34, y = gridY() + (i / 4) * 34;
            if (mx >= x && mx < x + SW && my >= y && my < y + SW) return i;
        }
        return -1;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, gridY() - 22, 0xFFFFFFFF);
        int hover = at(mx, my);
        for (int i = 0; i < 16; i++) {
            char c = CODES.charAt(i);
            ChatFormatting f = ChatFormatting.m_126645_(c);
            // Codes without a color value fall back to white.
            int rgb = (f != null && f.m_126665_() != null) ? f.m_126665_() : 0xFFFFFF;
            int x = gridX() + (i % 4) * 34, y = gridY() + (i / 4) * 34;
            boolean sel = current != null && current.charValue() == c;
            // The selection border takes priority over the hover border.
            int border = sel ? 0xFFFFD84A : (i == hover ? 0xFFFFFFFF : 0xFF3A3F55);
            g.m_280509_(x - 2, y - 2, x + SW + 2, y + SW + 2, border);
            // ChatFormatting colors carry only RGB, so a full alpha byte is OR-ed in to make the
            // fill opaque.
            g.m_280509_(x, y, x + SW, y + SW, 0xFF000000 | rgb);
        }
        if (hover >= 0) { // preview of the hovered color
            ChatFormatting f = ChatFormatting.m_126645_(CODES.charAt(hover));
            if (f != null) g.m_280653_(this.f_96547_, Component.m_237113_(WSLang.t("ui.color_sample")).m_130940_(f), this.f_96543_ / 2, gridY() + 112 + 18 + 2, 0xFFFFFFFF);
        }
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int i = at(mx, my);
        if (i >= 0) { pick(CODES.charAt(i)); return true; }
        return super.m_6375_(mx, my, button);
    }

    @Override public void m_7379_() { this.f_96541_.m_91152_(parent); }
}

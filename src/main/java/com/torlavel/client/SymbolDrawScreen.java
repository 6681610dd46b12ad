/*
 * A 10×10 on/off pixel editor for one named symbol. The constructor loads rows of '#' and '.'
 * characters into the grid. Clicking or dragging sets or clears the cell under the pointer.
 * Confirming turns the grid back into ten ten-character rows, passes the lowercased name and those
 * rows to onDone, and returns to the parent screen. The name box writes each edit into name, so
 * done() always reads the latest text.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Éditeur de symboles pixel 10×10. */
@OnlyIn(Dist.CLIENT)
public class SymbolDrawScreen extends Screen {

    /**
     * Together with CELL this makes a grid of 10 cells at 16 pixels each, 160 pixels square, which
     * the layout and hit-testing both rely on.
     */
    private static final int N = 10;
    private static final int CELL = 16;

    private final Screen parent;
    /**
     * Indexed [x][y] (column first), while the row strings are indexed by row and then by
     * character.
     */
    private final boolean[][] cells = new boolean[N][N];
    private String name;
    private final BiConsumer<String, List<String>> onDone;
    private EditBox nameBox;
    private int gx, gy;

    public SymbolDrawScreen(Screen parent, String name, List<String> rows,
                             BiConsumer<String, List<String>> onDone) {
        super(Component.m_237113_(WSLang.t("chest.ed.draw.title")));
        this.parent = parent;
        this.name = name == null ? "" : name;
        this.onDone = onDone;
        // Missing or short rows leave their cells off, characters beyond the tenth are ignored,
        // and any character other than '#' counts as off.
        if (rows != null) for (int y = 0; y < N && y < rows.size(); y++)
            for (int x = 0; x < N && x < rows.get(y).length(); x++)
                cells[x][y] = rows.get(y).charAt(x) == '#';
    }

    @Override
    protected void m_7856_() {
        // Centres the 160-pixel grid, so a width of 400 gives gx = 200 - 80 = 120; gy is lifted a
        // further 6 pixels.
        gx = f_96543_ / 2 - (N * CELL) / 2;
        gy = f_96544_ / 2 - (N * CELL) / 2 - 6;
        nameBox = new EditBox(f_96547_, f_96543_ / 2 - 60, gy - 28, 120, 18,
                Component.m_237113_(WSLang.t("chest.ed.draw.name")));
        nameBox.m_94199_(16);
        nameBox.m_94144_(name);
        // Only ASCII letters, digits and underscore are accepted, up to the 16-character limit set
        // above.
        nameBox.m_94153_(s -> s.matches("[a-zA-Z0-9_]*"));
        nameBox.m_94151_(s -> name = s);
        m_142416_(nameBox);
        // The button row sits 10 pixels below the bottom edge of the grid.
        int by = gy + N * CELL + 10;
        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("chest.ed.draw.clear")),
                b -> { for (boolean[] c : cells) Arrays.fill(c, false); })
                .m_252987_(f_96543_ / 2 - 160, by, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.fermer")), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 50, by, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("\u00a7a" + WSLang.t("chest.ed.draw.ok")),
                b -> done()).m_252987_(f_96543_ / 2 + 60, by, 100, 20).m_253136_());
    }

    private void done() {
        // The rows are built before validation, but they are discarded if the check below fails.
        String n = name.trim().toLowerCase(Locale.ROOT);
        boolean any = false;
        List<String> rows = new ArrayList<>();
        for (int y = 0; y < N; y++) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < N; x++) { sb.append(cells[x][y] ? '#' : '.'); any |= cells[x][y]; }
            rows.add(sb.toString());
        }
        // An empty name or an all-blank grid returns silently and leaves the screen open.
        if (n.isEmpty() || !any) return; // nom + au moins 1 case
        onDone.accept(n, rows);
        m_7379_();
    }

    private void paint(double mx, double my, boolean on) {
        // floor rather than a cast keeps points just left of or above the grid outside it: mx = gx
        // - 5 gives -0.3125, which floors to -1 and is rejected, whereas a cast would give column
        // 0.
        int x = (int) Math.floor((mx - gx) / CELL), y = (int) Math.floor((my - gy) / CELL);
        if (x >= 0 && y >= 0 && x < N && y < N) cells[x][y] = on;
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Widgets get the click first, so pressing a button does not paint; otherwise button 0
        // turns a cell on and any other button turns it off.
        if (super.m_6375_(mx, my, btn)) return true;
        paint(mx, my, btn == 0); return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        // Drags skip the widget check and paint with the same button rule on every move.
        paint(mx, my, btn == 0); return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        g.m_280137_(f_96547_, "§e§l" + WSLang.t("chest.ed.draw.title"), f_96543_ / 2, gy - 44, 0xFFFFFFFF);
        g.m_280509_(gx - 2, gy - 2, gx + N * CELL + 2, gy + N * CELL + 2, 0xFF11101A);
        for (int y = 0; y < N; y++) for (int x = 0; x < N; x++)
            g.m_280509_(gx + x * CELL, gy + y * CELL, gx + (x + 1) * CELL - 1, gy + (y + 1) * CELL - 1,
                    cells[x][y] ? 0xFFEDE6FF : 0xFF2A2838);
        // aperçu 2× à droite
        int px = gx + N * CELL + 24;
        g.m_280488_(f_96547_, "§7" + WSLang.t("chest.ed.draw.preview"), px, gy, 0xFFFFFFFF);
        // The preview uses 2 pixels per cell, placed 24 pixels right of the grid and 14 below its
        // top.
        for (int y = 0; y < N; y++) for (int x = 0; x < N; x++) if (cells[x][y])
            g.m_280509_(px + x * 2, gy + 14 + y * 2, px + x * 2 + 2, gy + 14 + y * 2 + 2, 0xFFEDE6FF);
        g.m_280488_(f_96547_, "§8" + WSLang.t("chest.ed.draw.hint"),
                f_96543_ / 2 - f_96547_.m_92895_(WSLang.t("chest.ed.draw.hint")) / 2, gy + N * CELL + 36, 0xFFFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }

    /**
     * Closing returns to the parent without calling onDone, so any unconfirmed drawing is dropped.
     */
    @Override public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
}

/*
 * Builds the client screen for a GleanerMenu, sizing the window from the menu's invY and adding
 * three groups of buttons that all report through click with separate ids: category toggles send
 * their ordinal, the merge button sends 50, and storage tabs send 100 plus the tab index. refresh
 * recolors the category labels from the menu's filter bitmask, and it runs at the end of m_7856_
 * and on every m_181908_ tick, so the labels follow the filter the menu currently reports. m_7286_
 * draws the panel and slot frames, and m_280003_ draws the two labels.
 */
package com.torlavel.client;

import com.torlavel.horde.kingdom.GleanerMenu;
import com.torlavel.horde.kingdom.GleanerSort;
import com.torlavel.i18n.WSLang;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Gleaner UI: storage with one toggle button per item category, one button per
 * storage tab above the window, and a merge button when there are several tabs.
 */
@OnlyIn(Dist.CLIENT)
public class GleanerScreen extends AbstractContainerScreen<GleanerMenu> {

    /**
     * Filled in m_7856_, one entry per category; refresh skips null entries, so it is harmless
     * before the buttons exist.
     */
    private final Button[] cats = new Button[GleanerSort.Category.values().length];

    public GleanerScreen(GleanerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        // 82 pixels below invY fit three inventory rows of 18 plus the hotbar drawn at invY + 57;
        // for example, invY 84 gives a height of 166.
        this.f_97727_ = menu.invY() + 82;
        this.f_97731_ = menu.invY() - 11;  // inventory label just above the player inventory
        this.f_97729_ = 6;                 // title at the top of the window
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Storage tabs ABOVE the window: clicking one asks the server to switch to that chest.
        for (int i = 0; i < f_97732_.tabs().size(); i++) {
            // Tab ids start at 100, so they cannot collide with the merge id 50 or with category
            // ordinals while there are fewer than 50 categories.
            int id = 100 + i;
            BlockPos t = f_97732_.tabs().get(i);
            boolean here = t.equals(f_97732_.pos());
            Button b = m_142416_(Button.m_253074_(Component.m_237113_(
                    (here ? "\u00A7e\u00A7l" : "\u00A77") + "#" + (i + 1)),
                    x -> click(id)).m_252987_(f_97735_ + i * 22, f_97736_ - 19, 21, 18)
                    .m_257505_(Tooltip.m_257550_(Component.m_237113_(
                            WSLang.t("ui.gleaner.tab", i + 1) + "\n"
                            + "\u00A77" + filterText(f_97732_.tabFilter(i))
                            + "\n\u00A78" + t.m_123341_() + ", " + t.m_123342_()
                            + ", " + t.m_123343_()))).m_253136_());
            // Only the tab whose position equals the menu's pos gets this flag cleared; every
            // other tab gets it set.
            b.f_93623_ = !here;
        }

        // Merge button, shown only when there are several tabs.
        if (f_97732_.tabs().size() > 1) {
            m_142416_(Button.m_253074_(Component.m_237113_("\u00A7a\u21C4 " + WSLang.t("ui.gleaner.merge")),
                            x -> click(50))
                    .m_252987_(f_97735_ + f_97726_ + 4, f_97736_, 72, 18)
                    .m_257505_(Tooltip.m_257550_(WSLang.c("ui.gleaner.merge_tip"))).m_253136_());
        }

        // One filter toggle per category, splitting the window width.
        int w = (f_97726_ - 14 - 10) / GleanerSort.Category.values().length;
        for (int i = 0; i < GleanerSort.Category.values().length; i++) {
            final int id = i;
            cats[i] = m_142416_(Button.m_253074_(Component.m_237113_(""), x -> click(id))
                    .m_252987_(f_97735_ + 7 + i * (w + 2), f_97736_ + 18, w, 14)
                    .m_257505_(Tooltip.m_257550_(WSLang.c(
                            "ui.gleaner.cat_tip." + GleanerSort.Category.values()[i].name().toLowerCase(java.util.Locale.ROOT))))
                    .m_253136_());
        }
        refresh();
    }

    private static final GleanerSort.Category[] CATS = GleanerSort.Category.values();

    /** Human text of a tab's filter (for the button tooltip). */
    private static String filterText(int f) {
        if (f == 0) return WSLang.t("ui.gleaner.all");
        StringBuilder sb = new StringBuilder();
        for (GleanerSort.Category c : CATS) {
            if ((f & (1 << c.ordinal())) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(WSLang.t("ui.gleaner.cat." + c.name().toLowerCase(java.util.Locale.ROOT)));
            }
        }
        return sb.toString();
    }

    private void click(int id) {
        // Does nothing when the client or its f_91072_ is missing; otherwise the id travels with
        // the menu's f_38840_.
        if (f_96541_ != null && f_96541_.f_91072_ != null)
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
    }

    private void refresh() {
        int f = f_97732_.filter();
        // Toggle buttons show the category name, their color follows the filter state.
        for (int i = 0; i < CATS.length; i++) {
            if (cats[i] == null) continue;
            // Uses the same bit layout as filterText: a set bit gives a green label, a clear bit a
            // dark grey one.
            boolean on = (f & (1 << i)) != 0;
            cats[i].m_93666_(Component.m_237113_(
                    (on ? "\u00A7a" : "\u00A78") + WSLang.t("ui.gleaner.cat_short." + CATS[i].name().toLowerCase(java.util.Locale.ROOT))));
        }
    }

    @Override
    protected void m_181908_() { // containerTick
        super.m_181908_();
        refresh(); // keeps the toggle labels in sync with the filter
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        // The second, slightly smaller fill leaves a one-pixel border of the darker colour.
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, 0xF0202018);
        g.m_280509_(x + 1, y + 1, x + f_97726_ - 1, y + f_97727_ - 1, 0xF0302E26);
        // storage slot backgrounds
        for (int r = 0; r < f_97732_.rows(); r++)
            for (int c = 0; c < 9; c++)
                slot(g, x + 7 + c * 18, y + 38 - 1 + r * 18, 0xFF3A382E);
        int iy = f_97732_.invY();
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                slot(g, x + 7 + c * 18, y + iy - 1 + r * 18, 0xFF2A2A2A);
        // The three inventory rows end at invY + 53, so the hotbar frames sit 4 pixels lower, at
        // invY + 57.
        for (int c = 0; c < 9; c++) slot(g, x + 7 + c * 18, y + iy + 57, 0xFF2A2A2A);
    }

    private static void slot(GuiGraphics g, int x, int y, int col) {
        g.m_280509_(x, y, x + 18, y + 18, 0xFF101010);
        g.m_280509_(x + 1, y + 1, x + 17, y + 17, col);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        g.m_280056_(f_96547_, "\u00A76" + f_96539_.getString(), 8, f_97729_, 0xFFFFFFFF, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0xFFAAAAAA, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Order matters: the background goes first, super draws widgets and slots over it, and the
        // tooltip is drawn last so it stays on top.
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);
    }
}

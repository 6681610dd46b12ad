/*
 * Shows a filterable, scrollable list of every entry in the Forge attribute registry and hands the
 * chosen registry id to a callback before returning to the parent screen. The constructor copies
 * the registry into `all`, sorted by display name. filter() builds `shown` from the search text,
 * and drawing, hit-testing and scrolling all index `shown` through `scroll`, which clampScroll()
 * keeps in range. The current id is highlighted and, when it is listed, scrolled to the middle of
 * the view each time the widgets are rebuilt.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Searchable picker over every registered Forge attribute. Click to choose.
 */
@OnlyIn(Dist.CLIENT)
public class AttributePickerScreen extends Screen {

    private static final int ROW_H = 12;

    private final Screen parent;
    private final String current;
    /**
     * Receives the registry id of the clicked row, not its display name.
     */
    private final Consumer<String> onPick;

    /** [registry id, display name]. */
    private final List<String[]> all = new ArrayList<>();
    /**
     * filter() replaces this list rather than editing it, so its entries are the same arrays held
     * in `all`.
     */
    private List<String[]> shown = new ArrayList<>();

    private EditBox search;
    private int scroll = 0;

    public AttributePickerScreen(Screen parent, String current,
                                 Consumer<String> onPick) {
        super(Component.m_237113_(WSLang.t("blessed.attr.title")));
        this.parent = parent;
        // Normalised so that a null or padded id can still be compared with registry ids using
        // equals.
        this.current = current == null ? "" : current.trim();
        this.onPick = onPick;
        for (Map.Entry<ResourceKey<Attribute>, Attribute> e : ForgeRegistries.ATTRIBUTES.getEntries()) {
            Attribute a = e.getValue();
            String id = e.getKey().m_135782_().toString();
            String name = Component.m_237115_(a.m_22087_()).getString();
            // untranslated attributes fall back to their registry id
            if (name.equals(a.m_22087_())) name = id;
            all.add(new String[]{id, name});
        }
        // Sorting by shown name, ignoring case, sets the order that filter() keeps.
        all.sort((x, y) -> x[1].compareToIgnoreCase(y[1]));
    }

    private int listX() { return this.f_96543_ / 2 - 150; }
    private int listY() { return 56; }
    private int listW() { return 300; }
    /**
     * Fills the height below the list top, leaving 40 for the button, but never fewer than 4 rows;
     * with f_96544_ = 240 this gives (240 - 56 - 40) / 12 = 12 rows.
     */
    private int rows() { return Math.max(4, (this.f_96544_ - listY() - 40) / ROW_H); }

    @Override
    protected void m_7856_() {
        // Keeps any text typed before the widgets were rebuilt.
        String q = search != null ? search.m_94155_() : "";
        search = new EditBox(this.f_96547_, listX(), 34, listW(), 16, Component.m_237113_(WSLang.t("ui.spell.search")));
        search.m_257771_(Component.m_237113_("§7" + WSLang.t("ui.spell.search")));
        search.m_94144_(q);
        // Every edit refilters and jumps back to the top, because the old offset has no meaning in
        // the new list.
        search.m_94151_(s -> { filter(); scroll = 0; });
        m_142416_(search);
        m_264313_(search);
        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.spell.cancel")),
                        b -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 50, this.f_96544_ - 28, 100, 20).m_253136_());
        filter();
        // Open scrolled to the current selection when there is one.
        for (int i = 0; i < shown.size(); i++) {
            // Centres the match in the view: at index 20 with 12 rows, scroll becomes 14, and
            // clampScroll then cuts it to 13 if only 25 rows are shown.
            if (shown.get(i)[0].equals(current)) { scroll = Math.max(0, i - rows() / 2); break; }
        }
        clampScroll();
    }

    private void filter() {
        // A blank query keeps every attribute; otherwise a row stays when its id or display name
        // contains the query, ignoring case.
        String q = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        shown = new ArrayList<>();
        for (String[] s : all) {
            if (q.isEmpty()
                    || s[0].toLowerCase(Locale.ROOT).contains(q)
                    || s[1].toLowerCase(Locale.ROOT).contains(q)) shown.add(s);
        }
    }

    private void clampScroll() {
        // The largest offset is the number of rows beyond one page, and zero when everything fits.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - rows())));
    }

    private int rowAt(double mx, double my) {
        if (mx < listX() || mx >= listX() + listW() || my < listY()) return -1;
        // Converts the pointer to a visible row and then to a list index: 30 pixels below the top
        // is row 2, which with scroll 5 is index 7. A result of -1 means the pointer is off the
        // list or past its end.
        int r = (int) ((my - listY()) / ROW_H);
        if (r >= rows()) return -1;
        int i = r + scroll;
        return i < shown.size() ? i : -1;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        this.m_280273_(g);
        g.m_280137_(this.f_96547_,
                "§e" + WSLang.t("blessed.attr.title") + " §8(" + WSLang.t("ui.spell.count", shown.size()) + ")",
                this.f_96543_ / 2, 18, 0xFFFFFF);

        int x = listX(), y = listY(), w = listW();
        g.m_280509_(x - 2, y - 2, x + w + 2, y + rows() * ROW_H + 2, 0xC0101018);
        int hover = rowAt(mx, my);
        for (int r = 0; r < rows(); r++) {
            int i = r + scroll;
            if (i >= shown.size()) break;
            String[] s = shown.get(i);
            int ry = y + r * ROW_H;
            boolean cur = s[0].equals(current);
            // The hover tint takes priority over the current-selection tint.
            if (i == hover) g.m_280509_(x, ry, x + w, ry + ROW_H, 0xFF3A3A55);
            else if (cur) g.m_280509_(x, ry, x + w, ry + ROW_H, 0xFF2E3A2E);
            // The name and the id each get just under half the width, and the id is right-aligned.
            String label = this.f_96547_.m_92834_(s[1], w / 2 - 6);
            g.m_280056_(this.f_96547_, (cur ? "§a✔ " : "§f") + label, x + 3, ry + 2, 0xFFFFFF, false);
            String id = this.f_96547_.m_92834_(s[0], w / 2 - 6);
            g.m_280056_(this.f_96547_, "§8" + id,
                    x + w - this.f_96547_.m_92895_(id) - 3, ry + 2, 0xFFFFFF, false);
        }
        if (shown.isEmpty()) {
            g.m_280137_(this.f_96547_, WSLang.t("ui.spell.none"), this.f_96543_ / 2, y + 6, 0xFFFFFF);
        }
        if (shown.size() > rows()) {
            int h = rows() * ROW_H;
            // The thumb height is the visible fraction of the track, but at least 10: 12 rows out
            // of 48 on a 144-pixel track gives 36, and scroll 18 out of a maximum of 36 puts the
            // thumb 54 pixels down.
            int bh = Math.max(10, h * rows() / shown.size());
            int by = y + (int) ((h - bh) * ((double) scroll / Math.max(1, shown.size() - rows())));
            g.m_280509_(x + w + 3, y, x + w + 5, y + h, 0xFF2A2A30);
            g.m_280509_(x + w + 3, by, x + w + 5, by + bh, 0xFFAAAAAA);
        }
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int i = rowAt(mx, my);
        // Only the left button picks; other clicks fall through to the default handling.
        if (i >= 0 && button == 0) {
            onPick.accept(shown.get(i)[0]);
            f_96541_.m_91152_(parent);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel notch moves three rows whatever its size, and the event is always consumed.
        scroll -= (int) Math.signum(delta) * 3;
        clampScroll();
        return true;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() { return false; }
}

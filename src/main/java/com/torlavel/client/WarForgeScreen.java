/*
 * Draws the War Forge screen for a WarForgeMenu. It shows the 176x178 background, a forge button,
 * a recap panel to the right of the background, and text for the menu's item: its cost, kind,
 * count and forging status. Each frame, the button's active flag is recomputed from the menu's
 * item and forging state before the inherited drawing runs. The recap panel lists WarForge totals,
 * then history entries newest first, until it runs out of vertical space. The wrap helper lays out
 * each line and returns the y where the next text goes.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.warforge.WarForge;
import com.torlavel.warforge.WarForgeMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * War Forge forging screen ({@code war_forge.png}, 176x178).
 * A panel on the right recaps the applied history.
 */
@OnlyIn(Dist.CLIENT)
public class WarForgeScreen extends AbstractContainerScreen<WarForgeMenu> {

    private static final ResourceLocation BG =
            new ResourceLocation("torlavel", "textures/gui/war_forge.png");

    private static final int PANEL_W = 136;
    private static final int GAP = 4;

    private Button forge;

    public WarForgeScreen(WarForgeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 178;
        // Vanilla label positions moved off-screen; the title is drawn in m_280003_.
        this.f_97731_ = 1000;
        this.f_97729_ = 1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Shift the whole GUI so the recap panel fits.
        this.f_97735_ = Math.max(4, (this.f_96543_ - this.f_97726_ - GAP - PANEL_W) / 2);

        // The button sits at offset (104, 34), 64x20. Its click passes the menu's f_38840_ and
        // button id 0 to m_105208_, and does nothing while f_96541_ or f_91072_ is null.
        forge = m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("warforge.btn")),
                b -> {
                    if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                        this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
                    }
                }).m_252987_(f_97735_ + 104, f_97736_ + 34, 64, 20).m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        g.m_280163_(BG, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_, 256, 256);
        // Drawn after the blit so the panel is layered over the same pass.
        renderRecap(g);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        g.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 9, 0xFFF2D7A8, false);
        ItemStack st = this.f_97732_.item();
        int w = this.f_97726_ - 16;
        // With no item, or an item WarForge gives no kind, only the hint is shown and the cost,
        // kind and status lines are skipped.
        if (st.m_41619_() || WarForge.kind(st) == null) {
            centered(g, WSLang.t("warforge.hint"), 79, 0xFFB8A088, w);
            return;
        }
        String cost = String.valueOf(WarForge.cost(st));
        // Centred on x = 88, half the 176 width.
        g.m_280056_(this.f_96547_, cost, 88 - this.f_96547_.m_92895_(cost) / 2, 59, 0xFFFFD36A, false);
        // Locale.ROOT keeps the translation key independent of the user's default locale.
        String kind = WSLang.t("warforge.kind." + WarForge.kind(st).name().toLowerCase(Locale.ROOT));
        String n = WSLang.t("warforge.count_short", WarForge.count(st));
        g.m_280056_(this.f_96547_, kind, 8, 74, 0xFFB8A088, false);
        // Right-aligned so the count ends 8 pixels from the right edge.
        g.m_280056_(this.f_96547_, n, this.f_97726_ - 8 - this.f_96547_.m_92895_(n), 74, 0xFFD8B890, false);
        String status = this.f_97732_.forging()
                ? WSLang.t("warforge.forging")
                : WSLang.t("warforge.ready_hint");
        centered(g, status, 85, this.f_97732_.forging() ? 0xFFFF9A3C : 0xFF8F7A64, w);
    }

    private void centered(GuiGraphics g, String s, int y, int color, int w) {
        // Text wider than w (160 from the caller) is cut to w - 6 so the appended ellipsis still
        // fits.
        if (this.f_96547_.m_92895_(s) > w) s = this.f_96547_.m_92834_(s, w - 6) + "…";
        g.m_280056_(this.f_96547_, s, (this.f_97726_ - this.f_96547_.m_92895_(s)) / 2, y, color, false);
    }

    /** Text colour of a history entry per rarity (0-3). */
    private static final int[] RARITY_RGB = {0xFFE8E8E8, 0xFF5AA0FF, 0xFFC86BFF, 0xFFFFC040};

    /** Panel on the right listing totals + per-application history. */
    private void renderRecap(GuiGraphics g) {
        ItemStack st = this.f_97732_.item();
        int x = f_97735_ + f_97726_ + GAP;
        int y = f_97736_;
        int h = f_97727_;
        // Panel (frame + fill).
        g.m_280509_(x, y, x + PANEL_W, y + h, 0xF0201510);
        g.m_280509_(x, y, x + PANEL_W, y + 1, 0xFFC07A3A);
        g.m_280509_(x, y + h - 1, x + PANEL_W, y + h, 0xFFC07A3A);
        g.m_280509_(x, y, x + 1, y + h, 0xFFC07A3A);
        g.m_280509_(x + PANEL_W - 1, y, x + PANEL_W, y + h, 0xFFC07A3A);

        // The 7-pixel inset on each side leaves 136 - 14 = 122 pixels for text.
        int tx = x + 7, ty = y + 8, tw = PANEL_W - 14;
        String head = WSLang.t("warforge.recap_title");
        g.m_280056_(this.f_96547_, head, x + (PANEL_W - this.f_96547_.m_92895_(head)) / 2, ty, 0xFFF2D7A8, false);
        ty += 13;

        if (st.m_41619_() || WarForge.kind(st) == null) {
            wrap(g, WSLang.t("warforge.recap_empty"), tx, ty, tw, 0xFF8F7A64);
            return;
        }

        List<String> totals = WarForge.totals(st);
        if (totals.isEmpty()) {
            wrap(g, WSLang.t("warforge.recap_none"), tx, ty, tw, 0xFF8F7A64);
            return;
        }

        g.m_280056_(this.f_96547_, WSLang.t("warforge.recap_total"), tx, ty, 0xFFFFD36A, false);
        ty += 11;
        for (String s : totals) {
            // The §a formatting prefix colours each total line.
            ty = wrap(g, "§a" + s, tx + 4, ty, tw - 4, 0xFFFFFFFF);
        }
        ty += 4;

        List<Object[]> hist = WarForge.history(st);
        // The history block starts only if at least 20 pixels of panel height remain.
        if (!hist.isEmpty() && ty < y + h - 20) {
            g.m_280056_(this.f_96547_, WSLang.t("warforge.recap_history"), tx, ty, 0xFFFFD36A, false);
            ty += 11;
            int shown = 0;
            // Walks backward, so the newest entry comes first. Numbering keeps the stored
            // position: entry i is shown as #(i+1).
            for (int i = hist.size() - 1; i >= 0; i--) {
                if (ty >= y + h - 12) break;
                Object[] e = hist.get(i);
                // The rarity is clamped to 0..3, so RARITY_RGB is never indexed out of range.
                int r = Math.max(0, Math.min(3, (int) e[0]));
                ty = wrap(g, "#" + (i + 1) + " " + e[1], tx + 4, ty, tw - 4, RARITY_RGB[r]);
                shown++;
            }
            // Applications counted on the item but absent from the history list. For example, a
            // count of 12 with 8 entries gives 4.
            int older = WarForge.count(st) - hist.size();
            if (older > 0 && ty < y + h - 10) {
                g.m_280056_(this.f_96547_, WSLang.t("warforge.recap_older", older),
                        tx + 4, ty, 0xFF6F5F4F, false);
            }
        }
    }

    private int wrap(GuiGraphics g, String s, int x, int y, int w, int color) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(s), w);
        for (FormattedCharSequence l : lines) {
            g.m_280649_(this.f_96547_, l, x, y, color, false);
            y += 10;
        }
        return y;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        if (forge != null) {
            // Recomputed every frame, before the inherited drawing, so the button is inactive
            // while there is no item or forging is under way.
            forge.f_93623_ = !this.f_97732_.item().m_41619_() && !this.f_97732_.forging();
        }
        super.m_88315_(g, mx, my, pt);
        this.m_280072_(g, mx, my);
    }
}

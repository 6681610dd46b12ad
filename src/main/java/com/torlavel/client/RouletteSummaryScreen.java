/*
 * Shows the end-of-roulette summary carried by a RouletteSummaryPacket: open() replaces the
 * current screen, the constructor copies and sorts the entries once, m_7856_ lays out a centred
 * panel and the close button, and m_88315_ draws the header, the first sorted entry as the best
 * drop and a scrolling window over the rest. The scroll value counts entries past index 0 and is
 * clamped both on mouse wheel and on each m_7856_, so a resize cannot leave it out of range.
 */
package com.torlavel.client;

import com.torlavel.horde.roulette.RouletteChestManager;
import com.torlavel.horde.roulette.RouletteReward;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.RouletteSummaryPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Récap de fin de Roulette : nombre d'ouvertures et nom du coffre, le MEILLEUR drop mis en
 * avant (plus rare, ex-aequo = le + nombreux), puis la liste scrollable (rareté décroissante)
 * avec icônes + quantités.
 */
@OnlyIn(Dist.CLIENT)
public class RouletteSummaryScreen extends Screen {

    private final RouletteSummaryPacket pkt;
    private final List<RouletteSummaryPacket.Entry> sorted = new ArrayList<>();
    private int scroll = 0;
    private int left, top, panelW, panelH;

    private RouletteSummaryScreen(RouletteSummaryPacket pkt) {
        super(Component.m_237113_(WSLang.t("roulette.summary.title")));
        this.pkt = pkt;
        // The entries are copied into a private list, so sorting leaves pkt.entries in its
        // received order.
        sorted.addAll(pkt.entries);
        // Rarity descending, then quantity descending: entries (rarity 2, qty 1), (3, 1), (3, 5)
        // sort as (3, 5), (3, 1), (2, 1), so index 0 is always the best drop.
        sorted.sort(Comparator
                .comparingInt(RouletteSummaryPacket.Entry::rarity).reversed() // rare d'abord
                .thenComparing(Comparator.comparingInt(RouletteSummaryPacket.Entry::qty).reversed())); // +nombreux ex-aequo
    }

    public static void open(RouletteSummaryPacket pkt) {
        Minecraft.m_91087_().m_91152_(new RouletteSummaryScreen(pkt));
    }

    /**
     * The rarity index is clamped into the enum's range, so with four rarities a value of 7 maps
     * to index 3 and -1 maps to 0 instead of throwing.
     */
    private static int color(int rarity) {
        RouletteReward.Rarity[] r = RouletteReward.Rarity.values();
        return RouletteChestManager.rarityColor(r[Math.max(0, Math.min(r.length - 1, rarity))]);
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 320×240 and keeps an 8-pixel margin: a 300-wide window gives panelW
        // 284 and left 8.
        panelW = Math.min(320, f_96543_ - 16);
        panelH = Math.min(240, f_96544_ - 16);
        left = (f_96543_ - panelW) / 2;
        top = (f_96544_ - panelH) / 2;
        // The last start index is size - 1 - visible rows, because entry 0 is shown separately:
        // with 10 entries and 6 rows, scroll stops at 3, showing entries 4 through 9.
        scroll = Math.min(scroll, Math.max(0, sorted.size() - 1 - rowsVisible()));
        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.fermer")), b -> this.m_7379_())
                .m_252987_(left + panelW / 2 - 40, top + panelH - 24, 80, 18).m_253136_());
    }

    /**
     * Reserves 120 pixels for the header, best box and button, then fits 20-pixel rows: a 240-high
     * panel gives 6 rows, and very short panels still show 1.
     */
    private int rowsVisible() { return Math.max(1, (panelH - 120) / 20); }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel event moves one row whatever the delta's size, upward for positive delta,
        // within the same bounds used in m_7856_; returning true claims the event.
        scroll = Math.max(0, Math.min(Math.max(0, sorted.size() - 1 - rowsVisible()), scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280509_(left, top, left + panelW, top + panelH, 0xF0141018);
        g.m_280509_(left, top, left + panelW, top + 2, 0xFFF59E0B);

        // En-tête
        g.m_280137_(f_96547_, "§6§l" + WSLang.t("roulette.summary.opens", pkt.opens), left + panelW / 2, top + 8, -1);
        g.m_280137_(f_96547_, "§7" + WSLang.t(pkt.chestName), left + panelW / 2, top + 20, -1);

        // Meilleur drop mis en avant (plus rare ; ex-aequo : le + nombreux est trié 1er)
        if (!sorted.isEmpty()) {
            RouletteSummaryPacket.Entry best = sorted.get(0);
            int bx = left + 10, by = top + 36, bw = panelW - 20;
            g.m_280509_(bx, by, bx + bw, by + 38, 0x55000000 | color(best.rarity()));
            g.m_280509_(bx, by, bx + 2, by + 38, 0xFF000000 | color(best.rarity()));
            // Push and pop around the translate and 1.6 scale so that only the icon is enlarged
            // and the text after it is drawn at normal size.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(bx + 8, by + 6, 0);
            g.m_280168_().m_85841_(1.6f, 1.6f, 1.0f);
            g.m_280480_(best.icon(), 0, 0);
            g.m_280168_().m_85849_();
            // A 16-pixel icon scaled by 1.6 ends about 33.6 pixels into the box, so text at bx +
            // 40 clears it.
            g.m_280488_(f_96547_, "§e" + WSLang.t("roulette.summary.best"), bx + 40, by + 6, -1);
            g.m_280488_(f_96547_, "§f" + best.qty() + "× " + best.name(), bx + 40, by + 20, -1);
        }

        // Liste scrollable (les drops suivant le meilleur)
        int y = top + 82, vis = rowsVisible();
        g.m_280488_(f_96547_, "§e" + WSLang.t("roulette.summary.all"), left + 10, y - 2, -1);
        y += 10;
        // Indices start at 1 + scroll because entry 0 is already shown as the best drop; with 6
        // visible rows the rows run from top + 92 to top + 212, just above the close button at top
        // + 216 in a 240-high panel.
        for (int i = 1 + scroll; i < sorted.size() && i < 1 + scroll + vis; i++) {
            RouletteSummaryPacket.Entry e = sorted.get(i);
            g.m_280509_(left + 10, y, left + panelW - 10, y + 18, 0x22FFFFFF);
            g.m_280509_(left + 10, y, left + 12, y + 18, 0xFF000000 | color(e.rarity()));
            g.m_280480_(e.icon(), left + 16, y + 1);
            g.m_280488_(f_96547_, "§f" + e.qty() + "× §7" + e.name(), left + 38, y + 5, -1);
            y += 20;
        }
        // Called last so the close button is drawn over the panel rather than hidden under it.
        super.m_88315_(g, mx, my, pt);
    }
}

/*
 * Draws the altar sheet with a row of tab buttons; choosing the vocations tab swaps to a
 * VocationsScreen instead of drawing it here. switchTab checks the index, hands the vocations tab
 * to that screen, and otherwise stores the tab and lays the sheet out again. On the heritage tab,
 * m_7856_ places a "+" button per branch and one for the Rift legacy at the same y positions that
 * heritage later uses for text, so the two must change together. All figures come from static
 * client fields on Heritage, RiftLegacy and VocationsClient, and the other tabs show a wrapped
 * translated body text.
 */
package com.torlavel.client;

import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.renaissance.RiftLegacy;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.HeritageBuyPacket;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * La fiche de Renaissance de l'autel : cinq onglets (sacrifice, boutique, forge, héritage,
 * vocations). L'onglet des vocations ouvre {@link VocationsScreen} ; l'héritage montre le rang, les
 * nœuds des trois branches, les PR investis et le Panthéon de la Faille, tels que le serveur les a
 * envoyés, avec un bouton d'achat du nœud suivant de chacun ; les autres onglets présentent leur atelier.
 */
@OnlyIn(Dist.CLIENT)
public class RenaissanceScreen extends Screen {

    /** Clés des onglets ; l'index est celui que {@link VocationsScreen} rend à {@link #switchTab}. */
    private static final String[] TABS = {"ui.sacrifice", "ui.boutique", "forge.tab", "heritage.tab", "voc.ui.tab"};
    /**
     * Index of the vocations tab in TABS.
     */
    public static final int VOCATIONS = 4;

    private static final int PW = 325;
    private static final int PH = 295;
    private static final int GOLD = 0xFFFFD34D;
    private static final int PURPLE = 0xFFA855F7;
    private static final int GREY = 0xFF9A98A8;
    private static final int WHITE = 0xFFFFFFFF;

    private int tab;
    private int left, top;

    public RenaissanceScreen(int tab) {
        super(Component.m_237113_(WSLang.t("voc.ui.altar")));
        // Out-of-range tabs are clamped; for example, 9 becomes 4 and -1 becomes 0.
        this.tab = Math.max(0, Math.min(TABS.length - 1, tab));
    }

    /** Ouvre la fiche sur l'onglet {@code tab}. */
    public static void open(int tab) {
        RenaissanceScreen s = new RenaissanceScreen(tab);
        Minecraft.m_91087_().m_91152_(s);
        // Opened on the vocations tab, the sheet is replaced right away by a VocationsScreen that
        // receives this sheet.
        if (s.tab == VOCATIONS) s.switchTab(VOCATIONS);
    }

    /** Passe à l'onglet {@code t} ; celui des vocations ouvre son propre écran, qui revient ici. */
    public void switchTab(int t) {
        // Out-of-range values are ignored.
        if (t < 0 || t >= TABS.length) return;
        if (t == VOCATIONS) {
            // tab is not changed here, so the sheet keeps its previous tab underneath.
            Minecraft.m_91087_().m_91152_(new VocationsScreen(this, null, false));
            return;
        }
        tab = t;
        // Lays the sheet out again only once f_96541_ is set.
        if (f_96541_ != null) m_7856_();
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        left = (f_96543_ - PW) / 2;
        top = (f_96544_ - PH) / 2;
        // Five 60-pixel buttons at a 62-pixel pitch, starting 155 pixels left of centre, so the
        // row spans from -155 to +153.
        for (int i = 0; i < TABS.length; i++) {
            final int k = i;
            Button b = m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t(TABS[i])), btn -> switchTab(k))
                    .m_252987_(f_96543_ / 2 - 155 + i * 62, top + 22, 60, 18).m_253136_());
            // f_93623_ is false only for the current tab's button.
            b.f_93623_ = i != tab;
        }
        if (tab == 3) {
            // Héritage : « + » grave le nœud suivant d'une branche (sur sa ligne), puis du Panthéon (sur son titre).
            int y = top + 82;
            for (Heritage.Branch br : Heritage.Branch.values()) {
                // Branches beyond the received array count as zero nodes.
                int n = br.ordinal() < Heritage.CLIENT_NODES.length ? Heritage.CLIENT_NODES[br.ordinal()] : 0;
                buy(left + 102, y - 2, br.ordinal(), n < Heritage.MAX_NODE);
                y += 14;
            }
            y += (Heritage.CLIENT_WON ? 0 : 16) + 10;
            // Compares RiftLegacy.CLIENT[4] with NODES, the same value the summary line shows as
            // r[4].
            buy(left + PW - 26, y - 2, HeritageBuyPacket.RIFT, RiftLegacy.CLIENT[4] < RiftLegacy.NODES);
        }
    }

    /**
     * node is a branch ordinal or HeritageBuyPacket.RIFT; open goes to f_93623_, so a maxed branch
     * gets a button with it set to false.
     */
    private void buy(int x, int y, int node, boolean open) {
        Button b = m_142416_(Button.m_253074_(Component.m_237113_("+"),
                btn -> NetworkHandler.CHANNEL.sendToServer(new HeritageBuyPacket(node))).m_252987_(x, y, 16, 12).m_253136_());
        b.f_93623_ = open;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        g.m_280509_(left, top, left + PW, top + PH, 0xF0120A1C);
        g.m_280509_(left, top, left + PW, top + 2, PURPLE);
        g.m_280509_(left, top + PH - 2, left + PW, top + PH, PURPLE);
        g.m_280137_(f_96547_, WSLang.t("voc.ui.altar"), f_96543_ / 2, top + 8, WHITE);
        // Formats PR with grouping commas under Locale.ROOT, then turns them into spaces; for
        // example, 1234567 becomes "1 234 567".
        String pr = WSLang.t("voc.ui.pr", String.format(Locale.ROOT, "%,d", VocationsClient.pr()).replace(',', ' '));
        // Right-aligned with an 8-pixel margin, using the width of the string.
        g.m_280056_(f_96547_, pr, left + PW - 8 - f_96547_.m_92895_(pr), top + 8, GOLD, false);
        int y = top + 50;
        if (tab == 3) {
            y = heritage(g, y);
        } else {
            for (FormattedCharSequence l : wrap(WSLang.t("renaissance." + key(tab) + ".body"))) {
                g.m_280649_(f_96547_, l, left + 10, y, WHITE, false);
                y += 10;
            }
        }
        super.m_88315_(g, mx, my, pt);
    }

    /**
     * Called here only for tabs 0 to 2; any other index falls back to forge.
     */
    private static String key(int t) {
        return switch (t) {
            case 0 -> "sacrifice";
            case 1 -> "shop";
            default -> "forge";
        };
    }

    /**
     * Splits on newlines first, then wraps each paragraph to the panel width minus 20.
     */
    private List<FormattedCharSequence> wrap(String text) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.split("\n"))
            out.addAll(f_96547_.m_92923_(Component.m_237113_(para), PW - 20));
        return out;
    }

    /** Onglet de l'héritage : rang, PR investis, nœuds des branches, Panthéon. */
    private int heritage(GuiGraphics g, int y) {
        int x = left + 10;
        int rank = Heritage.CLIENT_RANK;
        // Rank 0 shows the no-rank text instead of looking up a title.
        String title = rank > 0 ? WSLang.t(Heritage.titleKey(rank)) : WSLang.t("heritage.no_rank");
        g.m_280056_(f_96547_, "§l" + WSLang.t("heritage.rank", rank, title), x, y, GOLD, false);
        y += 14;
        // Threshold for the next rank, or -1 past the end of RANK_AT; any value of zero or less
        // selects the text without a target.
        int next = rank < Heritage.RANK_AT.length ? Heritage.RANK_AT[rank] : -1;
        g.m_280056_(f_96547_, next > 0 ? WSLang.t("heritage.invested_next", Heritage.CLIENT_INVESTED, next)
                : WSLang.t("heritage.invested", Heritage.CLIENT_INVESTED), x, y, GREY, false);
        y += 18;
        for (Heritage.Branch b : Heritage.Branch.values()) {
            int n = b.ordinal() < Heritage.CLIENT_NODES.length ? Heritage.CLIENT_NODES[b.ordinal()] : 0;
            g.m_280056_(f_96547_, WSLang.t("heritage.branch." + b.id), x, y, WHITE, false);
            int bx = x + 110, bw = PW - 140;
            g.m_280509_(bx, y + 2, bx + bw, y + 6, 0xFF26232F);
            // The fill covers n / MAX_NODE of the bar width, rounded to whole pixels.
            g.m_280509_(bx, y + 2, bx + Math.round(bw * n / (float) Heritage.MAX_NODE), y + 6, PURPLE);
            g.m_280056_(f_96547_, n + "/" + Heritage.MAX_NODE, bx + bw + 4, y, GREY, false);
            y += 14;
        }
        if (!Heritage.CLIENT_WON) {
            y += 4;
            g.m_280056_(f_96547_, WSLang.t("heritage.no_win"), x, y, GREY, false);
            y += 12;
        }
        y += 10;
        // Only indices 0 to 4 are read: 0, 2, 3 and 4 go into the summary, and 1 picks an optional
        // title when it is positive.
        int[] r = RiftLegacy.CLIENT;
        g.m_280056_(f_96547_, "§l" + WSLang.t("rift.legacy.title"), x, y, 0xFFC77DFF, false);
        y += 14;
        g.m_280056_(f_96547_, WSLang.t("rift.legacy.summary", r[0], r[2], r[3], r[4], RiftLegacy.NODES), x, y, WHITE, false);
        y += 12;
        if (r[1] > 0) {
            g.m_280056_(f_96547_, WSLang.t(RiftLegacy.titleKey(r[1])), x, y, GOLD, false);
            y += 12;
        }
        return y;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

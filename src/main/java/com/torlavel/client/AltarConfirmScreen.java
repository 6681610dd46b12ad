/*
 * Builds the client-side altar screen from an OpenAltarConfirmScreenPacket in one of two modes
 * chosen by pkt.bind(): a paged list of variants, where a click sends a bind Choice, or a form for
 * one selected variant. The form state (sel, diff, endless, muts) lives in fields. Each button
 * handler changes that state and calls m_7856_, which clears and rebuilds every widget from it,
 * while m_88315_ draws the panel and info lines from the same state. resetChoice must follow any
 * change of sel so diff indexes the new variant's difficulty list and the old mutators and endless
 * flag are dropped. Only the final Choice goes to the server.
 */
package com.torlavel.client;

import com.torlavel.horde.mutator.Mutator;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.OpenAltarConfirmScreenPacket;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Écran de l'autel. Étape de liaison : une ligne par horde, le clic lie l'autel. Confirmation :
 * la variante (hordes de la famille), la difficulté, les mutateurs et le mode Endless, puis
 * Lancer ou Annuler. Le choix part au serveur ({@link OpenAltarConfirmScreenPacket.Choice}). Aux deux
 * étapes, un bouton ouvre la fiche de Renaissance ({@link RenaissanceScreen}).
 */
@OnlyIn(Dist.CLIENT)
public class AltarConfirmScreen extends Screen {

    /**
     * W is the panel width in pixels, shared by layout and drawing; PAGE is how many variant rows
     * the bind list shows per page.
     */
    private static final int W = 300, PAGE = 6;

    private final OpenAltarConfirmScreenPacket pkt;
    /**
     * page is used only in bind mode and is clamped on each rebuild. sel indexes pkt.variants but
     * may be out of range, so reads go through cur().
     */
    private int page = 0;
    private int sel = 0;
    /**
     * An index into the current variant's difficulties list, not a difficulty id; set by
     * resetChoice and advanced by the difficulty button.
     */
    private int diff = 0;
    private boolean endless = false;
    /**
     * Mutators toggled in the form; for conquest variants they are neither shown nor sent.
     */
    private final EnumSet<Mutator> muts = EnumSet.noneOf(Mutator.class);

    public AltarConfirmScreen(OpenAltarConfirmScreenPacket pkt) {
        super(Component.m_237113_(WSLang.t(pkt.bind() ? "altar.screen.bind_title" : "altar.screen.title")));
        this.pkt = pkt;
        // The bound horde is shown first; its default difficulty is preselected.
        for (int i = 0; i < pkt.variants.size(); i++)
            if (pkt.variants.get(i).horde().equals(pkt.horde)) { sel = i; break; }
        // If no variant matches pkt.horde, sel stays 0 and resetChoice takes the default
        // difficulty of whatever variant cur() returns.
        resetChoice();
    }

    public static void open(OpenAltarConfirmScreenPacket pkt) {
        Minecraft.m_91087_().m_91152_(new AltarConfirmScreen(pkt));
    }

    private OpenAltarConfirmScreenPacket.Variant cur() {
        // Clamps sel instead of trusting it, e.g. sel 5 with 3 variants reads index 2; returns
        // null only for an empty list, which callers check.
        return pkt.variants.isEmpty() ? null : pkt.variants.get(Math.max(0, Math.min(sel, pkt.variants.size() - 1)));
    }

    private void resetChoice() {
        OpenAltarConfirmScreenPacket.Variant v = cur();
        // indexOf gives -1 when the default difficulty is not in the list, and max turns that into
        // 0, the first entry.
        diff = v == null ? 0 : Math.max(0, v.difficulties().indexOf(v.difficulty()));
        endless = false;
        muts.clear();
    }

    private int left() { return (this.f_96543_ - W) / 2; }

    /**
     * Anchors the layout about 120 pixels above the centre, never closer than 10 to the top edge;
     * the bottom button row at top()+216 and the panel edge at top()+244 hang from it.
     */
    private int top() { return Math.max(10, this.f_96544_ / 2 - 120); }

    @Override
    protected void m_7856_() {
        // Init runs again on resize and after each change: widgets are rebuilt from the state.
        this.m_169413_();
        // Content starts 30 pixels under top(), leaving room for the title and subtitle drawn in
        // m_88315_.
        int x = left(), y = top() + 30;
        if (pkt.bind()) initBind(x, y);
        else initConfirm(x, y);
        this.m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("altar.screen.cancel")), b -> this.m_7379_())
                .m_252987_(x + W - 90, top() + 216, 90, 20).m_253136_());
        // La fiche de Renaissance de l'autel, sur l'état que le serveur a envoyé avec cet écran.
        this.m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("voc.ui.altar")), b -> RenaissanceScreen.open(0))
                .m_252987_(x + 144, top() + 216, 62, 20).m_253136_());
    }

    private void initBind(int x, int y) {
        List<OpenAltarConfirmScreenPacket.Variant> vs = pkt.variants;
        // Ceiling division with at least one page: 13 variants give (13+5)/6 = 3 pages, and an
        // empty list still gives 1.
        int pages = Math.max(1, (vs.size() + PAGE - 1) / PAGE);
        page = Math.max(0, Math.min(page, pages - 1));
        for (int i = page * PAGE; i < Math.min(vs.size(), (page + 1) * PAGE); i++) {
            OpenAltarConfirmScreenPacket.Variant v = vs.get(i);
            // Locked variants get a dark colour and a lock sign; the row button is built the same
            // way for locked and unlocked rows.
            String text = (v.locked() ? "§8\uD83D\uDD12 " : "§f") + v.label() + " §7(" + WSLang.t("altar.kind." + v.kind()) + ")";
            this.m_142416_(Button.m_253074_(Component.m_237113_(text), b -> {
                // A bind Choice carries only the position and the horde; difficulty and mutators
                // go as empty strings and endless as false.
                NetworkHandler.CHANNEL.sendToServer(new OpenAltarConfirmScreenPacket.Choice(pkt.pos, true, v.horde(), "", "", false));
                this.m_7379_();
            }).m_252987_(x, y, W, 20).m_253136_());
            y += 24;
        }
        if (pages > 1) {
            Button prev = Button.m_253074_(Component.m_237113_("◀"), b -> { page--; this.m_7856_(); })
                    .m_252987_(x, top() + 216, 30, 20).m_253136_();
            // prev is inactive on the first page and next on the last, so page only moves within
            // range.
            prev.f_93623_ = page > 0;
            Button next = Button.m_253074_(Component.m_237113_("▶"), b -> { page++; this.m_7856_(); })
                    .m_252987_(x + 34, top() + 216, 30, 20).m_253136_();
            next.f_93623_ = page < pages - 1;
            this.m_142416_(prev);
            this.m_142416_(next);
        }
    }

    private void initConfirm(int x, int y) {
        OpenAltarConfirmScreenPacket.Variant v = cur();
        if (v == null) return;
        // The selector appears only with two or more variants. It cycles forward with wrap-around,
        // e.g. sel 2 of 3 goes to 0, and resetChoice clears the form for the new variant.
        if (pkt.variants.size() > 1) {
            this.m_142416_(Button.m_253074_(Component.m_237113_("◀ " + v.label() + " ▶"), b -> {
                sel = (sel + 1) % pkt.variants.size();
                resetChoice();
                this.m_7856_();
            }).m_252987_(x, y, W, 20).m_253136_());
        }
        // y advances even when a row is skipped, so the rows keep fixed positions; the info line
        // offset in m_88315_ relies on them.
        y += 24;
        if (!v.difficulties().isEmpty()) {
            // diff is clamped again because the index can exceed a shorter list.
            String id = v.difficulties().get(Math.min(diff, v.difficulties().size() - 1));
            this.m_142416_(Button.m_253074_(Component.m_237113_(
                    WSLang.t("altar.screen.difficulty", WSLang.t("difficulty." + id))), b -> {
                diff = (diff + 1) % v.difficulties().size();
                this.m_7856_();
            }).m_252987_(x, y, W, 20).m_253136_());
        }
        y += 24;
        if (!v.endless().isEmpty()) {
            // The endless value is split on semicolons. The toggle is active only when a third
            // field exists and equals "0"; otherwise it is shown but inactive.
            String[] e = v.endless().split(";");
            boolean unlocked = e.length > 2 && "0".equals(e[2]);
            Button b = Button.m_253074_(Component.m_237113_((endless ? "§a☑ " : "§7☐ ")
                    + WSLang.t("altar.screen.endless")), bb -> {
                endless = !endless;
                this.m_7856_();
            }).m_252987_(x, y, W, 20).m_253136_();
            b.f_93623_ = unlocked;
            this.m_142416_(b);
        }
        y += 24;
        // Conquest variants get no mutator grid and send an empty mutator string.
        if (!"conquest".equals(v.kind())) {
            // Mutators in a grid of two columns.
            Mutator[] all = Mutator.values();
            // Two columns of width (300-4)/2 = 148 with a 4-pixel gap. Index i goes to column i%2
            // and row i/2, 18 pixels apart, e.g. i=5 lands in column 1, row 2.
            int cw = (W - 4) / 2;
            for (int i = 0; i < all.length; i++) {
                Mutator m = all[i];
                boolean on = muts.contains(m);
                this.m_142416_(Button.m_253074_(Component.m_237113_((on ? "§a" : "§7") + m.icon + " "
                        + (on ? "§a" : "§7") + WSLang.t("mutator." + m.id)), b -> {
                    // remove returns false when the mutator was absent, so one click adds it and
                    // the next removes it.
                    if (!muts.remove(m)) muts.add(m);
                    this.m_7856_();
                }).m_252987_(x + (i % 2) * (cw + 4), y + (i / 2) * 18, cw, 16).m_253136_());
            }
        }
        Button go = Button.m_253074_(Component.m_237113_("§a§l" + WSLang.t("altar.screen.confirm")), b -> {
            // Falls back to the variant's default difficulty when it lists none; otherwise sends
            // the clamped selected id.
            String d = v.difficulties().isEmpty() ? v.difficulty()
                    : v.difficulties().get(Math.min(diff, v.difficulties().size() - 1));
            NetworkHandler.CHANNEL.sendToServer(new OpenAltarConfirmScreenPacket.Choice(pkt.pos, false, v.horde(), d,
                    "conquest".equals(v.kind()) ? "" : Mutator.join(muts), endless));
            this.m_7379_();
        }).m_252987_(x, top() + 216, 140, 20).m_253136_();
        // Launch stays inactive for locked variants and whenever any mod is listed as missing.
        go.f_93623_ = !v.locked() && v.missingMods().isEmpty();
        this.m_142416_(go);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        int x = left(), y = top();
        // The background runs to y+244, below the button row at top()+216, and a 2-pixel coloured
        // strip marks its top edge.
        g.m_280509_(x - 8, y - 8, x + W + 8, y + 244, 0xE0141018);
        g.m_280509_(x - 8, y - 8, x + W + 8, y - 6, 0xFF8932B8);
        g.m_280137_(this.f_96547_, "§d§l" + this.f_96539_.getString(), this.f_96543_ / 2, y, 0xFFFFFF);
        OpenAltarConfirmScreenPacket.Variant v = cur();
        if (pkt.bind()) {
            g.m_280137_(this.f_96547_, "§7" + WSLang.t("altar.screen.bind_sub"), this.f_96543_ / 2, y + 14, 0xFFFFFF);
        } else if (v != null) {
            g.m_280137_(this.f_96547_, "§f" + v.label() + " §7· " + WSLang.t("altar.kind." + v.kind())
                    + (v.waves() > 0 ? " · " + WSLang.t("altar.screen.waves", v.waves()) : ""), this.f_96543_ / 2, y + 14, 0xFFFFFF);
            // Info lines under the mutator grid: endless details, lock and missing mods.
            int iy = y + 30 + 72 + ((Mutator.values().length + 1) / 2) * 18 + 4;
            // iy adds 72 for the three 24-pixel rows and 18 per pair of mutators rounded up.
            // Endless details need at least four fields and use fields 0, 1 and 3; the line still
            // advances 11 pixels when fewer are present.
            if (endless && !v.endless().isEmpty()) {
                String[] e = v.endless().split(";");
                if (e.length >= 4)
                    g.m_280488_(this.f_96547_, "§b" + WSLang.t("altar.screen.endless_info", e[0], e[1], e[3]), x, iy, 0xFFFFFF);
                iy += 11;
            }
            if (v.locked()) {
                g.m_280488_(this.f_96547_, "§c" + WSLang.t("altar.screen.locked"), x, iy, 0xFFFFFF);
                iy += 11;
            }
            if (!v.missingMods().isEmpty())
                g.m_280488_(this.f_96547_, "§c" + WSLang.t("altar.screen.mods", v.missingMods()), x, iy, 0xFFFFFF);
        }
        // The widgets are drawn after the panel so the buttons appear over it.
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_7043_() { return false; }
}

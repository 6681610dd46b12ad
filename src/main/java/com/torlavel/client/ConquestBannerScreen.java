/*
 * Draws a client screen for choosing a conquest banner, editing its look and setting its doctrine,
 * and sends each choice to the server as a packet. receive takes each Open packet: the first time
 * it opens a new screen, and after that it reloads the open screen in place while keeping the
 * player's selected banner. m_7856_ builds the buttons for whichever of three tabs is active
 * (choose, customize, doctrine), and m_88315_ paints the banner row plus that tab's panel. m_6375_
 * routes clicks to the banner row, the title dropdown and the editor's hand-drawn controls. The
 * per-banner arrays traits, edits and dirty keep local picks until Confirm, Save or a doctrine
 * click sends them.
 */
package com.torlavel.client;

import com.torlavel.horde.conquest.BannerDesign;
import com.torlavel.horde.conquest.ConquestBanner;
import com.torlavel.horde.conquest.ConquestDoctrine;
import com.torlavel.horde.conquest.ConquestProfile;
import com.torlavel.horde.renaissance.PlayerTitles;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ConquestBannerPackets;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Holds one Open packet in data and derives every row, panel and enabled state from it; the two
 * booleans custom and doctrine pick the tab, and both false means the choose tab.
 */
@OnlyIn(Dist.CLIENT)
public class ConquestBannerScreen extends Screen {

    /**
     * ARGB colours shared by all three tabs; GOLD also outlines the selected banner, frames the
     * panels and marks a reached mastery.
     */
    private static final int GOLD = 0xFFE9C25A;
    private static final int SILVER = 0xFFC3CBD9;
    private static final int PANEL = 0xE6101624;
    /**
     * Levels that open the three trait milestones. Row t of trait buttons is enabled only once the
     * banner level reaches REQ[t], so a level 6 banner can pick in rows 0 and 1 but not in row 2.
     */
    private static final int[] REQ = {3, 6, 9};

    /**
     * The last packet loaded. view, the locked flag, the schools and the titles are all read from
     * it, so it must be set before m_7856_ or m_88315_ run; the constructor does this through
     * load.
     */
    private ConquestBannerPackets.Open data;
    /**
     * Index into ConquestBanner.values() of the banner shown in the lower panels; load sets it and
     * clicks on the banner row change it.
     */
    private int sel;
    /**
     * Local trait picks, one row per banner and one column per milestone, each holding choice 0 or
     * 1; confirm sends a clone of the selected banner's row.
     */
    private final int[][] traits = new int[ConquestBanner.values().length][3];
    /**
     * Mage schools picked on the choose tab; they may be null, and confirm then sends an empty
     * string in their place.
     */
    private String school1;
    private String school2;

    /**
     * Size and spacing of one banner column in the top row; m_7856_ recomputes bw and bh from
     * rowScale, so these starting values only matter before it runs.
     */
    private int bw = 46, bh = 96, top = 34, gap = 8;
    private float rowScale = 1.2f;
    /**
     * The tab buttons set at most one of these flags, and both false selects the choose tab.
     */
    private boolean custom, doctrine;
    /** Local edits; nothing is sent until Save. */
    private final BannerDesign[] edits = new BannerDesign[ConquestBanner.values().length];
    /**
     * Marks banners whose local edit has not been saved. load skips copying the server design into
     * such entries, so a refresh keeps unsaved work, and Save clears the mark.
     */
    private final boolean[] dirty = new boolean[ConquestBanner.values().length];
    /**
     * Design zone being edited in the customize tab, 0 to 6. It selects the motif strip and the
     * palette, and clicking another banner resets it to 0.
     */
    private int zone;
    /**
     * Short status text drawn above the bottom buttons until flashUntil, a wall-clock time in
     * milliseconds that flash sets three seconds ahead.
     */
    private String flash;
    private long flashUntil;
    /** The last open packet received. */
    public static ConquestBannerPackets.Open last;

    /**
     * Private, so screens are only created from receive; load fills every field from the packet
     * before the first draw.
     */
    private ConquestBannerScreen(ConquestBannerPackets.Open pkt) {
        super(Component.m_237113_(WSLang.t("conquest.banner.title")));
        load(pkt);
    }

    /**
     * Copies each banner's saved design into edits unless that banner is dirty, and copies up to
     * three trait picks per banner, so a shorter trait array leaves the remaining picks as they
     * were. The arrays are indexed by BannerView.id(), so every id must lie between 0 and the
     * number of banners minus one.
     */
    private void load(ConquestBannerPackets.Open pkt) {
        data = pkt;
        sel = pkt.chosen;
        for (ConquestBannerPackets.BannerView b : pkt.banners)
            if (!dirty[b.id()]) edits[b.id()] = b.design().copy(); // keep unsaved edits across refreshes
        for (ConquestBannerPackets.BannerView b : pkt.banners)
            for (int t = 0; t < 3 && t < b.traits().length; t++) traits[b.id()][t] = b.traits()[t];
        school1 = pkt.school1;
        school2 = pkt.school2;
    }

    /** Opens the window, or refreshes it in place. */
    public static void receive(ConquestBannerPackets.Open pkt) {
        // Stored on every call, whether or not this screen is open.
        last = pkt;
        Minecraft mc = Minecraft.m_91087_();
        // When this screen is already open, the new packet is loaded into it and the player's
        // selection is put back afterwards, because load would otherwise jump to the server's
        // chosen banner; m_232761_ then follows, as in the tab handlers.
        if (mc.f_91080_ instanceof ConquestBannerScreen screen) {
            int keep = screen.sel;
            screen.load(pkt);
            screen.sel = keep;
            screen.m_232761_();
        } else {
            mc.m_91152_(new ConquestBannerScreen(pkt));
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Finds the view whose id is i by a linear scan; if none matches it falls back to the first
     * view, so the packet must list at least one banner.
     */
    private ConquestBannerPackets.BannerView view(int i) {
        for (ConquestBannerPackets.BannerView b : data.banners) if (b.id() == i) return b;
        return data.banners.get(0);
    }

    private static String name(ConquestBanner b) {
        return WSLang.t("conquest.banner." + b.id);
    }

    /**
     * Centres n columns of width bw with gap between them. With five banners, bw 46 and gap 8 the
     * row is 5 × 54 − 8 = 262 wide, so f_96543_ = 480 gives x = (480 − 262) / 2 = 109.
     */
    private int rowX() {
        int n = ConquestBanner.values().length;
        return (f_96543_ - (n * (bw + gap) - gap)) / 2;
    }

    /**
     * Sizes the banner row, then adds the three tab buttons and the controls of the active tab.
     * The doctrine and customize tabs hand off to initDoctrine and initCustom, and the rest of
     * this method builds the choose tab. Labels and enabled states are all derived from the
     * current fields, and most handlers change a field and then call m_232761_.
     */
    @Override
    protected void m_7856_() {
        int n = ConquestBanner.values().length;
        // Scale the banner row to the screen size.
        rowScale = Math.min(f_96544_ < 300 ? 76 / 80f : 96 / 80f, (f_96543_ - 40f) / (n * 54f + (n - 1) * gap));
        bw = Math.round(54 * rowScale);
        bh = Math.round(80 * rowScale);
        // Top of the lower panel, just under the banner labels and XP bars; drawDetails and
        // panelY() compute the same sum, so all three must stay equal.
        int panelY = top + bh + 34;
        boolean choosing = !custom && !doctrine;
        Button tChoose = Button.m_253074_(
                Component.m_237113_((choosing ? "§6▶ " : "§7") + WSLang.t("banner.ui.tab.choose")),
                b -> {
                    custom = false;
                    doctrine = false;
                    m_232761_();
                }).m_252987_(8, 6, 110, 20).m_253136_();
        Button tCustom = Button.m_253074_(
                Component.m_237113_((custom ? "§6▶ " : "§e✎ ") + WSLang.t("banner.ui.tab.customize")),
                b -> {
                    custom = true;
                    doctrine = false;
                    m_232761_();
                }).m_252987_(122, 6, 130, 20)
                .m_257505_(net.minecraft.client.gui.components.Tooltip.m_257550_(
                        Component.m_237113_(WSLang.t("banner.ui.tab.customize_tip")))).m_253136_();
        Button tDoc = Button.m_253074_(
                Component.m_237113_((doctrine ? "§6▶ " : "§e★ ") + WSLang.t("conquest.doctrine.tab")),
                b -> {
                    doctrine = true;
                    custom = false;
                    m_232761_();
                }).m_252987_(f_96543_ - 128, 6, 120, 20)
                .m_257505_(net.minecraft.client.gui.components.Tooltip.m_257550_(
                        Component.m_237113_(WSLang.t("conquest.doctrine.tab_tip")))).m_253136_();
        // A tab's own button is disabled while that tab shows, which leaves the other two
        // clickable.
        tChoose.f_93623_ = !choosing;
        tCustom.f_93623_ = !custom;
        tDoc.f_93623_ = !doctrine;
        m_142416_(tChoose);
        m_142416_(tCustom);
        m_142416_(tDoc);
        if (doctrine) {
            initDoctrine();
            return;
        }
        if (custom) {
            initCustom();
            return;
        }
        // From here on the choose tab is built: b is the selected banner and bv is its server
        // view.
        ConquestBanner b = ConquestBanner.values()[sel];
        ConquestBannerPackets.BannerView bv = view(sel);
        int rx = f_96543_ / 2 + 6;
        // Width of one trait button: two of them, after the 34-pixel label column, fit in the
        // right half, up to 130 pixels each.
        int bwid = Math.min(130, (f_96543_ / 2 - 30) / 2);
        // Trait choice per milestone
        for (int t = 0; t < 3; t++) {
            // Rows are 26 pixels apart, two buttons each. The tooltip appends the doctrine lines
            // whose target is t × 2 + c, so milestone 1 choice 1 maps to target 3, and the six
            // trait buttons use targets 0 to 5.
            int y = panelY + 16 + t * 26;
            for (int c = 0; c < 2; c++) {
                int tt = t;
                int cc = c;
                // on marks the stored pick, but the arrow is shown only once the milestone level
                // is reached, so picks stored for unreached milestones are not highlighted.
                boolean on = traits[sel][t] == c;
                String key = "conquest.trait." + b.id + "." + t + "." + c;
                StringBuilder tip = new StringBuilder(WSLang.t(key + ".desc"));
                tip.append(doctrineFor(b, bv, t * 2 + c));
                Button btn = Button.m_253074_(Component.m_237113_((on && bv.level() >= REQ[t] ? "▶ " : "") + WSLang.t(key)),
                        x -> {
                            // Changes only the local pick; nothing goes to the server until
                            // confirm.
                            traits[sel][tt] = cc;
                            m_232761_();
                        }).m_252987_(rx + 34 + c * (bwid + 4), y, bwid, 20)
                        .m_257505_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237113_(tip.toString())))
                        .m_253136_();
                // Disabled until the banner is unlocked and its level reaches this milestone's REQ
                // entry.
                btn.f_93623_ = bv.unlocked() && bv.level() >= REQ[t];
                m_142416_(btn);
            }
        }
        // School buttons appear only for the MAGE banner and only when the packet lists schools.
        // They sit below the three trait rows, in the space that drawDetails leaves free above the
        // mastery text.
        if (b == ConquestBanner.MAGE && !data.schools.isEmpty()) {
            int y = panelY + 16 + 78 + 18;
            m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("conquest.banner.school1", school(school1))),
                    x -> {
                        school1 = next(school1);
                        m_232761_();
                    }).m_252987_(rx, y, bwid + 17, 20).m_253136_());
            Button b2 = Button.m_253074_(Component.m_237113_(WSLang.t("conquest.banner.school2", school(school2))),
                    x -> {
                        school2 = next(school2);
                        m_232761_();
                    }).m_252987_(rx + bwid + 21, y, bwid + 17, 20)
                    .m_257505_(net.minecraft.client.gui.components.Tooltip
                            .m_257550_(Component.m_237113_(WSLang.t("conquest.banner.school2_tip"))))
                    .m_253136_();
            // The second school needs banner level 5.
            b2.f_93623_ = bv.level() >= 5;
            m_142416_(b2);
        }
        // Confirm is enabled only for unlocked banners, and its label switches when the packet's
        // locked flag is set.
        Button ok = Button.m_253074_(
                Component.m_237113_(WSLang.t(data.locked ? "conquest.banner.confirm_next" : "conquest.banner.confirm")),
                b2 -> confirm()).m_252987_(f_96543_ / 2 - 154, f_96544_ - 28, 150, 20).m_253136_();
        ok.f_93623_ = bv.unlocked();
        m_142416_(ok);
        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("conquest.banner.close")), b2 -> m_7379_())
                .m_252987_(f_96543_ / 2 + 4, f_96544_ - 28, 150, 20).m_253136_());
    }

    /**
     * Translated school name, looked up under the school.irons_spellbooks key family.
     */
    private String school(String id) {
        return Component.m_237115_("school.irons_spellbooks." + id).getString();
    }

    /**
     * Steps to the following school in the packet list and wraps at the end. A null or unknown
     * value gives indexOf −1 and so the first school; with schools [a, b, c], next(c) is a.
     */
    private String next(String cur) {
        int i = data.schools.indexOf(cur);
        return data.schools.get((i + 1) % data.schools.size());
    }

    /**
     * Sends the selected banner, a copy of its trait row and both schools, then closes. sent is
     * set before m_7379_ runs, so the close path does not add its empty choice.
     */
    private void confirm() {
        NetworkHandler.CHANNEL.sendToServer(new ConquestBannerPackets.Choose(
                sel, traits[sel].clone(),
                school1 == null ? "" : school1,
                school2 == null ? "" : school2));
        sent = true; // do not undo this choice when the window closes
        m_7379_();
    }

    /**
     * Whether a Choose packet has gone out from this screen; only confirm and m_7379_ read or set
     * it.
     */
    private boolean sent;

    /**
     * The close buttons of all three tabs call this. Its first call sends an empty choice, banner
     * −1 with zero traits, unless confirm already sent a real one.
     */
    @Override
    public void m_7379_() {
        if (!sent)
            // Closing without confirming sends an empty choice.
            NetworkHandler.CHANNEL.sendToServer(new ConquestBannerPackets.Choose(-1, new int[3], "", ""));
        sent = true; // send it only once
        super.m_7379_();
    }

    /**
     * Paints in a fixed order: background and titles, the banner row, the active tab's panel, then
     * the widgets through super, and last the overlays that must cover them (editor tooltips, the
     * title dropdown, the doctrine hover tip, the flash text and the banner-row tooltip).
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xF0081226, 0xF01C2E52);
        g.m_280137_(f_96547_, WSLang.t("conquest.banner.title"), f_96543_ / 2, 8, GOLD);
        g.m_280137_(f_96547_, WSLang.t(data.locked ? "conquest.banner.sub_locked" : "conquest.banner.sub"),
                f_96543_ / 2, 20, 0xFFB8BECC);

        int x0 = rowX();
        ConquestBanner[] all = ConquestBanner.values();
        String hover = null;
        for (int i = 0; i < all.length; i++) {
            int x = x0 + i * (bw + gap);
            ConquestBannerPackets.BannerView bv = view(i);
            boolean selected = i == sel;
            // The selected banner is raised by 4 pixels; the hover test below starts at top − 4 so
            // that it includes the raised part.
            drawBanner(g, all[i], bv, x, top - (selected ? 4 : 0), selected, pt);
            int ty = top + bh + 3;
            String nm = name(all[i]);
            // Scale the label down so it fits the column.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + bw / 2f, ty, 0);
            // The label shrinks to fit bw + gap − 2 but is never enlarged, and Math.max(1, …)
            // guards against a zero text width. With bw 46 and gap 8, a 100-pixel name draws at 52
            // / 100 = 0.52.
            float sc = Math.min(1f, (float) (bw + gap - 2) / Math.max(1, f_96547_.m_92895_(nm)));
            g.m_280168_().m_85841_(sc, sc, 1f);
            g.m_280137_(f_96547_, nm, 0, 0, selected ? GOLD : 0xFFE2E6EF);
            g.m_280168_().m_85849_();
            if (bv.unlocked()) {
                g.m_280137_(f_96547_, WSLang.t("conquest.banner.level", bv.level()), x + bw / 2, ty + 10,
                        0xFFB8BECC);
                // XP to the next level
                g.m_280509_(x, ty + 20, x + bw, ty + 23, 0xFF2A3348);
                // Fraction of the way from this level's XP floor to the next level, clamped to
                // 0..1 below; from level 10 up the bar is full and gold. For example, xp 150,
                // xpCur 100 and xpNext 300 give 50 / 200 = 0.25 of bw, and Math.max(1, …) avoids
                // dividing by zero when both thresholds are equal.
                float f = bv.level() >= 10 ? 1f
                        : (float) (bv.xp() - bv.xpCur())
                        / Math.max(1, bv.xpNext() - bv.xpCur());
                g.m_280509_(x, ty + 20, x + (int) (bw * Math.max(0, Math.min(1, f))), ty + 23,
                        bv.level() >= 10 ? GOLD : 0xFF5CB8FF);
            } else {
                g.m_280137_(f_96547_, WSLang.t("conquest.banner.locked_short"), x + bw / 2, ty + 10, 0xFF8C93A3);
            }
            // The hover box spans the raised banner, its label, level line and bar. Unlocked
            // banners show xp against xpNext (or against xp itself from level 10), and locked ones
            // show their unlock condition.
            if (mx >= x && mx <= x + bw && my >= top - 4 && my <= ty + 24)
                hover = bv.unlocked()
                        ? WSLang.t("conquest.banner.xp_tip", bv.xp(),
                        bv.level() >= 10 ? bv.xp() : bv.xpNext())
                        : WSLang.t("conquest.banner.locked", WSLang.t("conquest.banner.unlock." + bv.unlock()));
        }

        if (doctrine)
            drawDoctrine(g, mx, my);
        else if (custom)
            drawCustom(g, mx, my, pt);
        else
            drawDetails(g, mx, my);
        super.m_88315_(g, mx, my, pt);
        // The editor's controls are custom-drawn (hover zones, swatches): they
        // cannot carry tooltips, so render them here, over the widgets.
        if (custom) customTooltips(g, mx, my);
        // The title dropdown renders over everything else.
        if (doctrine) drawTitleMenu(g, mx, my);
        // drawDoctrine fills hoverTip earlier in this frame and it is cleared right after, so a
        // tip shows only while its area is hovered; it is held back while the title dropdown is
        // open so it cannot cover the menu.
        if (doctrine && hoverTip != null && !titleOpen)
            g.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(hoverTip), 260), mx, my);
        hoverTip = null;
        // flash is only replaced, never cleared, so the time check alone hides an outdated
        // message.
        if (flash != null && System.currentTimeMillis() < flashUntil)
            g.m_280137_(f_96547_, flash, f_96543_ / 2, f_96544_ - 42, 0xFFFFE27A);
        if (hover != null) g.m_280557_(f_96547_, Component.m_237113_(hover), mx, my);
    }

    /**
     * Draws a banner from its local edit when one exists, else from the server design, so unsaved
     * changes show in the row too. edits is read by ordinal here while load fills it by id, so the
     * two must agree. A locked banner draws at rank 1 with the locked flag set.
     */
    private void drawBanner(GuiGraphics g, ConquestBanner b, ConquestBannerPackets.BannerView bv,
                            int x, int y, boolean selected, float pt) {
        BannerDesign d = edits[b.ordinal()] != null ? edits[b.ordinal()] : bv.design();
        BannerArt.draw(g, b, d, bv.unlocked() ? bv.rank() : 1, x, y, rowScale, BannerArt.time(pt), !bv.unlocked());
        if (selected)
            g.m_280637_(x - 2, y - 2, bw + 4, bh + 4, GOLD);
    }

    /**
     * Draws the choose tab panel. The left column stacks text by advancing y after each wrapped
     * line: name, passive, active doctrine path, bonuses, kit icons, next reward and the knowledge
     * list. The right column labels the trait rows built in m_7856_ and shows the mastery. Any
     * item under the cursor is kept in tip and drawn last so its tooltip sits on top.
     */
    private void drawDetails(GuiGraphics g, int mx, int my) {
        ConquestBanner b = ConquestBanner.values()[sel];
        ConquestBannerPackets.BannerView bv = view(sel);
        int panelY = top + bh + 34;
        int x0 = 12, x1 = f_96543_ - 12, y1 = f_96544_ - 34;
        g.m_280509_(x0, panelY - 4, x1, y1, PANEL);
        g.m_280637_(x0, panelY - 4, x1 - x0, y1 - (panelY - 4), GOLD);

        int lx = x0 + 8;
        int y = panelY + 2;
        int colW = f_96543_ / 2 - 30; // left column text width
        g.m_280056_(f_96547_, name(b) + (bv.unlocked()
                        ? "  " + WSLang.t("conquest.banner.level", bv.level()) : ""),
                lx, y, GOLD, false);
        y += 14;

        // A locked banner shows only its unlock condition, plus one extra line when that condition
        // is "irons".
        if (!bv.unlocked()) {
            g.m_280056_(f_96547_, WSLang.t("conquest.banner.locked",
                    WSLang.t("conquest.banner.unlock." + bv.unlock())), lx, y, 0xFFE07B7B, false);
            if ("irons".equals(bv.unlock()))
                g.m_280056_(f_96547_, WSLang.t("conquest.banner.need_irons"), lx, y + 12, 0xFFE07B7B, false);
            return;
        }

        // Passive text, scaled by the doctrine boost.
        for (var line : f_96547_.m_92923_(Component.m_237113_(passiveText(b, bv)), colW)) {
            g.m_280649_(f_96547_, line, lx, y, 0xFFE2E6EF, false);
            y += 10;
        }
        // The doctrine line needs a chosen path and at least one rank. The rank is written as
        // repeated I, so rank 2 shows II, and each held rank's short text follows.
        if (bv.hasDoctrine() && bv.path() >= 0 && bv.pathRank() > 0) {
            g.m_280056_(f_96547_, "§6✦ " + WSLang.t("conquest.doctrine.active",
                    WSLang.t("conquest.path." + b.id + "." + bv.path()), "I".repeat(bv.pathRank())),
                    lx, y, GOLD, false);
            y += 10;
            for (int k = 1; k <= bv.pathRank(); k++) {
                for (var line : f_96547_.m_92923_(Component.m_237113_("§a• " + WSLang.t(
                        "conquest.path." + b.id + "." + bv.path() + "." + k + ".short")), colW)) {
                    g.m_280649_(f_96547_, line, lx + 4, y, 0xFF9CCC65, false);
                    y += 10;
                }
            }
        }
        for (String bonus : bv.bonuses()) {
            for (var line : f_96547_.m_92923_(Component.m_237113_(
                    WSLang.t("conquest.banner.bonus", bonusText(bonus))), colW)) {
                g.m_280649_(f_96547_, line, lx, y, 0xFF8FD3FF, false);
                y += 10;
            }
        }

        // Kit preview
        y += 4;
        g.m_280056_(f_96547_, WSLang.t("conquest.banner.kit"), lx, y, 0xFFB8BECC, false);
        y += 11;
        int ix = lx;
        ItemStack tip = ItemStack.f_41583_;
        // Kit icons step 18 pixels and wrap to a new row when the next one would pass colW.
        for (ItemStack st : bv.kit()) {
            if (ix + 18 > lx + colW) {
                ix = lx;
                y += 18;
            }
            g.m_280480_(st, ix, y);
            g.m_280370_(f_96547_, st, ix, y);
            if (mx >= ix && mx < ix + 16 && my >= y && my < y + 16) tip = st;
            ix += 18;
        }
        y += 22;
        // Next reward
        for (var line : f_96547_.m_92923_(Component.m_237113_(
                WSLang.t("conquest.banner.next_reward", nextReward(bv.level()))), colW)) {
            g.m_280649_(f_96547_, line, lx, y, 0xFF9CCC65, false);
            y += 10;
        }
        // Each knowledge row shows the unlock level, the result icon with its name cut to 120
        // pixels, an equals sign and the ingredients. Rows stop once the next one would pass the
        // panel bottom, and ingredients stop at the column edge.
        if (!bv.knowledge().isEmpty()) {
            y += 8;
            g.m_280056_(f_96547_, WSLang.t("conquest.banner.knowledge"), lx, y, GOLD, false);
            y += 4;
            g.m_280056_(f_96547_, WSLang.t("conquest.banner.knowledge_hint"), lx
                    + f_96547_.m_92895_(WSLang.t("conquest.banner.knowledge")) + 6, y - 4, 0xFF6A7080, false);
            y += 10;
            for (ConquestBannerPackets.Knowledge k : bv.knowledge()) {
                if (y + 18 > y1 - 4) break; // stop when the panel is full
                // Recipes above the banner's level are greyed and covered by a translucent box
                // that spans from the result to the last ingredient drawn.
                boolean ok = bv.level() >= k.level();
                int col = ok ? 0xFFE2E6EF : 0xFF6A7080;
                g.m_280056_(f_96547_, (ok ? "§a" : "§8🔒 ") + WSLang.t("conquest.banner.level_short", k.level()),
                        lx, y + 5, col, false);
                int ix2 = lx + 46;
                g.m_280480_(k.result(), ix2, y);
                g.m_280370_(f_96547_, k.result(), ix2, y);
                if (mx >= ix2 && mx < ix2 + 16 && my >= y && my < y + 16) tip = k.result();
                // The result name next to its icon, then the ingredients.
                String nm = k.result().m_41786_().getString();
                int nameW = Math.min(f_96547_.m_92895_(nm), 120);
                g.m_280056_(f_96547_, f_96547_.m_92834_(nm, 120), ix2 + 20, y + 5, col, false);
                int gx = ix2 + 20 + nameW + 8;
                g.m_280056_(f_96547_, "=", gx - 6, y + 5, 0xFF6A7080, false);
                for (ItemStack s : k.ingredients()) {
                    if (gx + 16 > lx + colW) break;
                    g.m_280480_(s, gx, y);
                    g.m_280370_(f_96547_, s, gx, y);
                    if (mx >= gx && mx < gx + 16 && my >= y && my < y + 16) tip = s;
                    gx += 18;
                }
                if (!ok) g.m_280509_(ix2 - 1, y - 1, gx, y + 17, 0x88101420); // dimmed
                y += 19;
            }
        }

        // Right column: trait milestones and the mastery.
        int rx = f_96543_ / 2 + 6;
        g.m_280056_(f_96547_, WSLang.t("conquest.banner.traits"), rx, panelY + 2, 0xFFB8BECC, false);
        for (int t = 0; t < 3; t++) {
            // Each label sits 6 pixels below its button top from m_7856_ (panelY + 16 + t × 26)
            // and stays grey until REQ[t] is reached.
            g.m_280056_(f_96547_, WSLang.t("conquest.banner.trait_lv", REQ[t]),
                    rx, panelY + 22 + t * 26, bv.level() >= REQ[t] ? 0xFFE2E6EF : 0xFF6A7080, false);
        }
        // The mastery heading moves down by 42 instead of 4 when the MAGE school buttons fill
        // panelY + 112 to panelY + 132.
        int my2 = panelY + 16 + 78 + (b == ConquestBanner.MAGE && !data.schools.isEmpty() ? 42 : 4);
        boolean mast = bv.level() >= 10;
        g.m_280056_(f_96547_, WSLang.t("conquest.banner.mastery",
                WSLang.t("conquest.mastery." + b.id))
                + (b.activeMastery ? " " + WSLang.t("conquest.banner.key_hint") : ""), rx, my2,
                mast ? GOLD : 0xFF6A7080, false);
        // The mastery description gets the doctrine lines for target 9, wraps to the width right
        // of rx and stops at the panel bottom.
        int yy = my2 + 11;
        for (var line : f_96547_.m_92923_(Component.m_237113_(
                WSLang.t("conquest.mastery." + b.id + ".desc") + doctrineFor(b, bv, 9)), x1 - rx - 8)) {
            if (yy > y1 - 10) break; // stop at the panel bottom edge
            g.m_280649_(f_96547_, line, rx, yy, mast ? 0xFFE9DFC0 : 0xFF6A7080, false);
            yy += 10;
        }
        // tip starts as ItemStack.f_41583_ and is replaced by a stack only when the cursor is over
        // a kit item, a recipe result or an ingredient.
        if (!tip.m_41619_()) g.m_280153_(f_96547_, tip, mx, my);
    }

    /** The passive in full text, scaled by the doctrine boost. */
    private String passiveText(ConquestBanner b, ConquestBannerPackets.BannerView bv) {
        // Each doctrine boost point adds 50% to both passive values: boost 2 gives s = 2.0, so a
        // passive of 20 and 5 reads 40 and 10. CRUSADER's first value is capped at 60, so 40
        // boosted to 80 still shows 60.
        double s = 1.0 + 0.5 * (bv.hasDoctrine() ? bv.boost() : 0);
        double a = bv.passive()[0] * s, c = bv.passive()[1] * s;
        if (b == ConquestBanner.CRUSADER) a = Math.min(60.0, a); // the cap applies
        boolean always = false;
        // For CRUSADER, any held rank that targets 8 switches to the .always text; other banners
        // get those rank lines appended through doctrineFor instead.
        if (b == ConquestBanner.CRUSADER && bv.hasDoctrine() && bv.path() >= 0)
            for (int r = 1; r <= bv.pathRank(); r++)
                for (int t : ConquestDoctrine.targets(b, bv.path(), r)) if (t == 8) always = true;
        String key = "conquest.banner.passive." + b.id + (always ? ".always" : "");
        String txt = WSLang.t(key, num(a), num(c));
        // The boost note prints boost × 50 as a percentage, so boost 2 prints 100.
        if (bv.hasDoctrine() && bv.boost() > 0)
            txt += " §a(" + WSLang.t("conquest.doctrine.boosted", bv.boost() * 50) + ")";
        if (b != ConquestBanner.CRUSADER) txt += doctrineFor(b, bv, 8);
        return txt;
    }

    /** The passive text at a given boost level. */
    private String passiveAt(ConquestBanner b, ConquestBannerPackets.BannerView bv, int boost) {
        // Uses the same scaling and cap as passiveText but for a given boost, without doctrine
        // lines or the .always text; the boost buttons use it in their tooltips as a preview.
        double s = 1.0 + 0.5 * boost;
        double a = bv.passive()[0] * s, c = bv.passive()[1] * s;
        if (b == ConquestBanner.CRUSADER) a = Math.min(60.0, a);
        return WSLang.t("conquest.banner.passive." + b.id, num(a), num(c));
    }

    /** "\n✦ short text" lines for each doctrine rank that augments the given target. */
    private String doctrineFor(ConquestBanner b, ConquestBannerPackets.BannerView bv, int target) {
        // Scans every held rank of the chosen path and adds a line for each rank whose targets
        // include target. With no doctrine or path −1 it returns an empty string, so callers can
        // append the result without checking. Callers here pass 0–5 for trait choices, 8 for the
        // passive and 9 for the mastery.
        if (!bv.hasDoctrine() || bv.path() < 0) return "";
        StringBuilder s = new StringBuilder();
        for (int r = 1; r <= bv.pathRank(); r++)
            for (int t : ConquestDoctrine.targets(b, bv.path(), r))
                if (t == target)
                    s.append("\n§a✦ ").append(WSLang.t(
                            "conquest.path." + b.id + "." + bv.path() + "." + r + ".short"));
        return s.toString();
    }

    /** 3 or 1.5 without a forest of decimals. */
    private static String num(double v) {
        // Whole values print without decimals; others round to two places and then drop trailing
        // zeros and a bare point, with Locale.ROOT keeping the separator a dot. 3.0 gives 3, 1.50
        // gives 1.5 and 4.333… gives 4.33.
        return v == Math.rint(v) ? String.valueOf((long) v)
                : String.format(java.util.Locale.ROOT, "%.2f", v).replaceAll("\\.?0+$", "");
    }

    /** "attribute|amount|op" in readable form: "+8 Max Health", "+5% Attack Damage". */
    private static String bonusText(String bonus) {
        // Splits on the pipe, turning a missing attribute into ?, a missing or unreadable amount
        // into 0 and a missing operation into add. Only add prints the amount as it is; any other
        // operation prints it as a percentage, so 0.05 reads +5%. Negative amounts get no plus
        // because num already prints the minus.
        String[] p = bonus.split("\\|");
        String attr = p.length > 0 ? p[0] : "?";
        double amount = 0;
        try {
            amount = p.length > 1 ? Double.parseDouble(p[1]) : 0;
        } catch (NumberFormatException ignored) {
        }
        String op = p.length > 2 ? p[2] : "add";
        ResourceLocation rl = ResourceLocation.m_135820_(attr);
        String name = attr; // unknown attribute: show the raw id
        // When the id does not parse or is not in BuiltInRegistries.f_256951_, the raw id is kept;
        // otherwise the key from the registered entry's m_22087_ is translated.
        if (rl != null && BuiltInRegistries.f_256951_.m_7804_(rl))
            name = Component.m_237115_(BuiltInRegistries.f_256951_.m_7745_(rl).m_22087_()).getString();
        String sign = amount >= 0 ? "+" : "";
        return "add".equals(op) ? sign + num(amount) + " " + name
                : sign + num(amount * 100) + "% " + name;
    }

    /**
     * What is gained when this level is REACHED: L2 kit, L3/6/9 trait
     * choices, L4/8 passive boosts, L5 second kit, L7 silver, L10 mastery.
     */
    static String rewardAt(int lv) {
        // Levels 1 and below have no reward and give null; the default branch covers 10 and
        // anything higher.
        if (lv <= 1) return null;
        return switch (lv) {
            case 2 -> WSLang.t("conquest.banner.got.kit");
            case 3, 6, 9 -> WSLang.t("conquest.banner.got.trait");
            case 4, 8 -> WSLang.t("conquest.banner.got.passive");
            case 5 -> WSLang.t("conquest.banner.got.kit2");
            case 7 -> WSLang.t("conquest.banner.got.silver");
            default -> WSLang.t("conquest.banner.got.mastery");
        };
    }

    /**
     * Takes the current level and names the reward of the next one, one step ahead of rewardAt:
     * level 2 announces the trait at 3, and level 6 the silver at 7. Level 10, or any value not
     * listed, shows the maximum text.
     */
    private static String nextReward(int lv) {
        return switch (lv) {
            case 1, 4 -> WSLang.t("conquest.banner.reward." + (lv == 1 ? "kit" : "kit2"), lv + 1);
            case 2, 5, 8 -> WSLang.t("conquest.banner.reward.trait", lv + 1);
            case 3, 7 -> WSLang.t("conquest.banner.reward.passive", lv + 1);
            case 6 -> WSLang.t("conquest.banner.reward.silver", 7);
            case 9 -> WSLang.t("conquest.banner.reward.mastery", 10);
            default -> WSLang.t("conquest.banner.reward.max");
        };
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // An open title dropdown gets the click first, and titleMenuClick consumes every click
        // except one on its own toggle button, so the banner row cannot change while the menu is
        // open.
        if (doctrine && titleOpen && titleMenuClick(mx, my)) return true;
        int x0 = rowX();
        for (int i = 0; i < ConquestBanner.values().length; i++) {
            int x = x0 + i * (bw + gap);
            // The clickable area runs from the raised banner top down to the XP bar. Clicking
            // another banner resets the editor zone to 0 and plays a click sound; a click on the
            // banner already selected is still consumed.
            if (mx >= x && mx <= x + bw && my >= top - 4 && my <= top + bh + 26) {
                if (sel != i) {
                    zone = 0;
                    sel = i;
                    m_232761_();
                    Minecraft.m_91087_().m_91106_()
                            .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f));
                }
                return true;
            }
        }
        // The editor's drawn controls are tested after the banner row, and clicks that nothing
        // handles go on to the widgets.
        if (custom && customClick(mx, my)) return true;
        return super.m_6375_(mx, my, button);
    }

    /**
     * Creates the selected banner's local design on first use from a copy of the server design.
     * Callers change its arrays in place, so it must return the very object held in edits.
     */
    private BannerDesign edit() {
        if (edits[sel] == null) edits[sel] = view(sel).design().copy();
        return edits[sel];
    }

    /** Editing needs level 3; until then the editor is a preview only. */
    private boolean canEdit() {
        return view(sel).unlocked() && view(sel).level() >= 3;
    }

    /**
     * Rank used for the motif and colour locks, or 0 for a locked banner; it is a separate value
     * from level, and drawDoctrine counts the ranks past 10 as renown stars.
     */
    private int lv() {
        return view(sel).unlocked() ? view(sel).rank() : 0;
    }

    /**
     * The banner's challenge mask, passed with lv() to the motif checks, to random and to
     * sanitize.
     */
    private int mask() {
        return view(sel).challengeMask();
    }

    private boolean motifLocked(int z, int i) {
        return !BannerDesign.motifOk(z, i, lv(), mask());
    }

    /** Above 10 = star rank N, 21+ = challenge N. */
    private static String needText(int need) {
        // For example, 21 reads as challenge 1, 13 as star rank 3 and 7 as level 7.
        if (need >= 21) return WSLang.t("banner.ui.need.challenge", need - 20);
        if (need > 10) return WSLang.t("banner.ui.need.star", need - 10);
        return WSLang.t("banner.ui.lv_short", need);
    }

    // ──────────────────────────────────────────────────────────────
    //  Studio: custom banner design
    // ──────────────────────────────────────────────────────────────

    private int panelY() {
        // The same panel top that m_7856_ and drawDetails compute inline.
        return top + bh + 34;
    }

    /**
     * Left edge of the 204-pixel column holding the motif cells and swatches; six cells of 34
     * pixels fill it.
     */
    private int rightX() {
        return f_96543_ - 16 - 204;
    }

    /**
     * Builds six equal bottom buttons centred as a group, plus the shine toggle. With f_96543_ =
     * 480, w = min(96, 73) = 73 and the row starts at 240 − 231 = 9. Buttons that change the
     * design need canEdit, while copy and close stay enabled; every change sets dirty, and only
     * Save sends the design.
     */
    private void initCustom() {
        int y = f_96544_ - 28;
        int w = Math.min(96, (f_96543_ - 40) / 6);
        int x = f_96543_ / 2 - (6 * (w + 4)) / 2;
        boolean ok = canEdit();
        Button save = Button.m_253074_(Component.m_237113_((dirty[sel] ? "§e✦ " : "")
                + WSLang.t("banner.ui.save")),
                b -> {
                    // Sends the local design of the selected banner and clears its mark; the
                    // button is enabled only when something is unsaved.
                    NetworkHandler.CHANNEL.sendToServer(new ConquestBannerPackets.SaveDesign(sel, edit()));
                    dirty[sel] = false;
                }).m_252987_(x, y, w, 20).m_253136_();
        save.f_93623_ = ok && dirty[sel];
        m_142416_(save);
        Button rnd = Button.m_253074_(Component.m_237113_(WSLang.t("banner.ui.random")),
                b -> {
                    // A random design limited to what the current rank and challenge mask allow.
                    edits[sel] = BannerDesign.random(lv(), mask(), new java.util.Random());
                    dirty[sel] = true;
                    m_232761_();
                }).m_252987_(x + w + 4, y, w, 20).m_253136_();
        rnd.f_93623_ = ok;
        m_142416_(rnd);
        Button reset = Button.m_253074_(Component.m_237113_(WSLang.t("banner.ui.reset")),
                b -> {
                    edits[sel] = BannerDesign.defaults();
                    dirty[sel] = true;
                    m_232761_();
                }).m_252987_(x + 2 * (w + 4), y, w, 20).m_253136_();
        reset.f_93623_ = ok;
        m_142416_(reset);
        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("banner.ui.copy")),
                b -> {
                    // Copy writes the design's text code through f_91068_, and paste reads a
                    // string back the same way.
                    Minecraft.m_91087_().f_91068_.m_90911_(edit().toCode());
                    flash(WSLang.t("banner.ui.copied"));
                }).m_252987_(x + 3 * (w + 4), y, w, 20).m_253136_());
        Button paste = Button.m_253074_(Component.m_237113_(WSLang.t("banner.ui.paste")),
                b -> {
                    // A code that fromCode cannot read is rejected with a flash. A readable one is
                    // reduced to what this banner, rank and mask allow, and lossyAt decides
                    // whether to warn that parts were dropped; the reduced design is applied
                    // either way.
                    BannerDesign d = BannerDesign.fromCode(Minecraft.m_91087_().f_91068_.m_90876_());
                    if (d == null) {
                        flash(WSLang.t("banner.ui.code.bad"));
                        return;
                    }
                    ConquestBanner bb = ConquestBanner.values()[sel];
                    if (d.lossyAt(bb, lv(), mask())) flash(WSLang.t("banner.ui.code.partial"));
                    edits[sel] = d.sanitize(bb, lv(), mask());
                    dirty[sel] = true;
                    m_232761_();
                }).m_252987_(x + 4 * (w + 4), y, w, 20).m_253136_();
        paste.f_93623_ = ok;
        m_142416_(paste);
        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("conquest.banner.close")),
                b -> m_7379_()).m_252987_(x + 5 * (w + 4), y, w, 20).m_253136_());
        Button shine = Button.m_253074_(
                Component.m_237113_((edit().shine() ? "☑ " : "☐ ") + WSLang.t("banner.ui.shine")),
                b -> {
                    BannerDesign d = edit();
                    // A new BannerDesign flips shine and keeps the motif and colour arrays.
                    edits[sel] = new BannerDesign(d.motif(), d.color(), !d.shine());
                    dirty[sel] = true;
                    m_232761_();
                }).m_252987_(rightX(), f_96544_ - 54, 100, 16)
                .m_257505_(net.minecraft.client.gui.components.Tooltip.m_257550_(
                        Component.m_237113_(WSLang.t("banner.ui.locked", 10)))).m_253136_();
        // Shine needs rank 10 as well as edit rights, which the tooltip states.
        shine.f_93623_ = ok && lv() >= 10;
        m_142416_(shine);
    }

    private void flash(String s) {
        flash = s;
        // Three seconds from now in wall-clock milliseconds; a newer call replaces the older
        // message.
        flashUntil = System.currentTimeMillis() + 3000;
    }

    /**
     * A null motif id reads as none, "signature" uses a per-banner name with a star, and any other
     * id is translated under its zone's key.
     */
    private static String motifName(ConquestBanner b, int z, int m) {
        String id = BannerDesign.MOTIFS[z][m];
        if (id == null) return WSLang.t("banner.ui.motif.none");
        if ("signature".equals(id)) return "★ " + WSLang.t("banner.ui.signature." + b.id);
        return WSLang.t("banner.ui." + BannerDesign.ZONE_IDS[z] + "." + id);
    }

    /**
     * Colour 0 is the trim colour, 1–16 use the color.minecraft names, 17–20 the metal names and
     * higher indexes the banner.ui.color keys. COLOR_IDS is read first, so c must be a valid index
     * even for 0.
     */
    private static String colorName(int c) {
        String id = BannerDesign.COLOR_IDS[c];
        if (c == 0) return WSLang.t("banner.ui.color.trim");
        if (c <= 16) return Component.m_237115_("color.minecraft." + id).getString();
        if (c <= 20) return WSLang.t("banner.ui.color.metal." + id);
        return WSLang.t("banner.ui.color." + id);
    }

    /**
     * Zone rows are 24 pixels apart and 22 tall, starting 14 below the panel top; drawCustom and
     * hoverZone share this layout.
     */
    private int zoneRowY(int z) {
        return panelY() + 14 + z * 24;
    }

    /** The zone row under the cursor, or -1 (left column of the studio). */
    private int hoverZone(int mx, int my) {
        // Covers x from 14 to 173 across the seven rows, and the first row under the cursor wins.
        for (int z = 0; z < 7; z++)
            if (mx >= 14 && mx < 174 && my >= zoneRowY(z) && my < zoneRowY(z) + 22) return z;
        return -1;
    }

    /**
     * Draws the customize panel in three parts: the zone list on the left, a large preview in the
     * centre, and the selected zone's motif cells and colour swatches on the right. Cells,
     * swatches and zone rows use the same geometry as customClick and customTooltips, so a layout
     * change must be made in all three.
     */
    private void drawCustom(GuiGraphics g, int mx, int my, float pt) {
        ConquestBanner b = ConquestBanner.values()[sel];
        BannerDesign d = edit();
        int py = panelY();
        int y1 = f_96544_ - 34;
        int trim = b.trim & 0xFFFFFF;
        float t = BannerArt.time(pt);

        g.m_280509_(10, py - 4, f_96543_ - 10, y1 - 30, PANEL);
        g.m_280637_(10, py - 4, f_96543_ - 20, y1 - 26 - py, GOLD);
        g.m_280056_(f_96547_, name(b) + (view(sel).unlocked()
                        ? "  " + WSLang.t("conquest.banner.level", view(sel).level()) : ""),
                16, py, GOLD, false);

        // Left column: the 7 zones, with the motif name and the colour chip.
        for (int z = 0; z < 7; z++) {
            int y = zoneRowY(z);
            boolean on = z == zone;
            if (on) g.m_280509_(14, y, 174, y + 22, 0x40E9C25A);
            g.m_280056_(f_96547_, WSLang.t("banner.ui.zone." + BannerDesign.ZONE_IDS[z]), 18, y + 2,
                    on ? GOLD : 0xFFE2E6EF, false);
            g.m_280056_(f_96547_, f_96547_.m_92834_(motifName(b, z, d.motif()[z]), 130),
                    18, y + 12, 0xFF9AA2B4, false);
            // The colour chip shows only for motifs that take colour and are not the empty choice,
            // which is −1 for zones 5 and 6 and 0 for the others.
            if (BannerDesign.colored(z, d.motif()[z]) && d.motif()[z] != (z == 5 || z == 6 ? -1 : 0)) {
                int rgb = BannerDesign.rgb(d.color()[z], trim, t);
                g.m_280509_(160, y + 5, 170, y + 15, 0xFF000000 | rgb);
                g.m_280637_(159, y + 4, 12, 12, 0xFF101420);
            }
        }

        // Centre: the banner preview, scaled to fit.
        int rx = rightX();
        int cx0 = 186, cw = rx - cx0 - 12;
        // The preview scales to fit both the panel height (80 units) and the centre width (54
        // units), never below 1, and bx centres it. While the cursor is on a zone row, that zone
        // is highlighted instead of the selected one.
        float s = Math.max(1f, Math.min((y1 - 36 - py) / 80f, cw / 54f));
        float bx = cx0 + (cw - 54 * s) / 2f;
        float by = py + 4;
        int hz = hoverZone(mx, my);
        BannerArt.draw(g, b, d, Math.max(1, lv()), bx, by, s, t, !view(sel).unlocked(), 1f,
                hz >= 0 ? hz : zone);
        if (dirty[sel])
            g.m_280137_(f_96547_, WSLang.t("banner.ui.unsaved"), (int) (bx + 27 * s),
                    (int) (by + 80 * s) + 2, 0xFFFFE27A);
        // Below level 3 a lock note covers the preview; the controls still draw but stay
        // read-only.
        if (!canEdit())
            g.m_280137_(f_96547_, "🔒 " + WSLang.t("banner.ui.locked", 3), (int) (bx + 27 * s),
                    py + 40, 0xFFE07B7B);

        // The motif strip of the selected zone, with a full preview cell each.
        String[] ms = BannerDesign.MOTIFS[zone];
        // Six cells per row, 34 wide and 50 apart vertically. Each cell renders at half scale a
        // default design with zone 0 set to motif 0 and only this zone set to candidate i, in the
        // zone's current colour.
        for (int i = 0; i < ms.length; i++) {
            int x = rx + (i % 6) * 34, y = py + 2 + (i / 6) * 50;
            BannerDesign one = BannerDesign.defaults();
            one.motif()[0] = 0;
            one.motif()[zone] = (byte) i;
            one.color()[zone] = d.color()[zone];
            boolean on = d.motif()[zone] == i;
            boolean locked = !canEdit() || motifLocked(zone, i);
            g.m_280509_(x - 1, y - 1, x + 33, y + 47, on ? GOLD : 0xFF2A3348);
            g.m_280509_(x, y, x + 32, y + 46, 0xFF141A28);
            BannerArt.draw(g, b, one, Math.max(1, lv()), x + 3, y + 1, 0.5f, t, false);
            if (locked) {
                // The lock overlay is pushed 300 along z so it covers the banner art drawn in the
                // cell.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 300);
                g.m_280509_(x, y, x + 32, y + 46, 0xB0101420);
                g.m_280137_(f_96547_, "🔒", x + 16, y + 12, 0xFFB8BECC);
                g.m_280137_(f_96547_, needText(BannerDesign.MOTIF_LV[zone][i]), x + 16, y + 26, 0xFFB8BECC);
                g.m_280168_().m_85849_();
            }
        }

        // The swatch grid of the selected zone — level-locked like the motifs.
        if (BannerDesign.colored(zone, d.motif()[zone])) {
            // Swatches show only when the selected motif takes colour, and a swatch is dimmed when
            // its colorLevel is above the current rank.
            int py2 = paletteY();
            for (int c = 0; c < 24; c++) {
                int[] p = swatch(c);
                int rgb = BannerDesign.rgb(c, trim, t);
                boolean locked = !canEdit() || BannerDesign.colorLevel(c) > lv();
                g.m_280509_(p[0] - 1, p[1] - 1, p[0] + 15, p[1] + 15, d.color()[zone] == c ? GOLD : 0xFF101420);
                g.m_280509_(p[0], p[1], p[0] + 14, p[1] + 14, 0xFF000000 | rgb);
                if (locked) g.m_280509_(p[0], p[1], p[0] + 14, p[1] + 14, 0xB0101420);
            }
            // These labels sit between the nine-wide grid and the row below it, over the 17–20
            // group at rx and the 21+ group at rx + 104.
            g.m_280056_(f_96547_, WSLang.t("banner.ui.lv_short", 9), rx, py2 + 54 + 3, 0xFF9AA2B4, false);
            g.m_280056_(f_96547_, WSLang.t("banner.ui.lv_short", 10), rx + 104, py2 + 54 + 3, 0xFF9AA2B4, false);
        }
    }

    /**
     * Puts the palette under the motif cells, with rows being the cell count divided by six and
     * rounded up: 8 motifs give 2 rows and a palette top at panelY() + 108.
     */
    private int paletteY() {
        int rows = (BannerDesign.MOTIFS[zone].length + 5) / 6;
        return panelY() + 2 + rows * 50 + 6;
    }

    /** {x,y} of a palette swatch: colours 0-16 in a 9-wide grid, then 17-20 and 21+ in one row each. */
    private int[] swatch(int c) {
        int rx = rightX(), y = paletteY();
        // For example, colour 12 sits at (rx + 54, y + 18), colour 18 at (rx + 18, y + 68) and
        // colour 22 at (rx + 122, y + 68).
        if (c <= 16) return new int[]{rx + (c % 9) * 18, y + (c / 9) * 18};
        if (c <= 20) return new int[]{rx + (c - 17) * 18, y + 54 + 14};
        return new int[]{rx + 104 + (c - 21) * 18, y + 54 + 14};
    }

    /**
     * Zone rows respond even without edit rights, so a locked banner can still be browsed; past
     * that point nothing is handled unless canEdit. Clicks on a locked motif or swatch are
     * consumed without change so they do not fall through to the widgets. Motif and colour changes
     * write into the stored edit in place and set dirty.
     */
    private boolean customClick(double mx, double my) {
        int z = hoverZone((int) mx, (int) my);
        if (z >= 0) {
            zone = z;
            m_232761_();
            return true;
        }
        if (!canEdit()) return false;
        BannerDesign d = edit();
        int rx = rightX(), py = panelY();
        String[] ms = BannerDesign.MOTIFS[zone];
        for (int i = 0; i < ms.length; i++) {
            int x = rx + (i % 6) * 34, y = py + 2 + (i / 6) * 50;
            if (mx >= x && mx < x + 32 && my >= y && my < y + 46) {
                if (motifLocked(zone, i)) return true; // locked: the tooltip tells what opens it
                d.motif()[zone] = (byte) i;
                // Motifs without a colour area reset the colour.
                if (!BannerDesign.colored(zone, i)) d.color()[zone] = 0;
                dirty[sel] = true;
                m_232761_();
                return true;
            }
        }
        if (BannerDesign.colored(zone, d.motif()[zone])) {
            for (int c = 0; c < 24; c++) {
                int[] p = swatch(c);
                if (mx >= p[0] && mx < p[0] + 14 && my >= p[1] && my < p[1] + 14) {
                    // A colour whose colorLevel is above the current rank stays unchosen.
                    if (BannerDesign.colorLevel(c) > lv()) return true;
                    d.color()[zone] = (byte) c;
                    dirty[sel] = true;
                    m_232761_();
                    return true;
                }
            }
        }
        return false;
    }

    /** Tooltips for every non-widget control of the custom editor. */
    private void customTooltips(GuiGraphics g, int mx, int my) {
        // Uses the same hit boxes as customClick. The first hovered cell or swatch gets a tooltip
        // with its name, plus the requirement in red when it is locked, and the method stops
        // there.
        ConquestBanner b = ConquestBanner.values()[sel];
        int rx = rightX(), py = panelY();
        String[] ms = BannerDesign.MOTIFS[zone];
        for (int i = 0; i < ms.length; i++) {
            int x = rx + (i % 6) * 34, y = py + 2 + (i / 6) * 50;
            if (mx >= x && mx < x + 32 && my >= y && my < y + 46) {
                int need = BannerDesign.MOTIF_LV[zone][i];
                g.m_280557_(f_96547_, Component.m_237113_(motifName(b, zone, i)
                        + (motifLocked(zone, i) ? "  §c" + needText(need) : "")), mx, my);
                return;
            }
        }
        if (!BannerDesign.colored(zone, edit().motif()[zone])) return;
        for (int c = 0; c < 24; c++) {
            int[] p = swatch(c);
            if (mx >= p[0] && mx < p[0] + 14 && my >= p[1] && my < p[1] + 14) {
                int need = BannerDesign.colorLevel(c);
                g.m_280557_(f_96547_, Component.m_237113_(colorName(c)
                        + (need > lv() ? "  §c" + needText(need) : "")), mx, my);
                return;
            }
        }
    }

    // ──────────────────────────────────────────────────────────────
    //  Doctrine tab
    // ──────────────────────────────────────────────────────────────

    private static final int[] PATH_COST = {0, 1, 3, 6}; // total points for rank 1/2/3

    /** Title chosen in the dropdown. */
    private String titleSel;
    /**
     * Whether the title dropdown shows; its button toggles it, and a pick or an outside click
     * closes it.
     */
    private boolean titleOpen;
    /** Rich tooltip for the current hover of the doctrine pane. */
    private String hoverTip;

    /**
     * Points that a path rank plus boost cost, with the rank clamped to 0..3: rank 2 with boost 1
     * costs 3 + 1 = 4. A move is refused when this exceeds bv.points().
     */
    private int spent(int rank, int boost) {
        return PATH_COST[Math.max(0, Math.min(3, rank))] + boost;
    }

    /** Sends the doctrine choice together with the chosen title. */
    private void sendDoctrine(int path, int rank, int boost) {
        // Every doctrine packet also carries the title, falling back to the packet's own title
        // before one is picked, so a path click resends the current title.
        NetworkHandler.CHANNEL.sendToServer(new ConquestBannerPackets.Doctrine(
                sel, path, rank, boost, titleSel != null ? titleSel : data.title));
    }

    /** Left x of a path column in the node pane. */
    private int nodeX(int path) {
        // Splits the right half into three equal columns: f_96543_ = 480 gives a width of 212 / 3
        // = 70, so the columns start at 250, 320 and 390, and nodeW() leaves 6 pixels between them
        // (64).
        return f_96543_ / 2 + 10 + path * (((f_96543_ / 2) - 28) / 3);
    }

    private int nodeW() {
        return ((f_96543_ / 2) - 28) / 3 - 6;
    }

    /**
     * Rank k sits 26 pixels below rank k − 1, starting 30 below the panel top.
     */
    private int nodeY(int k) {
        return panelY() + 30 + (k - 1) * 26;
    }

    /**
     * Builds a 3 × 3 grid of path-rank toggles, two boost toggles, the title dropdown button and a
     * close button. The toggles work only while the banner is unlocked, has a doctrine and the
     * packet is not locked. Clicks send a Doctrine packet and leave bv as it is, so the view
     * changes only when receive loads a newer packet.
     */
    private void initDoctrine() {
        ConquestBanner b = ConquestBanner.values()[sel];
        ConquestBannerPackets.BannerView bv = view(sel);
        // titleSel is taken from the packet only while unset, so a pick made here survives later
        // refreshes.
        if (titleSel == null) titleSel = data.title;
        boolean can = bv.unlocked() && bv.hasDoctrine() && !data.locked;
        if (bv.hasDoctrine()) {
            for (int path = 0; path < 3; path++)
                for (int k = 1; k <= 3; k++) {
                    final int pp = path, kk = k;
                    boolean on = bv.path() == path && bv.pathRank() >= k;
                    String key = "conquest.path." + b.id + "." + path + "." + k;
                    // Each node is a toggle: clicking a held rank drops back below it.
                    Button n = Button.m_253074_(Component.m_237113_((on ? "§a✔ " : "§7"
                                    + "I".repeat(k) + " §r") + WSLang.t(key)), x -> {
                        // Clicking a held rank sends rank k − 1, and path −1 when that reaches 0.
                        // Any other node costs the full cumulative PATH_COST of rank k plus the
                        // current boost, and since only one path is sent, choosing another path
                        // replaces the current one. With 4 points, boost 1 and rank 3 costing 6 +
                        // 1 = 7, the click only flashes the no-points text.
                        if (bv.path() == pp && bv.pathRank() >= kk) sendDoctrine(kk - 1 > 0 ? pp : -1, kk - 1, bv.boost());
                        else if (spent(kk, bv.boost()) > bv.points()) flash(WSLang.t("conquest.doctrine.no_points"));
                        else sendDoctrine(pp, kk, bv.boost());
                    }).m_252987_(nodeX(path), nodeY(k), nodeW(), 20)
                            .m_257505_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237113_(
                                    WSLang.t(key + ".desc") + "\n\n"
                                            + WSLang.t("conquest.doctrine.cost_total", PATH_COST[k]))))
                            .m_253136_();
                    n.f_93623_ = can;
                    m_142416_(n);
                }
            // Boost
            for (int i = 1; i <= 2; i++) {
                final int ii = i;
                boolean on = bv.boost() >= i;
                Button bo = Button.m_253074_(Component.m_237113_((on ? "§a✔ " : "")
                                + WSLang.t("conquest.doctrine.boost_n", i)), x -> {
                            // Boost toggles work the same way: clicking a held level drops to one
                            // below it, and raising the boost is checked against the rank cost
                            // plus the new boost.
                            if (bv.boost() >= ii) sendDoctrine(bv.path(), bv.pathRank(), ii - 1);
                            else if (spent(bv.pathRank(), ii) > bv.points()) flash(WSLang.t("conquest.doctrine.no_points"));
                            else sendDoctrine(bv.path(), bv.pathRank(), ii);
                        }).m_252987_(nodeX(0) + (i - 1) * (nodeW() + 6), nodeY(3) + 40, nodeW(), 20)
                        .m_257505_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237113_(
                                WSLang.t("conquest.doctrine.boost_desc") + "\n\n§a"
                                        + WSLang.t("conquest.doctrine.boost_with", ii)
                                        + "\n§f" + passiveAt(b, bv, ii))))
                        .m_253136_();
                bo.f_93623_ = can;
                m_142416_(bo);
            }
        }
        // Title dropdown toggle.
        String cur = titleSel == null ? "" : titleSel;
        Button title = Button.m_253074_(Component.m_237113_(WSLang.t("conquest.doctrine.title",
                        titleLabel(cur)) + (titleOpen ? " ▲" : " ▼")),
                x -> {
                    titleOpen = !titleOpen;
                    m_232761_();
                }).m_252987_(16, f_96544_ - 28, titleW(), 20)
                .m_257505_(net.minecraft.client.gui.components.Tooltip
                        .m_257550_(Component.m_237113_(WSLang.t("conquest.doctrine.title_tip")))).m_253136_();
        m_142416_(title);
        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("conquest.banner.close")),
                b2 -> m_7379_()).m_252987_(f_96543_ - 166, f_96544_ - 28, 150, 20).m_253136_());
    }

    /**
     * Width shared by the title button, the dropdown rows and the outside-click test, capped at
     * 240.
     */
    private int titleW() {
        return Math.min(240, (f_96543_ / 2) - 30);
    }

    /** entry id → colored label. */
    private static String titleLabel(String id) {
        // Empty and none ids are drawn grey; any other id gets PlayerTitles' colour code before
        // its text.
        if (id.isEmpty() || id.equals("none")) return "§7" + PlayerTitles.text(id);
        return PlayerTitles.color(id) + PlayerTitles.text(id);
    }

    /**
     * The list always starts with the empty id and none, followed by the packet's titles in order.
     * Drawing and clicking both rebuild it, so their indexes match.
     */
    private List<String> titleEntries() {
        List<String> l = new ArrayList<>();
        l.add("");
        l.add("none");
        l.addAll(data.titles);
        return l;
    }

    /** Option row geometry of the open dropdown (entries grow upward). */
    private int[] titleRow(int i, int n) {
        // Rows are 13 tall and stack so the last one ends at f_96544_ − 30, just above the button:
        // with f_96544_ = 300 and 5 entries the first row starts at 205 and the last at 257.
        int h = 13, top = f_96544_ - 30 - n * h;
        return new int[]{16, top + i * h, titleW(), h};
    }

    /**
     * Pushed 400 along z so the menu covers the widgets and panels; the current title is ticked.
     */
    private void drawTitleMenu(GuiGraphics g, int mx, int my) {
        if (!titleOpen) return;
        List<String> l = titleEntries();
        int[] r0 = titleRow(0, l.size());
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        g.m_280509_(r0[0] - 2, r0[1] - 2, r0[0] + r0[2] + 2, f_96544_ - 30, 0xF0101420);
        g.m_280637_(r0[0] - 2, r0[1] - 2, r0[2] + 4, (f_96544_ - 28) - r0[1], GOLD);
        String cur = titleSel == null ? "" : titleSel;
        for (int i = 0; i < l.size(); i++) {
            int[] r = titleRow(i, l.size());
            boolean hov = mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
            if (hov) g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], 0x40E9C25A);
            String id = l.get(i);
            g.m_280056_(f_96547_, (id.equals(cur) ? "§a✔ " : "   ") + titleLabel(id),
                    r[0] + 4, r[1] + 3, 0xFFFFFFFF, false);
        }
        g.m_280168_().m_85849_();
    }

    /**
     * A row click stores the title, closes the menu and sends it at once together with the
     * unchanged path, rank and boost.
     */
    private boolean titleMenuClick(double mx, double my) {
        if (!titleOpen) return false;
        List<String> l = titleEntries();
        for (int i = 0; i < l.size(); i++) {
            int[] r = titleRow(i, l.size());
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                titleSel = l.get(i);
                titleOpen = false;
                // Send the chosen title right away.
                ConquestBannerPackets.BannerView bv = view(sel);
                sendDoctrine(bv.path(), bv.pathRank(), bv.boost());
                m_232761_();
                return true;
            }
        }
        // Clicking the button toggles; any other click only closes the menu.
        boolean onButton = mx >= 16 && mx < 16 + titleW() && my >= f_96544_ - 28 && my < f_96544_ - 8;
        if (onButton) return false;
        titleOpen = false;
        m_232761_();
        return true;
    }

    /**
     * Draws the doctrine tab. The left column shows renown stars and progress, spare points and
     * the three challenges, and the right column shows path headers and notes above the buttons
     * from initDoctrine. Hovering the renown, points or a challenge stores a tip in hoverTip,
     * which m_88315_ draws after the widgets.
     */
    private void drawDoctrine(GuiGraphics g, int mx, int my) {
        ConquestBanner b = ConquestBanner.values()[sel];
        ConquestBannerPackets.BannerView bv = view(sel);
        int py = panelY();
        int y1 = f_96544_ - 34, x0 = 12, x1 = f_96543_ - 12;
        g.m_280509_(x0, py - 4, x1, y1, PANEL);
        g.m_280637_(x0, py - 4, x1 - x0, y1 - (py - 4), GOLD);

        // Left column: renown, points and challenges.
        int lx = x0 + 8;
        int colW = f_96543_ / 2 - 30; // left column text width
        int y = py + 2;
        g.m_280056_(f_96547_, name(b) + (bv.unlocked()
                ? "  " + BannerArt.levelText(bv.rank()) : ""), lx, y, GOLD, false);
        y += 14;
        if (!bv.unlocked()) {
            g.m_280056_(f_96547_, WSLang.t("conquest.banner.locked",
                    WSLang.t("conquest.banner.unlock." + bv.unlock())), lx, y, 0xFFE07B7B, false);
            return;
        }
        // Stars are the ranks past 10, shown filled out of five: rank 12 shows two gold stars and
        // three grey ones.
        int stars = Math.max(0, bv.rank() - 10);
        g.m_280056_(f_96547_, WSLang.t("conquest.doctrine.renown") + "  §e"
                        + "★".repeat(stars) + "§8" + "★".repeat(5 - stars),
                lx, y, 0xFFE2E6EF, false);
        y += 11;
        int[] sx = ConquestProfile.STAR_XP;
        String rl;
        float f;
        // The renown bar is empty below level 10 and full at five stars. Otherwise it runs from
        // XP[9] for the first star, or from the previous star's threshold, up to STAR_XP[stars];
        // at two stars it goes from STAR_XP[1] to STAR_XP[2].
        if (bv.level() < 10) {
            rl = WSLang.t("conquest.doctrine.renown_locked");
            f = 0f;
        } else if (stars >= 5) {
            rl = WSLang.t("conquest.doctrine.renown_max");
            f = 1f;
        } else {
            int from = stars == 0 ? ConquestProfile.XP[9] : sx[stars - 1];
            rl = WSLang.t("conquest.doctrine.renown_next", bv.xp(), sx[stars]);
            f = (float) (bv.xp() - from) / Math.max(1, sx[stars] - from);
        }
        g.m_280509_(lx, y, lx + colW, y + 4, 0xFF2A3348);
        g.m_280509_(lx, y, lx + (int) (colW * Math.max(0, Math.min(1, f))), y + 4, GOLD);
        y += 7;
        g.m_280056_(f_96547_, rl, lx, y, 0xFF9AA2B4, false);
        // The hover area reaches 18 pixels up so it covers the star line and the bar as well.
        if (mx >= lx && mx < lx + colW && my >= y - 18 && my < y + 10) {
            StringBuilder sb = new StringBuilder(WSLang.t("conquest.doctrine.renown_tip"));
            for (int i = 1; i <= 5; i++)
                sb.append("\n").append(i <= stars ? "§e★" : "§8★").append(i)
                        .append(" §7").append(WSLang.t("conquest.renown.reward" + i));
            hoverTip = sb.toString();
        }
        y += 14;
        // Spare points are the total minus what the current rank and boost cost, shown no lower
        // than 0.
        int used = spent(bv.pathRank(), bv.boost());
        g.m_280056_(f_96547_, WSLang.t("conquest.doctrine.points",
                Math.max(0, bv.points() - used), bv.points()), lx, y, 0xFF9CCC65, false);
        if (mx >= lx && mx < lx + colW && my >= y && my < y + 10)
            hoverTip = WSLang.t("conquest.doctrine.points_tip");
        y += 16;
        g.m_280056_(f_96547_, WSLang.t("conquest.doctrine.challenges"), lx, y, GOLD, false);
        y += 12;
        if (!bv.hasDoctrine()) {
            for (var line : f_96547_.m_92923_(Component.m_237113_(WSLang.t("conquest.doctrine.soon")), colW)) {
                g.m_280649_(f_96547_, line, lx, y, 0xFF9AA2B4, false);
                y += 10;
            }
        } else {
            // challenges() holds progress in slots 0–2 and goals in slots 3–5. Goals are raised to
            // at least 1 so the fraction cannot divide by zero, and the bar is capped at full.
            for (int i = 0; i < 3 && i < ConquestDoctrine.challenges(b).length; i++) {
                ConquestDoctrine.Challenge ch = ConquestDoctrine.challenges(b)[i];
                int prog = bv.challenges()[i];
                int goal = Math.max(1, bv.challenges()[3 + i]);
                boolean ok = prog >= goal;
                String id = "conquest.challenge." + b.id + "." + ch.id();
                g.m_280056_(f_96547_, (ok ? "§a✔ " : "") + WSLang.t(id),
                        lx, y, ok ? 0xFF9CCC65 : 0xFFE2E6EF, false);
                String pr = ok ? WSLang.t("conquest.doctrine.done") : prog + " / " + goal;
                g.m_280056_(f_96547_, pr, lx + colW - f_96547_.m_92895_(pr), y, 0xFF9AA2B4, false);
                g.m_280509_(lx, y + 10, lx + colW, y + 12, 0xFF2A3348);
                g.m_280509_(lx, y + 10, lx + (int) (colW * Math.min(1f, (float) prog / goal)),
                        y + 12, ok ? 0xFF9CCC65 : 0xFF5CB8FF);
                // The tooltip adds the challenge's XP and the motif that needMotif gives for the
                // same index.
                if (mx >= lx && mx < lx + colW && my >= y && my < y + 13)
                    hoverTip = WSLang.t(id + ".desc", goal) + "\n§7"
                            + WSLang.t("conquest.doctrine.challenge_reward", ch.xp(), needMotif(i));
                y += 17;
            }
        }

        // Right column: the path pane.
        int rx = nodeX(0);
        g.m_280056_(f_96547_, WSLang.t("conquest.doctrine.paths"), rx, py + 2, GOLD, false);
        // Without a doctrine only the heading shows. Otherwise each path header turns green when
        // active and its role text is right-aligned to the node width.
        if (!bv.hasDoctrine()) return;
        for (int p = 0; p < 3; p++) {
            boolean act = bv.path() == p && bv.pathRank() > 0;
            String k = "conquest.path." + b.id + "." + p;
            g.m_280056_(f_96547_, (act ? "§a" : "§f") + WSLang.t(k), nodeX(p), py + 14, 0xFFFFFFFF, false);
            String role = WSLang.t(k + ".role");
            g.m_280056_(f_96547_, role, nodeX(p) + nodeW() - f_96547_.m_92895_(role), py + 14, 0xFF9AA2B4, false);
        }
        g.m_280056_(f_96547_, WSLang.t("conquest.doctrine.boost") + "  §7"
                + WSLang.t("conquest.doctrine.boost_short"), rx, nodeY(3) + 28, GOLD, false);
        // The note below the boosts follows the packet's locked flag, which also disables every
        // node in initDoctrine.
        if (data.locked)
            g.m_280056_(f_96547_, WSLang.t("conquest.doctrine.locked_note"), rx, nodeY(3) + 66, 0xFFE07B7B, false);
        else
            g.m_280056_(f_96547_, WSLang.t("conquest.doctrine.free_note"), rx, nodeY(3) + 66, 0xFF6A7080, false);
    }

    /** The motif named in the reward text of challenge i. */
    private static String needMotif(int i) {
        // Indexes 0 and 1 name fixed motifs, and any other index falls through to the crown.
        return switch (i) {
            case 0 -> WSLang.t("banner.ui.flanks.crosses");
            case 1 -> WSLang.t("banner.ui.corners.shields");
            default -> WSLang.t("banner.ui.chef.crown");
        };
    }
}

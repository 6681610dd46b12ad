/*
 * Shows a modal where a team votes on a conquest event. Each option is a full-width button, and
 * the banners of the players who voted for it are drawn at the button's right edge. `receive`
 * creates or refreshes the screen from each packet. `m_7856_` measures the wrapped text and row
 * heights into `panelW`, `textH` and `optH`, and builds the buttons. `m_88315_` redraws the panel
 * from those same fields, then draws the banners, the hover names and the team vote line. Pressing
 * a row sends a vote to the server and does not change local state. The modal updates only when
 * the server's next packet arrives.
 */
package com.torlavel.client;

import com.torlavel.horde.conquest.ConquestBanner;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ConquestPackets;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Event decision modal: vote rows with wrapping text and live tallies. */
@OnlyIn(Dist.CLIENT)
public class ConquestEventScreen extends Screen {

    private static final int GOLD = -1457574, PANEL = -300935644;
    private static final int[] VOTER = {-11559425, -24768, -9709973,
            -41892, -4883457, -7844, -10690336, -33848};

    private ConquestPackets.EventOpen data;
    private final List<Button> buttons = new ArrayList<>();
    private int panelW = 380, panelX, panelY, textH, optH;

    /**
     * Only `receive` builds this screen, so each instance starts from a server packet.
     */
    private ConquestEventScreen(ConquestPackets.EventOpen data) {
        super(Component.m_237113_(WSLang.t("conquest.ev." + data.id + ".title")));
        this.data = data;
    }

    /** Packet entry point: refreshes the open modal for the same event, otherwise
     *  opens a new one unless the player dismissed this event before. */
    public static void receive(ConquestPackets.EventOpen pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // If the same event is already open, the packet replaces `data` on that screen and the
        // widgets are rebuilt, so the tallies and enabled states update without reopening.
        if (mc.f_91080_ instanceof ConquestEventScreen s && s.data.id.equals(pkt.id)) {
            s.data = pkt;
            s.m_232761_();
        } else if (pkt.force || !pkt.id.equals(dismissed)) {
            // A forced prompt always opens, even if an event was dismissed just before.
            dismissed = null;
            mc.m_91152_(new ConquestEventScreen(pkt));
        }
    }

    /** Clears the remembered dismissal so the next prompt opens again. */
    public static void forget() { dismissed = null; }

    /** Last event the player hid via ESC. */
    private static String dismissed;

    @Override
    public void m_7379_() {
        // The event id is recorded before closing, so later non-forced packets for this event stay
        // hidden until `forget` or a forced packet.
        dismissed = data.id;
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() { return false; } // does not pause the game

    /**
     * The text is rewrapped on every call, including every frame. Its width of `panelW - 24`
     * matches the 12 px inset on each side.
     */
    private List<FormattedCharSequence> text() {
        return f_96547_.m_92923_(Component.m_237113_(WSLang.t("conquest.ev." + data.id + ".text")), panelW - 24);
    }

    @Override
    protected void m_7856_() {
        buttons.clear();
        // `panelW` must be set before `text()` is measured, because the wrap width depends on it.
        panelW = Math.min(380, f_96543_ - 20);
        textH = text().size() * 10;
        int gap = 6;
        // Option rows may wrap; measure each row now so geometry is exact.
        List<String> labels = new ArrayList<>();
        List<Integer> hs = new ArrayList<>();
        optH = 0;
        for (int i = 0; i < data.options.size(); i++) {
            int votes = 0;
            for (ConquestPackets.VoteView v : data.votes) if (v.option() == i) votes++;
            // Your own vote gets a marker. Counts appear only in teams and only for options that
            // have votes.
            String label = (data.myVote == i ? "▶ " : "")
                    + WSLang.t(data.options.get(i).key())
                    + (data.teamSize > 1 && votes > 0 ? "  (" + votes + ")" : "");
            // The wrap width `panelW - 40` equals the `WrapButton` width (`panelW - 24`) minus its
            // 16 px padding, so the measured line count matches what is drawn.
            int lines = Math.max(1, f_96547_.m_92923_(Component.m_237113_(label), panelW - 40).size());
            labels.add(label);
            // A row is at least 22 px tall: one line gives max(22, 20) = 22, and three lines give
            // 40.
            hs.add(Math.max(22, 10 + lines * 10));
            optH += hs.get(i) + gap;
        }
        // The panel is 40 px header, then the text, 12 px spacing, the rows, and a 14 px footer
        // for teams. Example: 3 text lines and two single-line options in a team give 40 + 30 + 12
        // + 56 + 14 = 152.
        int h = 40 + textH + 12 + optH + (data.teamSize > 1 ? 14 : 0);
        panelX = (f_96543_ - panelW) / 2;
        // The panel is centred vertically but never placed closer than 10 px to the top.
        panelY = Math.max(10, (f_96544_ - h) / 2);
        int y = panelY + 40 + textH + 12;
        for (int i = 0; i < data.options.size(); i++) {
            ConquestPackets.OptView o = data.options.get(i);
            String label = labels.get(i);
            final int idx = i;
            Button b = new WrapButton(panelX + 12, y, panelW - 24, hs.get(i),
                    Component.m_237113_(label),
                    btn -> NetworkHandler.CHANNEL.sendToServer(new ConquestPackets.Vote(1, idx)));
            // A row accepts clicks only if the option is enabled and the player may vote. Only
            // disabled options get the explanatory tooltip.
            b.f_93623_ = o.enabled() && data.canVote;
            if (!o.enabled()) b.m_257544_(Tooltip.m_257550_(
                    Component.m_237113_(WSLang.t("conquest.ev.cannot"))));
            buttons.add(m_142416_(b));
            y += hs.get(i) + gap;
        }
    }

    /** Button whose label wraps to as many lines as the width needs. */
    private static final class WrapButton extends Button {
        WrapButton(int x, int y, int w, int h, Component msg, OnPress press) {
            super(x, y, w, h, msg, press, f_252438_);
        }

        @Override
        public void m_280139_(GuiGraphics g, Font font, int color) {
            var lines = font.m_92923_(m_6035_(), m_5711_() - 16);
            // Lines are centred vertically. For one line in a 22 px row, the offset is (22 − 10) /
            // 2 + 1 = 7.
            int y = m_252907_() + (m_93694_() - lines.size() * 10) / 2 + 1;
            for (var l : lines) {
                // Each line is centred horizontally, and the widget's alpha is shifted into the
                // top byte of the colour so faded buttons fade their text too.
                g.m_280649_(font, l, m_252754_() + (m_5711_() - font.m_92724_(l)) / 2, y, color | (Mth.m_14167_(f_93625_ * 255.0F) << 24), true);
                y += 10;
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        g.m_280024_(0, 0, f_96543_, f_96544_, -1073212890, -1071893154);
        // This must use the same height formula as `m_7856_`, or the frame would not match the
        // button layout.
        int h = 40 + textH + 12 + optH + (data.teamSize > 1 ? 14 : 0);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + h, PANEL);
        g.m_280637_(panelX, panelY, panelW, h, GOLD);
        g.m_280637_(panelX + 2, panelY + 2, panelW - 4, h - 4, 1357496922);
        // Each corner gets a small gold cross made from a 5×3 and a 3×5 rectangle.
        for (int[] c : new int[][]{{panelX, panelY}, {panelX + panelW - 1, panelY},
                {panelX, panelY + h - 1}, {panelX + panelW - 1, panelY + h - 1}}) {
            g.m_280509_(c[0] - 2, c[1] - 1, c[0] + 3, c[1] + 2, GOLD);
            g.m_280509_(c[0] - 1, c[1] - 2, c[0] + 2, c[1] + 3, GOLD);
        }
        // The title is scaled by 1.6 inside a pushed pose, so the scale does not leak into later
        // drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(panelX + 12, panelY + 10, 0);
        g.m_280168_().m_85841_(1.6f, 1.6f, 1f);
        g.m_280614_(f_96547_, m_96636_(), 0, 0, GOLD, true);
        g.m_280168_().m_85849_();
        int y = panelY + 36;
        for (var line : text()) {
            g.m_280649_(f_96547_, line, panelX + 12, y, -1906961, false);
            y += 10;
        }
        // The buttons are drawn here so that the banners and tooltip painted after them appear on
        // top.
        super.m_88315_(g, mx, my, pt);
        // Voter banners at the option's right edge (shared art), hover = names.
        String tip = null;
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            // The banner scale follows the row height but is capped at 0.22. A 22 px row gives
            // min(0.22, 0.25) = 0.22, which is about 11.9 px per banner.
            float s = Math.min(0.22f, (b.m_93694_() - 2) / 80f);
            // The first banner sits 4 px in from the button's right edge. Each further voter moves
            // left by one banner width plus 2 px.
            float vx = b.m_252754_() + b.m_5711_() - 4 - 54f * s;
            for (ConquestPackets.VoteView v : data.votes) {
                if (v.option() != i) continue;
                g.m_280168_().m_85836_();
                // A z-offset of 200 keeps the banners in front of the button art.
                g.m_280168_().m_252880_(0, 0, 200);
                BannerArt.draw(g,
                        ConquestBanner.values()[Math.max(0,
                                Math.min(ConquestBanner.values().length - 1,
                                        v.banner()))],
                        v.design(), v.level(), vx, b.m_252907_() + 1, s,
                        BannerArt.time(pt), false);
                g.m_280168_().m_85849_();
                // This is the hit test for the banner's box over the row's full height. If boxes
                // overlap, the last match wins.
                if (mx >= vx && mx < vx + 54f * s && my >= b.m_252907_() && my < b.m_252907_() + b.m_93694_()) {
                    tip = v.name() + " — " + WSLang.t("conquest.banner."
                            + ConquestBanner.values()[Math.max(0,
                            Math.min(ConquestBanner.values().length - 1,
                                    v.banner()))].id)
                            + " " + BannerArt.levelText(v.level());
                }
                vx -= 54f * s + 2;
            }
        }
        // The tooltip is drawn once, after all banners, so it sits above them.
        if (tip != null) g.m_280557_(f_96547_, Component.m_237113_(tip), mx, my);
        if (data.teamSize > 1) {
            int voted = 0;
            for (ConquestPackets.VoteView v : data.votes) if (v.option() != -9) voted++;
            // The count is drawn centred in the 14 px footer reserved for teams.
            g.m_280137_(f_96547_, WSLang.t("conquest.map.vote_line", voted, data.teamSize, data.seconds),
                    f_96543_ / 2, panelY + h - 14, -3551269);
        }
    }
}

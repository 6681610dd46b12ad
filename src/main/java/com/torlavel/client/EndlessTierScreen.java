/*
 * Client-side vote prompt for endless mode, fed by EndlessTierPacket: receive stores the prompt,
 * clears the vote and sets a wall-clock deadline, or on a close packet clears them and shuts an
 * open panel. The state lives in static fields so it outlives any screen instance; the tick
 * handler reopens the panel while a prompt is pending, nothing else is open and no vote was cast,
 * and drops the prompt when the deadline passes. Each button sends an EndlessVotePacket and
 * records the choice for the confirmation line.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.EndlessTierPacket;
import com.torlavel.network.EndlessVotePacket;
import com.torlavel.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * "Chest found — continue or cash in?" panel shown at the end of an endless tier.
 * The choice is sent to the server as a vote; the panel reopens until the player
 * votes, closes it, or the timer runs out.
 */
@OnlyIn(Dist.CLIENT)
public class EndlessTierScreen extends Screen {

    /**
     * Prompt waiting to be shown; null means none. Cleared by a close packet, by closing the
     * panel, and by the deadline.
     */
    private static EndlessTierPacket pending = null;
    /**
     * Deadline on the System.currentTimeMillis clock, set only by receive.
     */
    private static long endMillis = 0;
    private static int voted = 0; // 0 none, 1 continue, 2 cash

    /**
     * Packet this panel draws from; receive does not replace an open panel, so its texts stay
     * those of the packet it was opened with.
     */
    private final EndlessTierPacket pkt;

    private EndlessTierScreen(EndlessTierPacket pkt) {
        super(Component.m_237113_(WSLang.t("endless.tier_title", pkt.tier, pkt.wave)));
        this.pkt = pkt;
    }

    public static void receive(EndlessTierPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        if (p.close) {
            pending = null;
            voted = 0;
            // Server closed the vote — close our own panel.
            if (mc.f_91080_ instanceof EndlessTierScreen) mc.m_91152_(null);
            return;
        }
        pending = p;
        voted = 0;
        // With seconds = 30 the deadline is 30000 ms from now; the long literal keeps the product
        // in long arithmetic.
        endMillis = System.currentTimeMillis() + p.seconds * 1000L;
        // Opens only if no screen is open; otherwise the tick handler opens it once the screen is
        // gone.
        if (mc.f_91080_ == null) mc.m_91152_(new EndlessTierScreen(p));
    }

    @Override
    protected void m_7856_() {
        // Two 150-wide buttons with a 12 px gap around the centre: left spans centre-156 to
        // centre-6, right spans centre+6 to centre+156.
        int w = 150;
        int x = this.f_96543_ / 2 - w - 6;
        int y = this.f_96544_ / 2 + 6;
        this.m_142416_(Button.m_253074_(Component.m_237113_("§a" + WSLang.t("endless.tier_continue")),
                b -> send(false)).m_252987_(x, y, w, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("§6" + WSLang.t("endless.tier_cash")),
                b -> send(true)).m_252987_(this.f_96543_ / 2 + 6, y, w, 20).m_253136_());
    }

    private void send(boolean cash) {
        // Recording the vote first makes the render show the confirmation and stops the tick
        // handler reopening; the panel stays open.
        voted = cash ? 2 : 1;
        NetworkHandler.CHANNEL.sendToServer(new EndlessVotePacket(cash));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        int pw = 330;
        int ph = 120;
        int left = this.f_96543_ / 2 - pw / 2, top = this.f_96544_ / 2 - 44;
        // The 330×120 panel is centred horizontally with its top 44 px above centre; the second
        // fill is a 2 px accent strip along its top.
        g.m_280509_(left, top, left + pw, top + ph, 0xF0141018);
        g.m_280509_(left, top, left + pw, top + 2, 0xFFF59E0B);

        g.m_280137_(this.f_96547_, "§6§l" + WSLang.t("endless.tier_title", pkt.tier, pkt.wave),
                this.f_96543_ / 2, top + 8, 0xFFFFFFFF);
        g.m_280137_(this.f_96547_, "§7" + WSLang.t("endless.tier_chest_got"), this.f_96543_ / 2, top + 22, 0xFFFFFFFF);

        // Offsets of ±81 centre each description under its button (button centre = width/2 - 6 -
        // 75).
        g.m_280137_(this.f_96547_, "§a" + WSLang.t("endless.tier_continue.d"), this.f_96543_ / 2 - 81, top + 74, 0xFFFFFFFF);
        g.m_280137_(this.f_96547_, "§6" + WSLang.t("endless.tier_cash.d", pkt.cashPercent), this.f_96543_ / 2 + 81, top + 74, 0xFFFFFFFF);

        // Clamped at zero, then rounded up: 1 ms left shows 1, 1500 ms shows 2, 0 shows 0.
        long left_ms = Math.max(0, endMillis - System.currentTimeMillis());
        g.m_280137_(this.f_96547_, "§e" + WSLang.t("endless.tier_time", (left_ms + 999) / 1000),
                this.f_96543_ / 2, top + 38, 0xFFFFFFFF);

        // Vote rule hint: host decides vs majority.
        g.m_280137_(this.f_96547_, "§8" + WSLang.t(pkt.hostDecides ? "endless.tier_rule_host" : "endless.tier_rule_majority"),
                this.f_96543_ / 2, top + 50, 0xFFFFFFFF);

        // voted is 1 or 2 only after a button press.
        if (voted != 0) {
            g.m_280137_(this.f_96547_, "§f" + WSLang.t(voted == 2 ? "endless.tier_voted_cash" : "endless.tier_voted_continue"),
                    this.f_96543_ / 2, top + ph - 14, 0xFFFFFFFF);
        }
        super.m_88315_(g, mx, my, pt);
    }

    // Closing the panel drops the pending prompt so it is not reopened.
    @Override
    public void m_7379_() { pending = null; super.m_7379_(); }

    /**
     * Returning false keeps the game running while the panel is open.
     */
    @Override public boolean m_7043_() { return false; }

    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class EndlessTierTicks {
        @SubscribeEvent
        public static void onTick(TickEvent.ClientTickEvent e) {
            // Runs once per client tick, at the end phase, and only while a prompt is pending.
            if (e.phase != TickEvent.Phase.END || pending == null) return;
            Minecraft mc = Minecraft.m_91087_();
            // The deadline check comes before reopening, so an expired prompt is never shown
            // again; an already open panel is left open.
            if (System.currentTimeMillis() >= endMillis) { pending = null; return; }
            // Needs a player, no open screen and no vote yet, so another menu or a cast vote stops
            // the reopening.
            if (mc.f_91074_ != null && mc.f_91080_ == null && voted == 0) {
                mc.m_91152_(new EndlessTierScreen(pending));
            }
        }
    }
}

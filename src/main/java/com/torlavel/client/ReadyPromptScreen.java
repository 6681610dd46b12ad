/*
 * Shows the ready count and bonus from the latest packet, with one button that sends a ReadyPacket
 * and one that closes the screen. receive is the only way in. If the screen is already open,
 * receive replaces the stored packet and lays the screen out again. Otherwise it opens the screen
 * only when no other screen is showing, and a total of zero or less closes it.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.ReadyPacket;
import com.torlavel.network.ReadyPromptPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Confirmation « Préparer l'assaut » : joueurs prêts / total, bonus, et un bouton qui bascule
 * l'état prêt du joueur (même effet que la touche G). Mis à jour à chaque
 * {@link ReadyPromptPacket} ; un total de 0 ferme l'écran.
 */
@OnlyIn(Dist.CLIENT)
public class ReadyPromptScreen extends Screen {

    /**
     * Latest packet: its ready flag picks the button label, and its counts and bonus fill the
     * text.
     */
    private ReadyPromptPacket state;

    private ReadyPromptScreen(ReadyPromptPacket state) {
        super(Component.m_237113_(WSLang.t("ready.prompt_title")));
        this.state = state;
    }

    /** Met à jour l'écran ouvert, l'ouvre si aucun écran n'est affiché, ou le ferme (total 0). */
    public static void receive(ReadyPromptPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ReadyPromptScreen s) {
            // A total of zero or less closes the screen.
            if (pkt.total <= 0) mc.m_91152_(null);
            else { s.state = pkt; s.m_7856_(); }
            return;
        }
        // A prompt that arrives while another screen is open is dropped, not queued.
        if (pkt.total > 0 && mc.f_91080_ == null) mc.m_91152_(new ReadyPromptScreen(pkt));
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        int y = this.f_96544_ / 2 + 10;
        // The button always sends the same ReadyPacket; the label changes only when a later packet
        // arrives through receive.
        this.m_142416_(Button.m_253074_(Component.m_237113_(state.ready
                        ? "§7" + WSLang.t("ready.btn_cancel") : "§a§l" + WSLang.t("ready.btn")),
                b -> NetworkHandler.CHANNEL.sendToServer(new ReadyPacket()))
                .m_252987_(this.f_96543_ / 2 - 124, y, 120, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.fermer")), b -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 + 4, y, 120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        int cx = this.f_96543_ / 2, cy = this.f_96544_ / 2;
        // Panel of 280 × 90 around the centre, with a 2-pixel green bar along its top edge.
        g.m_280509_(cx - 140, cy - 50, cx + 140, cy + 40, 0xD0141018);
        g.m_280509_(cx - 140, cy - 50, cx + 140, cy - 48, 0xFF55C86A);
        g.m_280137_(this.f_96547_, "§a§l" + this.f_96539_.getString(), cx, cy - 40, 0xFFFFFF);
        g.m_280137_(this.f_96547_, "§f" + WSLang.t("ready.count", state.n, state.total), cx, cy - 24, 0xFFFFFF);
        // A null or empty bonus draws no line.
        if (state.bonus != null && !state.bonus.isEmpty())
            g.m_280137_(this.f_96547_, "§e" + state.bonus, cx, cy - 10, 0xFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_7043_() { return false; }
}

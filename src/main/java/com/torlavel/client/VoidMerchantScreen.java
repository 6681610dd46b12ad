package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.VoidMerchantPackets;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** GUI del Mercader del Vacío: lista los tratos en una grilla de 2 a 4 columnas: botón COMPRAR (inactivo si
 *  agotado / sin amatistas), precio, stock restante si tiene máximo, tooltip con la descripción. */
@OnlyIn(Dist.CLIENT)
public class VoidMerchantScreen extends Screen {
    private static final int ROW = 30, COL_W = 168;
    private int W = 360, COLS = 2;   // ancho derivado de COLS en init(): cada columna = nombre + botón
    private List<VoidMerchantPackets.Entry> entries;
    private int amethyst, left, top, h;

    private VoidMerchantScreen(List<VoidMerchantPackets.Entry> entries, int amethyst) {
        super(Component.m_237113_(WSLang.t("rift.merchant.name")));
        this.entries = entries; this.amethyst = amethyst;
    }

    public static void receive(List<VoidMerchantPackets.Entry> entries, int amethyst) {
        Minecraft mc = Minecraft.m_91087_();
        // If the merchant is already open, it is updated in place rather than opening a new screen
        // on top.
        if (mc.f_91080_ instanceof VoidMerchantScreen s) { s.entries = entries; s.amethyst = amethyst; s.m_232761_(); }
        else mc.m_91152_(new VoidMerchantScreen(entries, amethyst));
    }

    /** Filas por columna según COLS. */
    private int rows() { return Math.max(1, (entries.size() + COLS - 1) / COLS); }

    @Override
    protected void m_7856_() {
        // 2 columnas mínimo; más (hasta 4) si las filas no entran en el alto de pantalla. Las X deben coincidir
        // con las de render, si no los botones quedan en la tarjeta equivocada.
        int fit = Math.max(1, (this.f_96544_ - 60) / ROW);
        // With a screen height of 300, fit = 240 / 30 = 8, so 20 entries need 3 columns. The clamp
        // to 2..4 means more than 4*fit entries overflow the screen height.
        COLS = Math.max(2, Math.min(4, (entries.size() + fit - 1) / fit));
        // With COLS=3 the width is 24 + 504 + 16 = 544.
        W = 16 + 8 + COLS * COL_W + (COLS - 1) * 8;
        h = 44 + rows() * ROW + 8;
        left = (this.f_96543_ - W) / 2; top = Math.max(4, (this.f_96544_ - h) / 2);
        int cw = (W - 16 - (COLS - 1) * 8) / COLS;
        for (int i = 0; i < entries.size(); i++) {
            VoidMerchantPackets.Entry e = entries.get(i);
            // Layout is column-major: i / rows() picks the column. render computes the same x and
            // y.
            int x = left + 8 + (i / rows()) * (cw + 8), y = top + 40 + (i % rows()) * ROW;
            // The server index is captured, not the position in the list.
            int idx = e.index();
            Button b = Button.m_253074_(Component.m_237113_(e.left() == 0 ? "§8" + WSLang.t("rift.merchant.btn_out") : "§a" + WSLang.t("rift.merchant.btn_buy")),
                            btn -> NetworkHandler.CHANNEL.sendToServer(new VoidMerchantPackets.Buy(idx)))
                    .m_252987_(x + cw - 42, y + 4, 40, 18).m_253136_();
            // The button is inactive when stock is 0 or amethysts fall short. A negative left()
            // means no maximum, so it never blocks.
            b.f_93623_ = e.left() != 0 && amethyst >= e.price();
            this.m_142416_(b);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The cards are drawn before super.render, so the buttons land on top of them.
        this.m_280273_(g);
        g.m_280509_(left, top, left + W, top + h, 0xF0120A1C);
        g.m_280509_(left, top, left + W, top + 2, 0xFFB04DFF); g.m_280509_(left, top + h - 2, left + W, top + h, 0xFFB04DFF);
        g.m_280137_(this.f_96547_, "§d§l" + WSLang.t("rift.merchant.name"), left + W / 2, top + 8, 0xFFFFFFFF);
        g.m_280480_(new ItemStack(Items.f_151049_), left + W / 2 - 30, top + 20);
        g.m_280488_(this.f_96547_, "§f" + amethyst, left + W / 2 - 12, top + 24, 0xFFFFFFFF);
        g.m_280488_(this.f_96547_, "§7" + WSLang.t("rift.merchant.hint"), left + 10, top + 24, 0xFFAAAAAA);
        int cw = (W - 16 - (COLS - 1) * 8) / COLS;
        String tip = null; ItemStack tipStack = null;   // tooltip de la fila bajo el cursor
        for (int i = 0; i < entries.size(); i++) {
            VoidMerchantPackets.Entry e = entries.get(i);
            int x = left + 8 + (i / rows()) * (cw + 8), y = top + 40 + (i % rows()) * ROW;
            g.m_280509_(x, y, x + cw, y + ROW - 3, 0x30B04DFF);
            g.m_280480_(e.stack(), x + 4, y + 5);   // el ITEM del trato
            g.m_280370_(this.f_96547_, e.stack(), x + 4, y + 5);
            String name = e.stack().m_41786_().getString();   // recortado para no pisar el botón de la derecha
            // Names wider than cw-72 are cut to cw-76 plus an ellipsis, which keeps them clear of
            // the button.
            if (this.f_96547_.m_92895_(name) > cw - 72) name = this.f_96547_.m_92834_(name, cw - 76) + "…";
            g.m_280488_(this.f_96547_, "§f" + name, x + 24, y + 4, 0xFFFFFFFF);
            String stock = e.left() < 0 ? "" : " §8· " + WSLang.t("rift.merchant.left", e.left());
            g.m_280488_(this.f_96547_, (amethyst >= e.price() ? "§d" : "§c") + e.price() + " ✦" + stock, x + 24, y + 15, 0xFFFFFFFF);
            // The hover area stops short of the button, so hovering the button shows no tooltip.
            if (mx >= x && mx < x + cw - 44 && my >= y && my < y + ROW - 3) { tip = e.desc(); tipStack = e.stack(); }
        }
        // Widgets are drawn before the tooltip so the tooltip stays above everything.
        super.m_88315_(g, mx, my, pt);
        if (tip != null && !tip.isEmpty())   // descripción traducida, partida a 200 px
            g.m_280245_(this.f_96547_, this.f_96547_.m_92923_(Component.m_237113_(WSLang.t(tip)), 200), mx, my);
        else if (tipStack != null) g.m_280153_(this.f_96547_, tipStack, mx, my);   // sin descripción: tooltip del ítem
    }

    /** El mercader no pausa el juego. */
    @Override
    public boolean m_7043_() { return false; }
}

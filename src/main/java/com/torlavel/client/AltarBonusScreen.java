/*
 * Client screen that shows three bonus cards, with the values passed to `open` by the caller. Each
 * card slides up and fades in one after another, timed from `opened`. Each card's button sends
 * `AltarBonusPackets.Choose` with the card index to the server and then closes the screen. `IDS`,
 * `COLORS`, `ICONS` and `vals` are parallel arrays indexed by card position 0 to 2, and that same
 * index is the choice sent.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.AltarBonusPackets;
import com.torlavel.network.NetworkHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Écran de choix d'un bonus d'autel : les 3 cartes apparaissent une à une avec un décalage,
 * puis le joueur clique sur la carte de son choix.
 * Les valeurs des bonus sont envoyées par le serveur.
 */
@OnlyIn(Dist.CLIENT)
public class AltarBonusScreen extends Screen {
    private static final int CW = 150;
    private static final int CH = 190;
    private static final int GAP = 18;
    private static final String[] IDS = {"rampart", "arsenal", "prosperity"};
    private static final int[] COLORS = {0xFF55C8FF, 0xFFFF7A45, 0xFFFFD23F};
    private static final ItemStack[] ICONS = {
            new ItemStack(Items.f_42740_),
            new ItemStack(Items.f_42717_),
            new ItemStack(Items.f_42417_)
    };

    private final int[] vals;
    /**
     * Millisecond timestamp of the first init. 0 means it has not been set yet, and the animation
     * is measured from it.
     */
    private long opened;

    private AltarBonusScreen(int rampart, int arsenal, int prosperity) {
        super(Component.m_237113_(WSLang.t("rift.altar.screen_title")));
        this.vals = new int[]{rampart, arsenal, prosperity};
    }

    public static void open(int rampart, int arsenal, int prosperity) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new AltarBonusScreen(rampart, arsenal, prosperity));
        if (mc.f_91074_ != null) mc.f_91074_.m_5496_(SoundEvents.f_276532_, 1.0F, 1.2F);
    }

    /**
     * Centers the row of three cards and two gaps (486 px wide): a width of 640 gives (640 - 486)
     * / 2 = 77.
     */
    private int startX() { return (this.f_96543_ - (3 * CW + 2 * GAP)) / 2; }
    /**
     * Keeps the card top at 46 or more so the title and subtitle drawn 34 and 21 px above it stay
     * on screen.
     */
    private int cardY() { return Math.max(46, (this.f_96544_ - CH) / 2); }

    @Override
    protected void m_7856_() {
        // A repeated init keeps the first timestamp, so resizing the window does not replay the
        // entrance animation.
        this.opened = this.opened == 0 ? System.currentTimeMillis() : this.opened;
        for (int i = 0; i < 3; i++) {
            final int pick = i;
            int cx = startX() + i * (CW + GAP);
            this.m_142416_(Button.m_253074_(Component.m_237113_("§l" + WSLang.t("rift.altar.screen_pick")), b -> {
                NetworkHandler.CHANNEL.sendToServer(new AltarBonusPackets.Choose(pick));
                this.m_7379_();
            }).m_252987_(cx + 20, cardY() + CH - 28, CW - 40, 20).m_253136_());
        }
    }

    /** Progression d'apparition de la carte, de 0 à 1, décalée par carte. */
    private float appear(int i) {
        // `t` is the seconds since opening minus 0.12 s per card index. `f` reaches 1 after 0.35
        // s, and the cubic ease-out slows the end: card 1 at 0.295 s gives t = 0.175, f = 0.5,
        // result 0.875.
        float t = ((System.currentTimeMillis() - this.opened) / 1000.0f) - i * 0.12f;
        float f = Mth.m_14036_(t / 0.35f, 0f, 1f);
        return 1f - (1f - f) * (1f - f) * (1f - f);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x99000000);
        int ty = cardY() - 34;
        g.m_280653_(this.f_96547_, Component.m_237113_("§d§l✦ " + WSLang.t("rift.altar.screen_title") + " ✦"),
                this.f_96543_ / 2, ty, 0xFFFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237113_(WSLang.t("rift.altar.screen_sub"))
                .m_130940_(ChatFormatting.GRAY), this.f_96543_ / 2, ty + 13, 0xFFAAAAAA);

        for (int i = 0; i < 3; i++) {
            float a = appear(i);
            int cx = startX() + i * (CW + GAP);
            // The card starts 40 px below its resting place and rises as `a` approaches 1.
            int cy = cardY() + Math.round((1f - a) * 40f);
            // The hover test uses the resting rectangle, and the 4 px lift only applies once the
            // card is fully shown.
            boolean hov = mx >= cx && mx < cx + CW && my >= cardY() && my < cardY() + CH;
            if (hov && a >= 1f) cy -= 4;
            drawCard(g, i, cx, cy, a);
        }
        // The superclass draw comes after the cards, so the pick buttons appear on top of them.
        super.m_88315_(g, mx, my, pt);
    }

    private void drawCard(GuiGraphics g, int i, int x, int y, float a) {
        int alpha = Math.round(a * 255f);
        // Cards that are almost fully transparent are not drawn at all.
        if (alpha < 8) return;
        int col = COLORS[i];
        // The border keeps the card colour's RGB and takes its alpha from the appearance progress,
        // so it fades in with the card.
        int border = (alpha << 24) | (col & 0x00FFFFFF);
        g.m_280509_(x, y, x + CW, y + CH, (Math.round(a * 238f) << 24) | 0x1A1A2E);
        g.m_280509_(x + 2, y + 2, x + CW - 2, y + CH - 2, (Math.round(a * 51f) << 24) | (col & 0x00FFFFFF));
        g.m_280509_(x, y, x + CW, y + 2, border);
        g.m_280509_(x, y + CH - 2, x + CW, y + CH, border);
        g.m_280509_(x, y, x + 2, y + CH, border);
        g.m_280509_(x + CW - 2, y, x + CW, y + CH, border);

        // The icon and text are only drawn once the card is 60% revealed.
        if (a < 0.6f) return;
        // Contenu révélé
        g.m_280168_().m_85836_();
        // The 16 px item is scaled 2x to 32 px, so shifting 16 px left of the card's center
        // centers the icon.
        g.m_280168_().m_252880_(x + CW / 2f - 16, y + 16, 0);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280480_(ICONS[i], 0, 0);
        g.m_280168_().m_85849_();

        int yy = y + 58;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(WSLang.t(
                "rift.altar.bonus." + IDS[i])).m_130940_(ChatFormatting.BOLD), CW - 20)) {
            g.m_280364_(this.f_96547_, line, x + CW / 2, yy, col);
            yy += this.f_96547_.f_92710_ + 1;
        }
        g.m_280509_(x + 20, yy + 6, x + CW - 20, yy + 7, 0x66FFFFFF);
        yy += 16;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(WSLang.t(
                "rift.altar.bonus." + IDS[i] + ".desc", vals[i])).m_130940_(ChatFormatting.GRAY), CW - 20)) {
            g.m_280364_(this.f_96547_, line, x + CW / 2, yy, 0xFFCCCCCC);
            yy += this.f_96547_.f_92710_ + 1;
        }
    }

    @Override
    public boolean m_7043_() { return false; }
}

/*
 * Shows the sheet of one siege engine and lets the player act on it: show opens the screen or
 * refreshes the one already open for the same entity, the init override lays out buttons from the
 * current sheet, and the render override draws the header, descriptions, ammo and the upgrade or
 * variant panel. Buttons never change local state; they only send an action string for the entity
 * to the server through act. The screen changes only when a new sheet arrives through show, which
 * swaps the sheet and rebuilds the buttons.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.EngineSheetPackets;
import com.torlavel.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Fiche d'un engin de siege : description, PV, munitions, mise a niveau, variante et reparation. */
@OnlyIn(Dist.CLIENT)
public class EngineSheetScreen extends Screen {

    /**
     * Fixed panel size in pixels; init centres the panel in the window from these, and every
     * widget and drawing position is an offset from left and top.
     */
    private static final int W = 300, H = 236;

    /**
     * Not final because show replaces it in place when a fresh sheet arrives for the same entity.
     */
    private EngineSheetPackets.Sheet s;
    private int left;
    private int top;

    public EngineSheetScreen(EngineSheetPackets.Sheet s) {
        super(Component.m_237113_(""));
        this.s = s;
    }

    public static void show(EngineSheetPackets.Sheet pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // Same entity: keep this screen and re-run its layout, so button enabled states and costs
        // follow the new sheet without reopening.
        if (mc.f_91080_ instanceof EngineSheetScreen cur && cur.s.entity == pkt.entity) {
            cur.s = pkt;
            // Re-running init with the current window size rebuilds every button from the new
            // sheet.
            cur.m_6575_(mc, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        } else {
            mc.m_91152_(new EngineSheetScreen(pkt));
        }
    }

    /**
     * Key fragment for translations: kind 1 gives "ballista" and any other kind gives "catapult".
     */
    private String id() { return s.kind == 1 ? "ballista" : "catapult"; }

    /**
     * Fire and forget: the result only shows up when the server sends a new sheet, which reaches
     * show.
     */
    private void act(String action) {
        NetworkHandler.CHANNEL.sendToServer(new EngineSheetPackets.Action(s.entity, action));
    }

    /**
     * Creative mode lifts every cost check below, both for enabling buttons and for the red or
     * green cost colour.
     */
    private boolean creative() {
        return Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_7500_();
    }

    @Override
    protected void m_7856_() {
        left = (this.f_96543_ - W) / 2;
        top = (this.f_96544_ - H) / 2;

        // Clears earlier widgets first so a refresh from show doesn't stack duplicate buttons.
        m_169413_();
        int y = top + 100;
        if (s.level == 1) {
            Button b = m_142416_(Button.m_253074_(
                    Component.m_237113_(WSLang.t("rift.engine.sheet.upgrade")), bt -> act("upgrade"))
                    .m_252987_(left + W - 98, y + 2, 88, 18).m_253136_());
            // Upgrade is clickable only when the player has at least upCost, or is in creative.
            b.f_93623_ = creative() || s.have >= s.upCost;
        } else if (s.level == 2) {
            // Three columns with 4 px gaps: (300 - 24) / 3 = 92, so the columns start at left+8,
            // left+104 and left+200, matching the cards drawn in render.
            int cw = (W - 24) / 3;
            for (int i = 0; i < 3; i++) {
                // Sends "variant0" to "variant2" (0-based), while the sheet's variant field is
                // 1-based, hence the variant - 1 when it is displayed.
                String variant = "variant" + i;
                Button b = m_142416_(Button.m_253074_(
                        Component.m_237113_(WSLang.t("rift.engine.sheet.choose")), bt -> act(variant))
                        .m_252987_(left + 8 + i * (cw + 4), y + 78, cw, 16).m_253136_());
                b.f_93623_ = creative() || s.have >= s.varCost;
            }
        }
        // The repair button exists only while there is damage to pay for.
        if (s.repairCost > 0) {
            Button r = m_142416_(Button.m_253074_(
                    Component.m_237113_(WSLang.t("rift.engine.sheet.repair", s.repairCost)), bt -> act("repair"))
                    .m_252987_(left + 10, top + H - 26, 150, 18).m_253136_());
            r.f_93623_ = creative() || s.have >= s.repairCost;
        }
        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.fermer")), bt -> this.m_7379_())
                .m_252987_(left + W - 86, top + H - 26, 76, 18).m_253136_());
    }

    /**
     * Strips two-character § colour codes before wrapping to width w, then draws 10 px lines until
     * one would start below maxY.
     */
    private void wrap(GuiGraphics g, String text, int x, int y, int w, int maxY, int color) {
        for (FormattedCharSequence line : f_96547_.m_92923_(
                Component.m_237113_(text.replaceAll("§.", "")), w)) {
            // Checked before drawing, so a line starting exactly at maxY is still drawn.
            if (y > maxY) break;
            g.m_280649_(f_96547_, line, x, y, color, false);
            y += 10;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280509_(left, top, left + W, top + H, 0xF0101418);
        g.m_280509_(left, top, left + W, top + 2, 0xFF4AA3FF);

        // En-tete : nom, niveau, PV
        String name = WSLang.t("rift.engine.sheet.name." + id() + (s.level >= 2 ? ".l2" : ""));
        // Always three stars, gold then grey: level 2 gives two gold and one grey; level 0 still
        // shows one gold, because of the max(1, ...).
        String stars = "§6" + "★".repeat(Math.max(1, s.level)) + "§8" + "★".repeat(Math.max(0, 3 - s.level));
        g.m_280488_(f_96547_, "§f§l" + name + " " + stars, left + 10, top + 8, 0xFFFFFFFF);
        if (s.maxHp > 0) {
            float ratio = (float) s.hp / s.maxHp;
            // Colour by health share: 50/100 gives 0.5, which is not above 0.6 but is above 0.3,
            // so yellow.
            String hp = (ratio > 0.6f ? "§a" : ratio > 0.3f ? "§e" : "§c") + "♥ " + s.hp + " §7/ " + s.maxHp;
            g.m_280488_(f_96547_, hp, left + W - 10 - f_96547_.m_92895_(hp), top + 8, 0xFFFFFFFF);
        }
        // The chosen variant's name appears only from level 3 on, and only when variant is 1 or
        // more.
        if (s.level >= 3 && s.variant >= 1) {
            g.m_280488_(f_96547_, "§b" + WSLang.t("rift.engine.sheet.variant." + id() + "." + (s.variant - 1)),
                    left + 10, top + 20, 0xFFFFFFFF);
        }

        // Description de l'engin, puis de la variante choisie
        wrap(g, WSLang.t("rift.engine.sheet.desc." + id()), left + 10, top + 34, W - 20, s.kind == 1 ? top + 44 : top + 70, 0xFFAAAAAA);
        // Drawn from top+70 to top+94, below the engine description, whose limit is top+44 for a
        // ballista (leaving room for the ammo line at top+58) and top+70 otherwise.
        if (s.level >= 3 && s.variant >= 1) {
            wrap(g, WSLang.t("rift.engine.sheet.variant.desc." + id() + "." + (s.variant - 1)),
                    left + 10, top + 70, W - 20, top + 94, 0xFF7FC8FF);
        }

        // Reserve de munitions (ballista)
        if (s.kind == 1) {
            g.m_280488_(f_96547_, "§7" + WSLang.t("rift.engine.sheet.ammo", s.ammo), left + 10, top + 58, 0xFFFFFFFF);
        }

        // Mise a niveau / specialisation
        int uy = top + 96;
        g.m_280509_(left + 6, uy - 2, left + W - 6, uy - 1, 0x40FFFFFF);
        // The colour is based on upCost in every branch.
        String coins = s.have < s.upCost && !creative() ? "§c" : "§a";
        if (s.level == 1) {
            g.m_280488_(f_96547_, "§e" + WSLang.t("rift.engine.sheet.next"), left + 10, uy + 4, 0xFFFFFFFF);
            g.m_280488_(f_96547_, coins + WSLang.t("rift.engine.sheet.cost", s.upCost, s.have), left + 10, uy + 18, 0xFFFFFFFF);
            wrap(g, WSLang.t("rift.engine.sheet.l2." + id()), left + 10, uy + 32, 180, uy + 60, 0xFF7FC8FF);
        } else if (s.level == 2) {
            g.m_280488_(f_96547_, "§e" + WSLang.t("rift.engine.sheet.pick")
                    + " §7(" + WSLang.t("rift.engine.sheet.cost", s.varCost, s.have) + ")", left + 10, uy + 4, 0xFFFFFFFF);
            int cw = (W - 24) / 3;
            for (int i = 0; i < 3; i++) {
                int cx = left + 8 + i * (cw + 4), cy = uy + 18;
                g.m_280509_(cx, cy, cx + cw, cy + 76, 0x30FFFFFF);
                g.m_280488_(f_96547_, "§f§l" + f_96547_.m_92834_(
                        WSLang.t("rift.engine.sheet.variant." + id() + "." + i), cw - 4), cx + 3, cy + 3, 0xFFFFFFFF);
                var lines = f_96547_.m_92923_(Component.m_237113_(
                        WSLang.t("rift.engine.sheet.variant.desc." + id() + "." + i).replaceAll("§.", "")), cw - 6);
                int ly = cy + 15;
                for (FormattedCharSequence line : lines) {
                    // Lines start at cy+15 and step by 8 px, so at most six fit (cy+15 to cy+55)
                    // before passing cy+56; each one is drawn at 0.75 scale.
                    if (ly > cy + 56) break;
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(cx + 3, ly, 0);
                    g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                    g.m_280649_(f_96547_, line, 0, 0, 0xFFBBBBBB, false);
                    g.m_280168_().m_85849_();
                    ly += 8;
                }
                // Hovering a card shows its full description in a tooltip wrapped at 200 px, with
                // colour codes kept.
                if (mx >= cx && mx < cx + cw && my >= cy && my < cy + 76) {
                    g.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(
                            WSLang.t("rift.engine.sheet.variant.desc." + id() + "." + i)), 200), mx, my);
                }
            }
        } else {
            // Reached for any level other than 1 or 2.
            g.m_280488_(f_96547_, "§6" + WSLang.t("rift.engine.sheet.max"), left + 10, uy + 4, 0xFFFFFFFF);
        }

        // Buttons are drawn last, on top of the panel.
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_7043_() { return false; }
}

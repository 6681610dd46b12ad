/*
 * Shows either a hand of offered blessing cards or, when ids is empty, a scrollable table of draw
 * statistics read from BenedictionClient.stats. In card mode each card gets a pick button that
 * sends a BenedictionChoicePacket and then calls m_91152_ with null. Ban, extra, reroll and
 * summary buttons go through send as a BenedictionActionPacket with a type byte and leave the
 * screen as it is. startX and cardY are shared by m_7856_ and renderCards, so the buttons line up
 * with the drawn cards. Card text scales modifier amounts by mult before formatting them with
 * formatModifier and num.
 */
package com.torlavel.client;

import com.torlavel.horde.benediction.BlessingCatalog;
import com.torlavel.horde.benediction.BlessingEffects;
import com.torlavel.horde.benediction.BlessingStats;
import com.torlavel.horde.benediction.RogueUpgrade;
import com.torlavel.horde.benediction.RogueUpgradeRegistry;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.BenedictionActionPacket;
import com.torlavel.network.BenedictionChoicePacket;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tirage des bénédictions : une carte par bénédiction proposée (choisir, bannir, prendre en plus),
 * relance du tirage et récapitulatif. Sans carte, l'écran liste les statistiques des tirages
 * reçues dans {@link BenedictionClient#stats}.
 */
@OnlyIn(Dist.CLIENT)
public class BenedictionSelectionScreen extends Screen {
    /**
     * Card width, height and gap in pixels. A hand of n cards spans n*132 + (n-1)*12, e.g. 420 for
     * three, and startX centres that span.
     */
    private static final int CW = 132, CH = 176, GAP = 12;
    /** Couleur de cadre par rareté (index de {@link BlessingCatalog#RARITIES}) ; les malédictions en rouge. */
    private static final int[] RARITY_RGB = {0xFFFFFFFF, 0xFF5599FF, 0xFFDD66FF, 0xFFFFD23F};
    /**
     * The curse colour overrides the rarity colour for blessings of the curse family.
     */
    private static final int CURSE_RGB = 0xFFFF5555;

    /**
     * Offered blessing ids in display order; an empty list selects the list view.
     */
    private final List<String> ids;
    private final int wave;
    /**
     * Multiplier applied to modifier amounts on cards, shown in the subtitle only when it is not
     * 1.
     */
    private final float mult;
    /**
     * Counts fixed at construction; they decide whether the ban and reroll buttons are active.
     */
    private final int rerolls, bans;
    /**
     * Current level per blessing id; a missing id counts as level 0.
     */
    private final Map<String, Integer> owned;
    /** Première ligne affichée en vue liste. */
    private int scroll = 0;

    public BenedictionSelectionScreen(List<String> ids, int wave, float mult, int rerolls, int bans,
                                      Map<String, Integer> owned) {
        super(Component.m_237113_(WSLang.t("bless.title")));
        this.ids = ids;
        this.wave = wave;
        this.mult = mult;
        this.rerolls = rerolls;
        this.bans = bans;
        this.owned = owned;
    }

    /** « +2 Vitesse d'attaque », « +10% Vitesse » : montant signé puis nom traduit de l'attribut. */
    public static String formatModifier(RogueUpgrade.AttributeMod m) {
        // A modifier without an attribute shows "?" as its name.
        String name = m.attribute() == null ? "?" : Component.m_237115_(m.attribute().m_22087_()).getString();
        double v = m.amount();
        // ADDITION amounts print as they are; other operations are shown as percentages, e.g. 0.1
        // becomes 10%.
        String num = m.operation() == AttributeModifier.Operation.ADDITION ? num(v) : num(v * 100) + "%";
        // Only non-negative values get an added plus; negative ones already carry a minus from
        // num.
        return (v >= 0 ? "+" : "") + num + " " + name;
    }

    /** Deux décimales au plus, sans zéros inutiles : 2.0 → « 2 », 0.125 → « 0.13 ». */
    private static String num(double v) {
        // Rounds to hundredths first: 1.999 becomes 2.0, which then prints as "2" through the long
        // cast, and -0.5 prints as "-0.5".
        double r = Math.round(v * 100.0) / 100.0;
        // %s prints the Double.toString form, so the decimal separator is always a dot.
        return r == Math.rint(r) ? String.valueOf((long) r) : String.format(Locale.ROOT, "%s", r);
    }

    private static void send(byte type, String arg) {
        NetworkHandler.CHANNEL.sendToServer(new BenedictionActionPacket(type, arg));
    }

    /**
     * Left edge of the first card; only reached on the card path, where ids is not empty.
     */
    private int startX() { return (this.f_96543_ - (ids.size() * CW + (ids.size() - 1) * GAP)) / 2; }

    /**
     * Centres the cards vertically, raised by 10 pixels, but never above y=40, so the title and
     * subtitle at cardY()-30 stay on screen.
     */
    private int cardY() { return Math.max(40, (this.f_96544_ - CH) / 2 - 10); }

    @Override
    protected void m_7856_() {
        // The list view needs only a close button; its content is drawn by renderList.
        if (ids.isEmpty()) {
            this.m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.fermer")), b -> this.m_7379_())
                    .m_252987_(this.f_96543_ / 2 - 40, this.f_96544_ - 28, 80, 20).m_253136_());
            return;
        }
        // extra is read from BenedictionClient on each rebuild, while the ban and reroll limits
        // come from this screen's own fields.
        int extra = BenedictionClient.extra;
        for (int i = 0; i < ids.size(); i++) {
            final String id = ids.get(i);
            // by places the pick button 26 pixels above the card's bottom edge, inside the card;
            // drawCard stops its text at CH-30 to keep clear of it.
            int cx = startX() + i * (CW + GAP), by = cardY() + CH - 26;
            this.m_142416_(Button.m_253074_(Component.m_237113_("§l" + WSLang.t("bless.pick")), b -> {
                NetworkHandler.CHANNEL.sendToServer(new BenedictionChoicePacket(id));
                Minecraft.m_91087_().m_91152_(null);
            }).m_252987_(cx + 8, by, CW - 16, 20).m_253136_());
            // Bannir et prendre en plus se partagent la ligne sous la carte.
            Button ban = Button.m_253074_(Component.m_237113_("§c" + WSLang.t("bless.ban")),
                    b -> send(BenedictionActionPacket.BAN, id)).m_252987_(cx, cardY() + CH + 4, CW / 2 - 2, 18).m_253136_();
            ban.f_93623_ = bans > 0;
            this.m_142416_(ban);
            Button more = Button.m_253074_(Component.m_237113_("§e" + WSLang.t("bless.extra")),
                    b -> send(BenedictionActionPacket.EXTRA, id)).m_252987_(cx + CW / 2 + 2, cardY() + CH + 4, CW / 2 - 2, 18).m_253136_();
            more.f_93623_ = extra > 0;
            this.m_142416_(more);
        }
        // The action row sits 30 pixels below the cards but is pulled up to stay 24 pixels from
        // the bottom on short windows.
        int y = Math.min(this.f_96544_ - 24, cardY() + CH + 30);
        Button reroll = Button.m_253074_(Component.m_237113_(WSLang.t("bless.reroll", rerolls)),
                b -> send(BenedictionActionPacket.REROLL, "")).m_252987_(this.f_96543_ / 2 - 124, y, 120, 20).m_253136_();
        reroll.f_93623_ = rerolls > 0;
        this.m_142416_(reroll);
        this.m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("bless.summary")),
                b -> send(BenedictionActionPacket.SUMMARY, "")).m_252987_(this.f_96543_ / 2 + 4, y, 120, 20).m_253136_());
    }

    /** Le tirage doit être tranché : Échap ne ferme que la vue liste. */
    @Override
    public boolean m_6913_() { return ids.isEmpty(); }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel notch moves one row, and a positive delta scrolls up. Only the lower bound is
        // kept here; renderList applies the upper bound, which depends on the row count.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x99000000);
        if (ids.isEmpty()) renderList(g);
        else renderCards(g, mx, my);
        super.m_88315_(g, mx, my, pt);
    }

    private void renderCards(GuiGraphics g, int mx, int my) {
        int ty = cardY() - 30;
        g.m_280653_(this.f_96547_, Component.m_237113_("§6§l✦ " + WSLang.t("bless.title") + " ✦"), this.f_96543_ / 2, ty, 0xFFFFFFFF);
        String sub = WSLang.t("bless.wave", wave) + (mult != 1f ? "  §7·  ×" + num(mult) : "")
                + "  §7·  " + WSLang.t("bless.bans_left", bans)
                + (BenedictionClient.extra > 0 ? "  §7·  " + WSLang.t("bless.extra_left", BenedictionClient.extra) : "");
        g.m_280653_(this.f_96547_, Component.m_237113_("§7" + sub), this.f_96543_ / 2, ty + 12, 0xFFAAAAAA);
        for (int i = 0; i < ids.size(); i++) {
            int cx = startX() + i * (CW + GAP);
            // The hover test uses the same card rectangle as the drawing, so the highlight matches
            // the pointer.
            drawCard(g, ids.get(i), cx, cardY(), mx >= cx && mx < cx + CW && my >= cardY() && my < cardY() + CH);
        }
    }

    private void drawCard(GuiGraphics g, String id, int x, int y, boolean hover) {
        RogueUpgrade u = RogueUpgradeRegistry.get(id);
        // Unknown ids are grey and curses are red; rarity is clamped to 0..3 so it always indexes
        // RARITY_RGB.
        int col = u == null ? 0xFF888888 : "curse".equals(u.family()) ? CURSE_RGB
                : RARITY_RGB[Math.max(0, Math.min(3, u.rarity()))];
        g.m_280509_(x, y, x + CW, y + CH, 0xEE1A1A2E);
        // The inner fill reuses the frame colour's RGB with alpha 0x33, or 0x55 when hovered, e.g.
        // 0xFF5599FF becomes 0x335599FF.
        g.m_280509_(x + 2, y + 2, x + CW - 2, y + CH - 2, (hover ? 0x55 : 0x33) << 24 | (col & 0x00FFFFFF));
        // The frame is drawn as four 2-pixel strips over the fill.
        g.m_280509_(x, y, x + CW, y + 2, col);
        g.m_280509_(x, y + CH - 2, x + CW, y + CH, col);
        g.m_280509_(x, y, x + 2, y + CH, col);
        g.m_280509_(x + CW - 2, y, x + CW, y + CH, col);
        if (u == null) {
            g.m_280137_(this.f_96547_, id, x + CW / 2, y + 20, 0xFFAAAAAA);
            return;
        }
        int yy = y + 8;
        if (!u.icon().isBlank()) {
            g.m_280137_(this.f_96547_, u.icon(), x + CW / 2, yy, col);
            yy += 12;
        }
        for (FormattedCharSequence l : this.f_96547_.m_92923_(Component.m_237113_("§l" + u.name()), CW - 12)) {
            g.m_280364_(this.f_96547_, l, x + CW / 2, yy, col);
            yy += this.f_96547_.f_92710_ + 1;
        }
        String rarity = WSLang.t("blessed.rarity." + BlessingCatalog.RARITIES[Math.max(0, Math.min(3, u.rarity()))]);
        int lvl = owned.getOrDefault(id, 0);
        // An owned blessing shows its current and next level, e.g. level 2 passes 2 and 3 to
        // bless.level; the maximum is appended only when positive.
        String lvlTxt = lvl > 0 ? "  " + WSLang.t("bless.level", lvl, lvl + 1) : "";
        if (u.maxLevel() > 0) lvlTxt += " §8/" + u.maxLevel();
        g.m_280137_(this.f_96547_, "§7" + rarity + lvlTxt, x + CW / 2, yy + 1, 0xFFAAAAAA);
        yy += 14;
        g.m_280509_(x + 16, yy, x + CW - 16, yy + 1, 0x66FFFFFF);
        yy += 5;
        List<String> lines = new ArrayList<>();
        for (RogueUpgrade.AttributeMod m : u.modifiers())
            lines.add("§a" + formatModifier(new RogueUpgrade.AttributeMod(m.attribute(), m.amount() * mult, m.operation())));
        if (u.healOnApply() > 0) lines.add("§c+" + u.healOnApply() + " ❤");
        for (RogueUpgrade.Effect fx : u.effects()) lines.add("§b" + BlessingEffects.describe(fx));
        if (!u.description().isBlank()) lines.add("§7" + u.description());
        int bottom = y + CH - 30;
        for (String s : lines) {
            for (FormattedCharSequence l : this.f_96547_.m_92923_(Component.m_237113_(s), CW - 12)) {
                // Text must end 30 pixels above the card bottom to keep clear of the pick button;
                // the first wrapped line that would cross that limit ends the whole card.
                if (yy + this.f_96547_.f_92710_ > bottom) return;
                g.m_280364_(this.f_96547_, l, x + CW / 2, yy, 0xFFDDDDDD);
                yy += this.f_96547_.f_92710_ + 1;
            }
        }
    }

    /** Vue liste : une ligne par bénédiction (proposée, choisie, bannie, parties, victoires). */
    private void renderList(GuiGraphics g) {
        g.m_280653_(this.f_96547_, Component.m_237113_("§l" + WSLang.t("bless.list_title")), this.f_96543_ / 2, 14, 0xFFFFFFFF);
        if (mult != 1f)
            g.m_280653_(this.f_96547_, Component.m_237113_("§7×" + num(mult)), this.f_96543_ / 2, 26, 0xFFAAAAAA);
        List<String> rows = new ArrayList<>();
        List<Map.Entry<String, int[]>> entries = new ArrayList<>(BenedictionClient.stats.entrySet());
        // Les plus proposées d'abord, les bannissements de catégories à la fin.
        entries.sort((a, b) -> {
            boolean ca = BlessingStats.isCategoryKey(a.getKey()), cb = BlessingStats.isCategoryKey(b.getKey());
            // Category keys sort after blessing keys; within each group the larger offered count
            // comes first.
            if (ca != cb) return ca ? 1 : -1;
            return Integer.compare(b.getValue()[BlessingStats.OFFERED], a.getValue()[BlessingStats.OFFERED]);
        });
        for (var e : entries) {
            int[] v = e.getValue();
            if (BlessingStats.isCategoryKey(e.getKey())) {
                rows.add("§c" + WSLang.t("bless.list_cat", BlessingStats.categoryOf(e.getKey()), v[BlessingStats.BANNED]));
                continue;
            }
            RogueUpgrade u = RogueUpgradeRegistry.get(e.getKey());
            String name = u == null ? e.getKey() : u.name();
            // Pick rate in whole percent, e.g. 3 chosen of 8 offered gives round(37.5) = 38; a
            // blessing never offered shows 0 and no division takes place.
            long rate = v[BlessingStats.OFFERED] > 0 ? Math.round(100.0 * v[BlessingStats.CHOSEN] / v[BlessingStats.OFFERED]) : 0;
            rows.add("§f" + name + " §7" + WSLang.t("bless.list_row", v[BlessingStats.OFFERED], v[BlessingStats.CHOSEN],
                    rate, v[BlessingStats.RUNS], v[BlessingStats.WINS]));
        }
        if (rows.isEmpty()) {
            g.m_280653_(this.f_96547_, Component.m_237113_("§7" + WSLang.t("bless.list_none")), this.f_96543_ / 2, this.f_96544_ / 2, 0xFFAAAAAA);
            return;
        }
        int rowH = this.f_96547_.f_92710_ + 2;
        // Rows fit between y=40 and 44 pixels above the bottom, at least one; with a height of 240
        // and an 11-pixel row that is (240-84)/11 = 14 rows.
        int visible = Math.max(1, (this.f_96544_ - 44 - 40) / rowH);
        // Caps the scroll from m_6050_ so the last screenful is full: 20 rows with 14 visible
        // allow a scroll of at most 6.
        scroll = Math.min(scroll, Math.max(0, rows.size() - visible));
        // The list is at most 420 pixels wide with 20-pixel margins, and w is the width passed
        // with each row to m_92834_.
        int w = Math.min(420, this.f_96543_ - 40), x = (this.f_96543_ - w) / 2;
        for (int r = 0; r < visible && scroll + r < rows.size(); r++)
            g.m_280488_(this.f_96547_, this.f_96547_.m_92834_(rows.get(scroll + r), w), x, 40 + r * rowH, 0xFFFFFFFF);
    }
}

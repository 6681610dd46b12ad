/*
 * Draws and drives a five-tab shrine container screen: Offering, Harvest, Fusion, Forge and
 * Crafting all share one menu, and only the drawing and click areas change with the menu's tab
 * field. Each frame the background pass first picks a colour theme into th, then draws the tab
 * bar, the panel, the player slot frames and the active tab's page; the buttons, frames and text
 * drawn afterwards all read that theme. Clicks on tabs and buttons send a numeric id (tab index,
 * 10 to 14, or 20 plus a recipe index) for the menu's container instead of changing shrine state
 * locally. Crafting selection and scroll are kept only on this screen and are re-clamped whenever
 * the recipe list is read.
 */
package com.torlavel.client;

import com.torlavel.craft.CraftConfig;
import com.torlavel.craft.CraftRecipes;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RiftArmor;
import com.torlavel.registry.ModItems;
import com.torlavel.shrine.SeraphShrineMenu;
import com.torlavel.shrine.ShrineConfig;
import com.torlavel.shrine.ShrineGear;
import com.torlavel.shrine.ShrineUpgrades;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Écran du sanctuaire de Séraphine : cinq onglets (Offrande, Récolte, Fusion, Forge, Artisanat)
 * sur un menu unique ; chaque onglet dessine lui-même ses slots 0-4.
 */
@OnlyIn(Dist.CLIENT)
public class SeraphShrineScreen extends AbstractContainerScreen<SeraphShrineMenu> {

    /** Onglets activés : 0 Offrande, 1 Récolte, 2 Fusion, 3 Forge, 4 Artisanat. L'accès dépend aussi du menu (tabAllowed). */
    private static final boolean[] TAB_ENABLED = {true, true, true, true, true};
    /** Position horizontale des onglets (bord gauche), y de l'onglet et du panneau. */
    private static final int[] TAB_X = {4, 34, 64, 94, 124};
    /**
     * Tabs start 30 pixels apart and are 28 wide, which leaves a 2-pixel gap. Their bodies run
     * from y 2 down to PANEL_Y plus 2, so they overlap the panel's top edge.
     */
    private static final int TAB_Y = 2, TAB_W = 28, PANEL_Y = 24;

    /** Thèmes : fond, panneau, liseré, relief bouton, creux bouton, slot, intérieur slot, accent, texte, clair.
     * 0 = doré (pur / consacré), 1 = neutre, 2 = violet (corrompu / profané). */
    private static final int[][] THEMES = {
        {0xFF2A2318, 0xFF3A3124, 0xFFF2C14E, 0xFF9C7A34, 0xFF1C160E, 0xFFFFD36A, 0xFF3A2A08, 0xFFFFE6A0, 0xFFB8A888, 0xFFC8B898},
        {0xFF26262A, 0xFF34343A, 0xFFC8CCD8, 0xFF707482, 0xFF18181C, 0xFFDDE2F0, 0xFF2A2C36, 0xFFE6EAF4, 0xFFA0A4B0, 0xFFB8BCC8},
        {0xFF221A28, 0xFF30243A, 0xFFB54BFF, 0xFF6A3A88, 0xFF140E1A, 0xFFD06BFF, 0xFF2A0A36, 0xFFEBC2FF, 0xFFA898B4, 0xFFBCA8C8},
    };
    /**
     * Opaque ARGB colours, used for the faith number and for a stock count that has reached its
     * cap.
     */
    private static final int BONUS = 0xFF6ED26E, MALUS = 0xFFEB5A5A;  // foi positive / négative (vert/rouge)
    /**
     * These have no alpha byte; lerp adds full opacity to every colour it returns.
     */
    private static final int GOLD = 0xF2C14E, SILVER = 0xC8CCD8, VIOLET = 0xB54BFF;  // dégradé de la jauge : gauche, milieu, droite
    /**
     * Indexes 0 to 9 follow the THEMES order. It starts neutral, and every helper that draws
     * afterwards in the same frame reads whatever the background pass chose.
     */
    private int[] th = THEMES[1];  // thème actuel : recalculé à chaque frame à partir de l'onglet affiché (cf. theme(stage))

    /** Recette d'artisanat sélectionnée + première ligne visible (cf. CraftConfig). */
    private int craftSel = 0, craftScroll = 0;
    /**
     * Set by drawCraft only while the output box is hovered, then read and reset by the frame
     * method, so a stale tooltip never carries over to the next frame.
     */
    private ItemStack tipItem = ItemStack.f_41583_;  // info-bulle différée de la sortie, dessinée en fin de frame
    /**
     * Six rows of 13 pixels give the list a 78-pixel viewport; scroll bounds, the scrollbar and
     * the row click areas all use these two values.
     */
    private static final int CRAFT_ROWS = 6, CRAFT_ROW_H = 13;

    /**
     * The screen is 176 by 234 pixels so the tab bar, the 113-pixel page area and the player
     * inventory below it fit in one panel.
     */
    public SeraphShrineScreen(SeraphShrineMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 234;
        // Pushing both stock labels 1000 pixels out of view lets the label pass draw only the
        // active tab's name.
        this.f_97731_ = 1000; this.f_97729_ = 1000;  // titres hors-champ : on les gère onglet par onglet
    }

    /** Thème selon le stade de chute (≤1 = 0, 2 = 1, ≥3 = 2). */
    private static int theme(int stage) { return stage <= 1 ? 0 : stage == 2 ? 1 : 2; }

    /** Interpolation linéaire entre deux couleurs RGB (résultat opaque). */
    private static int lerp(int a, int b, double t) {
        // Each channel is blended on its own and truncated. For example, red from GOLD (242) to
        // SILVER (200) at t 0.5 gives 221.
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t), gr = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t), bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        // Alpha is forced to 0xFF, so callers can pass the alpha-less GOLD, SILVER and VIOLET.
        return 0xFF000000 | r << 16 | gr << 8 | bl;
    }
    /**
     * Maps the 0 to 1 gauge position onto two halves, gold to silver and then silver to violet.
     * For example, t 0.75 becomes 0.5 of the way from silver to violet.
     */
    private static int gaugeColor(double t) {
        if (t < 0.5) return lerp(GOLD, SILVER, t * 2);
        return lerp(SILVER, VIOLET, (t - 0.5) * 2);
    }

    /**
     * Background pass, which runs before the base class draws slot items. It sets th for the rest
     * of the frame, then lays out tabs, panel, player slot frames and the active page.
     */
    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        // Thème selon le stade (alignement de l'équipement pour la Forge, de la recette pour l'Artisanat). Mini-autels : palette fixe.
        int themeIdx = f_97732_.mini == 1 ? 0
            : f_97732_.mini == 2 ? 2
            : theme(f_97732_.stage());
        // On the Forge tab the equipment's alignment overrides the stage theme. An alignment that
        // is null or unrecognised keeps the stage or mini-altar theme.
        if (f_97732_.tab == 3) {
            String al = ShrineGear.alignOf(f_97732_.forgeEquipment());
            if ("consecrated".equals(al)) themeIdx = 0;
            else if ("profaned".equals(al)) themeIdx = 2;
        }
        // craftSel is only clamped later inside drawCraft, so the index is bounded here as well to
        // stay valid when the recipe list has shrunk.
        if (f_97732_.tab == 4) {
            List<CraftConfig.Craft> cl = CraftConfig.crafts();
            if (!cl.isEmpty())  // thème selon l'alignement de la recette sélectionnée (consacré=doré, profané=violet)
                themeIdx = "profaned".equals(cl.get(Math.min(craftSel, cl.size() - 1)).align()) ? 2 : 0;
        }
        // Must be assigned before any drawing below, since every fill colour comes from th.
        th = THEMES[themeIdx];
        int x = f_97735_, y = f_97736_;

        // Barre d'onglets (au-dessus du panneau). Onglets verrouillés : grisés, non cliquables.
        // Chaque onglet montre un item en icône.
        for (int i = 0; i < TAB_X.length; i++) {
            // Each tab gets an outer frame, an inner body that is darker unless active, and a
            // 2-pixel accent strip across the top when active. A locked tab still shows its icon
            // under a translucent black veil.
            int tx = x + TAB_X[i];
            boolean active = (i == f_97732_.tab);
            boolean on = TAB_ENABLED[i] && f_97732_.tabAllowed(i);
            g.m_280509_(tx, y + TAB_Y, tx + TAB_W, y + PANEL_Y + 2, th[0]);
            g.m_280509_(tx + 1, y + TAB_Y + 1, tx + TAB_W - 1, y + PANEL_Y + 2, active ? th[1] : darker(th[1]));
            if (active) g.m_280509_(tx, y + TAB_Y, tx + TAB_W, y + TAB_Y + 2, th[2]);
            ItemStack icon = switch (i) {
                case 0 -> new ItemStack(Items.f_42417_);
                case 1 -> new ItemStack(ModItems.GRACE_SHARD.get());
                case 2 -> new ItemStack(ModItems.GRACE_FRAGMENT.get());
                case 3 -> new ItemStack(Items.f_42146_);
                default -> new ItemStack(ModItems.GRACE_HEART.get());
            };
            g.m_280480_(icon, tx + 6, y + TAB_Y + 5);
            if (!on) g.m_280509_(tx + 1, y + TAB_Y + 2, tx + TAB_W - 1, y + PANEL_Y + 2, 0xAA000000);  // voile = grisé
        }

        // Panneau
        int py = y + PANEL_Y;
        g.m_280509_(x, py, x + f_97726_, y + f_97727_, th[0]);
        g.m_280509_(x + 2, py + 2, x + f_97726_ - 2, y + f_97727_ - 2, th[1]);
        g.m_280509_(x, py, x + f_97726_, py + 2, th[2]);

        // Slots joueur (5+ ; les slots 0-4 sont dessinés par chaque page avec leur propre décor)
        for (int i = 5; i < f_97732_.f_38839_.size(); i++) {
            Slot s = f_97732_.f_38839_.get(i);
            // Frames start one pixel up and left of the slot position and are 18 by 18, around the
            // 16-pixel item area. Slots 0 to 4 are skipped because each page frames its own.
            int sx = x + s.f_40220_ - 1, sy = y + s.f_40221_ - 1;
            g.m_280509_(sx, sy, sx + 18, sy + 18, th[3]);
            g.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, th[4]);
        }

        // Pages receive the panel top py rather than the screen top. Only the crafting page needs
        // the mouse position, for its deferred output tooltip.
        switch (f_97732_.tab) {
            case 0 -> drawOffering(g, x, py);
            case 1 -> drawHarvest(g, x, py);
            case 2 -> drawFusion(g, x, py);
            case 3 -> drawForge(g, x, py);
            case 4 -> drawCraft(g, x, py, mx, my);
        }

        // Label for the player inventory, drawn on every tab at a fixed 113 pixels below the panel
        // top.
        g.m_280056_(f_96547_, WSLang.t("shrine.inventory"), x + 8, py + 113, th[9], false);
    }

    /** Contour de slot spécial au thème (les slots 0-4 échappent aux quadrillages génériques). */
    private void specialSlot(GuiGraphics g, Slot s) {
        // A 20-pixel outer square in the slot colour around an 18-pixel inner square, one pixel
        // wider on each side than the generic frame.
        int sx = f_97735_ + s.f_40220_ - 1, sy = f_97736_ + s.f_40221_ - 1;
        g.m_280509_(sx - 1, sy - 1, sx + 19, sy + 19, th[5]);
        g.m_280509_(sx, sy, sx + 18, sy + 18, th[6]);
    }

    /** Onglet Récolte : deux réserves (grâce à gauche, souillure à droite), leur production
     *  et le bouton de récolte (action 11). */
    private void drawHarvest(GuiGraphics g, int x, int py) {
        // The same box is drawn twice, at x plus 7 and x plus 89. Only the colours, the stock
        // source and the stage test differ between grace and taint.
        for (int k = 0; k < 2; k++) {  // 0 = grâce, 1 = souillure
            boolean isGrace = k == 0;
            int bx = x + (isGrace ? 7 : 89), by = py + 20, bw = 80, bh = 64;
            g.m_280509_(bx, by, bx + bw, by + bh, th[0]);
            g.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, th[4]);
            g.m_280509_(bx + 1, by + 1, bx + bw - 1, by + 2, isGrace ? 0xFFF2C14E : 0xFFB54BFF);
            g.m_280056_(f_96547_, (isGrace ? "§e" : "§d") + WSLang.t(isGrace ? "shrine.grace_box" : "shrine.taint_box"), bx + 5, by + 5, 0xFFFFFFFF, false);
            // Réserve : item + compteur.
            g.m_280509_(bx + 5, by + 15, bx + 23, by + 33, th[5]);
            g.m_280509_(bx + 6, by + 16, bx + 22, by + 32, th[6]);
            int n = isGrace ? f_97732_.graceStock() : f_97732_.taintStock();
            // The displayed stack count is held between 1 and 64. The icon is drawn only when n is
            // above 0, so an empty reserve shows an empty cell instead of a 1.
            ItemStack shard = new ItemStack(isGrace ? ModItems.GRACE_SHARD.get() : ModItems.TAINT_SHARD.get(), Math.max(1, Math.min(n, 64)));
            if (n > 0) {
                g.m_280480_(shard, bx + 6, by + 16);
                g.m_280370_(f_96547_, shard, bx + 6, by + 16);
            }
            g.m_280056_(f_96547_, WSLang.t("shrine.stock_short"), bx + 28, by + 17, th[8], false);
            // The count switches to the malus red once it reaches stockCap.
            g.m_280056_(f_96547_, n + " / " + f_97732_.stockCap(), bx + 28, by + 26,
                n >= f_97732_.stockCap() ? MALUS : th[7], false);
            // Production : la grâce est produite aux stades 0-1, la souillure aux stades 3-4.
            int stage = f_97732_.stage();
            // Grace is produced only at stages 0 and 1 and taint only at stages 3 and 4. At stage
            // 2 both boxes show the sleeping text and no progress bar.
            boolean active = isGrace ? stage <= 1 : stage >= 3;
            int iv = f_97732_.intervalSeconds();
            // An active reserve with an interval of 0 or less shows the no-production text instead
            // of a period.
            String info = active && iv > 0 ? WSLang.t("shrine.every", fmtTime(iv))
                : WSLang.t(active ? "shrine.no_production" : "shrine.sleeping");
            g.m_280056_(f_96547_, f_96547_.m_92834_(info, bw - 8), bx + 5, by + 39, active ? th[7] : th[8], false);
            // Progression vers le prochain ajout (pleine quand le stock est plein).
            int bw2 = bw - 10, barX = bx + 5, barY = by + 52;
            g.m_280509_(barX - 1, barY - 1, barX + bw2 + 1, barY + 7, th[0]);
            g.m_280509_(barX, barY, barX + bw2, barY + 6, th[4]);
            if (active && iv > 0) {
                // The product is computed in long before dividing so a large progress value cannot
                // overflow. For example, width 70, 30 s of progress and a 60 s interval fill 35
                // pixels; a full stock fills all 70.
                int fill = n >= f_97732_.stockCap() ? bw2
                    : (int) Math.min(bw2, (long) bw2 * f_97732_.progressSeconds() / iv);
                g.m_280509_(barX, barY, barX + fill, barY + 6, isGrace ? 0xFFF2C14E : 0xFFB54BFF);
            }
        }
        // Harvesting is only offered when at least one of the two reserves holds something.
        boolean any = f_97732_.graceStock() + f_97732_.taintStock() > 0;
        drawButton(g, x + 56, py + 90, 64, 14, WSLang.t("shrine.harvest"), any);
    }

    /**
     * Whole minutes drop the seconds: 120 gives "2 min", 90 gives "1 min 30 s" and 45 gives "45
     * s".
     */
    private static String fmtTime(int sec) {
        return sec % 60 == 0 ? (sec / 60) + " min" : sec >= 60 ? (sec / 60) + " min " + (sec % 60) + " s" : sec + " s";
    }

    /** Onglet Fusion : l'item à fusionner, son coût par fusion (config) et le résultat au palier suivant.
     *  Le cœur de grâce n'a pas de palier suivant. */
    private void drawFusion(GuiGraphics g, int x, int py) {
        // Slot 1 holds the fusion input and slot 2 the result cell, matching the arrow drawn
        // between them.
        specialSlot(g, f_97732_.f_38839_.get(1));
        specialSlot(g, f_97732_.f_38839_.get(2));
        g.m_280137_(f_96547_, WSLang.t("shrine.fuse_in", f_97732_.fusionCost()), x + 46, py + 31, th[7]);
        // Flèche horizontale entre les deux cellules.
        int ax = x + 62, ay = py + 44;
        g.m_280509_(ax, ay + 4, ax + 26, ay + 6, th[2]);
        // Five one-pixel columns shrink toward the tip: column 0 spans 9 pixels (ay plus 1 to ay
        // plus 10) and column 4 spans 1 pixel, which forms the arrowhead after the 26-pixel shaft.
        for (int i = 0; i < 5; i++) g.m_280509_(ax + 26 + i, ay + 5 - (4 - i), ax + 27 + i, ay + 5 + (4 - i) + 1, th[2]);

        ItemStack in = f_97732_.fusionInput();
        Item next = SeraphShrineMenu.nextLevel(in.m_41720_());
        int cost = f_97732_.fusionCost();
        // Whole fusions only. For example, 10 items at a cost of 4 give 2 fusions using 8 items,
        // and an item with no next level gives 0.
        int n = next == null ? 0 : in.m_41613_() / cost;  // nombre de fusions possibles
        drawButton(g, x + 56, py + 70, 64, 14, WSLang.t("shrine.fuse"), n > 0);

        // Checked in order: an empty input shows the hint, an item with no next level shows the
        // heart message, too few items shows the cost, and otherwise the summary shows items used,
        // count and result name.
        String sum = in.m_41619_() ? WSLang.t("shrine.fuse_hint")
            : next == null ? WSLang.t("shrine.fuse_heart")
            : n <= 0 ? WSLang.t("shrine.fuse_nothing", cost)
            : WSLang.t("shrine.fuse_summary", n * cost, in.m_41786_().getString(), n, new ItemStack(next).m_41786_().getString());
        // The summary is wrapped to 162 pixels, nearly the full panel width.
        g.m_280554_(f_96547_, FormattedText.m_130775_(sum), x + 7, py + 89, 162, th[8]);
    }

    /** Onglet Artisanat : liste des recettes à gauche, aperçu à droite
     *  (résultat + coût comparé à l'inventaire) et bouton de fabrication. */
    private void drawCraft(GuiGraphics g, int x, int py, int mx, int my) {
        List<CraftConfig.Craft> list = CraftConfig.crafts();
        if (list.isEmpty()) {
            g.m_280056_(f_96547_, WSLang.t("shrine.craft_none"), x + 8, py + 24, th[8], false);
            return;
        }
        // Both indices are re-clamped every frame. For example, with 10 recipes the selection
        // stays within 0 to 9 and the scroll within 0 to 4.
        craftSel = Math.max(0, Math.min(craftSel, list.size() - 1));
        craftScroll = Math.max(0, Math.min(craftScroll, Math.max(0, list.size() - CRAFT_ROWS)));
        LocalPlayer player = f_96541_.f_91074_;
        // Liste (gauche). Les améliorations affichent le nom de leur branche suivi du niveau en chiffres romains.
        g.m_280509_(x + 7, py + 20, x + 90, py + 20 + CRAFT_ROWS * CRAFT_ROW_H + 2, th[0]);
        g.m_280509_(x + 8, py + 21, x + 89, py + 20 + CRAFT_ROWS * CRAFT_ROW_H + 1, th[4]);
        for (int r = 0; r < CRAFT_ROWS && craftScroll + r < list.size(); r++) {
            int idx = craftScroll + r;
            CraftConfig.Craft c = list.get(idx);
            int ry = py + 22 + r * CRAFT_ROW_H;
            boolean cons = !"profaned".equals(c.align());
            if (idx == craftSel) {  // ligne sélectionnée : fond + liseré du thème
                g.m_280509_(x + 9, ry - 1, x + 88, ry + CRAFT_ROW_H - 2, th[6]);
                g.m_280509_(x + 9, ry - 1, x + 11, ry + CRAFT_ROW_H - 2, th[5]);
            }
            // Rows that cannot be afforded are drawn grey; affordable ones are gold for
            // consecrated recipes and pink-violet for profaned ones.
            boolean ok = CraftRecipes.canAfford(player, c);
            // Stripping every section-sign code pair from upgrade names makes the row colour
            // chosen above apply to the whole name.
            String nm = c.upgrade()
                ? WSLang.t("rift_armor." + c.branch(), RiftArmor.roman(c.level())).replaceAll("§.", "")
                : CraftRecipes.result(c).m_41786_().getString();
            g.m_280056_(f_96547_, fit(nm, 66), x + 14, ry + 1,
                ok ? (cons ? 0xFFF2C14E : 0xFFD06BFF) : 0xFF8A8A92, false);
        }
        // The scrollbar and the range text appear only when the list is longer than the 6 visible
        // rows.
        if (list.size() > CRAFT_ROWS) {  // barre de défilement
            int trackY = py + 21, trackH = CRAFT_ROWS * CRAFT_ROW_H;
            int trackX = x + 83;
            g.m_280509_(trackX, trackY, trackX + 4, trackY + trackH, th[0]);
            // The thumb's height is proportional to the visible share and at least 8 pixels. For
            // example, 10 recipes give 78 times 6 divided by 10, which is 46 pixels, and a scroll
            // of 4 out of 4 puts it at the bottom of the track.
            int thumbH = Math.max(8, trackH * CRAFT_ROWS / list.size());
            int thumbY = trackY + (trackH - thumbH) * craftScroll / Math.max(1, list.size() - CRAFT_ROWS);
            g.m_280509_(trackX, thumbY, trackX + 4, thumbY + thumbH, th[2]);
            // Indicateur de défilement sous la liste.
            g.m_280056_(f_96547_, WSLang.t("shrine.craft_scroll", craftScroll + 1,
                    Math.min(list.size(), craftScroll + CRAFT_ROWS), list.size()), x + 9, py + 102, th[8], false);
        }

        // Aperçu (droite)
        CraftConfig.Craft c = list.get(craftSel);
        // The preview uses the clamped selection, so it matches the highlighted row.
        boolean cons = !"profaned".equals(c.align());
        g.m_280509_(x + 94, py + 20, x + 169, py + 86, th[0]);
        g.m_280509_(x + 95, py + 21, x + 168, py + 85, th[4]);
        // The output shown comes from CraftRecipes.preview for this player, not straight from the
        // recipe.
        ItemStack res = CraftRecipes.preview(player, c);
        g.m_280509_(x + 98, py + 24, x + 118, py + 44, th[5]);
        g.m_280509_(x + 99, py + 25, x + 117, py + 43, th[6]);
        g.m_280480_(res, x + 100, py + 26);
        g.m_280370_(f_96547_, res, x + 100, py + 26);
        small(g, fit((cons ? "§e" : "§d") + res.m_41786_().getString(), 96), x + 122, py + 28, 0.8f, false, 70);
        small(g, WSLang.t("shrine.craft_cost"), x + 98, py + 48, 0.75f, false, 60);
        // At most four cost lines, 7 pixels apart. The owned count is capped at 999 and shown
        // green when it covers the requirement, red otherwise. When no icon stack can be built,
        // the raw item string is shown instead of a name.
        for (int i = 0; i < c.cost().size() && i < 4; i++) {
            CraftConfig.Cost k = c.cost().get(i);
            int have = CraftRecipes.count(player, k.item());
            ItemStack ic = CraftRecipes.icon(k.item());
            int ly = py + 57 + i * 7;
            String line = (have >= k.count() ? "§a" : "§c") + Math.min(have, 999) + "/" + k.count()
                + " §7" + (ic.m_41619_() ? k.item() : ic.m_41786_().getString());
            small(g, fit(line, 118), x + 98, ly, 0.7f, false, 68);
        }
        // For upgrade recipes with no target in the player's possession, a warning is placed just
        // below the last drawn cost line.
        if (c.upgrade() && CraftRecipes.target(player, c).m_41619_())
            small(g, fit(WSLang.t("rift_armor.no_target"), 100), x + 98, py + 58 + Math.min(4, c.cost().size()) * 7,
                0.7f, false, 68);
        // The button's bounds here must match the crafting click area in the mouse handler, which
        // sends 20 plus the selection.
        drawButton(g, x + 100, py + 90, 64, 14,
            WSLang.t(c.upgrade() ? "rift_armor.shrine_btn" : "shrine.craft_make"), CraftRecipes.canAfford(player, c));
        // Info-bulle de la sortie, dessinée en fin de frame.
        if (mx >= x + 98 && mx < x + 118 && my >= py + 24 && my < py + 44 && !res.m_41619_())
            tipItem = res;
    }

    /** Losange centré sur ({@code cx}, {@code cy}) : plein si {@code filled}, sinon contour seul. */
    private void diamond(GuiGraphics g, int cx, int cy, int color, boolean filled) {
        // Twelve rows from dy -6 to 5, with a half-width rising from 1 to 6 and falling back. dy
        // -1 and dy 0 are both 13 pixels wide, so the shape has no single-pixel middle row.
        for (int dy = -6; dy <= 5; dy++) {
            int w = 6 - (dy < 0 ? -dy - 1 : dy);
            if (filled) g.m_280509_(cx - w, cy + dy, cx + w + 1, cy + dy + 1, color);
            else {
                // Outline mode draws only the two edge pixels of each row.
                g.m_280509_(cx - w, cy + dy, cx - w + 1, cy + dy + 1, color);
                g.m_280509_(cx + w, cy + dy, cx + w + 1, cy + dy + 1, color);
            }
        }
    }

    /** Onglet Forge : équipement et fragment à gauche, alignement et emplacements au centre,
     * améliorations appliquées à droite, boutons Retirer / Insérer en bas. */
    private void drawForge(GuiGraphics g, int x, int py) {
        specialSlot(g, f_97732_.f_38839_.get(3));
        specialSlot(g, f_97732_.f_38839_.get(4));
        small(g, WSLang.t("shrine.forge_equipment"), x + 14, py + 18, 0.75f, false, 60);
        small(g, WSLang.t("shrine.forge_fragment"), x + 14, py + 50, 0.75f, false, 60);

        ItemStack eq = f_97732_.forgeEquipment();
        List<ShrineGear.Applied> ups = ShrineGear.upgradesOf(eq);
        String align = ShrineGear.alignOf(eq);
        boolean cons = "consecrated".equals(align);
        // Unaligned equipment uses the theme accent; otherwise the alignment picks fixed gold or
        // violet, which also fills the slot diamonds.
        int accent = align == null ? th[2] : cons ? 0xFFF2C14E : 0xFFB54BFF;
        String alignText = align == null ? WSLang.t("shrine.align.none")
            : (cons ? "§e" : "§d") + WSLang.t("shrine.align." + align);
        // Centred on x plus 62 by subtracting half the scaled width: 0.375 is half of the 0.75
        // text scale.
        small(g, alignText, x + 62 - (int) (f_96547_.m_92895_(alignText) * .375f), py + 28, 0.75f, false, 80);

        // Améliorations appliquées (droite).
        int lx = x + 96, ly = py + 20, lw = 73, lh = 66;
        g.m_280509_(lx, ly, lx + lw, ly + lh, th[0]);
        g.m_280509_(lx + 1, ly + 1, lx + lw - 1, ly + lh - 1, th[4]);
        // With no upgrades the box explains what to do: one message for an empty equipment slot,
        // another for equipment without upgrades.
        if (ups.isEmpty())
            g.m_280554_(f_96547_, FormattedText.m_130775_(WSLang.t(eq.m_41619_() ? "shrine.forge_put" : "shrine.forge_empty")),
                lx + 4, ly + 5, 66, th[8]);
        // Each upgrade takes a 21-pixel row: its name and tier at 0.8 scale, then up to two effect
        // lines at 0.6 scale. An id with no definition shows the raw id and no effects.
        for (int i = 0; i < ups.size(); i++) {
            ShrineUpgrades.Def d = ShrineUpgrades.get(ups.get(i).id());
            int ry = ly + 3 + i * 21;
            String nm = (cons ? "§e" : "§d") + (d == null ? ups.get(i).id() : WSLang.t("shrine.up." + d.id()))
                + " §7" + ShrineGear.roman(ups.get(i).tier());
            small(g, fit(nm, 80), lx + 4, ry, 0.8f, false, 70);
            if (d != null) {
                List<String> lines = ShrineGear.effectLines(d, ups.get(i).tier());
                for (int k = 0; k < Math.min(2, lines.size()); k++)
                    small(g, fit(lines.get(k), 112), lx + 4, ry + 7 + k * 6, 0.6f, false, 70);
            }
        }

        // Emplacements : jusqu'à trois losanges, pleins pour chaque amélioration appliquée.
        int max = ShrineUpgrades.maxSlots();
        int dy = py + 46;
        // No more than three diamonds are drawn even if maxSlots is larger; the "n / max" text
        // below still shows the real figures.
        for (int i = 0; i < Math.min(3, max); i++) {
            diamond(g, x + 52 + i * 16, dy, i < ups.size() ? accent : th[3], i < ups.size());
        }
        String count = ups.size() + " / " + max;
        small(g, count, x + 62 - (int) (f_96547_.m_92895_(count) * .375f), py + 56, 0.75f, false, 40);
        // The cost of the next slot, indexed by the current upgrade count, is shown only while
        // equipment is present and a slot is free.
        if (!eq.m_41619_() && ups.size() < max) {
            String cost = WSLang.t("shrine.forge_next", ShrineUpgrades.slotCost(ups.size()));
            small(g, cost, x + 62 - (int) (f_96547_.m_92895_(cost) * .375f), py + 66, 0.75f, false, 80);
        }

        // Boutons.
        drawButton(g, x + 36, py + 90, 48, 14, WSLang.t("shrine.forge_remove"),
            !ups.isEmpty() && !f_97732_.forgeFragment().m_41619_());
        // Insert needs equipment, a fragment and a free slot; the remove button drawn before it
        // needs at least one upgrade and a fragment.
        drawButton(g, x + 100, py + 90, 64, 14, WSLang.t("shrine.forge_insert"),
            !eq.m_41619_() && !f_97732_.forgeFragment().m_41619_() && ups.size() < max);
    }

    /** Infobulle d'une ligne des améliorations (nom + effets au palier atteint). */
    private void forgeTooltip(GuiGraphics g, int mx, int my) {
        // These bounds repeat the upgrade box from drawForge (x plus 96, 73 by 66, 20 below the
        // panel top). The two must change together.
        int lx = f_97735_ + 96, ly = f_97736_ + PANEL_Y + 20;
        if (mx < lx || mx >= lx + 73 || my < ly || my >= ly + 66) return;
        List<ShrineGear.Applied> ups = ShrineGear.upgradesOf(f_97732_.forgeEquipment());
        // Inverts the 21-pixel row spacing from drawForge, after the 3-pixel top margin, to find
        // the hovered upgrade.
        int i = (my - ly - 3) / 21;
        // Returns with no tooltip below the last row or for an id that has no definition.
        if (i < 0 || i >= ups.size()) return;
        ShrineUpgrades.Def d = ShrineUpgrades.get(ups.get(i).id());
        if (d == null) return;
        List<Component> tip = new ArrayList<>();
        tip.add(Component.m_237113_((d.align().equals("consecrated") ? "§e" : "§d")
            + WSLang.t("shrine.up." + d.id()) + " §7" + ShrineGear.roman(ups.get(i).tier())));
        for (String l : ShrineGear.effectLines(d, ups.get(i).tier()))
            tip.add(Component.m_237113_(l));
        g.m_280666_(f_96547_, tip, mx, my);
    }

    /** Texte rendu à échelle réduite, aligné à gauche ou à droite ({@code right}). */
    private void small(GuiGraphics g, String text, int x, int y, float sc, boolean right, int maxW) {
        // The width is scaled first so right alignment lines up the scaled text. For example, 40
        // pixels at 0.75 is shifted left by 30.
        int w = (int) (f_96547_.m_92895_(text) * sc);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right ? x - w : x, y, 0);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280056_(f_96547_, text, 0, 0, 0xFFFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    /** Tronque un texte à {@code w} pixels (points de suspension). */
    private String fit(String t, int w) {
        // Text that already fits is returned unchanged. Otherwise it is cut to the width minus the
        // ellipsis width, so the result stays within w.
        if (f_96547_.m_92895_(t) <= w) return t;
        return f_96547_.m_92834_(t, w - f_96547_.m_92895_("…")) + "…";
    }
    /**
     * Each channel is reduced to three quarters and alpha is forced opaque. For example, 0x34
     * becomes 0x27.
     */
    private static int darker(int c) {
        return 0xFF000000 | ((((c >> 16) & 0xFF) * 3 / 4) << 16) | ((((c >> 8) & 0xFF) * 3 / 4) << 8) | (((c & 0xFF) * 3 / 4));
    }

    /**
     * Offering page: the offering slot, the offer button, a preview of the pending change and a
     * faith gauge with stage details.
     */
    private void drawOffering(GuiGraphics g, int x, int py) {
        // Slot Offrande (indice 0) avec contour
        Slot os = f_97732_.f_38839_.get(0);
        // Slot coordinates are relative to the screen origin, so the left and top positions are
        // added to them.
        int sx = x + os.f_40220_ - 1, sy = f_97736_ + os.f_40221_ - 1;
        g.m_280509_(sx - 1, sy - 1, sx + 19, sy + 19, th[5]);
        g.m_280509_(sx, sy, sx + 18, sy + 18, th[6]);
        g.m_280137_(f_96547_, WSLang.t("shrine.offering"), sx + 9, sy - 11, th[7]);

        // Bouton Offrir
        boolean can = !f_97732_.offered().m_41619_() && ShrineConfig.offerValue(f_97732_.offered()) != 0;
        // Offering is only possible for a non-empty stack whose configured value is not zero. The
        // click area in the mouse handler repeats these bounds and sends id 10.
        drawButton(g, x + 11, py + 66, 44, 14, WSLang.t("shrine.offer"), can);

        // The preview is value per item times stack size. For example, a value of 3 with 5 items
        // shows "+15" in green, and -2 with 4 items shows "-8" in red, the minus coming from the
        // number itself.
        int v = f_97732_.offered().m_41619_() ? 0 : ShrineConfig.offerValue(f_97732_.offered()) * f_97732_.offered().m_41613_();
        if (v != 0) {  // aperçu de l'offrande en attente, sous le bouton
            g.m_280137_(f_96547_, (v > 0 ? "§a+" : "§c") + v, x + 33, py + 84, 0xFFFFFFFF);
        }

        // Jauge : pur à gauche, corrompu à droite
        int gx = x + 64, gy = py + 32, gw = 104, gh = 10;
        // Labels sit at either end of the gauge; the right one is right-aligned to the gauge's
        // right edge.
        small(g, "§e" + WSLang.t("shrine.pure_label"), gx, py + 21, 0.75f, false, gw);
        small(g, "§d" + WSLang.t("shrine.corrupt_label"), gx + gw, py + 21, 0.75f, true, gw);
        g.m_280509_(gx - 1, gy - 1, gx + gw + 1, gy + gh + 1, th[0]);
        // One-pixel columns, each coloured by its position from 0 to 1 across the 104 columns.
        for (int i = 0; i < gw; i++) {
            g.m_280509_(gx + i, gy, gx + i + 1, gy + gh, gaugeColor(i / (double) (gw - 1)));
        }
        // Faith maps to the gauge linearly: +max sits at the left edge, 0 in the middle and -max
        // at the right.
        int max = f_97732_.maxFaith();
        // Repères des seuils entre stades.
        int[] marks = {f_97732_.thrPure(), f_97732_.thrCalm(), f_97732_.thrSoiled(), f_97732_.thrCorrupted()};
        for (int m : marks) {
            // For example, with max 100, a threshold of 100 falls at column 0, 0 at column 52
            // (51.5 rounded) and -100 at column 103.
            int mx2 = gx + (int) Math.round(((max - m) / (2.0 * max)) * (gw - 1));
            g.m_280509_(mx2, gy + gh, mx2 + 1, gy + gh + 3, th[8]);
        }
        double t = (max - f_97732_.faith()) / (2.0 * max);
        // The cursor position is clamped to 0 to 1, so faith beyond ±max stays pinned at an edge.
        int cx = gx + (int) Math.round(Math.max(0, Math.min(1, t)) * (gw - 1));
        g.m_280509_(cx - 1, gy - 3, cx + 1, gy + gh + 3, 0xFFFFFFFF);
        g.m_280509_(cx - 2, gy - 4, cx + 2, gy - 3, 0xFFFFFFFF);

        // Stade, foi actuelle et écart aux stades voisins
        int stage = f_97732_.stage();
        String name = WSLang.t("shrine.stage." + stage);
        g.m_280056_(f_96547_, name, gx, py + 55, th[7], false);
        int faith = f_97732_.faith();
        String f = (faith > 0 ? "+" : "") + faith;
        g.m_280056_(f_96547_, f, gx + gw - f_96547_.m_92895_(f), py + 55, faith >= 0 ? BONUS : MALUS, false);
        // Entry points of the stages, with the lower two shifted by one. The "up" line shows
        // t0[stage-1] minus faith; for example, at stage 1 with a pure threshold of 50 and faith
        // 30 it shows 20.
        int[] t0 = {f_97732_.thrPure(), f_97732_.thrCalm(), f_97732_.thrSoiled() + 1, f_97732_.thrCorrupted() + 1};
        if (stage > 0) g.m_280056_(f_96547_, WSLang.t("shrine.up", WSLang.t("shrine.stage." + (stage - 1)), t0[stage - 1] - faith), gx, py + 65, th[8], false);
        // The "down" line shows faith minus t0[stage] plus 1; for example, at stage 1 with a calm
        // threshold of 20 and faith 30 it shows 11.
        if (stage < 4) g.m_280056_(f_96547_, WSLang.t("shrine.down", WSLang.t("shrine.stage." + (stage + 1)), faith - t0[stage] + 1), gx, py + 75, th[8], false);
        // At the two ends of the scale there is no neighbouring stage, and these messages take the
        // empty line's position.
        if (stage == 0) g.m_280056_(f_96547_, WSLang.t("shrine.max_pure"), gx, py + 65, th[8], false);
        if (stage == 4) g.m_280056_(f_96547_, WSLang.t("shrine.max_corrupt"), gx, py + 75, th[8], false);
        // A last change of zero shows the general hint instead of the signed delta.
        int d = f_97732_.lastDelta();
        String msg = d == 0 ? WSLang.t("shrine.hint") : WSLang.t("shrine.last", (d > 0 ? "§a+" : "§c") + d);
        g.m_280056_(f_96547_, msg, x + 8, py + 100, th[8], false);
    }

    /**
     * Enabled buttons use the relief fill, an accent top line and a white label; disabled ones use
     * the hollow fill and a grey label. The label is centred on the button with a fixed 3-pixel
     * top offset.
     */
    private void drawButton(GuiGraphics g, int bx, int by, int bw, int bh, String label, boolean enabled) {
        g.m_280509_(bx, by, bx + bw, by + bh, th[0]);
        g.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, enabled ? th[3] : th[4]);
        g.m_280509_(bx + 1, by + 1, bx + bw - 1, by + 2, enabled ? th[2] : th[3]);
        g.m_280137_(f_96547_, label, bx + bw / 2, by + 3, enabled ? 0xFFFFFFFF : 0xFF777777);
    }

    /**
     * Coordinates here are relative to the screen origin. With the default labels pushed out of
     * view, this draws only the active tab's name, just inside the panel top.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // Libellé de l'onglet actif, en haut du panneau.
        g.m_280056_(f_96547_, WSLang.t("shrine.tab." + f_97732_.tab), 8, 30, th[7], false);
    }

    /**
     * Per-frame render: the two overridden calls before and after super run in that order, then
     * the tab-specific tooltips are drawn last so they sit above everything else.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);
        if (f_97732_.tab == 3) forgeTooltip(g, mx, my);
        if (f_97732_.tab == 4 && !tipItem.m_41619_()) {  // sortie de la recette survolée
            g.m_280153_(f_96547_, tipItem, mx, my);
        }
        // Cleared every frame; drawCraft sets it again only while the output stays hovered.
        tipItem = ItemStack.f_41583_;
        // Survol d'onglet : nom, et raison si l'onglet est verrouillé
        for (int i = 0; i < TAB_X.length; i++) {
            int tx = f_97735_ + TAB_X[i];
            // The hover area is 24 pixels tall, from TAB_Y down to PANEL_Y plus TAB_Y, the same as
            // the click area.
            if (mx >= tx && mx < tx + TAB_W && my >= f_97736_ + TAB_Y && my < f_97736_ + PANEL_Y + TAB_Y) {
                // A locked tab shows a reason: "soon" when the menu allows it but TAB_ENABLED does
                // not, and the mini-altar text when the menu refuses it.
                String tip = WSLang.t("shrine.tab." + i) + (TAB_ENABLED[i] && f_97732_.tabAllowed(i)
                    ? "" : " §8(" + WSLang.t(f_97732_.tabAllowed(i) ? "shrine.tab_soon" : "shrine.tab_mini") + ")");
                g.m_280557_(f_96547_, Component.m_237113_(tip), mx, my);
            }
        }
    }

    /**
     * Left clicks are tested in order: tabs, then crafting controls, then the current tab's
     * buttons. Anything unmatched reaches the base class, so slot clicks keep working.
     */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0) {
            // Onglets
            for (int i = 0; i < TAB_X.length; i++) {
                int tx = f_97735_ + TAB_X[i];
                // Locked tabs fall through without consuming the click.
                if (TAB_ENABLED[i] && f_97732_.tabAllowed(i) && mx >= tx && mx < tx + TAB_W && my >= f_97736_ + TAB_Y && my < f_97736_ + PANEL_Y + TAB_Y) {
                    // The tab is switched locally at once and its index, 0 to 4, is sent as the
                    // button id. Clicking the active tab is consumed without sending anything.
                    if (f_97732_.tab != i) {
                        f_97732_.tab = i;
                        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, i);
                    }
                    return true;
                }
            }
            int py = f_97736_ + PANEL_Y;
            if (f_97732_.tab == 4) {  // Artisanat
                List<CraftConfig.Craft> cl = CraftConfig.crafts();
                // The 6-pixel area from x plus 82 covers the 4-pixel track drawn at x plus 83. A
                // click above its midpoint scrolls one row up, otherwise one row down, bounded by
                // size minus 6, which is positive on this path.
                if (cl.size() > CRAFT_ROWS && hit(mx, my, f_97735_ + 82, py + 21, 6, CRAFT_ROWS * CRAFT_ROW_H)) {
                    // Clic dans la moitié haute/basse de la piste : une ligne vers le haut/bas.
                    craftScroll = Math.max(0, Math.min(cl.size() - CRAFT_ROWS,
                        craftScroll + (my < py + 21 + CRAFT_ROWS * CRAFT_ROW_H / 2 ? -1 : 1)));
                    return true;
                }
                for (int r = 0; r < CRAFT_ROWS && craftScroll + r < cl.size(); r++) {
                    // Rows are 81 pixels wide, matching the list's inner background, and only rows
                    // with an existing recipe are tested.
                    if (hit(mx, my, f_97735_ + 8, py + 21 + r * CRAFT_ROW_H, 81, CRAFT_ROW_H)) {
                        craftSel = craftScroll + r;
                        return true;
                    }
                }
                if (!cl.isEmpty() && hit(mx, my, f_97735_ + 100, py + 90, 64, 14)) {
                    // Recipe ids start at 20. For example, the third recipe sends 22, and the
                    // index is clamped against the current list.
                    f_96541_.f_91072_.m_105208_(f_97732_.f_38840_,
                        20 + Math.min(craftSel, cl.size() - 1));
                    return true;
                }
            }
            // Each remaining area repeats its drawButton bounds: offer 10, harvest 11, insert 13,
            // remove 14, fuse 12.
            if (f_97732_.tab == 0 && hit(mx, my, f_97735_ + 11, py + 66, 44, 14)) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 10);  // offrir
                return true;
            }
            if (f_97732_.tab == 1 && hit(mx, my, f_97735_ + 56, py + 90, 64, 14)) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 11);  // récolter
                return true;
            }
            if (f_97732_.tab == 3 && hit(mx, my, f_97735_ + 100, py + 90, 64, 14)) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 13);  // insérer
                return true;
            }
            if (f_97732_.tab == 3 && hit(mx, my, f_97735_ + 36, py + 90, 48, 14)) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 14);  // retirer
                return true;
            }
            if (f_97732_.tab == 2 && hit(mx, my, f_97735_ + 56, py + 70, 64, 14)) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 12);  // fusionner
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    /** Molette = défilement de la liste d'artisanat. */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // On the crafting tab the wheel is consumed wherever the pointer is. Scrolling up
        // (positive delta) moves the list up one row, bounded by 0 and size minus 6.
        if (f_97732_.tab == 4) {
            craftScroll = Math.max(0, Math.min(
                Math.max(0, CraftConfig.crafts().size() - CRAFT_ROWS),
                craftScroll - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Item tooltips get an extra line for any stack with a non-zero offering value, naming grace
     * or taint and showing the value without its sign.
     */
    @Override
    protected List<Component> m_280553_(ItemStack st) {
        List<Component> l = super.m_280553_(st);
        int v = ShrineConfig.offerValue(st);
        if (v != 0) l.add(Component.m_237113_(
            WSLang.t(v > 0 ? "shrine.tip_grace" : "shrine.tip_taint", Math.abs(v))));
        return l;
    }
}

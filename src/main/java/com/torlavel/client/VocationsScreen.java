/*
 * Draws and drives a hand-painted two-view vocation screen: a grid of role cards and, for one
 * opened role, its talent tree with branches, ultimates and a reset button. Every frame the paint
 * methods rebuild the `hits` list of clickable rectangles, and mouse clicks are tested against
 * that list from the previous frame. State changes (opening a card, going back, arming the reset)
 * set fields and call m_7856_ again, which rebuilds the widgets, recentres the panel and asks the
 * server for fresh state. Progress, ranks and points come from VocationsClient; talent, ultimate
 * and reset choices only leave as VocationActionPacket messages, so the display changes only once
 * new state arrives.
 */
package com.torlavel.client;

import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.kingdom.vocation.Vocations;
import com.torlavel.horde.kingdom.vocation.VocationsConfig;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.VocationActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Écran des vocations, dessiné à la main.
 *
 * <p>Deux vues : la grille des vocations (maîtrise, progression, points à
 * dépenser) et l'arbre d'une vocation (branches de talents, ultimes, bouton de
 * réinitialisation). La fiche n'envoie que des intentions au serveur
 * ({@link VocationActionPacket}).
 */
@OnlyIn(Dist.CLIENT)
public class VocationsScreen extends Screen {
    // Géométrie des panneaux et des cartes de la grille.
    private static final int GRID_W = 325;
    /**
     * The grid panel must fit three card columns plus a scroll track on the right: 8 + 3 × 100
     * leaves the cards ending at left + 304, and the track starts at pw - 14 = 311.
     */
    private static final int GRID_H = 295;
    private static final int TREE_W = 410;
    private static final int TREE_H = 304;
    /**
     * Cards are 96 × 54 but stepped by 100 × 60, leaving a 4 px gap between columns and a 6 px gap
     * between rows.
     */
    private static final int CARD_W = 96;
    private static final int CARD_H = 54;
    private static final int CARD_STEP_X = 100;
    private static final int CARD_STEP_Y = 60;
    /**
     * Number of card rows visible at once; more rows than this turns on wheel scrolling and the
     * scroll track.
     */
    private static final int GRID_ROWS = 3;
    // Géométrie de l'arbre.
    private static final int BOX_W = 128;
    private static final int BOX_H = 34;
    /**
     * Talent boxes are 34 tall and stepped by 40; the 6 px left between them is where the
     * connector to the next talent is drawn.
     */
    private static final int BOX_STEP = 40;
    // Couleurs.
    private static final int GOLD = 0xFFFFD34D;
    private static final int PURPLE = 0xFFA855F7;
    private static final int GREY = 0xFF9A98A8;
    private static final int WHITE = 0xFFFFFFFF;

    /** Ordre d'affichage de la grille. */
    private static final KingdomRoles.Role[] ROLES = KingdomRoles.Role.values();

    /**
     * Screen restored on close, on a tab button and on back from a directly opened tree.
     */
    private final Screen parent;
    /**
     * When set, no reset button is built, talent and ultimate clicks send nothing, and the tree
     * shows a read-only notice.
     */
    private final boolean readOnly;
    /** Ouvert directement sur une vocation : le retour ferme l'écran au lieu
        de revenir à la grille. */
    private final boolean direct;
    /** {@code null} = grille ; sinon la vocation ouverte. */
    private KingdomRoles.Role open;

    /** Ligne du haut de la grille affichée (molette). */
    private int scrollRow = 0;
    /** Confirmation à deux temps de la réinitialisation. */
    private boolean resetArmed = false;

    /**
     * Panel origin and size, recomputed in m_7856_ so that the active view's panel is centred; the
     * paint code places everything relative to these.
     */
    private int left;
    private int top;
    private int pw;
    private int ph;

    /**
     * Values for Hit.kind, read by the click switch to choose between opening a card, ranking a
     * talent and picking an ultimate.
     */
    private static final int K_CARD = 0;
    private static final int K_TALENT = 1;
    private static final int K_ULT = 2;

    /** Zone cliquable (coordonnées écran). */
    private record Hit(int x, int y, int w, int h, int kind, String id, KingdomRoles.Role role) {
        /**
         * Half-open test: the left and top edges count as inside, the right and bottom edges do
         * not, so adjacent boxes never both claim a pixel.
         */
        boolean in(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Rebuilt from scratch on every paint, so it only ever holds what was visible in the last
     * frame; it is empty while the loading box is shown.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * A non-null startRole opens the tree straight away and marks the screen as direct, so back
     * then closes instead of showing the grid.
     */
    public VocationsScreen(Screen parent, KingdomRoles.Role startRole, boolean readOnly) {
        super(Component.m_237113_(WSLang.t("voc.ui.tab")));
        this.parent = parent;
        this.open = startRole;
        this.direct = startRole != null;
        this.readOnly = readOnly;
    }

    // =================================================================
    // Navigation
    // =================================================================

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The whole widget set is rebuilt on every call, which is why arming the reset or
        // switching view re-enters this method rather than editing buttons. Each call also ends by
        // sending action 0, the request for fresh state.
        m_169413_();
        // The grid uses a 325 × 295 panel and the tree a 410 × 304 panel, so switching view
        // changes pw, ph, left and top.
        this.pw = open == null ? GRID_W : TREE_W;
        this.ph = open == null ? GRID_H : TREE_H;
        this.left = (this.f_96543_ - pw) / 2;
        this.top = (this.f_96544_ - ph) / 2;
        if (open == null) {
            // Five tab buttons 60 wide stepped by 62, starting 155 px left of centre: the last
            // spans centre + 93 to centre + 153, so the row sits centred.
            String[] keys = {"ui.sacrifice", "ui.boutique", "forge.tab", "heritage.tab", "voc.ui.tab"};
            for (int i = 0; i < keys.length; i++) {
                final int tabIndex = i;
                Button b = m_142416_(Button
                        .m_253074_(Component.m_237113_(WSLang.t(keys[i])), btn -> goTab(tabIndex))
                        .m_252987_(this.f_96543_ / 2 - 155 + i * 62, top + 22, 60, 18).m_253136_());
                // Index 4 is this screen's own tab, so it is the only one left inactive.
                b.f_93623_ = i != 4;
            }
        } else {
            m_142416_(Button
                    .m_253074_(Component.m_237113_(WSLang.t("voc.ui.back")), b -> back())
                    .m_252987_(left + 8, top + ph - 24, 80, 18).m_253136_());
        }
        // The reset button exists only inside a tree and only when editing is allowed.
        if (open != null && !readOnly) {
            String label = resetArmed ? WSLang.t("voc.ui.reset_confirm")
                    : WSLang.t("voc.ui.reset", VocationsConfig.resetCostPR());
            Button rb = m_142416_(
                    Button
                            .m_253074_(Component.m_237113_(label), b -> {
                                // Two-step confirmation: the first click arms and rebuilds so the
                                // label changes to the confirm text; the second disarms, sends
                                // action 3 for the open role and rebuilds.
                                if (!resetArmed) {
                                    resetArmed = true;
                                    m_7856_();
                                } else {
                                    resetArmed = false;
                                    NetworkHandler.CHANNEL.sendToServer(new VocationActionPacket(3, open.id, ""));
                                    m_7856_();
                                }
                            })
                            .m_252987_(left + pw - 138, top + ph - 24, 130, 18).m_253136_());
            // Active only outside a game and when something is invested: for example 0 spent
            // points with an ultimate chosen gives 0 + 1 > 0, so the reset can still be used.
            rb.f_93623_ = !VocationsClient.inGame() && VocationsClient.pointsSpent(open)
                    + (VocationsClient.ultimate(open).isEmpty() ? 0 : 1) > 0;
        }
        // Demander l'état frais au serveur.
        NetworkHandler.CHANNEL.sendToServer(new VocationActionPacket(0, "", ""));
    }

    /** Bascule l'onglet du parent (s'il s'agit de la fiche de renaissance) et
        y revient. */
    private void goTab(int tabIndex) {
        // Only a RenaissanceScreen parent gets its tab switched; any parent is then shown again.
        if (parent instanceof RenaissanceScreen rs) rs.switchTab(tabIndex);
        Minecraft.m_91087_().m_91152_(parent);
    }

    private void back() {
        // Back from a tree reached through the grid returns to the grid and disarms the reset;
        // from the grid, or from a directly opened tree, it closes to the parent.
        if (open != null && !direct) {
            open = null;
            resetArmed = false;
            m_7856_();
        } else {
            m_7379_();
        }
    }

    @Override
    public void m_7379_() {
        // Closing always shows the parent screen rather than leaving no screen.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // =================================================================
    // Peinture
    // =================================================================

    /** Entier sans décimale, sinon une seule décimale. */
    private static String num(double v) {
        // Whole values print without decimals and others with one, using the root locale so the
        // separator is a dot: num(40.0) gives "40", num(1.5) gives "1.5".
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /** Valeur affichée d'un talent selon son unité. */
    private static String val(VocationsConfig.Talent t, double v) {
        // Unit decides the suffix after the talent's sign: with value 2.5 at rank 3 a pct talent
        // shows its sign then "7.5 %". Bool and unknown units give an empty string, which callers
        // replace or skip.
        return switch (t.unit()) {
            case "pct" -> t.sign() + num(v) + " %";
            case "sec" -> t.sign() + num(v) + " s";
            case "flat" -> t.sign() + num(v);
            case "bool" -> "";
            default -> "";
        };
    }

    /** Réglage de base de la vocation, avec sa valeur par défaut. */
    private static double bv(KingdomRoles.Role r, String key, double def) {
        // Reads a role's base setting from VocationsConfig, falling back to the given default.
        return VocationsConfig.baseValue(r.id, key, def);
    }

    /** Arguments de la phrase de base de chaque vocation (les taux en %). */
    private static Object[] baseArgs(KingdomRoles.Role r) {
        // Builds the format arguments for each role's base sentence; chances and rates are
        // multiplied by 100 to show percents. The switch has no default, so every role constant
        // must be listed here.
        return switch (r) {
            case ARCANIST -> new Object[]{num(bv(r, "secondCatalystChance", 0.10) * 100),
                    num(bv(r, "purifyMult", 1.50))};
            case MINER -> new Object[]{num(bv(r, "doubleLootChance", 0.15) * 100)};
            case BUILDER -> new Object[]{num(bv(r, "discount", 0.10) * 100),
                    num(bv(r, "hpBonus", 0.05) * 100),
                    num(bv(r, "demolitionCharges", 1.0))};
            case COMMANDER -> new Object[]{num(bv(r, "soldiersPerBarracks", 1.0)),
                    num(bv(r, "soldierMinBarracksLevel", 2.0)),
                    num(bv(r, "bannerSeconds", 40.0))};
            case QUARTERMASTER -> new Object[]{num(bv(r, "killCoinBonus", 0.10) * 100),
                    num(bv(r, "merchantDiscount", 0.08) * 100),
                    num(bv(r, "interestRate", 0.03) * 100),
                    num(bv(r, "interestCap", 60.0))};
            case ALCHEMIST -> new Object[]{num(bv(r, "maxFlaskLevel", 2.0))};
            case BOUNTY_HUNTER -> new Object[]{num(bv(r, "payoutMult", 0.70) * 100),
                    num(bv(r, "eliteChance", 0.10) * 100)};
            case AUGUR -> new Object[]{num(bv(r, "omenChoices", 2.0))};
            case SCAVENGER -> new Object[]{num(bv(r, "debrisChance", 0.08) * 100),
                    num(bv(r, "siegeDropMult", 0.80))};
        };
    }

    /** Tronque au pixel près. */
    private String fit(String s, int w) {
        // Returns the string untouched if it fits; otherwise keeps the longest prefix that fits w
        // minus the ellipsis width and appends the ellipsis, so the result stays within w pixels.
        return f_96547_.m_92895_(s) <= w ? s : f_96547_.m_92834_(s, w - f_96547_.m_92895_("…")) + "…";
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Hits are cleared before any view paints, so a click can only land on boxes drawn in the
        // frame just shown.
        m_280273_(g);
        hits.clear();
        List<Component> tip = null;
        // Until VocationsClient reports ready, only a centred 325 × 60 loading box is drawn and no
        // hits are registered, so clicks fall through to the widgets.
        if (!VocationsClient.ready()) {
            int w = 325, h = 60;
            g.m_280509_(f_96543_ / 2 - w / 2, f_96544_ / 2 - h / 2, f_96543_ / 2 + w / 2, f_96544_ / 2 + h / 2,
                    0xF0120A1C);
            g.m_280137_(f_96547_, WSLang.t("voc.ui.loading"), f_96543_ / 2, f_96544_ / 2 - 4, WHITE);
        } else if (open == null) {
            renderGrid(g, mouseX, mouseY);
        } else {
            tip = renderTree(g, mouseX, mouseY);
        }
        // Widgets are drawn after the panels so buttons sit on top, and the tooltip after both so
        // it covers everything.
        super.m_88315_(g, mouseX, mouseY, partial);
        if (tip != null) g.m_280666_(f_96547_, tip, mouseX, mouseY);
    }

    private void panel(GuiGraphics g) {
        // Dark background with 2 px purple strips along the top and bottom edges.
        g.m_280509_(left, top, left + pw, top + ph, 0xF0120A1C);
        g.m_280509_(left, top, left + pw, top + 2, PURPLE);
        g.m_280509_(left, top + ph - 2, left + pw, top + ph, PURPLE);
    }

    // ---------- grille ----------

    private void renderGrid(GuiGraphics g, int mx, int my) {
        panel(g);
        g.m_280137_(f_96547_, WSLang.t("voc.ui.altar"), f_96543_ / 2, top + 8, WHITE);
        // Thousands are grouped with a space: 1234567 is shown as "1 234 567".
        String pr = WSLang.t("voc.ui.pr", String.format(Locale.ROOT, "%,d", VocationsClient.pr()).replace(',', ' '));
        g.m_280056_(f_96547_, pr, left + pw - 8 - f_96547_.m_92895_(pr), top + 8, GOLD, false);
        g.m_280056_(f_96547_, fit(WSLang.t("voc.ui.title"), pw - 16), left + 8, top + 46, GREY, false);

        int y0 = top + 60;
        // Ceiling division into rows of three: nine roles give 11 / 3 = 3 rows, ten give 4.
        int rows = (ROLES.length + 2) / 3;
        // Clamps the scroll offset between 0 and rows - 3, so it stays valid even if the role
        // count shrinks; with three rows or fewer it is forced to 0.
        scrollRow = Math.max(0, Math.min(scrollRow, Math.max(0, rows - GRID_ROWS)));
        for (int i = 0; i < ROLES.length; i++) {
            // Row relative to the scroll offset; cards whose row falls outside the three visible
            // rows are skipped entirely, neither drawn nor clickable.
            int row = i / 3 - scrollRow;
            int col = i % 3;
            if (row < 0 || row >= GRID_ROWS) continue;
            KingdomRoles.Role r = ROLES[i];
            // Column and row steps place card i at column i % 3 of its row: card 4 sits in column
            // 1, 108 px right of left and 60 px below y0 when not scrolled.
            int x = left + 8 + col * CARD_STEP_X;
            int y = y0 + row * CARD_STEP_Y;
            boolean hover = mx >= x && mx < x + CARD_W && my >= y && my < y + CARD_H;
            g.m_280509_(x, y, x + CARD_W, y + CARD_H, hover ? 0xFF3A2D52 : 0xFF241E33);
            // Bordure, dorée au survol.
            g.m_280509_(x, y, x + CARD_W, y + 1, hover ? GOLD : 0xFF45405A);
            g.m_280509_(x, y + CARD_H - 1, x + CARD_W, y + CARD_H, hover ? GOLD : 0xFF45405A);
            g.m_280509_(x, y, x + 1, y + CARD_H, hover ? GOLD : 0xFF45405A);
            g.m_280509_(x + CARD_W - 1, y, x + CARD_W, y + CARD_H, hover ? GOLD : 0xFF45405A);

            g.m_280480_(new ItemStack(r.icon), x + 5, y + 6);
            g.m_280056_(f_96547_, fit(Vocations.roleName(r), CARD_W - 30), x + 26, y + 6, WHITE, false);
            int lvl = VocationsClient.level(r);
            g.m_280056_(f_96547_, WSLang.t("voc.ui.mastery", lvl, VocationsConfig.maxLevel()), x + 6, y + 25,
                    lvl > 0 ? 0xFFE0B040 : GREY, false);
            // Barre de progression.
            g.m_280509_(x + 6, y + 36, x + CARD_W - 6, y + 40, 0xFF26232F);
            // The bar spans 84 px, from x + 6 to x + CARD_W - 6; a progress of 0.5 fills 42 px.
            g.m_280509_(x + 6, y + 36, x + 6 + Math.round(84f * VocationsClient.progress(r)), y + 40, PURPLE);
            g.m_280056_(f_96547_, Math.round(VocationsClient.progress(r) * 100) + " %", x + 6, y + 43, GREY, false);
            // The free-point badge appears only when at least one point is waiting, with singular
            // or plural wording.
            int free = VocationsClient.pointsFree(r);
            if (free > 0) {
                String s = WSLang.t(free == 1 ? "voc.ui.points_one" : "voc.ui.points_many", free);
                g.m_280056_(f_96547_, s, x + CARD_W - 6 - f_96547_.m_92895_(s), y + 43, GOLD, false);
            }
            // Only visible cards get a hit, so a scrolled-out card cannot be clicked.
            hits.add(new Hit(x, y, CARD_W, CARD_H, K_CARD, r.id, r));
        }
        // The track is drawn only when there are more rows than fit.
        if (rows > GRID_ROWS) {
            int tx = left + pw - 14;
            int th = 176;
            g.m_280509_(tx, y0, tx + 4, y0 + th, 0xFF241E33);
            // Thumb height is the visible share of the 176 px track, at least 12 px: with 4 rows
            // it is 176 × 3 / 4 = 132, and scrollRow 1 moves it down by (176 - 132) × 1 / 1 = 44
            // px.
            int thumb = Math.max(12, th * GRID_ROWS / rows);
            int ty = y0 + (th - thumb) * scrollRow / Math.max(1, rows - GRID_ROWS);
            g.m_280509_(tx, ty, tx + 4, ty + thumb, 0xFF6B4FA0);
        }
        g.m_280137_(f_96547_, fit(WSLang.t("voc.ui.hint"), pw - 16), f_96543_ / 2, top + ph - 14, 0xFFE0B040);
    }

    // ---------- arbre ----------

    private List<Component> renderTree(GuiGraphics g, int mx, int my) {
        panel(g);
        KingdomRoles.Role r = open;
        VocationsConfig.RoleTree tree = VocationsConfig.tree(r.id);
        // Without a tree for the role only the empty panel is painted and no hits or tooltip are
        // produced.
        if (tree == null) return null;
        List<Component> tip = null;
        int lvl = VocationsClient.level(r);
        int free = VocationsClient.pointsFree(r);
        int spent = VocationsClient.pointsSpent(r);

        // En-tête : icône, nom, maîtrise + barre, points dispos.
        g.m_280480_(new ItemStack(r.icon), left + 10, top + 8);
        // The pose is pushed and popped around the 1.3× scaled name, so the scale and translation
        // do not leak into later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left + 32, top + 7, 0);
        g.m_280168_().m_85841_(1.3f, 1.3f, 1f);
        g.m_280056_(f_96547_, "§l" + Vocations.roleName(r), 0, 0, WHITE, false);
        g.m_280168_().m_85849_();
        g.m_280056_(f_96547_, WSLang.t("voc.ui.mastery", lvl, VocationsConfig.maxLevel()), left + 32, top + 21,
                0xFFE0B040, false);
        // Header progress bar, 80 px wide, filled in proportion to the role's progress.
        int bx = left + 118;
        int bw = 80;
        g.m_280509_(bx, top + 23, bx + bw, top + 27, 0xFF26232F);
        g.m_280509_(bx, top + 23, bx + Math.round(bw * VocationsClient.progress(r)), top + 27, PURPLE);
        g.m_280056_(f_96547_, Math.round(VocationsClient.progress(r) * 100) + " %", bx + bw + 4, top + 21,
                GREY, false);
        String pts = WSLang.t("voc.ui.to_spend", free);
        g.m_280056_(f_96547_, pts, left + pw - 8 - f_96547_.m_92895_(pts), top + 9, free > 0 ? GOLD : GREY, false);
        String sp = WSLang.t("voc.ui.spent", spent);
        g.m_280056_(f_96547_, sp, left + pw - 8 - f_96547_.m_92895_(sp), top + 21, GREY, false);
        // Base sentence of the role, filled with the values from baseArgs.
        g.m_280056_(f_96547_, fit(WSLang.t("voc.base." + r.id, baseArgs(r)), pw - 16), left + 8, top + 40, GREY, false);

        // Les 3 colonnes de branches.
        for (int c = 0; c < tree.branches().size() && c < 3; c++) {
            VocationsConfig.Branch b = tree.branches().get(c);
            // Columns are 133 apart with 128-wide boxes, leaving 5 px between them; at most three
            // branches and four talents per branch are drawn.
            int cx = left + 7 + c * 133;
            int bpts = VocationsClient.branchPoints(r, b);
            g.m_280056_(f_96547_, "§l" + fit(WSLang.t("voc.branch." + r.id + "." + b.id()), BOX_W - 44), cx, top + 54,
                    WHITE, false);
            String bp = WSLang.t("voc.ui.pts", bpts);
            g.m_280056_(f_96547_, bp, cx + BOX_W - f_96547_.m_92895_(bp), top + 54, GREY, false);

            for (int i = 0; i < b.talents().size() && i < 4; i++) {
                VocationsConfig.Talent t = b.talents().get(i);
                int y = top + 66 + i * BOX_STEP;
                int rank = VocationsClient.rank(r, t.id());
                int req = Vocations.requiredBranchPoints(tree, t.id());
                // lockReason is 0 when the talent may be ranked; req is the branch points shown
                // while it is locked.
                int lock = Vocations.lockReason(tree, t.id(), id -> VocationsClient.rank(r, id));
                boolean unlocked = lock == 0;
                boolean maxed = rank >= t.ranks();
                // Lien entre cases.
                if (i < b.talents().size() - 1 && i < 3) {
                    // The connector below a talent turns green once the next talent in the branch
                    // is unlocked, otherwise it stays grey.
                    int need = Vocations.requiredBranchPoints(tree, b.talents().get(i + 1).id());
                    g.m_280509_(cx + BOX_W / 2 - 1, y + BOX_H, cx + BOX_W / 2 + 1, y + BOX_STEP,
                            Vocations.lockReason(tree, b.talents().get(i + 1).id(), id -> VocationsClient.rank(r, id))
                                    == 0 ? 0xFF5DBB63 : 0xFF45445A);
                }
                boolean hover = mx >= cx && mx < cx + BOX_W && my >= y && my < y + BOX_H;
                int fill, border, txt;
                // Colours are chosen in priority order: unfinished, then maxed, then locked with
                // no rank, else available, with a brighter fill once at least one rank is taken. A
                // talent with ranks that reads as locked still uses the available colours.
                if (t.wip()) {
                    fill = 0xFF1B1A22; border = 0xFF33323F; txt = 0xFF6A6878;
                } else if (maxed) {
                    fill = 0xFF2D7A3A; border = 0xFF5DBB63; txt = WHITE;
                } else if (rank <= 0 && !unlocked) {
                    fill = 0xFF25242E; border = 0xFF45445A; txt = 0xFF77758A;
                } else {
                    fill = rank > 0 ? 0xFF8F6A00 : 0xFF4A3A10;
                    border = GOLD; txt = WHITE;
                }
                g.m_280509_(cx, y, cx + BOX_W, y + BOX_H, fill);
                int bc = hover && !t.wip() ? WHITE : border;
                g.m_280509_(cx, y, cx + BOX_W, y + 1, bc);
                g.m_280509_(cx, y + BOX_H - 1, cx + BOX_W, y + BOX_H, bc);
                g.m_280509_(cx, y, cx + 1, y + BOX_H, bc);
                g.m_280509_(cx + BOX_W - 1, y, cx + BOX_W, y + BOX_H, bc);
                // Texte de droite : points requis si verrouillé, sinon la valeur
                // cumulée (ou le libellé d'activation des talents oui/non).
                String right = !unlocked && !t.wip() ? WSLang.t("voc.ui.pts", req)
                        : rank > 0 ? val(t, rank * t.value()) : "";
                // val returns nothing for bool talents, so a taken bool talent shows the
                // activation label instead.
                if (right.isEmpty() && t.unit().equals("bool") && rank > 0) {
                    right = WSLang.t("voc.ui.bool_on");
                }
                // Width reserved for the right-hand text plus a 4 px gap, taken off the name's
                // room so the two never overlap.
                int rw = right.isEmpty() ? 0 : f_96547_.m_92895_(right) + 4;
                // Ligne 1 : le nom, tronqué pour laisser la place au texte de droite.
                g.m_280056_(f_96547_, fit(WSLang.t("voc.talent." + r.id + "." + t.id()), BOX_W - 10 - rw),
                        cx + 4, y + 4, txt, false);
                if (!right.isEmpty()) {
                    g.m_280056_(f_96547_, right, cx + BOX_W - 4 - f_96547_.m_92895_(right), y + 4,
                            !unlocked ? 0xFF77758A : 0xFFFFF0B0, false);
                }
                // Ligne 2 : gain par rang, description (talents oui/non, sur deux
                // lignes) ou "bientôt".
                String line2 = t.wip() ? WSLang.t("voc.ui.soon")
                        : t.unit().equals("bool") ? WSLang.t("voc.talent." + r.id + "." + t.id() + ".d")
                        : WSLang.t("voc.ui.per_rank", val(t, t.value()));
                // Room for the rank squares, 5 px each, kept free at the right of the second line.
                int sqW = t.ranks() * 5;
                // White text is softened for the second line; dimmed colours are reused unchanged.
                int c2 = txt == WHITE ? 0xFFE8E0C8 : txt;
                if (t.unit().equals("bool") && !t.wip()) {
                    // Bool descriptions wrap onto two lines: the first keeps what fits in BOX_W -
                    // 8, cut back to the last space so no word is split (unless there is no space
                    // past index 0).
                    String l1 = f_96547_.m_92834_(line2, BOX_W - 8);
                    if (l1.length() < line2.length()) {
                        int cut = l1.lastIndexOf(' ');
                        if (cut > 0) l1 = l1.substring(0, cut);
                    }
                    g.m_280056_(f_96547_, l1, cx + 4, y + 14, c2, false);
                    // The remainder after the first line is trimmed and fitted beside the rank
                    // squares on a third line at y + 24.
                    String l2 = line2.substring(l1.length()).trim();
                    if (!l2.isEmpty()) {
                        g.m_280056_(f_96547_, fit(l2, BOX_W - 8 - sqW), cx + 4, y + 24, c2, false);
                    }
                } else {
                    g.m_280056_(f_96547_, fit(line2, BOX_W - 8 - sqW), cx + 4, y + 14, c2, false);
                }
                for (int k = 0; k < t.ranks(); k++) {
                    // Squares are right-aligned, ending 4 px from the box edge: with 3 ranks they
                    // start at cx + 110, 115 and 120, and the first rank squares are lit green.
                    int sx = cx + BOX_W - 4 - (t.ranks() - k) * 5 + 1;
                    int sy = y + BOX_H - 6;
                    g.m_280509_(sx, sy, sx + 4, sy + 4, k < rank ? 0xFF7FE08A : 0xFF55546A);
                }
                hits.add(new Hit(cx, y, BOX_W, BOX_H, K_TALENT, t.id(), r));
                // Only the hovered talent builds a tooltip; it replaces any tooltip chosen earlier
                // in this frame.
                if (hover) tip = talentTip(r, t, rank, req, lock);
            }
        }

        // Bandeau des ultimes, sous les branches.
        boolean paid = VocationsClient.ultimatePaid(r);
        // The header shows the PR cost only while the ultimate is unpaid; both forms show the
        // points needed.
        String uh = paid
                ? WSLang.t("voc.ui.ult_title_paid", VocationsConfig.ultimatePoints())
                : WSLang.t("voc.ui.ult_title", VocationsConfig.ultimatePoints(), VocationsConfig.ultimateCostPR());
        // The band sits just below the fourth talent row: 66 + 4 × 40 + 2 = 228 px below the top.
        g.m_280137_(f_96547_, fit(uh, pw - 16), left + pw / 2, top + 66 + 4 * BOX_STEP + 2, 0xFFE0B040);
        String chosen = VocationsClient.ultimate(r);
        int uy = top + 66 + 4 * BOX_STEP + 14;
        int uw = 196;
        // At most two ultimates: the first on the left edge, the second right-aligned, each 196
        // wide with 4 px between them in the 410 panel.
        for (int i = 0; i < tree.ultimates().size() && i < 2; i++) {
            VocationsConfig.Ultimate u = tree.ultimates().get(i);
            int ux = i == 0 ? left + 7 : left + pw - 7 - uw;
            boolean sel = u.id().equals(chosen);
            // An ultimate becomes choosable once spent points reach the configured ultimate
            // points; below that its subtitle shows the requirement.
            boolean can = spent >= VocationsConfig.ultimatePoints();
            boolean hover = mx >= ux && mx < ux + uw && my >= uy && my < uy + 28;
            g.m_280509_(ux, uy, ux + uw, uy + 28, sel ? 0xFF2D7A3A : (u.wip() ? 0xFF1B1A22 : 0xFF2A2338));
            int bc = sel ? 0xFF5DBB63 : (hover && !u.wip() ? WHITE : (u.wip() ? 0xFF33323F : 0xFF6B4FA0));
            g.m_280509_(ux, uy, ux + uw, uy + 1, bc);
            g.m_280509_(ux, uy + 27, ux + uw, uy + 28, bc);
            g.m_280509_(ux, uy, ux + 1, uy + 28, bc);
            g.m_280509_(ux + uw - 1, uy, ux + uw, uy + 28, bc);
            int tc = sel ? WHITE : (u.wip() || !can ? 0xFF77758A : 0xFFD8C8F0);
            g.m_280137_(f_96547_, "§l" + fit(WSLang.t("voc.ult." + r.id + "." + u.id()), uw - 24),
                    ux + uw / 2, uy + 5, tc);
            // Subtitle priority: unfinished, then chosen, then missing points, else the
            // description.
            String sub = u.wip() ? WSLang.t("voc.ui.soon")
                    : sel ? WSLang.t("voc.ui.ult_chosen")
                    : !can ? WSLang.t("voc.ui.pts", VocationsConfig.ultimatePoints())
                    : WSLang.t("voc.ult." + r.id + "." + u.id() + ".d");
            g.m_280137_(f_96547_, fit(sub, uw - 8), ux + uw / 2, uy + 16, sel ? 0xFFB8F0BE : GREY);
            hits.add(new Hit(ux, uy, uw, 28, K_ULT, u.id(), r));
            // Hovering an ultimate builds a gold title plus its description wrapped at 170 px.
            if (hover) {
                tip = new ArrayList<>();
                tip.add(Component.m_237113_("§6" + WSLang.t("voc.ult." + r.id + "." + u.id())));
                for (FormattedCharSequence line
                        : f_96547_.m_92923_(Component.m_237113_(WSLang.t("voc.ult." + r.id + "." + u.id() + ".d")), 170)) {
                    tip.add(wrap(line));
                }
                if (u.wip()) tip.add(Component.m_237113_(WSLang.t("voc.ui.soon")));
            }
        }

        // Read-only takes precedence; otherwise the in-game notice appears, which matches the
        // reset button being inactive in game.
        if (readOnly) {
            g.m_280137_(f_96547_, fit(WSLang.t("voc.ui.readonly"), pw - 16),
                    left + pw / 2, top + ph - 38, 0xFF77758A);
        } else if (VocationsClient.inGame()) {
            g.m_280137_(f_96547_, fit(WSLang.t("voc.ui.in_game"), pw - 16),
                    left + pw / 2, top + ph - 38, WHITE);
        }
        return tip;
    }

    /**
     * Copies each code point into a plain string prefixed with grey, so the original per-character
     * styling of the wrapped line is replaced by one colour.
     */
    private static Component wrap(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.m_13731_((i, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return Component.m_237113_("§7" + sb);
    }

    /**
     * Tooltip lines: gold name, wrapped description, per-rank and total values (skipped for bool
     * talents, whose val is empty), the rank count, then at most one status line.
     */
    private List<Component> talentTip(KingdomRoles.Role r, VocationsConfig.Talent t, int rank, int req, int lock) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.m_237113_("§6" + WSLang.t("voc.talent." + r.id + "." + t.id())));
        for (FormattedCharSequence line
                : f_96547_.m_92923_(Component.m_237113_(WSLang.t("voc.talent." + r.id + "." + t.id() + ".d")), 170)) {
            tip.add(wrap(line));
        }
        if (!t.unit().equals("bool")) {
            tip.add(Component.m_237113_("§e" + WSLang.t("voc.ui.per_rank", val(t, t.value()))));
            tip.add(Component.m_237113_("§a" + WSLang.t("voc.ui.total", val(t, rank * t.value()))));
        }
        tip.add(Component.m_237113_("§7" + WSLang.t("voc.ui.rank", rank, t.ranks())));
        // lock 2 has its own message about the previous talent; any other non-zero reason shows
        // the branch points required.
        if (t.wip()) {
            tip.add(Component.m_237113_(WSLang.t("voc.ui.soon")));
        } else if (lock == 2) {
            tip.add(Component.m_237113_("§c" + WSLang.t("voc.ui.requires_prev")));
        } else if (lock != 0) {
            tip.add(Component.m_237113_("§c" + WSLang.t("voc.ui.requires", req)));
        }
        return tip;
    }

    // =================================================================
    // Entrées
    // =================================================================

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the left button is handled; hits come from the last painted frame.
        if (button == 0) {
            for (Hit h : hits) {
                if (!h.in(mx, my)) continue;
                switch (h.kind()) {
                    // Opening a card disarms the reset and rebuilds for the tree view.
                    case K_CARD -> {
                        open = h.role();
                        resetArmed = false;
                        m_7856_();
                    }
                    case K_TALENT -> {
                        // Talent and ultimate clicks only send intents (actions 1 and 2); the new
                        // rank or choice shows after the server answers.
                        if (!readOnly) NetworkHandler.CHANNEL.sendToServer(
                                new VocationActionPacket(1, h.role().id, h.id()));
                    }
                    case K_ULT -> {
                        if (!readOnly) NetworkHandler.CHANNEL.sendToServer(
                                new VocationActionPacket(2, h.role().id, h.id()));
                    }
                    default -> { }
                }
                // The first hit under the cursor consumes the click even in read-only mode, so
                // widgets below a box never receive it.
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Scrolling only acts on the grid when rows exceed three; otherwise it falls through.
        if (open == null) {
            int rows = (ROLES.length + 2) / 3;
            if (rows > GRID_ROWS) {
                // Moves one row per wheel notch whatever the delta size; a positive delta scrolls
                // up towards earlier rows, clamped to 0 … rows - 3.
                scrollRow = Math.max(0, Math.min(rows - GRID_ROWS, scrollRow - (int) Math.signum(delta)));
                return true;
            }
        }
        return super.m_6050_(mx, my, delta);
    }
}

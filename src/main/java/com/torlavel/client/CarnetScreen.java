/*
 * Shows a client-side notebook screen: a tiled leather cover and paper page, four tabs above it,
 * and one page per tab. The start and resources tabs share an index column on the left and a
 * scrollable text column on the right. rebuildText turns the selected entry's translated text,
 * with its § colour codes remapped by ink, into wrapped lines plus a parallel metadata list.
 * lineH, maxScroll and renderLines all read that list, so it must be rebuilt after any change to
 * tab or sel. The objectives tab draws the list passed to the constructor directly, and the codex
 * tab hands off to CodexScreen instead of showing a page.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.CarnetPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Carnet du joueur : reliure de cuir, page de papier tuilée, onglets au-dessus
 * (démarrage, objectifs, ressources, codex). Texte replié + scroll, navigation
 * entre chapitres.
 */
@OnlyIn(Dist.CLIENT)
public class CarnetScreen extends Screen {

    /** { chapitre, entrée de codex liée, icône } */
    private static final String[][] START = {
            {"altar", "start", "minecraft:ender_eye"},
            {"blessings", "blessings", "torlavel:grace_shard"},
            {"renaissance", "renaissance", "minecraft:experience_bottle"},
            {"shrine", "shrine", "torlavel:seraph_shrine"},
            {"kingdom", "kingdom", "minecraft:golden_helmet"},
            {"conquest", "conquest", "torlavel:conquest_seal"},
            {"rift", "rift", "torlavel:rift_shard"}
    };
    /**
     * Each row is { resource key, item icon }; the key builds the carnet.res.<key> name, .where
     * and .use translation keys.
     */
    private static final String[][] RESOURCES = {
            {"coins", "minecraft:emerald"},
            {"essence", "minecraft:echo_shard"},
            {"materials", "minecraft:iron_ingot"},
            {"pr", "minecraft:experience_bottle"},
            {"grace", "torlavel:grace_fragment"},
            {"taint", "torlavel:taint_fragment"},
            {"reagents", "minecraft:blaze_powder"},
            {"mastery", "minecraft:enchanted_book"},
            {"pouch", "torlavel:key_pouch"},
            {"vestige", "torlavel:vestige_compass"},
            {"seals", "torlavel:conquest_seal"},
            {"banner_xp", "minecraft:white_banner"}
    };
    // l'onglet codex (index 3) ouvre l'écran de recherche du codex
    private static final String[] TABS = {"start", "objectives", "resources", "codex"};
    /** Couleur d'onglet 0xRRGGBB. */
    private static final int[] TAB_COLOR = {0x962828, 0x3C5A96, 0x6E3C96, 0xB48C28};
    /** Icône d'onglet. */
    private static final String[] TAB_ICON = {"minecraft:book", "minecraft:writable_book", "minecraft:emerald", "minecraft:knowledge_book"};
    private static final ResourceLocation PAPER = new ResourceLocation("torlavel", "textures/gui/carnet/paper.png");
    private static final ResourceLocation LEATHER = new ResourceLocation("torlavel", "textures/gui/carnet/leather.png");

    private static final int INK = 0x4A3524;          // encre brune (texte courant)
    private static final int INK_DARK = 0x1E120A;     // titres
    private static final int INK_RED = 0x8A2E12;      // accent rouge encre
    private static final int INK_CMD = 0x7A4A00;      // commandes
    private static final int INK_MUTED = 0x8A7658;    // texte secondaire
    private static final int INK_GREEN = 0x2E6A1E;    // accompli
    private static final int INK_LINK = 0x9A2418;     // liens
    private static final int INK_TEAL = 0x1F5F66;     // §3 / §b — encre sarcelle
    /**
     * Static, so it survives closing and reopening the screen within one client session; switchTab
     * never stores index 3.
     */
    private static int lastTab = 0; // dernier onglet du carnet (mémorisé entre ouvertures)

    private final List<CarnetPacket.Obj> objectives;
    /**
     * The codex tab has no page of its own here, so a remembered index 3 falls back to the start
     * tab.
     */
    private int tab = lastTab == 3 ? 0 : lastTab;
    private int sel = 0;
    private int scroll = 0;
    /**
     * Leather rectangle in screen pixels (left, top, width, height), computed in m_7856_; every
     * page coordinate helper derives from these.
     */
    private int L, T, W, H;
    private List<FormattedCharSequence> lines = new ArrayList<>();
    /** Parallèle à lines : { index de paragraphe (-1 = titre de section), 1 = première ligne du paragraphe } */
    private List<int[]> lineMeta = new ArrayList<>();

    /**
     * The objectives list is kept by reference; only the objectives tab and maxScroll read it.
     */
    public CarnetScreen(List<CarnetPacket.Obj> objectives) {
        super(Component.m_237113_(WSLang.t("carnet.title")));
        this.objectives = objectives;
    }

    /**
     * Replaces the client's current screen with a new carnet built on the given objectives.
     */
    public static void open(List<CarnetPacket.Obj> objectives) {
        Minecraft.m_91087_().m_91152_(new CarnetScreen(objectives));
    }

    /**
     * Moteur de couleur du carnet : remappe les codes couleur § sur les encres
     * du carnet ; tout code non listé retombe sur l'encre courante.
     */
    private static int inkOf(char code) {
        // Codes 0, 1, 5, 7, 9 and d have no case and take the default brown ink, as do any other
        // characters.
        return switch (code) {
            case '2', 'a' -> INK_GREEN;   // vert → émeraude
            case '3', 'b' -> INK_TEAL;    // aqua → sarcelle
            case '4', 'c' -> INK_LINK;    // rouge → rouge lien
            case '6' -> INK_RED;          // or → accent d'encre
            case '8' -> INK_MUTED;        // gris foncé → secondaire
            case 'e' -> INK_CMD;          // jaune → commandes
            case 'f' -> INK_DARK;         // blanc → titres du carnet
            default -> INK;               // reste → encre du carnet
        };
    }

    /**
     * Parse § → Component, couleurs remappées sur les encres du carnet.
     */
    static MutableComponent ink(String s) {
        // Text is collected in buf and emitted as one styled sibling each time a § code changes
        // the style, plus once at the end.
        MutableComponent out = Component.m_237119_();
        // Starts in the default brown ink, so text before any § code is never drawn in the base
        // font colour.
        Style st = Style.f_131099_.m_131148_(TextColor.m_131266_(INK));
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A § in the last position has no code after it and falls through to the else branch,
            // so it is kept as literal text.
            if (c == '§' && i + 1 < s.length()) {
                if (buf.length() > 0) {
                    out.m_7220_(Component.m_237113_(buf.toString()).m_130948_(st));
                    buf.setLength(0);
                }
                // The pre-increment consumes the code character, so it is never copied into the
                // output.
                char code = Character.toLowerCase(s.charAt(++i));
                // As in vanilla formatting, a colour code starts from an empty style, so bold,
                // italic and the like set earlier are dropped. Example: "§lA§aB" gives bold A,
                // then plain green B. Unrecognised codes such as 'k' are swallowed silently.
                if ("0123456789abcdef".indexOf(code) >= 0) st = Style.f_131099_.m_131148_(TextColor.m_131266_(inkOf(code)));
                else if (code == 'l') st = st.m_131136_(true);
                else if (code == 'o') st = st.m_131155_(true);
                else if (code == 'm') st = st.m_178522_(true);
                else if (code == 'n') st = st.m_131162_(true);
                else if (code == 'r') st = Style.f_131099_.m_131148_(TextColor.m_131266_(INK));
            } else {
                buf.append(c);
            }
        }
        // Flushes the trailing run; an empty or code-only input yields an empty component.
        if (buf.length() > 0) out.m_7220_(Component.m_237113_(buf.toString()).m_130948_(st));
        return out;
    }

    /* === Géométrie : cuir (L, T, W, H), page de papier (PX, PY, PW, PH),
     * colonne « sommaire » à gauche de la page, contenu à droite (RX, RW). */
    private static final int LEFT_W = 118; // colonne « sommaire » à gauche de la page
    /**
     * With a 480×360 screen: W=456, H=320, L=12, T=32, so PX=20, PY=39, PW=424, PH=306, RX=154 and
     * RW=278.
     */
    private int PX() { return L + 8; }   // x de la page
    private int PY() { return T + 7; }
    private int PW() { return W - 8 - 24; } // garde le tranchefile intact
    private int PH() { return H - 14; }
    private int RX() { return PX() + LEFT_W + 16; } // x du contenu de droite (après la colonne + marge)
    /**
     * Right edge of the content column is 12 px inside the page edge.
     */
    private int RW() { return (PX() + PW() - 12) - RX(); }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        // Caps the cover at 456×320 and otherwise keeps an 8 px side margin and 20 px above and
        // below, then centres it; negative sizes on tiny screens are not guarded.
        W = Math.min(456, this.f_96543_ - 16);
        H = Math.min(320, this.f_96544_ - 40);
        L = (this.f_96543_ - W) / 2;
        T = (this.f_96544_ - H) / 2 + 12; // un peu bas → place aux onglets au-dessus
        rebuildText();
    }

    /**
     * Index 3 opens the codex search from here without touching tab or lastTab, so this screen's
     * state is unchanged when the player comes back.
     */
    private void switchTab(int t) {
        if (t == 3) { // codex → écran de recherche dédié
            CodexScreen.openSearch(this);
            return;
        }
        lastTab = t;
        this.tab = t; this.sel = 0; this.scroll = 0;
        rebuildText();
        click();
    }

    /**
     * Number of rows in the left index column: 7 on start, 12 on resources, 0 elsewhere, which
     * disables row hit tests and summary drawing.
     */
    private int listSize() {
        return tab == 0 ? START.length : (tab == 2 ? RESOURCES.length : 0);
    }

    /**
     * Fresh lists are created, not cleared, so the pair always grows in step: every lines entry
     * has a lineMeta entry at the same index.
     */
    private void rebuildText() {
        lines = new ArrayList<>();
        lineMeta = new ArrayList<>();
        // Wrap width leaves 8 px spare inside the content column; on the objectives and codex tabs
        // nothing is added and both lists stay empty.
        int w = RW() - 8;
        if (tab == 0) {
            // sel is clamped against the table length before use, as a guard.
            String id = START[Math.min(sel, START.length - 1)][0];
            int pi = 0;
            // Paragraphs are separated by newlines in the translation; blank ones are skipped and
            // do not advance the paragraph counter pi.
            for (String para : WSLang.t("carnet.start." + id).split("\n")) {
                if (para.isBlank()) continue;
                // Each paragraph is wrapped independently, so § colours never carry over from one
                // paragraph to the next.
                List<FormattedCharSequence> ls = f_96547_.m_92923_(ink(para), w);
                for (int k = 0; k < ls.size(); k++) {
                    lines.add(ls.get(k));
                    // The flag marks the first wrapped line of each paragraph; lineH and
                    // renderLines use it to add 3 px of spacing and the bullet.
                    lineMeta.add(new int[]{pi, k == 0 ? 1 : 0});
                }
                pi++;
            }
        } else if (tab == 2) {
            String id = RESOURCES[Math.min(sel, RESOURCES.length - 1)][0];
            addSection("carnet.res.where", "carnet.res." + id + ".where", w);
            addSection("carnet.res.use", "carnet.res." + id + ".use", w);
        }
        // Clamps scroll after the text changes, since a shorter page would otherwise leave the
        // view scrolled past its end.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    /** Titre de section + corps en encre repliée + ligne vierge. */
    private void addSection(String head, String body, int w) {
        // The heading is stored as plain text with an empty style; renderLines recognises the -1
        // marker and redraws it through UiKit.cz instead.
        lines.add(FormattedCharSequence.m_13714_(WSLang.t(head), Style.f_131099_));
        lineMeta.add(new int[]{-1, 0});
        // The §7 prefix only reaches the first paragraph after the split; §7 maps to the default
        // ink anyway.
        for (String para : ("§7" + WSLang.t(body)).split("\n")) {
            if (para.isBlank()) continue;
            for (FormattedCharSequence l : f_96547_.m_92923_(ink(para), w)) {
                lines.add(l);
                lineMeta.add(new int[]{0, 0});
            }
        }
        // A trailing empty line gives 10 px of space before the next section.
        lines.add(FormattedCharSequence.f_13691_);
        lineMeta.add(new int[]{0, 0});
    }

    private int textTop() { return PY() + 34; } // sous l'en-tête
    private int textBottom() { return PY() + PH() - (tab == 0 ? 40 : 10); } // zone scrollable de texte

    private int lineH(int i) {
        return lineMeta.get(i)[0] == -1 ? 16 : (lineMeta.get(i)[1] == 1 && i > 0 ? 13 : 10);
    }

    /**
     * Sums the same per-line heights that renderLines advances by, so the scroll limit matches
     * what is drawn.
     */
    private int textHeight() {
        int h = 0;
        for (int i = 0; i < lines.size(); i++) h += lineH(i);
        return h;
    }

    private int maxScroll() {
        // The objectives tab scrolls a fixed 36 px per row against a view from PY+28 to PY+PH-6.
        // With PH=306 that is a 272 px view, so 10 objectives (360 px) allow 88 px of scroll.
        int view = tab == 1 ? (PY() + PH() - 6) - (PY() + 28) : textBottom() - textTop();
        int total = tab == 1 ? objectives.size() * 36 : textHeight();
        return Math.max(0, total - view);
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Only the left button is handled here; other buttons go straight to the base screen.
        if (btn != 0) return super.m_6375_(mx, my, btn);
        // onglets au-dessus du cuir ; l'actif est plus haut
        for (int t = 0; t < TABS.length; t++) {
            // Hit areas mirror the drawing in m_88315_: 96 px wide tabs every 104 px, 17 px tall
            // when active, otherwise 14 px, hanging above T.
            int tx = L + 24 + t * 104, th = (t == tab) ? 17 : 14;
            if (UiKit.in(mx, my, tx, T - th, 96, th)) { switchTab(t); return true; }
        }
        // entrées de la colonne d'index (gauche)
        if (tab == 0 || tab == 2) {
            // Row pitch and top must match renderSummary (15 px numbered chapters, 14 px
            // resources) or clicks select the wrong row.
            int y0 = PY() + 28, step = (tab == 0) ? 15 : 14;
            if (mx >= PX() + 6 && mx < PX() + LEFT_W + 6) {
                // Floor division makes positions above y0 give negative rows, which the bounds
                // check then rejects.
                int row = (int) Math.floor((my - y0) / (double) step);
                if (my >= y0 && row >= 0 && row < listSize()) {
                    sel = row; scroll = 0; rebuildText(); click(); return true;
                }
            }
        }
        if (tab == 0) {
            int by = PY() + PH() - 34;
            // lien « Voir le codex » → codex ouvert sur l'entrée liée
            if (UiKit.in(mx, my, RX(), by, f_96547_.m_92895_(WSLang.t("carnet.see_codex")) + 12, 11)) {
                // The click geometry of this bottom band repeats the layout in renderStart, so
                // both must change together.
                CodexScreen.openAt(this, START[sel][1]);
                return true;
            }
            // lien « Cycle du royaume » (chapitre royaume uniquement)
            if ("kingdom".equals(START[sel][0])) {
                String k = WSLang.t("carnet.kingdom_cycle_link");
                // Same x offset that renderStart uses for this link: after the drawn "» " codex
                // link plus a 24 px gap.
                int kx = RX() + f_96547_.m_92895_("» " + WSLang.t("carnet.see_codex")) + 24;
                if (UiKit.in(mx, my, kx, by, f_96547_.m_92895_(k) + 4, 11)) {
                    Minecraft.m_91087_().m_91152_(new KingdomCycleScreen(this));
                    return true;
                }
            }
            // flèches de navigation entre chapitres
            int ny = PY() + PH() - 18, cx = RX() + RW() / 2;
            // The arrow hit boxes are 12×12, placed around the ◀ and ▶ glyphs that renderStart
            // draws at cx-32 and cx+24.
            if (UiKit.in(mx, my, cx - 34, ny - 2, 12, 12)) { step(-1); return true; }
            if (UiKit.in(mx, my, cx + 22, ny - 2, 12, 12)) { step(1); return true; }
        }
        return super.m_6375_(mx, my, btn);
    }

    private void step(int d) {
        // floorMod wraps both ways: from chapter 0 a step of -1 goes to 6, and from 6 a step of +1
        // goes back to 0.
        sel = Math.floorMod(sel + d, START.length);
        scroll = 0;
        rebuildText();
        click();
    }

    private static void click() {
        // Plays the UI click sound through the client sound manager at pitch 1.0.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Moves 18 px per wheel notch whatever the delta's size, up for positive delta, and clamps
        // to 0..maxScroll; it always reports the event as handled.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta) * 18));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int sc, int mods) {
        // flèches gauche / droite : chapitre précédent / suivant
        if (tab == 0 && (key == 263 || key == 262)) { step(key == 263 ? -1 : 1); return true; }
        return super.m_7933_(key, sc, mods);
    }

    /**
     * Tuile la texture par carreaux de size×size, les derniers carreaux étant
     * rognés au bord de la région.
     */
    private void tile(GuiGraphics g, ResourceLocation tex, int x0, int y0, int x1, int y1, int size) {
        // Tiles start at the region's top-left corner; regions not a multiple of size get cropped
        // last tiles, and an empty region draws nothing.
        for (int y = y0; y < y1; y += size)
            for (int x = x0; x < x1; x += size) {
                // Example: a 424 px wide region with 128 px tiles draws widths 128, 128, 128 and
                // 40.
                int w = Math.min(size, x1 - x), h = Math.min(size, y1 - y);
                g.m_280163_(tex, x, y, 0.0F, 0.0F, w, h, size, size); // u/v = 0, texture size×size
            }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Draw order matters: background, tabs, leather, paper and then page content, so each
        // layer paints over the previous one.
        this.m_280273_(g);
        // onglets : largeur 96px, pas de 104px, actif plus haut
        for (int t = 0; t < TABS.length; t++) {
            int tx = L + 24 + t * 104, th = (t == tab) ? 17 : 14;
            // TAB_COLOR holds opaque-less RGB values, so full alpha is ORed in; inactive tabs are
            // dimmed and each tab gets a lighter 1 px top edge.
            int col = 0xFF000000 | TAB_COLOR[t];
            g.m_280509_(tx, T - th, tx + 96, T + 2, t == tab ? col : UiKit.dim(col, 0.8F));
            g.m_280509_(tx, T - th, tx + 96, T - th + 1, UiKit.dim(col, 1.25F) | 0xFF000000); // liseré haut
            UiKit.item(g, TAB_ICON[t], tx + 4, T - th + 2, 12.0F); // icône thématique
            g.m_280056_(f_96547_, WSLang.t("carnet.tab." + TABS[t]), tx + 19, T - th + 4, -1, true);
        }
        // cuir (tuilé 32px) + contour ; tranchefile de 6px à droite
        tile(g, LEATHER, L, T, L + W, T + H, 32);
        g.m_280637_(L, T, W, H, 0xFF3A1E14);
        g.m_280509_(L + W - 18, T, L + W - 12, T + H, 0xFF28160E); // tranchefile
        // page de papier tuilée (128px) + ombre douce en anneau de 6px sur les bords
        int px = PX(), py = PY(), pw = PW(), ph = PH();
        // Paper tiles at 128 px, so it repeats less often than the 32 px leather.
        tile(g, PAPER, px, py, px + pw, py + ph, 128);
        for (int k = 0; k < 6; k++) {
            // Alpha falls from 0x1A at the outer edge (k=0) to 4 at k=5, giving a black inner
            // shadow 6 px deep on all four sides.
            int a = (int) (0x1A * (1f - k / 6f)) << 24;
            g.m_280509_(px + k, py, px + k + 1, py + ph, a);
            g.m_280509_(px + pw - k - 1, py, px + pw - k, py + ph, a);
            g.m_280509_(px, py + k, px + pw, py + k + 1, a);
            g.m_280509_(px, py + ph - k - 1, px + pw, py + ph - k, a);
        }
        // Any tab index other than 0 or 1 draws the resources page; index 3 never stays current
        // because switchTab leaves for the codex.
        switch (tab) {
            case 0 -> renderStart(g, mx, my);
            case 1 -> renderObjectives(g, mx, my);
            default -> renderResources(g, mx, my);
        }
        // The base render runs last, so any widgets sit above the page.
        super.m_88315_(g, mx, my, pt);
    }

    /** Colonne « sommaire » à gauche d'une page à deux colonnes (chapitres/ressources). */
    private void renderSummary(GuiGraphics g, int mx, int my, boolean numbered) {
        int px = PX(), py = PY();
        // The heading uses the same dark red as the ink accent, passed as an ARGB colour.
        UiKit.cz(g, f_96547_, WSLang.t("carnet.summary"), px + 10, py + 10, 9.0F, 0xFF8A2E12, false);
        int step = numbered ? 15 : 14;
        for (int i = 0; i < listSize(); i++) {
            int y = py + 28 + i * step;
            // The hover box has the same left edge, width and pitch as the click test, so the
            // highlighted row is the one a click selects.
            boolean cur = i == sel, hv = UiKit.in(mx, my, px + 6, y, LEFT_W, step);
            String icon = numbered ? START[i][2] : RESOURCES[i][1];
            UiKit.item(g, icon, px + 12, y, 12.0F);
            String name = WSLang.t(numbered ? "carnet.start." + START[i][0] + ".t" : "carnet.res." + RESOURCES[i][0]);
            String lab = (numbered ? (i + 1) + ". " : "") + name;
            // Labels wider than 94 px are cut to 88 px and given an ellipsis, keeping them clear
            // of the separator.
            if (f_96547_.m_92895_(lab) > LEFT_W - 24) lab = f_96547_.m_92834_(lab, LEFT_W - 24 - 6) + "…";
            // Current row in title ink (§f), hovered row in red accent (§6), others in default ink
            // (§7).
            g.m_280614_(f_96547_, ink((cur ? "§f" : (hv ? "§6" : "§7")) + lab), px + 28, y + 2, -1, false);
            if (cur) {
                g.m_280509_(px + 28, y + 11, px + 28 + f_96547_.m_92895_(lab), y + 12, 0xFF9A2418);
                // flèche-puce d'encre
                for (int k = 0; k < 4; k++) g.m_280509_(px + 5, y + 2 + k, px + 6 + k, y + 9 - k, 0xFF9A2418);
            }
        }
        // séparateur vertical pointillé entre la colonne et la page
        for (int y = py + 24; y < py + PH() - 6; y += 3)
            g.m_280509_(px + LEFT_W + 8, y, px + LEFT_W + 9, y + 1, 0xFFAA8C64);
    }

    /** En-tête d'une page : icône + titre + filet de séparation (colonne droite). */
    private void renderHeader(GuiGraphics g, String icon, String title) {
        int rx = RX();
        UiKit.item(g, icon, rx, PY() + 9, 16.0F);
        UiKit.cz(g, f_96547_, title, rx + 21, PY() + 12, 10.0F, 0xFF1E120A, false);
        g.m_280509_(rx, PY() + 29, rx + RW(), PY() + 30, 0xFF8A6A40);
    }

    /**
     * Chapter pages: summary column, header and wrapped text, then a bottom band with the codex
     * link, an optional kingdom cycle link and the chapter counter with arrows.
     */
    private void renderStart(GuiGraphics g, int mx, int my) {
        renderSummary(g, mx, my, true);
        renderHeader(g, START[sel][2], WSLang.t("carnet.start." + START[sel][0] + ".t"));
        renderLines(g);
        // bande de bas : lien codex + compteur + flèches (colonne droite)
        int rx = RX(), by = PY() + PH() - 34;
        String link = WSLang.t("carnet.see_codex");
        // The hover box is the link width plus 12 at the band's y, the same box the click handler
        // tests.
        boolean hv = UiKit.in(mx, my, rx, by, f_96547_.m_92895_(link) + 12, 11);
        g.m_280614_(f_96547_, ink((hv ? "§6" : "§c") + "» " + link), rx + 2, by + 1, -1, false);
        g.m_280509_(rx, by + 11, rx + f_96547_.m_92895_("» " + link) + 4, by + 12, 0xFF9A2418);
        if ("kingdom".equals(START[sel][0])) {
            String k = WSLang.t("carnet.kingdom_cycle_link");
            // Only the kingdom chapter shows this second link; its position must stay in step with
            // the click handler.
            int kx = rx + f_96547_.m_92895_("» " + link) + 24;
            boolean kh = UiKit.in(mx, my, kx, by, f_96547_.m_92895_(k) + 4, 11);
            g.m_280614_(f_96547_, ink((kh ? "§6" : "§c") + k), kx, by + 1, -1, false);
            g.m_280509_(kx, by + 11, kx + f_96547_.m_92895_(k), by + 12, 0xFF9A2418);
        }
        int ny = PY() + PH() - 18, cx = rx + RW() / 2;
        // Example: the third chapter shows "3 / 7", centred under the content column.
        String n = (sel + 1) + " / " + START.length;
        g.m_280614_(f_96547_, ink("§c◀"), cx - 32, ny, -1, false);
        g.m_280614_(f_96547_, ink("§8" + n), cx - f_96547_.m_92895_(n) / 2, ny, -1, false);
        g.m_280614_(f_96547_, ink("§c▶"), cx + 24, ny, -1, false);
    }

    /**
     * The resources page has no bottom band, which is why textBottom leaves only 10 px below the
     * text on this tab.
     */
    private void renderResources(GuiGraphics g, int mx, int my) {
        renderSummary(g, mx, my, false);
        renderHeader(g, RESOURCES[sel][1], WSLang.t("carnet.res." + RESOURCES[sel][0]));
        renderLines(g);
    }

    /** Texte scrollable ; puce en début de paragraphe sur l'onglet de démarrage. */
    private void renderLines(GuiGraphics g) {
        // The clip region limits drawing to the text area while lines scrolled above or below are
        // skipped.
        int top = textTop(), bottom = textBottom(), x = RX();
        g.m_280588_(x - 4, top, x + RW() + 4, bottom);
        // Drawing starts above the top by the scroll offset; y follows the same heights that
        // textHeight sums.
        int y = top - scroll;
        for (int i = 0; i < lines.size(); i++) {
            int lh = lineH(i);
            int[] meta = lineMeta.get(i);
            if (meta[1] == 1 && i > 0) y += 3; // aération entre paragraphes
            // Lines entirely outside the visible band are skipped but still advance y.
            if (y + 10 >= top && y <= bottom) {
                if (meta[0] == -1) { // titre de section
                    StringBuilder sb = new StringBuilder();
                    // Rebuilds the heading's plain text code point by code point from the stored
                    // sequence.
                    lines.get(i).m_13731_((idx, st, cp) -> { sb.appendCodePoint(cp); return true; });
                    UiKit.cz(g, f_96547_, sb.toString(), x, y + 3, 9.0F, 0xFF8A2E12, false);
                } else {
                    // première ligne de paragraphe → petite puce d'encre
                    if (tab == 0 && meta[1] == 1)
                        g.m_280509_(x, y + 3, x + 3, y + 6, 0xFF9A2418);
                    // Start-tab lines are indented 7 px to leave room for the bullet; resource
                    // lines start at the column edge.
                    g.m_280649_(f_96547_, lines.get(i), x + (tab == 0 ? 7 : 0), y, -1, false);
                }
            }
            y += (meta[1] == 1 && i > 0) ? lh - 3 : lh;
        }
        g.m_280618_();
    }

    /** Liste des objectifs permanents : case, nom, coût, récompense, barre, barré quand fait. */
    private void renderObjectives(GuiGraphics g, int mx, int my) {
        // The objectives tab is one full-width page: ruled lines every 12 px, a margin rule, a
        // header with a done/total counter and scrolling 36 px rows.
        int px = PX(), py = PY(), pw = PW(), ph = PH();
        // réglure de papier
        for (int y = py + 26; y < py + ph - 4; y += 12)
            g.m_280509_(px + 6, y, px + pw - 6, y + 1, 0xFFC8B896);
        // en-tête : marge gauche de carnet + compteur fait/total
        g.m_280509_(px + 34, py + 4, px + 35, py + ph - 4, 0xFFD28C82);
        int done = 0;
        // Counts finished objectives for the "done / total" counter at the top right.
        for (CarnetPacket.Obj o : objectives) if (o.done()) done++;
        UiKit.cz(g, f_96547_, WSLang.t("carnet.tab.objectives"), px + 42, py + 9, 11.0F, 0xFF1E120A, false);
        String cnt = done + " / " + objectives.size();
        g.m_280614_(f_96547_, ink("§8" + cnt), px + pw - 12 - f_96547_.m_92895_(cnt), py + 12, -1, false);
        // With no objectives, a message replaces the list, and the method returns before the clip
        // region is opened.
        if (objectives.isEmpty()) {
            g.m_280614_(f_96547_, ink("§7" + WSLang.t("carnet.no_objectives")), px + 42, py + 34, -1, false);
            return;
        }
        // The row area runs from PY+28 to PY+PH-6, the same bounds maxScroll uses for the
        // objectives view.
        int y0 = py + 28, bottom = py + ph - 6;
        g.m_280588_(px + 4, y0, px + pw - 4, bottom);
        for (int i = 0; i < objectives.size(); i++) {
            CarnetPacket.Obj o = objectives.get(i);
            int y = y0 + i * 36 - scroll;
            // A row is drawn only if part of its 36 px can fall inside the clip region.
            if (y + 36 < y0 || y > bottom) continue; // hors scissor
            // case à cocher 9px
            int bx = px + 20, by = y + 4;
            g.m_280637_(bx, by, 9, 9, 0xFF4A3524);
            if (o.done()) {
                for (int k = 0; k < 3; k++) g.m_280509_(bx + 1 + k, by + 4 + k, bx + 3 + k, by + 6 + k, 0xFF2E6A1E);
                for (int k = 0; k < 6; k++) g.m_280509_(bx + 4 + k, by + 6 - k, bx + 6 + k, by + 8 - k, 0xFF2E6A1E);
            }
            // ligne titre
            UiKit.item(g, o.icon(), px + 40, y + 2, 12.0F);
            String name = WSLang.t("carnet.obj." + o.id());
            g.m_280614_(f_96547_, ink((o.done() ? "§8" : "§f") + name), px + 56, y + 4, -1, false);
            if (o.done()) g.m_280509_(px + 56, y + 8, px + 56 + f_96547_.m_92895_(name), y + 9, 0xFF8A7658);
            // coût (droite-gauche)
            int rx = px + pw - 12;
            // Costs are laid out from the right edge leftwards: for each item, last first, the
            // count text, 13 px for the icon and a 4 px gap. items() and counts() are read at the
            // same index, so counts needs at least as many entries as items.
            for (int k = o.items().size() - 1; k >= 0; k--) {
                String c = "×" + o.counts().get(k);
                rx -= f_96547_.m_92895_(c);
                g.m_280614_(f_96547_, ink("§8" + c), rx, y + 4, -1, false);
                rx -= 13;
                UiKit.item(g, o.items().get(k), rx, y + 2, 12.0F);
                rx -= 4;
            }
            // The PR reward text goes left of the costs, greyed once the objective is done.
            if (o.pr() > 0) {
                String pr = WSLang.t("carnet.reward.pr", o.pr());
                rx -= f_96547_.m_92895_(pr);
                g.m_280614_(f_96547_, ink((o.done() ? "§8" : "§6") + pr), rx, y + 4, -1, false);
            }
            // description + barre de progression (si seuil > 1)
            boolean bar = o.threshold() > 1;
            String desc = WSLang.t("carnet.obj." + o.id() + ".d");
            // The description is cut to the space between the name column and the right margin,
            // less 66 px when a progress bar is drawn; with PW=424 that is 356 or 290 px.
            int dw = pw - 56 - 12 - (bar ? 66 : 0);
            if (f_96547_.m_92895_(desc) > dw) desc = f_96547_.m_92834_(desc, dw - 6) + "…";
            g.m_280614_(f_96547_, ink("§8" + desc), px + 56, y + 16, -1, false);
            if (bar) {
                int gx = px + pw - 12 - 56, gy = y + 18;
                g.m_280637_(gx - 1, gy - 1, 58, 6, 0xFF4A3524);
                // The fill is capped at the bar's 56 px. Example: progress 3 of threshold 8 fills
                // 56*3/8 = 21 px.
                g.m_280509_(gx, gy, gx + (int) (56 * Math.min(1.0, o.progress() / (double) o.threshold())), gy + 4, 0xFF9A2418);
                // The text also caps progress at the threshold, so overshooting shows "8/8" rather
                // than a larger count.
                String p = Math.min(o.progress(), o.threshold()) + "/" + o.threshold();
                g.m_280614_(f_96547_, ink("§8" + p), gx + 56 - f_96547_.m_92895_(p), gy + 6, -1, false);
            }
        }
        g.m_280618_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

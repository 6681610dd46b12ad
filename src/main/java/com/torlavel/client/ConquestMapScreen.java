/*
 * Draws the conquest route map as a board that fills the window, and lets the team vote on its
 * next node. Node islands are placed with a two-axis projection read from layout.json, joined by
 * bridge sprites, labelled with tags and voter banners, then covered by the title, trophy,
 * detail-card, vote-line and blessings panels. Each packet replaces data as a whole: receive
 * either refreshes an open screen or builds a new one. Every render first recomputes the framing,
 * then finds the hovered node, then draws from back to front, so the geometry always matches the
 * current window. Clicks select available nodes and send Vote packets through NetworkHandler.
 */
package com.torlavel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.conquest.ConquestBanner;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ConquestPackets;
import com.torlavel.network.NetworkHandler;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * La carte de la Conquête : le ciel est le <em>board</em>, les îles les
 * <em>nodes</em>, les passerelles les <em>bridges</em> — tout est posé à partir
 * de {@link Layout}, lu dans {@code layout.json}. L'équipe y vote pour le nœud
 * suivant, ou pour encaisser.
 */
@OnlyIn(Dist.CLIENT)
public class ConquestMapScreen extends Screen {

    /**
     * The position of each name is the node type code: MERCHANT and BOSS below are positions 3 and
     * 5, and subLine treats codes from 6 (camp, pact, event) as stops.
     */
    private static final String[] TYPES = {
            "combat", "sanctuary", "treasure", "merchant", "cursed",
            "boss", "camp", "pact", "event"};
    private static final int MERCHANT = 3, BOSS = 5;
    private static final String DIR = "textures/gui/conquest/";

    /**
     * Not final because receive swaps in each new packet while the screen stays open. Every draw
     * and every pick reads from it again, so apart from the selection no state outlives a packet.
     */
    private ConquestPackets.MapOpen data;
    private final Layout L;

    // ---- L'état ouvert ----
    private int selected = -1, hovered = -1;
    /**
     * Each entry pairs an int[] screen rectangle {x0, y0, x1, y1} with the VoteView whose banner
     * was drawn there. It is cleared at the start of each render and read after the buttons are
     * drawn, to show the hover tooltip.
     */
    private final List<Object[]> voteHits = new ArrayList<>();
    /**
     * The partial tick of the current frame, kept so that drawTags and drawCard can animate
     * banners through BannerArt.time.
     */
    private float pt;
    /**
     * Set by the first press on cash and cleared by the second press or by any node click, so an
     * armed confirmation never carries over to a new choice.
     */
    private boolean confirmCash;
    /**
     * Time of the last accepted node click, in milliseconds, used for the 350 ms double-click
     * test.
     */
    private long lastClick;
    private Button launch, cash;

    // ---- Le cadrage courant ----
    private float k = 1f, offX, offY;     // pixels écran par pixel du board
    /**
     * The map scale for this frame. frame() resets it to L.mapScale, then may change it to any
     * value from 0.75 to 1 when the islands do not fit the free area.
     */
    private float ms = 0.9f;              // échelle de la carte (layout.json)
    /**
     * The board-pixel position of a current-row node at lane 0.5; pos() offsets every node from
     * this point.
     */
    private float origX, origY;           // l'origine de la grille : le rang courant
    /**
     * Example: for 1280 by 1024, u is min(0.8, 1.138) = 0.8. Taking the smaller ratio keeps a
     * layout planned for 1600 by 900 inside both dimensions.
     */
    private float u = 1f;                 // facteur d'interface (1 pour 1600×900)

    /**
     * drawTags refills this every frame for each node that is not conquered. pick() tests these
     * rectangles before the island ellipses, so a tag stays clickable even where it overlaps
     * another island.
     */
    private final Map<Integer, int[]> labels = new HashMap<>(); // rectangle du tag par nœud

    private ConquestMapScreen(ConquestPackets.MapOpen data) {
        super(Component.m_237113_(WSLang.t("conquest.map.title")));
        this.data = data;
        // The layout is loaded once per screen and kept through refreshes, so a changed
        // layout.json only takes effect when a new screen is built.
        this.L = Layout.load();
        pickDefault();
    }

    /** Affiche, ou rafraîchit (si ouverte), la carte. */
    public static void receive(ConquestPackets.MapOpen pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // Refreshing in place keeps the selection, the hover state and the blessings panel.
        // pickDefault then drops the selection if that node is no longer available, and
        // refreshButtons re-derives the buttons from the new packet.
        if (mc.f_91080_ instanceof ConquestMapScreen s) {
            s.data = pkt;
            s.pickDefault();
            s.refreshButtons();
        } else {
            mc.m_91152_(new ConquestMapScreen(pkt));
        }
    }

    /** Ferme la carte et l'écran d'événement. */
    public static void closeAll() {
        // forget is called whatever screen is showing. The current screen is cleared only when it
        // is one of the two conquest screens, so any other screen stays open.
        ConquestEventScreen.forget();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ConquestMapScreen || mc.f_91080_ instanceof ConquestEventScreen) {
            mc.m_91152_(null);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // =====================================================================
    // LOGIQUE — entièrement portée par le serveur (nœuds, votes, choix).
    // =====================================================================

    private ConquestPackets.NodeView node(int id) {
        // A linear scan over the packet's nodes. It returns null for any id with no node; callers
        // treat that as a reason to skip, or, in drawCard, as the cash option.
        for (ConquestPackets.NodeView n : data.nodes) {
            if (n.id() == id) return n;
        }
        return null;
    }

    private static boolean boss(ConquestPackets.NodeView n) {
        return n.type() == BOSS;
    }

    /** Le bonus d'un type, en entier (« +2 ») ou au dixième (« +1.3 »). */
    private static String bonusText(int type, float v) {
        if (v <= 0f) return "";
        // Whole values print without decimals; other values print with one decimal in the root
        // locale, so the separator is always a dot. For example, 2.0 gives "2" and 1.34 gives
        // "1.3". Values at or below zero give an empty string, which drawCard uses to leave out
        // the bonus row.
        String n = v == Math.rint(v) ? String.valueOf((int) v)
                : String.format(Locale.ROOT, "%.1f", v);
        // Codes 0, 2 and 4 (combat, treasure, cursed) share the PR text, and codes 6 and above get
        // no bonus text.
        return switch (type) {
            case 0, 2, 4 -> WSLang.t("conquest.map.nb.pr", n);
            case 1 -> WSLang.t("conquest.map.nb.reroll", n);
            case MERCHANT -> WSLang.t("conquest.map.nb.discount", n);
            case BOSS -> WSLang.t("conquest.map.nb.lives", n);
            default -> "";
        };
    }

    /** Le bonus par trophée de ce type (0 hors bornes). */
    private float bonus(int type) {
        // Covers a negative type code or a typeBonus array shorter than the code, so such a node
        // simply shows no bonus.
        return type >= 0 && type < data.typeBonus.length ? data.typeBonus[type] : 0f;
    }

    /**
     * This only clears a selection that is no longer valid and never picks a new one. The screen
     * therefore opens with nothing selected, and launch stays disabled until the player clicks an
     * available node.
     */
    private void pickDefault() {
        // La sélection ne survit que sur un nœud encore disponible (état 3).
        if (selected >= 0 && (node(selected) == null || node(selected).state() != 3)) {
            selected = -1;
        }
    }

    /** La cible collective : l'option la plus votée, sinon la sélection locale. */
    private int target() {
        // Ties go to the option that reached the top count first: votes for 7, 5, 5 give 5 with a
        // count of 2, but votes for 7, 5 give 7, because 5 only equals the best count. Votes whose
        // option has no node are ignored. With no counted vote the local selection is returned,
        // which is -1 when nothing is selected.
        Map<Integer, Integer> count = new HashMap<>();
        int best = -1, bc = 0;
        for (ConquestPackets.VoteView v : data.votes) {
            if (node(v.option()) == null) continue;
            int c = count.merge(v.option(), 1, Integer::sum);
            if (c > bc) {
                bc = c;
                best = v.option();
            }
        }
        return best >= 0 ? best : selected;
    }

    // =====================================================================
    // PROJECTION — col_vec et z_vec sont les deux axes de la grille, en
    // pixels de board.
    // =====================================================================

    private static String key(ConquestPackets.NodeView n) {
        // Out-of-range codes map to "unknown", which island() and the icon path then use as a
        // sprite name.
        return n.type() >= 0 && n.type() < TYPES.length ? TYPES[n.type()] : "unknown";
    }

    /** La clé d'île : un combat prend la sienne s'il y a un décor propre. */
    private String islandKey(ConquestPackets.NodeView n) {
        String k = key(n);
        // The themed key is used only when layout.json declares an island for it; otherwise a
        // combat node falls back to the plain "combat" island.
        if ("combat".equals(k) && n.theme() != null && !n.theme().isEmpty()) {
            String t = "combat_" + n.theme();
            if (L.islands.containsKey(t)) return t;
        }
        return k;
    }

    /** Les nœuds conquis et le nœud courant prennent l'icône « conquered ». */
    private static String iconKey(ConquestPackets.NodeView n) {
        return n.state() == 1 || n.state() == 2
                ? "conquered" : key(n);
    }

    /**
     * La couleur d'état d'un nœud (ring, tag, fiche). États : 0 verrouillé,
     * 1 conquis, 2 courant, 3 disponible.
     */
    private int stateColor(ConquestPackets.NodeView n) {
        if (n.state() == 1) return L.color("visited");
        if (n.state() == 2) return L.color("current");
        // An available node is highlighted when it is hovered, selected or the current vote
        // target. This test comes before the boss test, so a highlighted boss shows the selection
        // colour rather than the boss colour.
        if (n.state() == 3 && (n.id() == hovered || n.id() == selected || n.id() == target())) {
            return L.color("selected");
        }
        if (boss(n)) return L.color("boss");
        return n.state() == 3 ? L.color("available") : L.color("locked");
    }

    /** Le point d'ancrage du nœud, en pixels de board. */
    private float[] pos(ConquestPackets.NodeView n) {
        // col is the row distance from the current row, so current-row nodes are always column 0
        // and earlier rows get negative columns. z centres lanes on 0.5: lane 0 gives +0.5 lane
        // widths and lane 1 gives -0.5. With the defaults (laneWidth 96, colVec 391.21, -85.108,
        // ms 0.9), a node one row ahead at lane 0.5 lands 352.1 board pixels right of the origin
        // and 76.6 above it.
        float col = n.row() - data.curRow;
        float z = (0.5f - n.lane()) * L.laneWidth;
        return new float[]{
                origX + ms * (col * L.colVec[0] + z * L.zVec[0]),
                origY + ms * (col * L.colVec[1] + z * L.zVec[1])};
    }

    private float sx(float px) {
        return offX + px * k;
    }

    private float sy(float py) {
        return offY + py * k;
    }

    // =====================================================================
    // CADRAGE
    // =====================================================================

    /** Règle le cadrage : le board couvre l'écran. */
    private void frame() {
        // Taking the larger ratio makes the board cover the window and crops the axis that
        // overflows. Example: at 1280 by 1024 with a 2400 by 1350 board, k is max(0.533, 0.759) =
        // 0.759, the board is 1820 px wide, and offX is -270, hiding 270 px on each side.
        k = Math.max(f_96543_ / (float) L.boardW, f_96544_ / (float) L.boardH);
        offX = (f_96543_ - L.boardW * k) / 2f;
        offY = (f_96544_ - L.boardH * k) / 2f;
        u = Math.min(f_96543_ / 1600f, f_96544_ / 900f);

        // Si les îles débordent de la zone libre (la bande du haut reste au
        // titre et aux trophées), on réduit l'échelle, entre 0.75 et 1, et on
        // recentre le réseau.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Bounds are gathered in unscaled projection units around a zero origin, from each island
        // sprite's anchor and size. The extra 60 on maxY leaves room for the tag drawn below the
        // island.
        for (ConquestPackets.NodeView n : data.nodes) {
            float col = n.row() - data.curRow;
            float z = (0.5f - n.lane()) * L.laneWidth;
            float rx = col * L.colVec[0] + z * L.zVec[0];
            float ry = col * L.colVec[1] + z * L.zVec[1];
            Layout.Sprite s = L.island(islandKey(n));
            minX = Math.min(minX, rx - s.ax);
            maxX = Math.max(maxX, rx - s.ax + s.w);
            minY = Math.min(minY, ry - s.ay);
            maxY = Math.max(maxY, ry - s.ay + s.h + 60f);
        }
        // The default placement puts a node two rows ahead at lane 0.5 on board point (1200, 810),
        // because origX + ms·2·colVec[0] equals 1200 by construction.
        ms = L.mapScale;
        origX = 1200f - ms * 2f * L.colVec[0];
        origY = 810f - ms * 2f * L.colVec[1];
        // With no nodes there are no bounds, so the default placement is kept.
        if (minX == Float.MAX_VALUE) return;

        // The free area, in board pixels, runs from 30 px inside the visible left and right edges,
        // and from below the 300-UI-unit top band down to 20 px above the visible bottom. Dividing
        // by k turns screen pixels into board pixels.
        float ax0 = (0 - offX) / k + 30f, ax1 = (f_96543_ - offX) / k - 30f;
        float ay0 = (300f * u - offY) / k, ay1 = (f_96544_ - offY) / k - 20f;
        boolean fits = origX + ms * minX >= ax0 && origX + ms * maxX <= ax1
                && origY + ms * minY >= ay0 && origY + ms * maxY <= ay1;
        if (fits) return;
        // The scale that fits both axes is clamped to 0.75..1. A very wide network can therefore
        // still overflow the area, and a small network that is only off-centre can be enlarged up
        // to 1. Example: a bound 1500 units wide in an area 1200 units wide gives 0.8; the network
        // is then centred on the middle of the area.
        ms = Math.max(0.75f, Math.min(1f, Math.min(
                (ax1 - ax0) / (maxX - minX), (ay1 - ay0) / (maxY - minY))));
        origX = (ax0 + ax1) / 2f - ms * (minX + maxX) / 2f;
        origY = (ay0 + ay1) / 2f - ms * (minY + maxY) / 2f;
    }

    // =====================================================================
    // RENDU
    // =====================================================================

    private static ResourceLocation tex(String path) {
        return new ResourceLocation("torlavel", DIR + path);
    }

    private final Set<ResourceLocation> prepared = new HashSet<>();

    /** Active le filtrage linéaire de la texture, une seule fois par texture. */
    private void prep(ResourceLocation rl) {
        // add returns false for a location already handled, so the lookup runs at most once per
        // texture for the life of the screen, even when it failed.
        if (!prepared.add(rl)) return;
        try {
            Minecraft.m_91087_().m_91097_().m_118506_(rl).m_117960_(true, false);
        } catch (Exception ignored) {
            // Sans filtrage, la texture reste utilisable.
        }
    }

    /** Le fichier entier, étiré dans le rectangle voulu. */
    private void sprite(GuiGraphics g, String path, float x, float y, float w, float h, int rgb, float a) {
        ResourceLocation rl = tex(path);
        int[] sz = L.size(path);
        // The whole file is drawn: both the source region and the texture size are the dimensions
        // read from the PNG header.
        region(g, rl, x, y, w, h, 0, 0, sz[0], sz[1], sz[0], sz[1], rgb, a);
    }

    /** Une région de texture (u0,v0,uw,vh), zoomée dans le rectangle voulu. */
    private void region(GuiGraphics g, ResourceLocation rl, float x, float y, float w, float h,
                        int u0, int v0, int uw, int vh, int tw, int th, int rgb, float a) {
        // A zero or negative destination or source size would scale by zero or divide by zero, so
        // such calls draw nothing.
        if (w <= 0 || h <= 0 || uw <= 0 || vh <= 0) return;
        prep(rl);
        RenderSystem.enableBlend();
        // Tint and alpha are passed through the shader colour and reset to white afterwards, so
        // later draws are not tinted.
        RenderSystem.setShaderColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, a);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // The blit draws uw by vh texels at the origin. Scaling the pose by w/uw and h/vh
        // stretches that to the requested rectangle while keeping float positions.
        g.m_280168_().m_85841_(w / uw, h / vh, 1);
        g.m_280411_(rl, 0, 0, uw, vh, u0, v0, uw, vh, tw, th);
        g.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Un panneau en neuf tranches : les coins gardent leur taille (à l'échelle
     * {@code t}), les bords et le centre s'étirent avec la boîte.
     */
    private void nine(GuiGraphics g, String path, float x, float y, float w, float h, float t, int rgb, float a) {
        ResourceLocation rl = tex(path);
        int[] sz = L.size(path);
        // The texture must be square, because only its width is read and it is used for both axes.
        int s = sz[0]; // la texture est carrée
        int b = L.border;
        // Example with border 20, margin 8 and t = 0.5: the corners draw at 10 px, and the box
        // grows by 4 px on every side beyond the requested x, y, w, h.
        float m = L.margin * t;
        float bo = b * t;
        float X = x - m, Y = y - m, W = w + 2 * m, H = h + 2 * m;
        // Source slices on each axis are [0,b), [b,s-b) and [s-b,s); with s = 64 and b = 20 they
        // are 0-20, 20-44 and 44-64. dx and dy give the matching destination start and length, and
        // only the middle one stretches.
        int[][] src = {{0, b}, {b, s - b}, {s - b, s}};
        float[][] dx = {{X, bo}, {X + bo, W - 2 * bo}, {X + W - bo, bo}};
        float[][] dy = {{Y, bo}, {Y + bo, H - 2 * bo}, {Y + H - bo, bo}};
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                region(g, rl, dx[i][0], dy[j][0], dx[i][1], dy[j][1],
                        src[i][0], src[j][0], src[i][1] - src[i][0], src[j][1] - src[j][0], s, s, rgb, a);
            }
        }
    }

    /** Un panneau complet : le fond à la couleur d'encre, à l'opacité voulue, et son cadre teinté. */
    private void panel(GuiGraphics g, String kind, float x, float y, float w, float h, float t, int accent, float alpha) {
        // The fill uses L.ink at the caller's alpha. The frame is drawn after it, at full opacity
        // with the accent tint, so it sits on top.
        nine(g, "ui/" + kind + "_fill.png", x, y, w, h, t, L.ink, alpha);
        nine(g, "ui/" + kind + "_frame.png", x, y, w, h, t, accent, 1f);
    }

    /** Le texte dans la police que layout.json associe à la clé. */
    private MutableComponent styled(String s, String font) {
        ResourceLocation f = L.font(font);
        return Component.m_237113_(s).m_130938_(st -> st.m_131150_(f));
    }

    /** La mise à l'échelle qui ramène la police à la taille demandée. */
    private float fscale(String font, float px) {
        // Fonts are drawn at their declared size and then scaled: a 16 px request on a font
        // declared at 8 draws at scale 2.
        return px / L.fontSize(font);
    }

    private float textW(String s, String font, float px) {
        // The width is measured at the font's own size and multiplied by the same scale that
        // text() uses, so right alignment and centring match what is drawn.
        return f_96547_.m_92852_(styled(s, font)) * fscale(font, px);
    }

    private void text(GuiGraphics g, String s, String font, float px, float x, float y, int rgb, boolean shadow) {
        float sc = fscale(font, px);
        Component c = styled(s, font);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(sc, sc, 1);
        if (shadow) {
            // The offset is divided by sc because it is applied inside the scaled pose. The shadow
            // therefore always sits 1.33·u screen pixels down and right, whatever the font size.
            float o = 1.33f * u / sc; // décalage de l'ombre portée
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(o, o, 0);
            g.m_280614_(f_96547_, c, 0, 0, 0xBE000000, false);
            g.m_280168_().m_85849_();
        }
        // rgb carries no alpha, so full opacity is forced into the top byte.
        g.m_280614_(f_96547_, c, 0, 0, 0xFF000000 | rgb, false);
        g.m_280168_().m_85849_();
    }

    /** Une icône, blanche, teintée de la couleur voulue. */
    private void icon(GuiGraphics g, String key, float x, float y, float size, int rgb) {
        sprite(g, "icons/" + key + ".png", x, y, size, size, rgb, 1f);
    }

    // =====================================================================
    // BOUTONS
    // =====================================================================

    @Override
    protected void m_7856_() {
        frame();
        // Both buttons are placed from the bottom right in UI units and rebuilt each time this
        // runs, so they follow window resizes. refreshButtons then sets their state from the
        // packet.
        launch = m_142416_(new FancyButton(Math.round(f_96543_ - 600 * u), Math.round(f_96544_ - 92 * u),
                Math.round(270 * u), Math.round(58 * u),
                Component.m_237113_(WSLang.t("conquest.map.launch")), b -> launchVote(), L.teal, 0x123C3A, 0xDCFFFA));
        cash = m_142416_(new FancyButton(Math.round(f_96543_ - 310 * u), Math.round(f_96544_ - 92 * u),
                Math.round(280 * u), Math.round(58 * u),
                Component.m_237113_(WSLang.t("conquest.map.cash")), b -> cashVote(), L.gold, 0x2C2214, 0xFAE8BE));
        // Le bouton des bénédictions porte le total possédé et bascule le panneau.
        int nb = 0;
        // The label shows the sum of all owned counts, not the number of distinct blessings;
        // refreshButtons recomputes it for each new packet.
        for (int v : data.owned.values()) nb += v;
        blessBtn = m_142416_(new FancyButton(Math.round(30 * u), Math.round(f_96544_ - 150 * u),
                Math.round(260 * u), Math.round(48 * u),
                Component.m_237113_(WSLang.t("conquest.map.bless_tab", nb)),
                b -> { showBless = !showBless; blessScroll = 0; },
                L.gold, 0x2C2214, 0xFAE8BE));
        refreshButtons();
    }

    /**
     * Le panneau des bénédictions : deux colonnes, les totaux et la liste,
     * qui défilent à la molette.
     */
    private void drawBlessings(GuiGraphics g) {
        if (!showBless) return;
        List<List<String>> l = BlessingSummaryScreen.lines(data.owned);
        // X() scales by u only, so it serves for both horizontal and vertical lengths.
        float x0 = X(380), y0 = X(128);
        float w = Math.min(f_96543_ - X(810), X(820)), h = f_96544_ - X(128) - X(170);
        panel(g, "panel", x0, y0, w, h, 0.5f * u, L.gold, 0.92f);
        text(g, WSLang.t("conquest.map.bless_title"), "heading", 22f * u, x0 + X(24), y0 + X(16), L.gold, false);
        sprite(g, "ui/separator.png", x0 + X(22), y0 + X(52), w - X(44), X(2.7f), L.gold, 0.6f);
        if (data.owned.isEmpty()) {
            text(g, WSLang.t("bless.mine_none"), "body", 16f * u, x0 + X(24), y0 + X(70), L.muted, false);
            return;
        }
        float colW = (w - X(72)) / 2f, ly = y0 + X(66), lh = X(22);
        // The number of visible lines comes from the panel height at 22 UI units per line, with a
        // minimum of 1. One line is then taken back for the column headings.
        int rows = Math.max(1, (int) ((h - X(86)) / lh));
        text(g, WSLang.t("conquest.map.bless_totals"), "body_bold", 15f * u, x0 + X(24), ly, L.teal, false);
        text(g, WSLang.t("conquest.map.bless_list"), "body_bold", 15f * u, x0 + X(48) + colW, ly, L.teal, false);
        ly += lh * 1.3f;
        rows--;
        for (int c = 0; c < 2; c++) {
            List<String> col = l.get(c);
            // The stored offset has no upper cap. Each column clamps it to its own last full page,
            // so a short column stays still while a longer one scrolls.
            int from = Math.min(blessScroll, Math.max(0, col.size() - rows));
            for (int i = 0; i < rows && from + i < col.size(); i++) {
                String s = col.get(from + i);
                float maxW = colW;
                // A line wider than the column loses two characters per pass until it fits or is
                // down to 4 characters.
                while (s.length() > 4 && textW(s, "body", 14f * u) > maxW) {
                    s = s.substring(0, s.length() - 2);
                }
                text(g, s, "body", 14f * u, x0 + X(24) + c * (colW + X(24)), ly + i * lh,
                        c == 0 ? 0x8FE3A0 : L.text, false);
            }
        }
    }

    private int blessScroll;

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (showBless) {
            // Wheel up (positive delta) lowers the offset towards 0, and the offset never goes
            // below 0. Every scroll is consumed while the panel is open.
            blessScroll = Math.max(0, blessScroll - (int) Math.signum(delta));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    private FancyButton blessBtn;
    private boolean showBless;

    private void refreshButtons() {
        // The buttons exist only after init. A packet that arrives earlier just updates data, and
        // the buttons take it up when they are built.
        if (launch == null) return;
        if (blessBtn != null) {
            int nb = 0;
            for (int v : data.owned.values()) nb += v;
            blessBtn.m_93666_(Component.m_237113_(WSLang.t("conquest.map.bless_tab", nb)));
        }
        // Launch needs both voting rights and a local selection. Cash stays hidden until at least
        // one fortress has been taken.
        launch.f_93623_ = data.canVote && selected >= 0;
        cash.f_93623_ = data.canVote;
        cash.f_93624_ = data.fortressN > 0;
        cash.m_93666_(Component.m_237113_(WSLang.t(confirmCash ? "conquest.map.cash_confirm" : "conquest.map.cash")));
    }

    private void launchVote() {
        // The guard repeats the button state because a double click on a node calls this directly,
        // without going through the button.
        if (selected < 0 || !data.canVote) return;
        NetworkHandler.CHANNEL.sendToServer(new ConquestPackets.Vote(0, selected));
    }

    private void cashVote() {
        if (!data.canVote) return;
        // The first press only arms the confirmation and relabels the button; the vote is sent on
        // the second press.
        if (!confirmCash) {
            confirmCash = true;
            refreshButtons();
            return; // le second appui encaisse
        }
        confirmCash = false;
        NetworkHandler.CHANNEL.sendToServer(new ConquestPackets.Vote(0, -2)); // -2 : encaisser
    }

    /** Le bouton teinté : un fond, un cadre, une lueur au survol. */
    private final class FancyButton extends Button {
        /**
         * accent tints the glow and the frame, fill tints the body, and txt is the label colour
         * when the button is idle.
         */
        private final int accent, fill, txt;

        FancyButton(int x, int y, int w, int h, Component msg, OnPress press, int accent, int fill, int txt) {
            super(x, y, w, h, msg, press, Button.f_252438_);
            this.accent = accent;
            this.fill = fill;
            this.txt = txt;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            float t = 0.5f * u;
            // Only active buttons glow on hover. Inactive ones use a fixed grey fill, frame and
            // label.
            boolean hov = f_93623_ && m_198029_();
            if (hov) {
                nine(g, "ui/button_glow.png", m_252754_(), m_252907_(), f_93618_, f_93619_, t, accent, 0.9f);
            }
            nine(g, "ui/button_fill.png", m_252754_(), m_252907_(), f_93618_, f_93619_, t, f_93623_ ? fill : 0x1A1D24, 0.92f);
            nine(g, "ui/button_frame.png", m_252754_(), m_252907_(), f_93618_, f_93619_, t, f_93623_ ? accent : 0x4A5060, 1f);
            String s = m_6035_().getString();
            float px = 20f * u;
            // The label is centred horizontally, and its top is set 0.35·px above the vertical
            // middle of the button.
            text(g, s, "heading", px, m_252754_() + (f_93618_ - textW(s, "heading", px)) / 2f,
                    m_252907_() + f_93619_ / 2f - 0.35f * px, f_93623_ ? (hov ? 0xFFFFFF : txt) : 0x6A7080, false);
        }
    }

    // =====================================================================
    // DESSIN DE LA CARTE
    // =====================================================================

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Framing is recomputed every frame, so window resizes and node changes apply at once.
        frame();
        this.pt = pt;
        voteHits.clear();
        // pick runs before drawTags refills labels, so tag hit tests use the rectangles from the
        // previous frame.
        hovered = pick(mx, my); // la logique d'abord, le rendu en profite
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Taking the time modulo one hour keeps the seconds value small enough for float precision
        // in the sine pulse and the cloud scroll.
        float time = (System.currentTimeMillis() % 3_600_000L) / 1000f;

        // ---- 1. Le board, couvrant tout l'écran. ----
        sprite(g, L.board, offX, offY, L.boardW * k, L.boardH * k, 0xFFFFFF, 1f);

        // ---- 2. Les nuages : deux copies, qui défilent vers la gauche en boucle. ----
        int[] cs = L.size(L.clouds);
        // Clouds are drawn at three times their file size. shift wraps at one copy width, and the
        // second copy sits one width to the right, so it fills the gap as the first copy scrolls
        // left. At 6 board px per second, one loop takes cw/6 seconds.
        float cw = cs[0] * 3f, chh = cs[1] * 3f;
        float shift = (time * 6f) % cw; // ~6 px de board par seconde
        for (int i = 0; i < 2; i++) {
            sprite(g, L.clouds, sx(-300 - shift + i * cw), sy(120), cw * k, chh * k, 0xC8D7FF, 0.18f);
        }

        // ---- 3. Les passerelles : toutes d'abord ; celles parcourues s'éclairent après. ----
        int tgt = target();
        // Keeping the bridge index lets the rune pass run after every plank is drawn, so no later
        // plank covers a rune.
        List<float[]> lit = new ArrayList<>(); // {index de la passerelle, ancre x, ancre y du nœud}
        for (ConquestPackets.NodeView a : data.nodes) {
            float[] pa = pos(a);
            for (int nid : a.next()) {
                ConquestPackets.NodeView b = node(nid);
                if (b == null) continue;
                Layout.Bridge e = L.bridge(a.lane(), b.lane(), boss(a), boss(b));
                if (e == null) continue;
                blitAnchored(g, e.plank, e.pax, e.pay, pa, 0xFFFFFF, 1f);
                // A link is lit when both ends are conquered, when it runs from a conquered node
                // to the current one, or when it leaves the current node towards the vote target.
                boolean on = (a.state() == 1 && (b.state() == 1 || b.state() == 2))
                        || (a.state() == 2 && nid == tgt);
                if (on) lit.add(new float[]{L.bridges.indexOf(e), pa[0], pa[1]});
            }
        }
        // Les runes des passerelles éclairées, qui pulsent.
        float pulse = 0.75f + 0.25f * (float) Math.sin(time * 2.5f);
        // The pulse swings alpha between 0.5 and 1.0, about once every 2.5 seconds.
        for (float[] l : lit) {
            Layout.Bridge e = L.bridges.get((int) l[0]);
            // Drawing each rune sprite twice at the same alpha doubles its blended contribution.
            for (int i = 0; i < 2; i++) { // deux passes : des runes plus vives
                blitAnchored(g, e.runes, e.rax, e.ray, new float[]{l[1], l[2]}, 0xFFFFFF, pulse);
            }
        }

        // ---- 4. Les îles, du fond vers l'avant. ----
        List<ConquestPackets.NodeView> order = new ArrayList<>(data.nodes);
        // Nodes with a smaller board y are drawn first, so islands lower on the board overlap the
        // ones behind them.
        order.sort((x, y) -> Float.compare(pos(x)[1], pos(y)[1]));
        for (ConquestPackets.NodeView n : order) {
            float[] p = pos(n);
            int col = stateColor(n);
            // The halo appears only on an available node that is hovered or selected, and boss
            // halos are 1.6 times larger.
            if (n.state() == 3 && (n.id() == hovered || n.id() == selected)) {
                float f = boss(n) ? 1.6f : 1f; // le halo grossit avec le nœud
                float hw = 330 * ms * f, hh = 165 * ms * f;
                sprite(g, L.halo, sx(p[0] - hw / 2), sy(p[1] - hh / 2 + 10 * ms), hw * k, hh * k, col, 0.55f);
            }
            Layout.Sprite s = L.island(islandKey(n));
            // Locked bosses are not dimmed, so they stay fully visible on the map.
            boolean locked = n.state() == 0 && !boss(n);
            int shade = locked ? rgb(0.62f, 0.64f, 0.75f)
                    : n.state() == 1 ? rgb(0.8f, 0.85f, 0.9f) : 0xFFFFFF;
            blitAnchored(g, s.file, s.ax, s.ay, p, shade, 1f);
            Layout.Sprite r = boss(n) ? L.ringLarge : L.ring;
            float ra = locked ? 0.55f : n.state() == 1 ? 0.5f : 1f;
            blitAnchored(g, r.file, r.ax, r.ay, p, col, ra);
        }

        // ---- 5. Les tags : fond sombre + cadre teinté, icône, nom. ----
        drawTags(g);

        // ---- 6. La vignette, par-dessus tout le monde, qui ramène le regard au centre. ----
        sprite(g, L.vignette, offX, offY, L.boardW * k, L.boardH * k, 0xFFFFFF, 1f);

        // ---- 7. L'interface. ----
        drawTitle(g);
        drawTrophies(g);
        drawCard(g);
        drawVoteLine(g);
        drawBlessings(g);

        // ---- 8. Boutons, puis l'infobulle du votant sous le curseur. ----
        super.m_88315_(g, mx, my, pt);
        // Only the first rectangle under the cursor gets a tooltip. Entries are in drawing order,
        // so tag banners come before the card's voter strip.
        for (Object[] h : voteHits) {
            int[] r = (int[]) h[0];
            if (mx < r[0] || mx >= r[2] || my < r[1] || my >= r[3]) continue;
            ConquestPackets.VoteView v = (ConquestPackets.VoteView) h[1];
            ConquestBanner[] all = ConquestBanner.values();
            // The banner index is clamped to the enum range, so an out-of-range value shows the
            // first or the last banner.
            String bn = WSLang.t("conquest.banner." + all[Math.max(0, Math.min(all.length - 1, v.banner()))].id);
            g.m_280557_(f_96547_, Component.m_237113_(v.name() + " \u2014 " + bn + " " + BannerArt.levelText(v.level())), mx, my);
            break;
        }
    }

    private static int rgb(float r, float gr, float b) {
        // Channels are truncated, not rounded: 0.62 gives 158.
        return ((int) (r * 255) << 16) | ((int) (gr * 255) << 8) | (int) (b * 255);
    }

    /** Pose un sprite dont l'{@code anchor} (px du sprite) tombe sur le point voulu. */
    private void blitAnchored(GuiGraphics g, String path, float ax, float ay, float[] p, int rgb, float a) {
        int[] sz = L.size(path);
        // S turns sprite pixels into screen pixels. The anchor is subtracted after scaling, so it
        // lands exactly on p.
        float S = ms * k;
        sprite(g, path, sx(p[0]) - ax * S, sy(p[1]) - ay * S, sz[0] * S, sz[1] * S, rgb, a);
    }

    private String typeName(ConquestPackets.NodeView n) {
        // Negative type codes get the unknown label instead of a type name.
        return n.type() < 0 ? WSLang.t("conquest.map.unknown") : WSLang.t("conquest.type." + TYPES[n.type()]);
    }

    private String subLine(ConquestPackets.NodeView n) {
        if (n.state() == 2) return WSLang.t("conquest.map.here");
        if (n.state() == 1) return WSLang.t("conquest.map.conquered");
        // Codes 6 and up show the stop text, with no fortress number. For other codes, a
        // non-positive n gives the far text.
        if (n.type() >= 6) return WSLang.t("conquest.map.stop");
        if (n.n() <= 0) return WSLang.t("conquest.map.far");
        return WSLang.t(n.type() == BOSS ? "conquest.map.fortress_boss" : "conquest.map.fortress", n.n());
    }

    private void drawTags(GuiGraphics g) {
        labels.clear();
        // G follows the board factor k rather than u, so tags grow and shrink with the map, not
        // with the UI.
        float G = 1.5f * k;
        for (ConquestPackets.NodeView n : data.nodes) {
            if (n.state() == 1) continue; // pas de tag pour les nœuds conquis
            float[] p = pos(n);
            int col = stateColor(n);
            String title = typeName(n);
            float px = 15f * G;
            float w = textW(title, "heading", px) + 44f * G, h = 26f * G;
            float x0 = sx(p[0]) - w / 2f;
            // Tags sit 66 board units below the anchor, or 118 for bosses, scaled by ms.
            float y0 = sy(p[1] + (boss(n) ? 118 : 66) * ms);
            panel(g, "tag", x0, y0, w, h, 0.5f * G, col, 0.82f);
            icon(g, iconKey(n), x0 + 8f * G, y0 + 5f * G, 16f * G, col);
            text(g, title, "heading", px, x0 + 30f * G, y0 + 4f * G, col, false);
            // The rectangle is truncated to int, and pick counts both edges as inside.
            labels.put(n.id(), new int[]{(int) x0, (int) y0, (int) (x0 + w), (int) (y0 + h)});
            // Flag bit 1 marks a nemesis and bit 2 the final one. The icon sits just to the right
            // of the tag.
            if ((n.flags() & 1) != 0) {
                boolean fin = (n.flags() & 2) != 0;
                icon(g, fin ? "nemesis_final" : "nemesis", x0 + w + 3f * G, y0 + 3f * G, 20f * G,
                        fin ? 0xFFFFFF : 0xFF4A4A);
            }

            // Les bannières des votants de ce nœud, à droite du tag ; au-delà de
            // trois, elles se chevauchent.
            List<ConquestPackets.VoteView> here = new ArrayList<>();
            for (ConquestPackets.VoteView v : data.votes) {
                if (v.option() == n.id()) here.add(v);
            }
            float bs = 0.42f * G;
            // With more than three voters the step shrinks to 40 %, so the banners overlap instead
            // of running far to the right.
            float step = 54f * bs + 3f * G;
            if (here.size() > 3) step *= 0.4f;
            // When a nemesis icon is present, the banners start after it.
            float vx = x0 + w + ((n.flags() & 1) != 0 ? 26 : 4) * G;
            for (ConquestPackets.VoteView v : here) {
                int[] r = BannerArt.voter(g, v, vx, y0 - 4f * G, bs, BannerArt.time(pt), 1f);
                voteHits.add(new Object[]{r, v});
                vx += step;
            }
        }
    }

    /** Une longueur d'interface (pensée pour 1600×900), mise à l'échelle de l'écran. */
    private float X(float v) {
        return v * u;
    }

    private void drawTitle(GuiGraphics g) {
        // The title panel and the trophy panel below it both sit inside the 300-UI-unit top band
        // that frame() keeps clear of islands.
        panel(g, "panel", X(30), X(22), X(530), X(90), 0.5f * u, L.gold, 0.75f);
        text(g, WSLang.t("conquest.map.title"), "title", 42f * u, X(54), X(30), L.gold, true);
        text(g, data.fortressN > 0
                        ? WSLang.t("conquest.map.subtitle", data.fortressN)
                        : WSLang.t("conquest.map.subtitle_start"),
                "body", 16f * u, X(56), X(84), L.text, false);
    }

    private void drawTrophies(GuiGraphics g) {
        List<String[]> rows = new ArrayList<>();
        // The loop stops at whichever is shorter, the trophy array or TYPES.
        for (int i = 0; i < data.trophies.length && i < TYPES.length; i++) {
            if (data.trophies[i] > 0) {
                // The merchant row shows the packet's discount instead of count times bonus. For
                // other types the value is count times the per-trophy bonus: 3 treasure trophies
                // at 0.5 show "+1.5".
                String v = i == MERCHANT ? bonusText(i, data.discount) : bonusText(i, data.trophies[i] * bonus(i));
                rows.add(new String[]{TYPES[i], WSLang.t("conquest.type." + TYPES[i]) + " \u00d7" + data.trophies[i], v});
            }
        }
        rows.add(new String[]{"loot", WSLang.t("conquest.map.pr_mult"), "\u00d7" + String.format(Locale.ROOT, "%.2f", data.prMult)});
        // Le rabais à part, seulement s'il n'a pas déjà sa ligne de trophée Marchand.
        if (data.discount > 0 && (data.trophies.length <= MERCHANT || data.trophies[MERCHANT] == 0)) {
            rows.add(new String[]{"merchant", WSLang.t("conquest.map.discount"), "\u2212" + data.discount + " %"});
        }
        // The maximum shown is never below the current number of lives.
        rows.add(new String[]{"life", WSLang.t("conquest.map.lives"), data.lives + " / " + Math.max(data.lives, data.maxLives)});
        rows.add(new String[]{"loot", WSLang.t("conquest.map.loot"), data.loot + " PR"});
        if (!data.pact.isEmpty()) rows.add(new String[]{"pact", WSLang.t("conquest.map.pact"), WSLang.t(data.pact + ".short")});
        if (!data.prisoner.isEmpty()) rows.add(new String[]{"event", WSLang.t("conquest.map.prisoner"), WSLang.t(data.prisoner)});

        // The panel grows by 34 UI units per row: 5 rows give 66 + 170 = 236.
        panel(g, "panel", X(30), X(128), X(330), X(66 + 34 * rows.size()), 0.5f * u, L.teal, 0.84f);
        text(g, WSLang.t("conquest.map.trophies"), "heading", 19f * u, X(52), X(142), L.teal, false);
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            float y = X(182 + i * 34);
            icon(g, r[0], X(54), y + X(1), X(16), 0xB4C8D2);
            text(g, r[1], "body", 15f * u, X(80), y, L.muted, false);
            text(g, r[2], "body_bold", 15f * u, X(340) - textW(r[2], "body_bold", 15f * u), y, L.text, false);
        }
    }

    private void drawCard(GuiGraphics g) {
        // Hover takes priority over the selection. With neither, node(-1) is null and only the
        // hint is drawn.
        ConquestPackets.NodeView n = node(hovered >= 0 ? hovered : selected);
        if (n == null) {
            String hint = WSLang.t("conquest.map.pick_hint");
            text(g, hint, "body_bold", 15f * u, f_96543_ - X(30) - textW(hint, "body_bold", 15f * u), X(30), L.muted, true);
            return;
        }
        int col = stateColor(n);
        float x0 = f_96543_ - X(400), y0 = X(22), w = X(370);
        List<String[]> rows = new ArrayList<>();
        // Stat rows appear only for types 0 to 5 with a positive n.
        if (n.type() >= 0 && n.type() <= BOSS && n.n() > 0) {
            rows.add(new String[]{WSLang.t("conquest.map.floors"), String.valueOf(n.floors())});
            rows.add(new String[]{WSLang.t("conquest.map.threat"), "\u00d7" + String.format(Locale.ROOT, "%.1f", n.threat())});
            rows.add(new String[]{WSLang.t("conquest.map.tier"), WSLang.t("conquest.tier." + n.tier())});
            // The better-blessings text is shown when the packet's typeBless entry for this type
            // is positive.
            boolean rare = n.type() < data.typeBless.length && data.typeBless[n.type()] > 0;
            rows.add(new String[]{WSLang.t("conquest.map.blessings"),
                    WSLang.t(rare ? "conquest.map.bless_better" : "conquest.map.bless_normal")});
            String b = bonusText(n.type(), bonus(n.type()));
            if (!b.isEmpty()) rows.add(new String[]{WSLang.t("conquest.map.bonus"), b});
        }
        if ((n.flags() & 1) != 0) rows.add(new String[]{WSLang.t("conquest.map.nemesis"), WSLang.t("conquest.map.nemesis_here")});

        String desc = n.type() >= 0 ? WSLang.t("conquest.typedesc." + TYPES[n.type()]) : WSLang.t("conquest.map.unknown_desc");
        float dsc = fscale("body", 14f * u);
        // The wrap width of 324 UI units is turned into the font's unscaled units by dividing by
        // the draw scale.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(styled(desc, "body"), (int) (X(324) / dsc));

        // La hauteur de la fiche ; en équipe, la barre des votants s'y ajoute.
        float yy = 96 + rows.size() * 30 + (lines.isEmpty() ? 0 : 6 + lines.size() * 18);
        // Height in UI units before X(): 4 rows and 3 description lines give 96 + 120 + 6 + 54 =
        // 276. Solo play adds 10 (286); a team adds 150 for the voter strip.
        float h = data.teamSize > 1 ? yy + 150f : yy + 10f;
        panel(g, "panel", x0, y0, w, X(h), 0.5f * u, col, 0.86f);
        icon(g, iconKey(n), x0 + X(18), y0 + X(20), X(30), col);
        text(g, typeName(n), "heading", 28f * u, x0 + X(60), y0 + X(16), col, false);
        String sub = subLine(n) + (n.theme().isEmpty() ? "" : "  \u00b7  " + WSLang.t("conquest.theme." + n.theme()));
        text(g, sub, "body", 14f * u, x0 + X(62), y0 + X(56), L.muted, false);
        sprite(g, "ui/separator.png", x0 + X(22), y0 + X(84), X(326), X(2.7f), col, 0.6f);
        for (int i = 0; i < rows.size(); i++) {
            float y = y0 + X(96 + i * 30);
            text(g, rows.get(i)[0], "body", 16f * u, x0 + X(24), y, L.muted, false);
            text(g, rows.get(i)[1], "body_bold", 16f * u, x0 + X(348) - textW(rows.get(i)[1], "body_bold", 16f * u), y, L.text, false);
        }
        float y = y0 + X(96 + rows.size() * 30 + 6);
        for (FormattedCharSequence line : lines) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x0 + X(24), y, 0);
            g.m_280168_().m_85841_(dsc, dsc, 1);
            g.m_280649_(f_96547_, line, 0, 0, 0xFF000000 | L.text, false);
            g.m_280168_().m_85849_();
            y += X(18);
        }
        if (data.teamSize > 1) {
            int voters = 0;
            for (ConquestPackets.VoteView v : data.votes) if (v.option() == n.id()) voters++;
            float vy = y0 + X(yy + 6);
            text(g, WSLang.t("conquest.map.votes", voters, data.teamSize), "body_bold", 14f * u, x0 + X(24), vy, L.muted, false);
            // Une bannière par votant, estompée s'il a voté ailleurs ; sa zone
            // écran est retenue pour l'infobulle.
            float bs = 0.5f * u;
            // Each voter gets at most 64 UI units; with 6 voters, 330/6 = 55 is used.
            float bstep = Math.min(X(64), X(330) / Math.max(1, data.votes.size()));
            for (int i = 0; i < data.votes.size(); i++) {
                ConquestPackets.VoteView v = data.votes.get(i);
                boolean mine = v.option() == n.id();
                float bx = x0 + X(24) + i * bstep, by = vy + X(16);
                int[] r = BannerArt.voter(g, v, bx, by, bs, BannerArt.time(pt), mine ? 1f : 0.35f);
                voteHits.add(new Object[]{r, v});
                // The name width is in font units: the spacing divided by the 12 px scale, minus
                // 4, and at least 20. The scale is floored at 0.5 so the divisor stays above zero.
                String nm = f_96547_.m_92834_(v.name(), (int) Math.max(20, bstep / Math.max(0.5f, fscale("body", 12f * u)) - 4));
                text(g, nm, "body", 12f * u, bx, r[3] + X(2), mine ? L.text : L.muted, false);
                // Voters who chose another option get a line naming it. Option -9 is skipped, and
                // any option with no node, cash included, shows the cash label.
                if (!mine && v.option() != -9) { // -9 : pas encore voté
                    ConquestPackets.NodeView o = node(v.option());
                    String where = o != null ? typeName(o) : WSLang.t("conquest.map.cash_short");
                    text(g, WSLang.t("banner.ui.vote.elsewhere", where), "body", 11f * u,
                            bx, r[3] + X(16), L.muted, false);
                }
            }
        }
    }

    private void drawVoteLine(GuiGraphics g) {
        String line;
        // Spectators get a fixed line, a solo player gets a hint, and a team gets the vote count,
        // the timer and each voter's choice.
        if (!data.canVote) {
            line = WSLang.t("conquest.map.spectator");
        } else if (data.teamSize <= 1) {
            line = WSLang.t("conquest.map.hint_solo");
        } else {
            int voted = 0;
            StringBuilder who = new StringBuilder();
            for (ConquestPackets.VoteView v : data.votes) {
                // -9 : pas encore voté ; -2 : encaisser
                if (v.option() != -9) voted++;
                // Each voter shows "…" until they vote, the cash label for -2, the type name of a
                // known node, or "?" for anything else.
                String opt = v.option() == -9 ? "\u2026"
                        : v.option() == -2 ? WSLang.t("conquest.map.cash_short")
                        : node(v.option()) != null ? typeName(node(v.option())) : "?";
                who.append(who.length() > 0 ? " \u00b7 " : "").append(v.name()).append(": ").append(opt);
            }
            line = WSLang.t("conquest.map.vote_line", voted, data.teamSize, data.seconds) + "  " + who;
        }
        text(g, line, "body", 14f * u, X(30), f_96544_ - X(70), L.text, true);
    }

    // =====================================================================
    // INTERACTION
    // =====================================================================

    private int pick(int mx, int my) {
        // Tags are tested first, so a click on a tag always wins over the islands.
        for (ConquestPackets.NodeView n : data.nodes) {
            int[] lb = labels.get(n.id());
            if (lb != null && mx >= lb[0] && mx <= lb[2] && my >= lb[1] && my <= lb[3]) return n.id();
        }
        int best = -1;
        // bd starts at 1, so only a cursor inside a node's ellipse counts. Where ellipses overlap,
        // the smallest normalised distance wins, and with <= a later node wins a tie.
        double bd = 1.0;
        float S = ms * k; // la zone de clic suit l'échelle de la carte
        for (ConquestPackets.NodeView n : data.nodes) {
            float[] p = pos(n);
            float f = boss(n) ? 1.6f : 1f;
            // The ellipse half-axes are 110 by 70 sprite units, times S, and times 1.6 for bosses.
            // With S = 0.6 they are 66 by 42 px, and a cursor 33 px right of the anchor gives d =
            // 0.25.
            double ex = (mx - sx(p[0])) / (110 * S * f);
            double ey = (my - sy(p[1])) / (70 * S * f);
            double d = ex * ex + ey * ey;
            if (d <= bd) {
                bd = d;
                best = n.id();
            }
        }
        return best;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Buttons are checked first, so a click on a button never reaches node picking.
        if (super.m_6375_(mx, my, button)) return true;
        // While the blessings panel is open, it consumes every click.
        if (showBless) return true; // le panneau avale les clics : rien ne traverse
        int id = pick((int) mx, (int) my);
        ConquestPackets.NodeView n = node(id);
        // Only available nodes can be selected; any other click is returned as unhandled.
        if (n == null || n.state() != 3) return false;
        long now = System.currentTimeMillis();
        // A double click is a second click on the node that is already selected, within 350 ms. It
        // keeps the selection and sends the vote in one step.
        boolean dbl = id == selected && now - lastClick < 350;
        selected = id;
        lastClick = now;
        // Selecting a node cancels a pending cash confirmation.
        confirmCash = false;
        refreshButtons();
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.2f));
        if (dbl) launchVote();
        return true;
    }

    // =====================================================================
    // LAYOUT
    // =====================================================================

    /** Tout ce qui se pose sur la carte : board, îles, rings, ponts, panneaux. */
    private static final class Layout {
        /** Une image dans son repère : l'{@code anchor} (px du sprite) est l'ancre du nœud. */
        record Sprite(String file, float w, float h, float ax, float ay) {
        }

        /**
         * bridge() matches from and to against a link's lanes, and the boss flags against its
         * ends. pax, pay and rax, ray are the plank and rune anchors, both placed on the source
         * node's position.
         */
        record Bridge(float from, float to, boolean fromBoss, boolean toBoss,
                      String plank, float pax, float pay, String runes, float rax, float ray) {
        }

        /**
         * These defaults stay in effect whenever layout.json, or one of its keys, cannot be read.
         */
        String board = "boards/sky.png";
        String clouds = "fx/clouds.png";
        String vignette = "fx/vignette.png";
        String halo = "fx/hover_halo.png";
        int boardW = 2400, boardH = 1350;
        float[] colVec = {391.21f, -85.108f}, zVec = {2.8813f, 6.5507f};
        float laneWidth = 96f, mapScale = 0.9f;

        final Map<String, Sprite> islands = new HashMap<>();
        Sprite ring = new Sprite("rings/ring.png", 272, 200, 136, 117.4f);
        Sprite ringLarge = new Sprite("rings/ring_large.png", 402, 288, 201, 160.2f);
        final List<Bridge> bridges = new ArrayList<>();
        /**
         * State name to colour, from state_colors. color() falls back to 0xE8E2D4 for a missing
         * name.
         */
        final Map<String, Integer> states = new HashMap<>();

        int border = 20, margin = 8;
        int ink = 0x0C0E1A, gold = 0xDEB868, teal = 0x46E6DC, text = 0xE8E2D4, muted = 0xA0A0B0;

        final Map<String, ResourceLocation> fonts = new HashMap<>();
        final Map<ResourceLocation, Float> fontSizes = new HashMap<>();
        final Map<String, int[]> sizes = new HashMap<>();

        /**
         * Keys are read in a fixed order inside one try. The first failure stops the reading, so
         * values read before it are kept and later ones keep their defaults. Font sizes are read
         * afterwards, for whatever fonts were loaded.
         */
        static Layout load() {
            Layout l = new Layout();
            try {
                JsonObject o = readJson(new ResourceLocation("torlavel", DIR + "layout.json"));
                JsonObject b = o.getAsJsonObject("board");
                l.board = b.get("file").getAsString();
                l.boardW = b.getAsJsonArray("size").get(0).getAsInt();
                l.boardH = b.getAsJsonArray("size").get(1).getAsInt();
                JsonObject pr = o.getAsJsonObject("projection");
                l.colVec = vec(pr.getAsJsonArray("col_vec"));
                l.zVec = vec(pr.getAsJsonArray("z_vec"));
                l.laneWidth = pr.get("lane_width").getAsFloat();
                l.mapScale = pr.get("default_map_scale").getAsFloat();
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("islands").entrySet()) {
                    JsonObject i = e.getValue().getAsJsonObject();
                    l.islands.put(e.getKey(), sprite(i));
                }
                JsonObject rings = o.getAsJsonObject("rings");
                l.ring = sprite(rings.getAsJsonObject("normal"));
                l.ringLarge = sprite(rings.getAsJsonObject("large"));
                for (JsonElement el : o.getAsJsonArray("bridges")) {
                    JsonObject br = el.getAsJsonObject();
                    JsonObject pl = br.getAsJsonObject("plank"), ru = br.getAsJsonObject("runes");
                    float[] pa = vec(pl.getAsJsonArray("anchor")), ra = vec(ru.getAsJsonArray("anchor"));
                    l.bridges.add(new Bridge(br.get("from_lane").getAsFloat(), br.get("to_lane").getAsFloat(),
                            br.get("from_boss").getAsBoolean(), br.get("to_boss").getAsBoolean(),
                            pl.get("file").getAsString(), pa[0], pa[1], ru.get("file").getAsString(), ra[0], ra[1]));
                }
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("state_colors").entrySet()) {
                    l.states.put(e.getKey(), hex(e.getValue().getAsString()));
                }
                JsonObject ui = o.getAsJsonObject("ui");
                l.border = ui.get("nine_slice_border").getAsInt();
                l.margin = ui.get("outer_margin").getAsInt();
                l.ink = hex(ui.get("ink").getAsString());
                l.gold = hex(ui.get("gold").getAsString());
                l.teal = hex(ui.get("teal").getAsString());
                l.text = hex(ui.get("text").getAsString());
                l.muted = hex(ui.get("muted").getAsString());
                JsonObject fx = o.getAsJsonObject("fx");
                l.clouds = fx.get("clouds").getAsString();
                l.vignette = fx.get("vignette").getAsString();
                l.halo = fx.get("hover_halo").getAsString();
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("fonts").entrySet()) {
                    l.fonts.put(e.getKey(), new ResourceLocation(e.getValue().getAsString()));
                }
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Conquête] layout.json de la carte illisible : {}", e.toString());
            }
            for (ResourceLocation f : l.fonts.values()) {
                float size = 8f;
                try {
                    JsonObject fo = readJson(new ResourceLocation(f.m_135827_(), "font/" + f.m_135815_() + ".json"));
                    for (JsonElement p : fo.getAsJsonArray("providers")) {
                        JsonObject po = p.getAsJsonObject();
                        // The first ttf provider that declares a size sets it. Fonts with no such
                        // provider, or with an unreadable file, keep 8.
                        if ("ttf".equals(po.get("type").getAsString()) && po.has("size")) {
                            size = po.get("size").getAsFloat();
                            break;
                        }
                    }
                } catch (Exception ignored) {
                    // Fichier de police illisible : taille par défaut.
                }
                l.fontSizes.put(f, size);
            }
            return l;
        }

        private static Sprite sprite(JsonObject o) {
            float[] s = vec(o.getAsJsonArray("size")), a = vec(o.getAsJsonArray("anchor"));
            return new Sprite(o.get("file").getAsString(), s[0], s[1], a[0], a[1]);
        }

        private static JsonObject readJson(ResourceLocation rl) throws Exception {
            // A missing resource makes orElseThrow throw, and every caller catches that.
            Resource res = Minecraft.m_91087_().m_91098_().m_213713_(rl).orElseThrow();
            try (Reader r = res.m_215508_()) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        }

        private static float[] vec(JsonArray a) {
            return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat()};
        }

        private static int hex(String s) {
            // "#DEB868" gives 0xDEB868. Masking to 24 bits drops the alpha byte of an eight-digit
            // value.
            return Integer.parseInt(s.replace("#", ""), 16) & 0xFFFFFF;
        }

        int color(String state) {
            return states.getOrDefault(state, 0xE8E2D4);
        }

        Sprite island(String key) {
            Sprite s = islands.get(key);
            // An unknown key falls back to the layout's "unknown" island, then to a built-in
            // sprite.
            return s != null ? s : islands.getOrDefault("unknown", new Sprite("islands/unknown.png", 273, 249, 129, 134.4f));
        }

        /** La passerelle la plus proche des voies du lien ; un écart de boss coûte 9. */
        Bridge bridge(float la, float lb, boolean ba, boolean bb) {
            Bridge best = null;
            float bd = Float.MAX_VALUE;
            for (Bridge e : bridges) {
                // The score is the sum of the two lane gaps, plus 9 for each boss-flag mismatch.
                // Example, for a link from lane 0 to lane 1 without bosses: bridge (0, 1, no, no)
                // scores 0 and (0, 1, no, yes) scores 9. The strict < keeps the first bridge on a
                // tie. The result is null only when no bridges were loaded.
                float d = Math.abs(e.from - la) + Math.abs(e.to - lb)
                        + (e.fromBoss != ba ? 9 : 0) + (e.toBoss != bb ? 9 : 0);
                if (d < bd) {
                    bd = d;
                    best = e;
                }
            }
            return best;
        }

        /** La police de la ressource ; le défaut si elle n'est pas fournie. */
        ResourceLocation font(String key) {
            return fonts.getOrDefault(key, new ResourceLocation("minecraft", "default"));
        }

        /** La taille déclarée par la police TTF (8 par défaut). */
        float fontSize(String key) {
            return fontSizes.getOrDefault(font(key), 8f);
        }

        /** Les dimensions réelles d'un PNG (l'en-tête suffit, 1 px par défaut). */
        int[] size(String path) {
            // Results are cached per path, including the 1 by 1 fallback, so a failed read is
            // never retried.
            return sizes.computeIfAbsent(path, p -> {
                try {
                    Resource res = Minecraft.m_91087_().m_91098_()
                            .m_213713_(tex(p)).orElseThrow();
                    try (InputStream in = res.m_215507_()) {
                        // A PNG starts with an 8-byte signature, then the IHDR chunk's length and
                        // type (8 bytes), then a big-endian width and height in bytes 16 to 23. A
                        // shorter stream makes the indexing throw, and the fallback is used.
                        byte[] h = in.readNBytes(24); // signature(8) + IHDR len/nom(8) + largeur + hauteur
                        int w = ((h[16] & 255) << 24) | ((h[17] & 255) << 16) | ((h[18] & 255) << 8) | (h[19] & 255);
                        int hh = ((h[20] & 255) << 24) | ((h[21] & 255) << 16) | ((h[22] & 255) << 8) | (h[23] & 255);
                        return new int[]{w, hh};
                    }
                } catch (Exception e) {
                    return new int[]{1, 1};
                }
            });
        }
    }
}

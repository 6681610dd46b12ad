/*
 * Shows one stored run record, received in a packet, as a read-only panel: a header with date,
 * outcome and stats, a strip of isle tiles, a scrollable list of timestamped events and an awards
 * column. Setup sizes and centres the panel, adds a close button and older/newer buttons that ask
 * the server for a neighbouring record index, and pre-wraps every event into display lines. Each
 * frame the drawing code reads the same tag, clamps both scroll offsets before using them, and
 * draws the isle tooltip last. The wheel handler only moves the offsets, so out-of-range values
 * are corrected on the next frame.
 */
package com.torlavel.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.torlavel.horde.endless.Endless;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ChroniclePacket;
import com.torlavel.network.NetworkHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ChronicleScreen extends Screen {

    private static final int GOLD = 0xFFE8C34A;
    private static final int RED = 0xFFFF6A6A;
    private static final int TEXT = 0xFFE6E6EE;
    private static final int MUTED = 0xFF9AA0B0;
    private static final int PANEL = 0xE0141018;
    private static final int EDGE = 0xFF5A4A2A;

    /**
     * Isle tile side, gap between tiles and awards column width, in pixels; one isle takes 28 px,
     * so a 560-wide panel fits 540 / 28 = 19 tiles.
     */
    private static final int ISLE = 22, ISLE_GAP = 6, AWARDS_W = 180;

    private final CompoundTag data;
    /**
     * The older button sends index + 1 and the newer button sends index - 1, and newer is offered
     * only when index > 0, so index 0 is the newest record.
     */
    private final int index, count;
    /**
     * scroll is the first visible event line and isleScroll the first visible isle; the wheel can
     * push either out of range, and the drawing code clamps them.
     */
    private int left, top, w, h, scroll, isleScroll;

    /**
     * Each entry pairs a time stamp (null on continuation lines) with one wrapped text line;
     * lineIcons runs in parallel at the same indexes and holds "" where no icon is drawn.
     */
    private final List<FormattedCharSequence[]> lines = new ArrayList<>();
    private final List<String> lineIcons = new ArrayList<>();

    private ChronicleScreen(ChroniclePacket p) {
        super(Component.m_237113_(WSLang.t("chronicle.title")));
        this.data = p.data;
        this.index = p.index;
        this.count = p.count;
    }

    public static void open(ChroniclePacket p) { Minecraft.m_91087_().m_91152_(new ChronicleScreen(p)); }

    @Override public boolean m_7043_() { return false; }

    @Override
    protected void m_7856_() {
        m_169413_();
        // The panel is at most 560 by 350 but keeps an 8 px margin on small windows, e.g. a
        // 400-wide window gives w = 384 and left = 8.
        w = Math.min(560, f_96543_ - 16);
        h = Math.min(350, f_96544_ - 16);
        left = (f_96543_ - w) / 2;
        top = (f_96544_ - h) / 2;

        m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.fermer")), b -> m_7379_())
                .m_252987_(left + w - 66, top + 6, 60, 16).m_253136_());
        // Offered only when an older record exists: with count 3, index 2 gets no older button.
        if (index + 1 < count)
            m_142416_(Button.m_253074_(Component.m_237113_("◀"), b ->
                            NetworkHandler.CHANNEL.sendToServer(new ChroniclePacket.Request(index + 1)))
                    .m_257505_(Tooltip.m_257550_(Component.m_237113_(WSLang.t("chronicle.older")))).m_252987_(left + w - 112, top + 6, 20, 16).m_253136_());
        if (index > 0)
            m_142416_(Button.m_253074_(Component.m_237113_("▶"), b ->
                            NetworkHandler.CHANNEL.sendToServer(new ChroniclePacket.Request(index - 1)))
                    .m_257505_(Tooltip.m_257550_(Component.m_237113_(WSLang.t("chronicle.newer")))).m_252987_(left + w - 90, top + 6, 20, 16).m_253136_());

        // Rebuilt on every setup because the wrap width depends on the current panel width.
        lines.clear(); lineIcons.clear();
        // Text starts 44 px into the facts area; with w = 560, factsW is 350 and text wraps at 292
        // px.
        int textW = factsW() - 58;
        for (Tag t : data.m_128437_("events", 10)) {
            CompoundTag e = (CompoundTag) t;
            ListTag a = e.m_128437_("args", 8);
            Object[] args = new Object[a.size()];
            for (int i = 0; i < a.size(); i++) args[i] = a.m_128778_(i);
            String msg = WSLang.t(e.m_128461_("key"), args);
            long sec = e.m_128454_("t");
            // The event time "t" is in seconds, so 125 becomes "2:05".
            String stamp = String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
            var wrapped = f_96547_.m_92923_(Component.m_237113_(msg), textW);
            for (int i = 0; i < wrapped.size(); i++) {
                // Only the first wrapped line of an event carries the stamp and the icon key.
                lines.add(new FormattedCharSequence[]{ i == 0 ? Component.m_237113_(stamp).m_7532_() : null, wrapped.get(i) });
                lineIcons.add(i == 0 ? e.m_128461_("icon") : "");
            }
        }
    }

    private int factsW() { return w - AWARDS_W - 30; }
    private int factsTop() { return top + 128; }
    /**
     * Rows of 12 px from the facts top to 12 px above the bottom edge, never below 1; h = 350
     * gives (350 - 12 - 128) / 12 = 17 rows.
     */
    private int visibleLines() { return Math.max(1, (top + h - 12 - factsTop()) / 12); }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        g.m_280509_(left, top, left + w, top + h, PANEL);
        g.m_280637_(left, top, w, h, EDGE);
        boolean cashed = data.m_128471_("cashed");

        g.m_280056_(f_96547_, WSLang.t("chronicle.title"), left + 10, top + 9, GOLD, true);
        // "date" is read as epoch milliseconds and formatted in the default time zone.
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(data.m_128454_("date")));
        g.m_280056_(f_96547_, date, left + 10, top + 21, MUTED, false);
        String res = WSLang.t(cashed ? "chronicle.cashed" : "chronicle.fallen");
        // The outcome sits 10 px after the measured width of the date string.
        g.m_280056_(f_96547_, res, left + 10 + f_96547_.m_92895_(date) + 10, top + 21, cashed ? GOLD : RED, true);

        long ticks = data.m_128454_("ticks");
        String time = Endless.formatTime(ticks);
        String head = WSLang.t("chronicle.head", data.m_128451_("conquered"), data.m_128451_("maxN"),
                time, WSLang.t("difficulty." + data.m_128461_("difficulty")), data.m_128451_("myPr"));
        g.m_280056_(f_96547_, head, left + 10, top + 35, TEXT, false);

        StringBuilder team = new StringBuilder();
        for (Tag t : data.m_128437_("team", 10)) {
            CompoundTag pl = (CompoundTag) t;
            if (team.length() > 0) team.append("  ·  ");
            team.append(pl.m_128461_("name"));
            if (pl.m_128441_("banner"))
                team.append(" (").append(WSLang.t("conquest.banner." + pl.m_128461_("banner"))).append(")");
        }
        // Names are joined with separators and cut to the panel's inner width.
        g.m_280056_(f_96547_, f_96547_.m_92834_(team.toString(), w - 20), left + 10, top + 47, MUTED, false);

        g.m_280056_(f_96547_, WSLang.t("chronicle.journey"), left + 10, top + 62, GOLD, false);
        // The hovered isle's text is kept and drawn at the end so the tooltip lies above the
        // buttons.
        String hover = drawIsles(g, mx, my);

        int fx = left + 10, fy = factsTop();
        g.m_280056_(f_96547_, WSLang.t("chronicle.facts"), fx, fy - 12, GOLD, false);
        int vis = visibleLines();
        // Clamp before use: 40 lines with 17 visible allow offsets 0 to 23.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - vis)));
        if (lines.isEmpty())
            g.m_280056_(f_96547_, WSLang.t("chronicle.no_facts"), fx + 4, fy, MUTED, false);
        for (int i = 0; i < vis && scroll + i < lines.size(); i++) {
            FormattedCharSequence[] ln = lines.get(scroll + i);
            int ly = fy + i * 12;
            String icon = lineIcons.get(scroll + i);
            if (ln[0] != null) g.m_280649_(f_96547_, ln[0], fx, ly, MUTED, false);
            if (!icon.isEmpty()) icon(g, icon, fx + 30, ly - 1, 10, 0xFFFFFF);
            g.m_280649_(f_96547_, ln[1], fx + 44, ly, TEXT, false);
        }
        // Range indicator appears only on overflow; at offset 23 of 40 lines it reads "24–40 /
        // 40".
        if (lines.size() > vis)
            g.m_280056_(f_96547_, (scroll + 1) + "–" + Math.min(lines.size(), scroll + vis) + " / " + lines.size(),
                    fx + factsW() - 60, fy - 12, MUTED, false);

        drawAwards(g, left + w - AWARDS_W - 10, fy - 12);

        // Buttons are drawn after the panel so they stay on top of it.
        super.m_88315_(g, mx, my, pt);
        if (hover != null)
            g.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(hover), 220), mx, my);
    }

    private String drawIsles(GuiGraphics g, int mx, int my) {
        ListTag isles = data.m_128437_("isles", 10);
        int x0 = left + 10, y0 = top + 74;
        int avail = w - 20;
        int room = avail / (ISLE + ISLE_GAP);
        // Clamped the same way as the event list, so the last isles fill the strip.
        isleScroll = Math.max(0, Math.min(isleScroll, Math.max(0, isles.size() - room)));
        String hover = null;
        for (int i = 0; i < room && isleScroll + i < isles.size(); i++) {
            CompoundTag it = isles.m_128728_(isleScroll + i);
            int x = x0 + i * (ISLE + ISLE_GAP);
            int dot = themeColor(it.m_128461_("theme"));
            // themeColor returns plain RGB, so full alpha is forced for the one-pixel border.
            g.m_280509_(x - 1, y0 - 1, x + ISLE + 1, y0 + ISLE + 1, 0xFF000000 | dot);
            g.m_280509_(x, y0, x + ISLE, y0 + ISLE, 0xFF201A26);
            icon(g, it.m_128461_("type"), x + 3, y0 + 3, 16, it.m_128441_("boss") ? 0xFFE27A : 0xE6E6EE);
            // Connector drawn only when a next isle exists and falls inside the visible strip.
            if (i + isleScroll + 1 < isles.size() && i + 1 < room)
                g.m_280509_(x + ISLE + 1, y0 + 11, x + ISLE + ISLE_GAP - 1, y0 + 12, 0xFF6A6070);
            if (it.m_128451_("n") > 0)
                g.m_280137_(f_96547_, String.valueOf(it.m_128451_("n")), x + ISLE / 2, y0 + ISLE + 3, MUTED);
            // Half-open bounds, so a pointer on the gap hovers no tile.
            if (mx >= x && mx < x + ISLE && my >= y0 && my < y0 + ISLE) {
                StringBuilder sb = new StringBuilder(WSLang.t("conquest.type." + it.m_128461_("type")));
                if (it.m_128451_("n") > 0) sb.append(" · ").append(WSLang.t("chronicle.fortress_n", it.m_128451_("n")));
                if (!it.m_128461_("theme").isEmpty()) sb.append("\n").append(WSLang.t("conquest.theme." + it.m_128461_("theme")));
                if (it.m_128441_("boss")) sb.append("\n").append(WSLang.t("chronicle.isle_boss", it.m_128461_("boss")));
                hover = sb.toString();
            }
        }
        // Hint shows only when isles overflow; they are scrolled with the wheel over the strip.
        if (isles.size() > room)
            g.m_280056_(f_96547_, "◀ ▶", left + w - 40, top + 62, MUTED, false);
        return hover;
    }

    private void drawAwards(GuiGraphics g, int x, int y) {
        g.m_280056_(f_96547_, WSLang.t("chronicle.awards"), x, y, GOLD, false);
        ListTag team = data.m_128437_("team", 10);
        int ay = y + 14;
        // With zero or one player, personal counts are shown instead of awards; an empty list uses
        // an empty tag, so every count reads 0.
        if (team.size() <= 1) {
            CompoundTag me = team.isEmpty() ? new CompoundTag() : team.m_128728_(0);
            for (String[] a : new String[][]{
                    {"combat", "chronicle.me.kills", String.valueOf(me.m_128451_("kills"))},
                    {"threat", "chronicle.me.elites", String.valueOf(me.m_128451_("elites"))},
                    {"life", "chronicle.me.deaths", String.valueOf(me.m_128451_("deaths"))},
                    {"loot", "chronicle.me.seals", String.valueOf(me.m_128451_("seals"))}})
                ay = row(g, x, ay, a[0], WSLang.t(a[1]), a[2]);
        } else {
            ay = award(g, x, ay, "combat", "chronicle.aw.kills", team, "kills");
            ay = award(g, x, ay, "life", "chronicle.aw.deaths", team, "deaths");
            ay = award(g, x, ay, "loot", "chronicle.aw.seals", team, "seals");
        }
        // The nemesis row is added only when the record names one.
        String nemesis = data.m_128461_("nemesisKiller");
        if (!nemesis.isEmpty())
            row(g, x, ay, "nemesis", WSLang.t("chronicle.aw.nemesis"), nemesis);
    }

    /**
     * Strict comparison keeps the first player on ties; if nobody scores above 0 the value shows
     * "-".
     */
    private int award(GuiGraphics g, int x, int y, String icon, String key, ListTag team, String field) {
        String name = "-"; int best = 0;
        for (Tag t : team) {
            CompoundTag p = (CompoundTag) t;
            if (p.m_128451_(field) > best) { best = p.m_128451_(field); name = p.m_128461_("name"); }
        }
        return row(g, x, y, icon, WSLang.t(key), best > 0 ? name + " (" + best + ")" : "-");
    }

    /**
     * Draws the label and value on two lines, each trimmed to the column, and returns the y for
     * the next row, 26 px lower.
     */
    private int row(GuiGraphics g, int x, int y, String icon, String label, String value) {
        icon(g, icon, x, y, 10, 0xB4C8D2);
        g.m_280056_(f_96547_, f_96547_.m_92834_(label, AWARDS_W - 14), x + 14, y + 1, MUTED, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(value, AWARDS_W - 14), x + 14, y + 12, TEXT, false);
        return y + 26;
    }

    /**
     * Unknown or empty themes fall back to the default tint.
     */
    private static int themeColor(String theme) {
        return switch (theme) {
            case "desert" -> 0xE0C27A;
            case "frost" -> 0x9AD8F0;
            case "ruins" -> 0x6FA85A;
            case "nether" -> 0xC0392B;
            case "stone" -> 0x9A9A9A;
            case "rift" -> 0xA060E0;
            default -> 0x6A6070;
        };
    }

    /**
     * The icon path is built from the key, the 32x32 texture is scaled to size, and the shader
     * colour is reset to white afterwards so later draws are not tinted.
     */
    private static void icon(GuiGraphics g, String key, int x, int y, int size, int rgb) {
        ResourceLocation rl = new ResourceLocation("torlavel", "textures/gui/conquest/icons/" + key + ".png");
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, 1f);
        g.m_280411_(rl, x, y, size, size, 0, 0, 32, 32, 32, 32);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The band from top + 70 to top + 110 covers the isle strip (tiles at top + 74 plus their
        // numbers); there the wheel moves one isle per notch, elsewhere three event lines, and
        // wheel-up lowers the offset.
        if (my >= top + 70 && my < top + 110)
            isleScroll -= (int) Math.signum(delta);
        else
            scroll -= (int) Math.signum(delta) * 3;
        // Always reports the wheel event as handled.
        return true;
    }
}

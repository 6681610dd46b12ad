/*
 * Client screen built from a StatsPackets.Data snapshot: a left column of fixed stat rows and a
 * right column of achievement rows with progress text, scrolled by the mouse wheel. Layout fields
 * are recomputed in m_7856_ and every list helper derives from them, so drawing and scrolling rely
 * on it having run. Completed ids are copied once in the constructor and drive the row tint, the
 * progress text and the header count. One button calls m_7379_, the other sends
 * ChroniclePacket.Request(0) to the server.
 */
package com.torlavel.client;

import com.torlavel.horde.stats.Achievements;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ChroniclePacket;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.StatsPackets;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Écran des statistiques : stats du joueur à gauche, liste des succès
 * à droite (scroll, progression).
 */
@OnlyIn(Dist.CLIENT)
public class StatsScreen extends Screen {

    /**
     * Array order is the display order of the left column; each key is both the stats map key and
     * the suffix of its stats.* translation.
     */
    private static final String[] KEYS = {"hordes_started", "hordes_won", "distinct_hordes",
            "waves_cleared", "monsters_killed", "bosses_killed", "deaths", "playtime_ticks",
            "bossrush_wins", "daily_wins", "daily_best_streak", "endless_best_wave", "invasions_won"};
    private static final int ROW_H = 26;

    private final StatsPackets.Data data;
    /**
     * Duplicate ids in data.done collapse here, so the header counts distinct completed ids.
     */
    private final Set<String> done = new HashSet<>();
    private int left;
    private int top;
    private int panelW;
    private int panelH;
    private int scroll = 0;

    public StatsScreen(StatsPackets.Data data) {
        super(Component.m_237113_(WSLang.t("stats.title")));
        this.data = data;
        done.addAll(data.done);
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        // The panel is at most 480×320, keeps an 8-pixel margin on each side in smaller windows,
        // and is centred.
        panelW = Math.min(480, this.f_96543_ - 16);
        panelH = Math.min(320, this.f_96544_ - 16);
        left = (this.f_96543_ - panelW) / 2;
        top = (this.f_96544_ - panelH) / 2;
        // A resize can change visibleRows and so shrink maxScroll; clamping keeps the list from
        // starting past its last full page.
        scroll = Math.min(scroll, maxScroll());
        this.m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.fermer")), b -> this.m_7379_())
                .m_252987_(left + panelW - 66, top + 5, 60, 16).m_253136_());
        // Chronique : demande au serveur.
        this.m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("chronicle.button")),
                        b -> NetworkHandler.CHANNEL.sendToServer(new ChroniclePacket.Request(0)))
                .m_252987_(left + panelW - 172, top + 5, 100, 16).m_253136_());
    }

    private int listX() { return left + 190; }

    private int listTop() { return top + 44; }

    private int listW() { return panelW - 190 - 16; }

    /**
     * Rows that fit between the list top and 8 px above the panel bottom, at least 1; e.g. panelH
     * 320 gives (312 - 44) / 26 = 10.
     */
    private int visibleRows() { return Math.max(1, ((top + panelH - 8) - listTop()) / ROW_H); }

    private int maxScroll() { return Math.max(0, Achievements.ALL.size() - visibleRows()); }

    private long stat(String key) { return data.stats.getOrDefault(key, 0L); }

    private String shown(String key) {
        long v = stat(key);
        if (key.equals("playtime_ticks")) {
            // 1200 ticks per minute, e.g. 90000 ticks gives 75 min, shown as "1 h 15 min".
            long min = v / 1200L;
            return (min / 60) + " h " + String.format("%02d", min % 60) + " min";
        }
        // Other values use %,d grouping with commas turned into spaces, e.g. 1234567 becomes "1
        // 234 567" where the locale groups with commas.
        return String.format("%,d", v).replace(',', ' ');
    }

    private String progress(Achievements.Def d) {
        if (done.contains(d.id())) return "§a✔";
        // Progress is capped at the threshold so it never exceeds it; playtime is shown in whole
        // hours of 72000 ticks, rounded down.
        long v = Math.min(stat(d.stat()), d.threshold());
        if (d.stat().equals("playtime_ticks")) {
            return "§7" + (v / 72000L) + "/" + (d.threshold() / 72000L) + " h";
        }
        return "§7" + String.format("%,d", v).replace(',', ' ') + "/"
                + String.format("%,d", d.threshold()).replace(',', ' ');
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280509_(left, top, left + panelW, top + panelH, 0xF0141018);
        g.m_280509_(left, top, left + panelW, top + 2, 0xFFF59E0B); // bordure dorée
        g.m_280488_(this.f_96547_, "§6§l📊 " + WSLang.t("stats.title"), left + 8, top + 9, -1);

        // Colonne gauche : Vos stats
        int y = top + 30;
        g.m_280488_(this.f_96547_, "§e§l" + WSLang.t("stats.section_stats"), left + 10, y, -1);
        y += 14;
        for (String k : KEYS) {
            g.m_280488_(this.f_96547_, "§7" + WSLang.t("stats." + k), left + 10, y, -1);
            String v = "§f" + shown(k);
            g.m_280488_(this.f_96547_, v, left + 178 - this.f_96547_.m_92895_(v), y, -1);
            y += 13;
        }
        g.m_280509_(left + 184, top + 28, left + 185, top + panelH - 8, 0x55FFFFFF); // séparateur

        // Colonne droite : Succès (scroll)
        int total = Achievements.ALL.size();
        g.m_280488_(this.f_96547_, "§e§l" + WSLang.t("stats.section_ach", done.size(), total), listX(), top + 30, -1);
        int vis = visibleRows();
        g.m_280588_(listX(), listTop(), listX() + listW() + 4, listTop() + vis * ROW_H);
        // Draws at most vis rows starting at index scroll, stopping early at the end of the list.
        for (int i = 0; i < vis && i + scroll < total; i++) {
            Achievements.Def d = Achievements.ALL.get(i + scroll);
            int ry = listTop() + i * ROW_H;
            boolean ok = done.contains(d.id());
            g.m_280509_(listX(), ry, listX() + listW(), ry + ROW_H - 2,
                    ok ? 0x4422AA44 : 0x22FFFFFF);
            ItemStack icon = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(d.icon())));
            g.m_280480_(icon, listX() + 4, ry + 3);
            String title = Component.m_237115_("advancement.torlavel." + d.id() + ".title").getString();
            String desc = Component.m_237115_("advancement.torlavel." + d.id() + ".desc").getString();
            // Descriptions wider than listW - 80 are cut to listW - 86 plus an ellipsis, leaving
            // room on the right for the progress text.
            if (this.f_96547_.m_92895_(desc) > listW() - 80) {
                desc = this.f_96547_.m_92834_(desc, listW() - 86) + "…";
            }
            g.m_280488_(this.f_96547_, (ok ? "§a" : "§f") + title, listX() + 26, ry + 3, -1);
            g.m_280488_(this.f_96547_, "§8" + desc, listX() + 26, ry + 14, -1);
            String pr = progress(d);
            g.m_280488_(this.f_96547_, pr, listX() + listW() - 4 - this.f_96547_.m_92895_(pr), ry + 8, -1);
        }
        g.m_280618_();
        // Barre de scroll
        if (maxScroll() > 0) {
            int trackH = vis * ROW_H;
            // Bar height follows the visible share, at least 12 px; e.g. vis 10, total 40 and
            // trackH 260 give 65, and barY moves over the remaining 195 px as scroll goes from 0
            // to 30; the block only runs when maxScroll is above 0, so the division is safe.
            int barH = Math.max(12, trackH * vis / total);
            int barY = listTop() + (trackH - barH) * scroll / maxScroll();
            int bx = left + panelW - 8;
            g.m_280509_(bx, listTop(), bx + 3, listTop() + trackH, 0x33FFFFFF);
            g.m_280509_(bx, barY, bx + 3, barY + barH, 0xFFF59E0B);
        }
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Moves one row per wheel event whatever the delta size, direction taken from its sign,
        // clamped to 0..maxScroll; the event is always reported as handled.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public boolean m_7043_() { return false; }
}

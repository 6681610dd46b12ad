package com.torlavel.horde.renaissance;

import com.torlavel.horde.conquest.ConquestBanner;
import com.torlavel.horde.conquest.ConquestProfile;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Prestige titles — a player's earned ranks (Heritage, Rift, Conquest) as
 * titles they can display.
 *
 * <p>A title is a string token: {@code heritage.N}, {@code rift.N},
 * {@code master.<bannerId>} (Conquest Lv.10), {@code renown.<bannerId>}
 * (Conquest ★4). Each player unlocks several at once; one is <b>chosen</b> and
 * shown as a prefix {@code [Title]}.
 *
 * <p>The choice defaults to automatic (highest Heritage + Rift) and can be
 * pinned to any unlocked title or cleared entirely.
 */
public final class PlayerTitles {

    /** Sentinel for the default rule (highest Heritage + Rift). */
    public static final String AUTO = "";

    /** Sentinel for "no title displayed". */
    public static final String NONE = "none";

    private static final String KEY = "title_choice";

    private PlayerTitles() {}

    /** Every title {@code player} has unlocked. */
    public static List<String> unlocked(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        // Ranks are listed cumulatively, so Heritage rank 3 unlocks heritage.1, heritage.2 and
        // heritage.3.
        for (int r = 1; r <= Heritage.rank(player); r++) out.add("heritage." + r);
        for (int l = 1; l <= RiftLegacy.best(player); l++) out.add("rift." + l);
        for (ConquestBanner banner : ConquestBanner.values()) {
            int xp = ConquestProfile.xp(player, banner);
            // One banner can grant both its master and renown titles.
            if (ConquestProfile.levelFor(xp) >= 10) out.add("master." + banner.id);
            if (ConquestProfile.starsFor(xp) >= 4)  out.add("renown." + banner.id);
        }
        return out;
    }

    /** The raw stored choice ({@link #AUTO}, {@link #NONE}, or a title token). */
    public static String chosen(ServerPlayer player) {
        return Heritage.data(player).m_128461_(KEY);
    }

    /** Pin {@code id} as the displayed title, if the player has earned it. */
    public static void choose(ServerPlayer player, String id) {
        if (id == null) id = AUTO;
        // AUTO and NONE are always accepted; any other token must be unlocked right now, or the
        // call silently leaves the stored choice unchanged.
        if (!id.equals(AUTO) && !id.equals(NONE) && !unlocked(player).contains(id)) return;
        Heritage.data(player).m_128359_(KEY, id);
        // Both names are refreshed so the new prefix shows at once in chat and the tab list.
        player.refreshDisplayName();
        player.refreshTabListName();
    }

    /** Localized display text for a title token. */
    public static String text(String id) {
        if (id == null || id.isEmpty()) return WSLang.t("title.auto");
        if (id.equals(NONE)) return WSLang.t("title.none");
        int dot = id.indexOf('.');
        // A token without a dot is shown unchanged.
        if (dot < 0) return id;
        String kind = id.substring(0, dot);
        String arg  = id.substring(dot + 1);
        return switch (kind) {
            // Heritage ranks below 1 are clamped to 1; rift levels are passed through unclamped.
            case "heritage" -> WSLang.t(Heritage.titleKey(Math.max(1, parse(arg))));
            case "rift"     -> WSLang.t(RiftLegacy.titleKey(parse(arg)));
            case "master", "renown" -> WSLang.t("conquest.title." + kind,
                    WSLang.t("conquest.banner." + ConquestBanner.byId(arg).id));
            default -> id;
        };
    }

    /** Chat colour code per title. */
    public static String color(String id) {
        if (id == null || id.startsWith("master")) return "§6";
        if (id.startsWith("renown"))  return "§e";
        if (id.startsWith("heritage")) {
            int rank = parse(id.substring(id.indexOf('.') + 1));
            // Every rank above 5 shares the rank-5 colour.
            return switch (Math.min(5, rank)) {
                case 1 -> "§e"; case 2 -> "§6"; case 3 -> "§c"; case 4 -> "§d";
                default -> "§b";
            };
        }
        if (id.startsWith("rift")) {
            int lvl = parse(id.substring(id.indexOf('.') + 1));
            // Level 3 and above is §c, 2 is §d, and anything lower is §5.
            return lvl >= 3 ? "§c" : lvl == 2 ? "§d" : "§5";
        }
        return "§f";
    }

    private static int parse(String s) {
        // A non-numeric suffix counts as 1, so "heritage.x" reads as rank 1.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 1; }
    }

    /**
     * The display-name prefix for {@code p} — one {@code "[Title] "} or blank.
     * Defaults to the highest Heritage + Rift; an explicit choice overrides it
     * (and never falls back to another title if the chosen one can't be shown).
     */
    public static String prefix(Player p) {
        // Only server-side players carry stored titles; any other player gets no prefix.
        if (!(p instanceof ServerPlayer sp)) return "";
        String choice = chosen(sp);
        if (choice.equals(NONE)) return "";
        if (choice.equals(AUTO)) {
            int rank = Heritage.rank(sp);
            String heritage = rank > 0
                    ? color("heritage." + rank) + "[" + text("heritage." + rank) + "] §r"
                    : "";
            return heritage + RiftLegacy.titlePrefix(sp);
        }
        // A specific title — show it only if the player actually has it.
        if (!unlocked(sp).contains(choice)) return "";
        return color(choice) + "[" + text(choice) + "] §r";
    }
}

package com.torlavel.horde.mutator;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.StringJoiner;

/**
 * Mutateurs de partie : chacun durcit le combat et augmente les récompenses.
 * {@code id} sert aux sauvegardes et aux clés de lang {@code mutator.<id>}.
 */
public enum Mutator {
    /** Unités plus rapides. */
    FRENZY("frenzy", "§e⚡", 0.15),
    /** Unités cuirassées (armure + robustesse). */
    ARMORED("armored", "§7🛡", 0.15),
    /** Unités plus coriaces et qui frappent plus fort. */
    BRUTES("brutes", "§6💪", 0.20),
    /** Unités blessées (moins de la moitié de leurs PV) frappent bien plus fort. */
    ENRAGED("enraged", "§c🔥", 0.15),
    /** Les coups des unités empoisonnent. */
    VENOMOUS("venomous", "§2☠", 0.10),
    /** Les unités explosent à leur mort. */
    VOLATILE("volatile", "§4✹", 0.15),
    /** Les joueurs encaissent plus de dégâts des unités. */
    FRAGILE("fragile", "§d💔", 0.20),
    /** La nuit ne finit plus. */
    ETERNAL_NIGHT("eternal_night", "§8☾", 0.10);

    public final String id;
    public final String icon;
    /** Part de récompense en plus (0,15 = +15 %). */
    public final double reward;

    Mutator(String id, String icon, double reward) {
        this.id = id;
        this.icon = icon;
        this.reward = reward;
    }

    /** Par id ou nom, sans casse ; null si inconnu. */
    private static Mutator byId(String s) {
        if (s == null) return null;
        String k = s.trim().toLowerCase(Locale.ROOT);
        for (Mutator m : values()) if (m.id.equals(k) || m.name().toLowerCase(Locale.ROOT).equals(k)) return m;
        return null;
    }

    /** Ids séparés par des virgules ({@code ""} pour aucun) ; relu par {@link #parse}. */
    public static String join(Collection<Mutator> ms) {
        StringJoiner j = new StringJoiner(",");
        if (ms != null) for (Mutator m : values()) if (ms.contains(m)) j.add(m.id);
        return j.toString();
    }

    /** Liste d'ids (virgules, points-virgules ou espaces) ; les inconnus sont ignorés. */
    public static EnumSet<Mutator> parse(String s) {
        EnumSet<Mutator> out = EnumSet.noneOf(Mutator.class);
        if (s == null || s.isBlank()) return out;
        for (String part : s.split("[,;\\s]+")) {
            Mutator m = byId(part);
            if (m != null) out.add(m);
        }
        return out;
    }
}

package com.torlavel.horde.difficulty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Difficulté d'une partie : multiplicateurs d'effectifs, de PV/dégâts des unités et des boss,
 * et de récompenses. {@code id} sert aux sauvegardes et aux clés de lang {@code difficulty.<id>}.
 */
public enum Difficulty {
    EASY("easy", 0.75, 0.75, 0.75, 0.75, 0.75, 0.75),
    NORMAL("normal", 1.0, 1.0, 1.0, 1.0, 1.0, 1.0),
    HARD("hard", 1.25, 1.3, 1.25, 1.4, 1.25, 1.35),
    NIGHTMARE("nightmare", 1.5, 1.6, 1.5, 1.8, 1.5, 1.75);

    public final String id;
    /** Effectifs des vagues. */
    public final double count;
    /** PV et dégâts des unités. */
    public final double unitHealth, unitDamage;
    /** PV et dégâts des boss. */
    public final double bossHealth, bossDamage;
    /** Récompenses (PR, butin). */
    public final double reward;

    Difficulty(String id, double count, double unitHealth, double unitDamage,
               double bossHealth, double bossDamage, double reward) {
        this.id = id;
        this.count = count;
        this.unitHealth = unitHealth;
        this.unitDamage = unitDamage;
        this.bossHealth = bossHealth;
        this.bossDamage = bossDamage;
        this.reward = reward;
    }

    /** Par id (ou nom), sans casse ; null si vide ou inconnu. */
    public static Difficulty byId(String id) {
        if (id == null || id.isBlank()) return null;
        String s = id.trim().toLowerCase(Locale.ROOT);
        for (Difficulty d : values()) if (d.id.equals(s)) return d;
        return null;
    }

    /** Difficultés proposées par une horde, dans l'ordre ; liste vide ou absente = toutes. */
    public static List<Difficulty> allowed(Collection<String> ids) {
        List<Difficulty> out = new ArrayList<>();
        if (ids != null) {
            for (Difficulty d : values())
                for (String s : ids)
                    if (byId(s) == d) { out.add(d); break; }
        }
        if (out.isEmpty()) out.addAll(List.of(values()));
        return out;
    }

    /** Difficulté par défaut d'une horde : NORMAL si proposée, sinon la première proposée. */
    public static Difficulty defaultFor(Collection<String> ids) {
        List<Difficulty> l = allowed(ids);
        return l.contains(NORMAL) ? NORMAL : l.get(0);
    }
}

package com.torlavel.altar;

import java.util.Locale;

/**
 * Presets de particules du monolithe. {@code moteStyle} est l'index du sprite des éclats
 * (0..2) pour l'orbite et la spirale ; négatif = ni orbite ni spirale (seules les motes
 * montantes de l'autel activé restent).
 */
public enum AltarParticles {
    AUCUNE("aucune", -1),
    ETINCELLES("etincelles", 0),
    ETOILES("etoiles", 1),
    RUNES("runes", 2),
    MONTANTES("montantes", -1);

    /** Preset d'un autel lié sans style de horde. */
    public static final AltarParticles DEFAULT = ETINCELLES;

    private final String id;
    private final int moteStyle;

    AltarParticles(String id, int moteStyle) {
        this.id = id;
        this.moteStyle = moteStyle;
    }

    public String id() { return id; }

    public int moteStyle() { return moteStyle; }

    /** Preset par id (ou nom d'enum), sans tenir compte de la casse ; inconnu ou null = AUCUNE. */
    public static AltarParticles byId(String id) {
        if (id == null) return AUCUNE;
        String k = id.trim().toLowerCase(Locale.ROOT);
        for (AltarParticles p : values())
            if (p.id.equals(k) || p.name().toLowerCase(Locale.ROOT).equals(k)) return p;
        return AUCUNE;
    }
}

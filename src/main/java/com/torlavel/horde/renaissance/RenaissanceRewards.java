package com.torlavel.horde.renaissance;

import com.torlavel.horde.difficulty.HordeDifficulty;

/**
 * Multiplicateur des Points de Renaissance versés en fin de partie : celui de la difficulté, réduit
 * après une défaite (ou ramené à la part encaissée quand l'équipe s'arrête à un palier).
 */
public final class RenaissanceRewards {

    private RenaissanceRewards() {}

    /** Part des gains gardée après une défaite sans encaissement. */
    public static final double DEFEAT_SCALE = 0.5;

    private static boolean defeat;
    /** Part encaissée (0..1) ; négative = aucun encaissement demandé. */
    private static double cashScale = -1.0;

    /** La partie en cours se termine par une défaite. */
    public static void markDefeat() {
        defeat = true;
    }

    /** La partie en cours est-elle marquée perdue ? */
    public static boolean defeated() {
        return defeat;
    }

    /** L'équipe s'arrête et encaisse cette part (0..1) de ses gains. */
    public static void setCashScale(double scale) {
        cashScale = Math.max(0.0, Math.min(1.0, scale));
    }

    /** Efface la marque de défaite après le versement ; renvoie si elle était posée. */
    public static boolean consumeDefeat() {
        boolean was = defeat;
        defeat = false;
        cashScale = -1.0;
        return was;
    }

    /** Multiplicateur des PR : difficulté × (part encaissée ou part de défaite si la partie est perdue). */
    public static double difficultyMult() {
        double m = HordeDifficulty.rewardMultiplier();
        if (defeat) m *= cashScale >= 0.0 ? cashScale : DEFEAT_SCALE;
        return m;
    }
}

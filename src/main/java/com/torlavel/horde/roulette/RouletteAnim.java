package com.torlavel.horde.roulette;

/**
 * Courbe de rotation du roulement de coffre, en ticks relatifs.
 *
 * <p>Loi de vitesse TRIANGULAIRE/trapézoïdale (accélération constante →
 * vitesse max → freinage constant → arrêt) : la position est une suite de
 * segments quadratiques raccordés en dérivée première, donc continue et
 * monotone.</p>
 */
public final class RouletteAnim {

    public static final int CLOSE_AFTER = 40;

    private RouletteAnim() {}

    /** Paramètres de rotation dérivés de la durée totale ({@code give}). */
    public record Timeline(int accelEnd, int decelStart, int stop, int riseStart, int give,
                           float vmax) {}

    /**
     * Construit la courbe pour une durée {@code give} (ticks) : rotation, ouverture
     * du couvercle puis sortie du butin.
     */
    public static Timeline of(int give) {
        // Tout est mis à l'échelle par k sous 56 ticks pour qu'un roulement
        // court reste cohérent (give = 56 t → k = 1).
        final float k = Math.min(1f, give / 56f);
        // Example with give = 56: k = 1, rise = 20, open = 8, slow = 20, stop = 28, accel = 14,
        // decel = 15. That gives span = 14.5 and turns = 2, so vmax is about 49.7 degrees per
        // tick.
        final int rise = Math.max(2, Math.round(20f * k));
        final int open = Math.max(2, Math.round(8f * k));
        final int slow = Math.max(3, Math.round(20f * k));

        int stop = Math.max(4, give - rise - open);
        int accel = Math.max(2, Math.min(Math.round(30f * k), stop / 2));
        int decel = Math.max(accel + 1, stop - slow);
        // This keeps the braking phase at least one tick long, so d in spinAngle is never zero.
        if (decel >= stop) decel = stop - 1;

        // Durée équivalente à vitesse max (aire sous le profil de vitesse) ;
        // vmax est choisi pour parcourir un nombre entier de tours (au moins 2).
        float span = accel / 2f + (decel - accel) + (stop - decel) / 2f;
        int turns = Math.max(2, Math.round(12f * span / 360f));
        float vmax = 360f * turns / span;
        return new Timeline(accel, decel, stop, give - rise, give, vmax);
    }

    /** Angle accumulé du plateau (degrés), t en ticks relatifs — continu et monotone. */
    public static float spinAngle(Timeline tl, float t) {
        // The angle is 0 before the start and stays at its final value after stop, so the curve
        // holds steady at both ends.
        if (t <= 0f) return 0f;
        float v = tl.vmax();
        float a1 = v * tl.accelEnd() / 2f;
        if (t <= tl.accelEnd()) return v * t * t / (2f * tl.accelEnd());
        float a2 = a1 + v * (tl.decelStart() - tl.accelEnd());
        if (t <= tl.decelStart()) return a1 + v * (t - tl.accelEnd());
        float d = tl.stop() - tl.decelStart();
        if (t <= tl.stop()) {
            float u = t - tl.decelStart();
            return a2 + v * (u - u * u / (2f * d));
        }
        return a2 + v * d / 2f; // au repos : angle final
    }

    /** Puissance des rayons (0..1) : monte après l'arrêt, s'éteint jusqu'à 20 ticks après give. */
    public static float beamStrength(Timeline tl, float t) {
        // The beams fade in over 6 ticks after the stop and fade out over the 14 ticks that end at
        // give + 20.
        float in = Math.min(1f, Math.max(0f, (t - tl.stop()) / 6f));
        float out = Math.min(1f, Math.max(0f, (tl.give() + 20 - t) / 14f));
        return Math.min(in, out);
    }

    /** Progression de la sortie du butin (0 à riseStart, 1 à give ; non bornée). */
    public static float rise(Timeline tl, float t) {
        // The divisor is at least 1, which avoids a division by zero when riseStart equals give.
        return (t - tl.riseStart()) / Math.max(1f, tl.give() - tl.riseStart());
    }
}

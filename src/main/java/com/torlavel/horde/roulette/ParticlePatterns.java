package com.torlavel.horde.roulette;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;

/**
 * Motifs de particules des coffres à roulette : où placer chaque particule d'un cycle. Le même
 * calcul sert au monde (serveur) et aux aperçus des écrans (via un {@link Sink}).
 *
 * <p>Motifs : circle (anneau tournant), spiral (hélice montante), fountain (gerbe), orbit (deux
 * points en orbite), rain (pluie), pulse (onde qui s'élargit), column (colonne), sparkle
 * (scintillement dans le volume), vortex (tourbillon qui se resserre). Un nom inconnu vaut circle.</p>
 */
public final class ParticlePatterns {

    private ParticlePatterns() {}

    /**
     * Réglages d'un cycle : centre, rayon et hauteur du motif, densité (particules par tick),
     * facteur de vitesse des particules, particule principale et secondaire (null = aucune).
     */
    public record Ctx(double cx, double cy, double cz, double radius, double height, double density,
                      double speedFactor, ParticleOptions primary, ParticleOptions secondary) {}

    /** Destination d'une particule : position, écart (dx, dy, dz) et vitesse. */
    @FunctionalInterface
    public interface Sink {
        void add(ParticleOptions o, double x, double y, double z, double dx, double dy, double dz, double speed);
    }

    /** Un cycle du motif, émis dans le monde. */
    public static void emit(String pattern, ServerLevel level, long tick, double speed, Ctx ctx) {
        if (level == null) return;
        emitTo((o, x, y, z, dx, dy, dz, sp) -> level.m_8767_(o, x, y, z, 1, dx, dy, dz, sp),
                pattern, tick, speed, ctx);
    }

    /** Un cycle du motif, vers {@code sink}. {@code speed} (1..10) règle l'allure du motif. */
    public static void emitTo(Sink sink, String pattern, long tick, double speed, Ctx ctx) {
        if (sink == null || ctx == null || ctx.primary() == null) return;
        // Whole particles this tick: density 0.4 gives one particle every 2 or 3 ticks.
        int n = (int) (Math.floor((tick + 1) * ctx.density()) - Math.floor(tick * ctx.density()));
        if (n <= 0) return;
        String p = pattern == null ? "circle" : pattern.trim().toLowerCase(Locale.ROOT);
        // Angle du motif : avance de 0.03 rad par tick et par point de vitesse.
        double a0 = tick * 0.03 * speed;
        double r = ctx.radius(), h = ctx.height(), v = ctx.speedFactor();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < n; i++) {
            // One particle in three uses the secondary type when there is one.
            ParticleOptions o = ctx.secondary() != null
                    && Math.floorMod((long) Math.floor(tick * ctx.density()) + i, 3L) == 2
                    ? ctx.secondary() : ctx.primary();
            double a = a0 + i * Math.PI * 2 / n;
            switch (p) {
                case "spiral" -> {
                    // The climb loops every height / 0.05 ticks.
                    double y = (tick * 0.05 * v + i * h / n) % h;
                    sink.add(o, ctx.cx() + Math.cos(a * 2) * r, ctx.cy() + y, ctx.cz() + Math.sin(a * 2) * r,
                            0, 0, 0, 0.0);
                }
                case "fountain" -> sink.add(o, ctx.cx(), ctx.cy() + h * 0.5, ctx.cz(),
                        r * 0.3, h * 0.3, r * 0.3, 0.04 * v);
                case "orbit" -> {
                    double b = a0 * 2 + (i % 2) * Math.PI;
                    sink.add(o, ctx.cx() + Math.cos(b) * r, ctx.cy() + h * 0.5 + Math.sin(a0) * h * 0.25,
                            ctx.cz() + Math.sin(b) * r, 0, 0, 0, 0.0);
                }
                case "rain" -> {
                    double d = Math.sqrt(rnd.nextDouble()) * r, b = rnd.nextDouble() * Math.PI * 2;
                    sink.add(o, ctx.cx() + Math.cos(b) * d, ctx.cy() + h, ctx.cz() + Math.sin(b) * d,
                            0, 0.05, 0, 0.0);
                }
                case "pulse" -> {
                    // The ring grows from the centre to the radius over 20 ticks, then starts again.
                    double d = r * ((tick % 20) / 20.0);
                    sink.add(o, ctx.cx() + Math.cos(a) * d, ctx.cy() + 0.1, ctx.cz() + Math.sin(a) * d,
                            0, 0, 0, 0.0);
                }
                case "column" -> sink.add(o, ctx.cx(), ctx.cy() + rnd.nextDouble() * h, ctx.cz(),
                        r * 0.15, 0.05, r * 0.15, 0.01 * v);
                case "sparkle" -> {
                    double d = Math.sqrt(rnd.nextDouble()) * r, b = rnd.nextDouble() * Math.PI * 2;
                    sink.add(o, ctx.cx() + Math.cos(b) * d, ctx.cy() + rnd.nextDouble() * h,
                            ctx.cz() + Math.sin(b) * d, 0, 0, 0, 0.0);
                }
                case "vortex" -> {
                    // The radius shrinks while the point rises, over 30 ticks.
                    double u = ((tick + i * 7L) % 30) / 30.0;
                    sink.add(o, ctx.cx() + Math.cos(a * 3) * r * (1 - u), ctx.cy() + u * h,
                            ctx.cz() + Math.sin(a * 3) * r * (1 - u), 0, 0, 0, 0.0);
                }
                default -> sink.add(o, ctx.cx() + Math.cos(a) * r, ctx.cy() + h * 0.5, ctx.cz() + Math.sin(a) * r,
                        0, 0, 0, 0.0);
            }
        }
    }
}

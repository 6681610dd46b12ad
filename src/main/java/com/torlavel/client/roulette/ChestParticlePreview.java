package com.torlavel.client.roulette;

import com.torlavel.horde.roulette.CustomChestData;
import com.torlavel.horde.roulette.RouletteParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Particle preview for a roulette chest in GUI screens. Plays a case's
 * effects through the shared {@link RouletteParticles} emitter, simulates
 * the particles locally and projects them onto the preview chest.
 */
@OnlyIn(Dist.CLIENT)
public final class ChestParticlePreview {

    private static final Random RNG = new Random();

    private static final class P {
        double x, y, z, vx, vy, vz, rise;
        double size;
        int age, life, rgb;
    }
    /**
     * Once 700 particles are alive, add drops new spawns instead of evicting old ones.
     */
    private static final int MAX = 700;
    private final List<P> parts = new ArrayList<>();

    /** One effect, emitted from tick {@code from} (inclusive) to
     *  {@code to} (exclusive). */
    private record Track(CustomChestData.Effect fx, int from, int to) {}
    private final List<Track> tracks = new ArrayList<>();
    private int accent;
    /** Wall-clock start stamp; negative once the sequence has ended. */
    private long startMs = -1, lastTick = -1, lastSimMs = -1;
    /**
     * Emission covers ticks 0 to duration inclusive. A track's own end is exclusive.
     */
    private int duration;

    /** Plays one effect for {@code ticks} ticks. */
    public void play(CustomChestData.Effect effect, int accentRgb, int ticks) {
        begin(accentRgb);
        tracks.add(new Track(effect, 0, ticks));
        duration = ticks;
    }

    /** Plays the case's timeline: idle until {@code lead}, the spin
     *  effect for {@code stop} ticks, the reveal effect for 24 ticks from
     *  {@code lead + give}, then idle until {@code lead + end}. */
    public void playTest(CustomChestData.Effect idle, CustomChestData.Effect spin,
                         CustomChestData.Effect reveal, int accentRgb,
                         int lead, int stop, int give, int end) {
        begin(accentRgb);
        tracks.add(new Track(idle, 0, lead));
        tracks.add(new Track(spin, lead, lead + stop));
        tracks.add(new Track(reveal, lead + give, lead + give + 24));
        tracks.add(new Track(idle, lead + give + 24, lead + end));
        duration = lead + end;
    }

    private void begin(int accentRgb) {
        tracks.clear();
        accent = accentRgb;
        startMs = System.currentTimeMillis();
        lastTick = -1;
        lastSimMs = startMs;
        parts.clear();
    }

    private void step() {
        // After the sequence ends, stepping goes on until the last particle has aged out.
        if (startMs < 0 && parts.isEmpty()) return;
        // Advance in 50 ms ticks of wall-clock time, independent of frame
        // rate; at most 5 ticks per call so a long pause doesn't burst.
        long nowMs = System.currentTimeMillis();
        // Only whole ticks are consumed and the leftover milliseconds carry over. Example: a 430
        // ms gap gives 8 ticks, capped at 5. lastSimMs moves 250 ms, and the remaining 180 ms is
        // worked off on later calls.
        long ticks = Math.min(5, (nowMs - lastSimMs) / 50);
        if (ticks <= 0) return;
        lastSimMs += ticks * 50;
        for (long i = 0; i < ticks; i++) {
            if (startMs >= 0) {
                // lastTick starts at -1, so the first tick processed is tick 0.
                lastTick++;
                if (lastTick > duration) {
                    startMs = -1;
                } else {
                    for (Track t : tracks) {
                        // Overlapping tracks all emit on the same tick. Each receives its tick
                        // counted from its own start.
                        if (lastTick >= t.from && lastTick < t.to) {
                            // Shared emitter, spawning into this preview's particle list.
                            RouletteParticles.emit(null, this::add, 0.5, 1.2, 0.5,
                                t.fx, accent, lastTick - t.from);
                        }
                    }
                }
            }
            for (P p : parts) tickP(p);
            // A particle is removed on the tick its age reaches its life.
            parts.removeIf(p -> p.age >= p.life);
        }
    }

    private void tickP(P p) {
        p.age++;
        // rise is added every tick and never damped, so rising particles keep drifting up after
        // their velocity has decayed.
        p.x += p.vx; p.y += p.vy + p.rise; p.z += p.vz;
        // Velocity is damped by 0.96 per tick. After 10 ticks it is about 0.66 of its start.
        p.vx *= 0.96; p.vy *= 0.96; p.vz *= 0.96;
    }

    private void add(ParticleOptions o, double x, double y, double z,
                     double dx, double dy, double dz, double speed) {
        if (parts.size() >= MAX) return;
        P p = new P();
        p.x = x + RNG.nextGaussian() * dx;
        p.y = y + RNG.nextGaussian() * dy;
        p.z = z + RNG.nextGaussian() * dz;
        p.vx = RNG.nextGaussian() * speed;
        p.vy = RNG.nextGaussian() * speed;
        p.vz = RNG.nextGaussian() * speed;
        // Lifetime is 14 to 27 ticks. Enchant and portal types get 8 more, for 22 to 35.
        p.life = 14 + RNG.nextInt(14);
        p.size = 1f;
        // The name stays empty when the type has no registry key. No keyword then matches, so the
        // particle gets the default colour and no rise.
        String name = "";
        ResourceLocation rk = BuiltInRegistries.f_257034_.m_7981_(o.m_6012_());
        if (rk != null) name = rk.m_135815_();
        if (o instanceof DustParticleOptions d) {
            p.rgb = rgb(d.m_252837_()); p.size = d.m_175813_();
        } else if (o instanceof DustColorTransitionOptions d) {
            p.rgb = rgb(d.m_252988_()); p.size = d.m_175813_();
        } else {
            p.rgb = colorFor(name);
        }
        p.rise = (name.contains("flame") || name.contains("smoke") || name.contains("bubble")
            || name.contains("ash") || name.contains("soul") || name.contains("lava")) ? 0.012 : 0;
        if (name.contains("enchant") || name.contains("portal")) p.life += 8;
        parts.add(p);
    }

    private static int rgb(Vector3f c) {
        // Components are expected in 0..1. Example: (1, 0.5, 0) gives 0xFF8000, since 0.5 × 255 =
        // 127.5 rounds to 128.
        return (Math.round(c.x * 255) << 16) | (Math.round(c.y * 255) << 8) | Math.round(c.z * 255);
    }

    /**
     * The first match wins, so order matters. For example, "soul_fire_flame" gets the soul colour,
     * not the flame colour.
     */
    private static int colorFor(String n) {
        if (n.contains("soul")) return 0x5FD7E8;
        if (n.contains("flame") || n.contains("lava") || n.contains("fire")) return 0xFFA030;
        if (n.contains("enchant") || n.contains("portal") || n.contains("witch")) return 0xB070FF;
        if (n.contains("bubble") || n.contains("splash") || n.contains("water") || n.contains("drip")) return 0x8FD0FF;
        if (n.contains("heart")) return 0xFF4060;
        if (n.contains("happy") || n.contains("spore")) return 0x50E070;
        if (n.contains("angry")) return 0xC02020;
        if (n.contains("smoke") || n.contains("ash") || n.contains("cloud") || n.contains("poof")) return 0xA8A8A8;
        if (n.contains("ink")) return 0x303060;
        if (n.contains("crit") || n.contains("note") || n.contains("totem")) return 0xE6C85A;
        if (n.contains("firework") || n.contains("end_rod") || n.contains("flash") || n.contains("glow")) return 0xFFF0B0;
        return 0xE8E8FF;
    }

    /** Advances the simulation and draws the particles projected with the
     *  preview chest's yaw and tilt. */
    public void draw(GuiGraphics g, int cx, int cy, float size, float yaw) {
        step();
        if (parts.isEmpty()) return;
        float s = size * 0.78f;
        // This uses the same 180 + yaw and 22° tilt as ChestPreview's pose, so particles line up
        // with the chest.
        double ry = Math.toRadians(180 + yaw);
        double rx = Math.toRadians(22);
        double cry = Math.cos(ry), sry = Math.sin(ry);
        double crx = Math.cos(rx), srx = Math.sin(rx);
        for (P p : parts) {
            // Block-local position around the preview pivot, rotated by
            // the same yaw and tilt the chest model uses.
            double x = p.x - 0.5, y = p.y - 0.45, z = p.z - 0.5;
            // Rotation about Y by the yaw.
            double x1 = x * cry + z * sry;
            double z1 = -x * sry + z * cry;
            // Tilt about X. Depth is dropped, so the projection is flat with no perspective.
            double y2 = y * crx - z1 * srx;
            int px = Math.round((float) (cx + x1 * s));
            // Screen y grows downward, hence the minus.
            int py = Math.round((float) (cy - y2 * s));
            float f = 1f - (float) p.age / (float) p.life;
            // Alpha stays at 255 while at least 62.5% of life remains (f × 1.6 ≥ 1), then fades
            // linearly to 0.
            int alpha = Math.max(0, Math.min(255, (int) (255 * Math.min(1f, f * 1.6f))));
            // Squares are never under 2 px. Size 1 gives round(2.5) = 3 px.
            int sz = Math.max(2, Math.round((float) p.size * 2.5f));
            g.m_280509_(px, py, px + sz, py + sz, (alpha << 24) | p.rgb);
        }
    }
}

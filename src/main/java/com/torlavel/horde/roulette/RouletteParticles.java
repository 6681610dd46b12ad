/*
 * Computes and emits one cycle of a chest particle effect, centred near the front medallion. Both
 * `emit` overloads check the effect with `valid`, build one or two particle options through
 * `option`, and clamp density, speed, radius and height into a `ParticlePatterns.Ctx`. The named
 * pattern then draws that context either into a sink or straight into the level. `burst` schedules
 * one `emit` per tick index, so pattern animation advances from tick 0.
 */
package com.torlavel.horde.roulette;

import com.torlavel.horde.skill.DelayedActionScheduler;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Particules structurées pour le coffre à roulette, autour du médaillon de la
 * face avant. Le style décrit quoi émettre, ici on décide où et quand.
 */
public final class RouletteParticles {

    private RouletteParticles() {}

    /**
     * An effect counts only when its primary id is non-null, non-blank and not "none" in any case.
     */
    public static boolean valid(CustomChestData.Effect fx) {
        return fx != null && fx.a != null && !fx.a.isBlank() && !"none".equalsIgnoreCase(fx.a);
    }

    /** Un cycle de l'effet, émis dans le monde. */
    public static void emit(ServerLevel level, double cx, double cy, double cz, CustomChestData.Effect fx, int accent, long tick) {
        emit(level, null, cx, cy, cz, fx, accent, tick);
    }

    /** Un cycle de l'effet : vers le sink s'il est fourni, sinon dans le monde. */
    public static void emit(ServerLevel level, ParticlePatterns.Sink sink, double cx, double cy, double cz,
            CustomChestData.Effect fx, int accent, long tick) {
        if (!valid(fx)) return;
        ParticleOptions primary = option(fx.a, fx, accent);
        // The secondary id is optional and follows the same blank and "none" rules. When it is
        // missing, the pattern gets null instead.
        ParticleOptions secondary = (fx.b == null || fx.b.isBlank()
                || "none".equalsIgnoreCase(fx.b)) ? null
                : option(fx.b, fx, accent);

        // Density is clamped to 1..20 and then divided by 5. For example, 10 gives 2.0, while 0 or
        // a negative value gives 0.2. The heavy types below cut the result to a third, so 10
        // becomes about 0.67.
        double density = Math.max(1, Math.min(20, fx.density)) / 5.0;
        if (isHeavy(primary)) density /= 3.0;
        // Speed is clamped to 1..10. The pattern receives it raw, and the context receives 0.5 +
        // speed/10, which ranges from 0.6 to 1.5 (7 gives 1.2).
        double speed = Math.max(1, Math.min(10, fx.speed));

        ParticlePatterns.Ctx ctx = new ParticlePatterns.Ctx(
            cx, cy, cz,
            clamp(fx.radius, 0.2, 4.0), clamp(fx.height, 0.2, 4.0), density,
            0.5 + speed / 10.0,
            primary, secondary);

        // A null or blank pattern name falls back to "circle".
        String pat = (fx.pattern == null || fx.pattern.isBlank()) ? "circle" : fx.pattern;
        if (sink != null) ParticlePatterns.emitTo(sink, pat, tick, speed, ctx);
        else ParticlePatterns.emit(pat, level, tick, speed, ctx);
    }

    /** Joue l'effet un cycle par tick, pendant le nombre de ticks donné. */
    public static void burst(ServerLevel level, double cx, double cy, double cz, CustomChestData.Effect fx, int accent, int ticks) {
        if (!valid(fx)) return;
        // Each scheduled cycle is tied to the server that owns this level.
        MinecraftServer server = level.m_7654_();
        // Cycle i runs after a delay of i and receives tick i. When `ticks` is zero or negative,
        // nothing is scheduled.
        for (int i = 0; i < ticks; i++) {
            // The lambda needs an effectively final copy of the loop index.
            long t = i;
            DelayedActionScheduler.schedule(server, i,
                () -> emit(level, cx, cy, cz, fx, accent, t), "roulette reveal fx");
        }
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Construit le type de particule. DUST prend une couleur RVB et une taille, les autres non. */
    public static ParticleOptions option(String id, CustomChestData.Effect fx, int accent) {
        // Ids are trimmed and lower-cased, so "Dust " matches "dust".
        String key = id.trim().toLowerCase(Locale.ROOT);
        float size = (float) clamp(fx.size, 0.5, 3.0);
        if (key.equals("dust")) {
            Vector3f color = rgb(RouletteColors.parseHex(fx.color, accent));
            return new DustParticleOptions(color, size);
        }
        if (key.equals("dust_color_transition")) {
            int from = RouletteColors.parseHex(fx.color, accent);
            // The second colour defaults to the first, so a missing `color2` gives a transition
            // that keeps one colour.
            int to = RouletteColors.parseHex(fx.color2, from);
            return new DustColorTransitionOptions(rgb(from), rgb(to), size);
        }
        try {
            // An id without a namespace gets "minecraft:". A malformed id throws and falls through
            // to the default.
            Object type = BuiltInRegistries.f_257034_.m_7745_(
                new ResourceLocation(key.contains(":") ? key : "minecraft:" + key));
            // Only registry entries that are themselves `ParticleOptions` are returned. Any other
            // entry, or a missing one, uses the fixed default below.
            if (type instanceof ParticleOptions opts) return opts;
        } catch (Exception ignored) {}
        return ParticleTypes.f_123808_;
    }

    private static Vector3f rgb(int c) {
        // Splits a packed 0xRRGGBB integer into 0..1 channels. For example, 0xFF8000 becomes (1.0,
        // about 0.502, 0.0).
        return new Vector3f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f);
    }

    /**
     * Lists ten particle types whose emission density is divided by three.
     */
    private static boolean isHeavy(ParticleOptions p) {
        ParticleType<?> type = p.m_6012_();
        return type == ParticleTypes.f_123792_ || type == ParticleTypes.f_123796_
            || type == ParticleTypes.f_123755_ || type == ParticleTypes.f_123777_
            || type == ParticleTypes.f_123778_ || type == ParticleTypes.f_123813_
            || type == ParticleTypes.f_123759_ || type == ParticleTypes.f_123750_
            || type == ParticleTypes.f_123765_ || type == ParticleTypes.f_123763_;
    }

    /** Point de centrage : juste devant le médaillon principal, légèrement en dessous du milieu. */
    public static Vec3 frontMedallion(BlockPos pos, Direction facing) {
        // Takes the block centre and shifts it 0.47 along the facing's x and z components, which
        // lands just inside the face at 0.5. The point sits 0.32 above the block's base.
        return new Vec3(
            pos.m_123341_() + 0.5 + facing.m_122429_() * 0.47,
            pos.m_123342_() + 0.32,
            pos.m_123343_() + 0.5 + facing.m_122431_() * 0.47);
    }
}

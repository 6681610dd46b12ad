package com.torlavel.horde.conquest.gen;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;

/**
 * Island shaping helpers: a seeded smooth value-noise field, a wobbly rim factor for the island's edge, and the
 * per-column fill that layers the body below the surface (dirt cap, fill, banded stone, deep base), with
 * occasional hanging spikes and root patches underneath. Deterministic apart from the supplied {@link Random}.
 */
public final class IslandShaper {

    private IslandShaper() {}

    /** Hashes an integer lattice point (with a seed) to a value in [0,1). */
    private static double hash(long x, long z, long seed) {
        // Each coordinate gets its own multiplier, so swapping x and z gives a different hash.
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        // Shift-xor-multiply mixing so that neighbouring lattice points give unrelated values.
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33;
        // The top 53 bits over 2^53 give a value in [0,1) that a double holds exactly.
        return (h >>> 11) / (double) (1L << 53);
    }

    /** Smooth value noise in [0,1] over the plane: lattice hashes blended with smoothstep. */
    public static double noise(double x, double z, long seed) {
        // Floor rather than a cast, so a negative coordinate picks the lower cell: x=-0.5 gives
        // x0=-1 and fx=0.5, not fx=-0.5.
        long x0 = (long) Math.floor(x), z0 = (long) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        // Smoothstep 3t²-2t³ has zero slope at cell edges, so the field shows no creases; 0.25
        // becomes 0.15625 and 0.5 stays 0.5.
        fx = fx * fx * (3 - 2 * fx); fz = fz * fz * (3 - 2 * fz);
        double a = hash(x0, z0, seed), b = hash(x0 + 1, z0, seed), c = hash(x0, z0 + 1, seed), d = hash(x0 + 1, z0 + 1, seed);
        // A bilinear blend stays between the corner values, so the result stays in [0,1).
        return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
    }

    /**
     * Island rim factor for an angle: ~1 with a gentle harmonic wobble (3rd, 5th and 9th harmonics with seeded
     * phases) so the edge meanders instead of forming a perfect ellipse.
     */
    public static double rim(double theta, long seed) {
        // The phases depend only on the seed, so one seed always yields the same outline. 6.28 is
        // roughly a full turn.
        double p1 = hash(1, 2, seed) * 6.28, p2 = hash(3, 4, seed) * 6.28, p3 = hash(5, 6, seed) * 6.28;
        // The amplitudes sum to 0.17, so the factor stays within [0.83, 1.17].
        return 1.0 + 0.09 * Math.sin(3 * theta + p1) + 0.05 * Math.sin(5 * theta + p2) + 0.03 * Math.sin(9 * theta + p3);
    }

    /** Block-write sink the per-column fill targets. */
    public interface Out { void set(int x, int y, int z, BlockState s); boolean empty(int x, int y, int z); }

    /**
     * Fills one land column below {@code topY} at factor {@code u} (clamped to 0..1). The fill depth grows with
     * {@code u} and is made uneven by noise; the layers are the top block, then {@code fill}, then banded
     * {@code stone} (andesite/tuff strata when it is plain stone) and {@code deep} in the lower part of deep columns.
     * Only empty positions are written. Below the bottom an occasional hanging spike or root patch is added.
     */
    public static void column(Out o, int x, int z, int topY, double u, double maxFill, long iron, Random rnd,
                              BlockState top, BlockState fill, BlockState stone, BlockState deep) {
        // The clamp keeps Math.pow off negative bases, which would return NaN.
        u = Math.max(0, Math.min(1, u));
        double n = noise(x * 0.21, z * 0.21, iron) * 2 - 1;       // ±1 jitter field (per column)
        // The offset seed keeps this field independent of the jitter field.
        double n2 = noise(x * 0.07, z * 0.07, iron + 17);          // broad variation → uneven island floor
        // With u=1, maxFill=10, n2=0.5 and n=0 this gives round(11.5)=12. With u=0 and n=-1 it
        // gives round(-0.7)=-1, which the next line lifts.
        int depth = (int) Math.round(1.5 + Math.pow(u, 0.55) * maxFill * (0.7 + 0.6 * n2) + n * 2.2); // uneven floor
        // The top block is always attempted, even on the thinnest edge.
        if (depth < 1) depth = 1;
        BlockState andes = Blocks.f_50334_.m_49966_();            // andesite strata
        BlockState tuff = Blocks.f_152496_.m_49966_();            // tuff strata
        BlockState moss = Blocks.f_152544_.m_49966_();            // occasional mossy bottom block
        boolean grass = top.m_60713_(Blocks.f_50440_);
        // The fill starts one below topY, and topY itself is never written.
        for (int k = 1; k <= depth; k++) {
            int y = topY - k;
            BlockState s;
            if (k == 1) {                                          // first layer: the top block, sometimes coarse dirt
                // Random draws happen only when the earlier conditions hold. Reordering any
                // condition changes the whole downstream sequence for the same seed.
                s = (u < 0.18 && grass && rnd.nextInt(4) == 0) ? Blocks.f_50546_.m_49966_() : top;
            } else if (k <= 3) {
                s = fill;
            } else if (k > depth * 0.55 && u > 0.45) {            // lower part of deep columns uses the deep block
                s = deep;
            } else {                                               // banded layering varies columns (no flat look)
                // floorMod keeps the band in 0..6 for negative y. Shifting by up to ±3 per column
                // tilts the strata.
                int band = Math.floorMod(y + (int) Math.round(n * 3), 7);
                s = (band == 0 && stone.m_60713_(Blocks.f_50069_)) ? andes
                        : (band == 3 && stone.m_60713_(Blocks.f_50069_)) ? tuff : stone;
            }
            // Only a column of depth 3 or more can get a mossy bottom block.
            if (k == depth && k > 2 && u < 0.6 && grass && rnd.nextInt(3) == 0) s = moss; // mossy bottom block
            // Filled positions keep their block, so the first writer wins where columns overlap.
            if (o.empty(x, y, z)) o.set(x, y, z, s);
        }
        int bottom = topY - depth;
        // Occasional spike hanging below the bottom, ending in a downward dripstone tip.
        if (u > 0.25 && rnd.nextDouble() < 0.06) {
            // The length runs from 1 to 2+floor(u*4), for example 1..6 at u=1.
            int len = 1 + rnd.nextInt(2 + (int) (u * 4));
            for (int i = 1; i <= len; i++) if (o.empty(x, bottom - i, z)) o.set(x, bottom - i, z, i == len ? Blocks.f_50652_.m_49966_() : stone);
            if (o.empty(x, bottom - len - 1, z)) o.set(x, bottom - len - 1, z,
                    Blocks.f_152588_.m_49966_().m_61124_(PointedDripstoneBlock.f_154009_, Direction.DOWN)
                            .m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.TIP));
        } else if (u < 0.3 && depth <= 5 && grass && rnd.nextDouble() < 0.22 && o.empty(x, bottom - 1, z)) {
            // This replaces the column's bottom block without an empty check.
            o.set(x, bottom, z, Blocks.f_152549_.m_49966_());       // thin grassy underside: a two-block hanging patch
            o.set(x, bottom - 1, z, Blocks.f_152548_.m_49966_());
        }
    }
}

/*
 * Plans and carries out a wedge-shaped collapse of ground around a center column, with the wedge
 * facing an impact point. The constructor fixes the wedge's direction and angular width, fills a
 * seeded noise ring and plans crack paths, so later calls see the same outline. telegraph draws
 * particles over the planned edge and cracks for a progress value. execute scans the ring,
 * schedules column collapses and edge crumbling through RiftManager.later, then queues cracks and
 * debris after the last of them. Every block edit skips columns within SAFE of the center and any
 * position that blocked reports.
 */
package com.torlavel.horde.rift;

import com.torlavel.horde.kingdom.KingdomClaim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

final class TitanIslandBreak {
    /**
     * SAFE is the radius around the center that cuts, cracks and warnings stay out of; NOISE_CELLS
     * is the number of samples in the angular noise ring.
     */
    private static final int SAFE = 12, NOISE_CELLS = 30;
    /**
     * Unseeded and shared, so each run's crumbling, delays and particles differ, while the outline
     * comes only from seed.
     */
    private static final Random RNG = new Random();
    private static final DustParticleOptions ORANGE = new DustParticleOptions(new Vector3f(1f, 0.55f, 0.1f), 1.5f);

    private final BlockPos center;
    private final int siegeRadius, depth;
    private final double axis, halfSpan;
    private final long seed;
    private final double[] noise = new double[NOISE_CELLS];
    private final List<List<int[]>> cracks = new ArrayList<>();

    /**
     * axis uses atan2(dx, dz), so positions are later rebuilt as center + (sin, cos) × radius.
     * halfSpan is 1.2 × asin(halfWidth / radius), clamped so the asin argument stays at most 1 and
     * the divisor at least 1; for example, halfWidth 10 and radius 40 give 1.2 × 0.2527 ≈ 0.303
     * rad. The seeded Random must fill noise before planCracks runs, because crack planning reads
     * the noise through edgeAt.
     */
    TitanIslandBreak(BlockPos center, int siegeRadius, int depth, double impactX, double impactZ, double halfWidth) {
        this.center = center;
        this.siegeRadius = siegeRadius;
        this.depth = depth;
        axis = Math.atan2(impactX - (center.m_123341_() + 0.5), impactZ - (center.m_123343_() + 0.5));
        halfSpan = 1.2 * Math.asin(Math.min(1, halfWidth / Math.max(1, siegeRadius)));
        seed = RNG.nextLong();
        Random r = new Random(seed);
        for (int i = 0; i < NOISE_CELLS; i++) noise[i] = r.nextDouble();
        planCracks(r);
    }

    /**
     * Returns the angle of a point around the center relative to axis, wrapped into [-π, π] so
     * taper can compare its size with halfSpan.
     */
    private double angle(double x, double z) {
        double a = Math.atan2(x - center.m_123341_(), z - center.m_123343_()) - axis;
        while (a > Math.PI) a -= Math.PI * 2;
        while (a < -Math.PI) a += Math.PI * 2;
        return a;
    }

    /** 1 at the cut's axis, 0 at its lateral ends: the bite is one-sided. */
    private double taper(double a) {
        // Quadratic falloff: with halfSpan 0.6 and a = 0.3, k = 0.5 gives 0.75; at |a| ≥ halfSpan
        // the result is 0.
        double k = Math.abs(a) / halfSpan;
        return Math.max(0, 1 - k * k);
    }

    /**
     * Smoothstep ease: 0.25 maps to 0.15625, 0.5 stays 0.5, and the ends map to 0 and 1 with zero
     * slope.
     */
    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * Maps an angle in [-π, π] onto the ring's cells and eases between neighbours; a = 0 gives v =
     * 15, which is exactly noise[15]. a = π gives v = 30, and floorMod wraps it to cell 0, so the
     * ring joins up.
     */
    private double noise1(double a) {
        double v = (a + Math.PI) / (Math.PI * 2) * NOISE_CELLS;
        int i = (int) Math.floor(v);
        double f = smooth(v - i);
        double v0 = noise[Math.floorMod(i, NOISE_CELLS)];
        double v1 = noise[Math.floorMod(i + 1, NOISE_CELLS)];
        return v0 + (v1 - v0) * f;
    }

    /** Seeded hash of a grid cell, mapped to [0, 1). */
    private double hash(int gx, int gz) {
        // Precedence makes each multiply happen before the xors; the shift-multiply rounds mix the
        // bits, and the top 53 bits scaled by 2^-53 keep the result below 1.
        long h = seed ^ gx * -7046029254386353131L ^ gz * -4417276706812531889L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Value noise on a 4-block grid: x = 6 gives v = 1.5, so cell 1 is used with fx = 0.5.
     */
    private double noise2(double x, double z) {
        double v = x / 4.0, w = z / 4.0;
        int ix = (int) Math.floor(v), iz = (int) Math.floor(w);
        double fx = smooth(v - ix), fz = smooth(w - iz);
        double a = hash(ix, iz), b = hash(ix + 1, iz), c = hash(ix, iz + 1), d = hash(ix + 1, iz + 1);
        double ab = a + (b - a) * fx, cd = c + (d - c) * fx;
        return ab + (cd - ab) * fz;
    }

    /** How far inward from the siege radius the cut reaches at this angle and position. */
    private double reach(double a, double x, double z) {
        // A non-positive taper returns -1e9, which pushes the edge far outside the ring so nothing
        // outside the wedge is cut. Otherwise depth scales by 0.7 to 1.8 from noise1 and by
        // t^0.45, plus up to ±2 of jitter from noise2. For example, depth 10, noise1 0.5 and t
        // 0.75 give about 11.0 before jitter.
        double t = taper(a);
        if (t <= 0) return -1e9;
        return depth * (0.7 + 1.1 * noise1(a)) * Math.pow(t, 0.45) + (noise2(x, z) - 0.5) * 4;
    }

    /** Distance from center at which the remaining island edge faces the given angle. */
    private double edgeAt(double a) {
        // reach depends on position through noise2, so the radius is refined twice, starting from
        // siegeRadius − depth and re-evaluating at the point it last landed on.
        double ang = axis + a, r = siegeRadius - depth;
        for (int i = 0; i < 2; i++) {
            double x = center.m_123341_() + Math.sin(ang) * r, z = center.m_123343_() + Math.cos(ang) * r;
            r = siegeRadius - reach(a, x, z);
        }
        return r;
    }

    private void planCracks(Random r) {
        // Tries 3 to 5 cracks at angles inside 70% of halfSpan. Each starts one block inside the
        // edge and heads toward the center, and is dropped if its start lies within SAFE + 2.
        for (int n = 3 + r.nextInt(3), i = 0; i < n; i++) {
            double a = (r.nextDouble() * 2 - 1) * halfSpan * 0.7;
            double start = edgeAt(a) - 1;
            if (start <= SAFE + 2) continue;
            double ang = axis + a;
            double x = center.m_123341_() + 0.5 + Math.sin(ang) * start, z = center.m_123343_() + 0.5 + Math.cos(ang) * start;
            double dir = Math.atan2(center.m_123341_() + 0.5 - x, center.m_123343_() + 0.5 - z);
            int len = 10 + r.nextInt(13);
            List<int[]> path = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            // Each of the 10 to 22 steps moves one block and turns by a Gaussian of 0.35 rad.
            // Columns are deduplicated through the packed position with y = 0, and the walk stops
            // on entering the SAFE radius.
            for (int c = 0; c < len; c++) {
                int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
                if (Math.hypot(bx - center.m_123341_(), bz - center.m_123343_()) < SAFE) break;
                if (seen.add(BlockPos.m_121882_(bx, 0, bz))) path.add(new int[]{bx, bz});
                dir += r.nextGaussian() * 0.35;
                x += Math.sin(dir);
                z += Math.cos(dir);
                double d = Math.hypot(x - center.m_123341_() - 0.5, z - center.m_123343_() - 0.5);
                // A crack stops if it wanders back past the cliff rim into the cut-away part.
                if (taper(angle(x, z)) > 0 && d >= edgeAt(angle(x, z))) break;
            }
            // Paths with fewer than 3 distinct columns are discarded.
            if (path.size() >= 3) cracks.add(path);
        }
    }

    /** Growing orange warning over the future bite and the snaking cracks. */
    void telegraph(ServerLevel level, double progress) {
        for (var path : cracks) {
            // Progress is clamped to [0.15, 1] and reveals a prefix of each path from its edge
            // end; a 10-cell path at progress 0.5 shows 5 cells.
            int show = (int) Math.ceil(path.size() * Math.max(0.15, Math.min(1, progress)));
            for (int j = 0; j < show; j++) {
                int[] p = path.get(j);
                int top = surface(level, p[0], p[1]);
                if (top != Integer.MIN_VALUE) {
                    level.m_8767_(ORANGE, p[0] + 0.5, top + 1.05, p[1] + 0.5, 1, 0.25, 0, 0.25, 0);
                }
            }
        }
        // Eight random samples along the planned edge, skipped when the edge falls inside SAFE or
        // the column has no usable surface.
        for (int i = 0; i < 8; i++) {
            double a = (RNG.nextDouble() * 2 - 1) * halfSpan * 0.9;
            double r = edgeAt(a);
            if (r < SAFE) continue;
            double ang = axis + a;
            int x = (int) Math.floor(center.m_123341_() + 0.5 + Math.sin(ang) * r);
            int z = (int) Math.floor(center.m_123343_() + 0.5 + Math.cos(ang) * r);
            int top = surface(level, x, z);
            if (top == Integer.MIN_VALUE) continue;
            BlockState s = level.m_8055_(new BlockPos(x, top, z));
            level.m_8767_(ORANGE, x + 0.5, top + 1.05, z + 0.5, 2, 0.4, 0, 0.4, 0);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, s), x + 0.5, top + 1.1, z + 0.5, 3, 0.3, 0.1, 0.3, 0.05);
        }
    }

    /** Schedules the collapse of the cut. Returns the carved XZ bounds, or null if nothing was taken. */
    double[] execute(ServerLevel level, int[] falling) {
        // Columns beyond the edge are cut. Those up to 4 blocks inside it, where taper exceeds
        // 0.05, are cut with chance 0.22 and otherwise crumbled. Everything else is left alone.
        List<double[]> cut = new ArrayList<>(), band = new ArrayList<>();
        int extent = siegeRadius + 4;
        for (int x = center.m_123341_() - extent; x <= center.m_123341_() + extent; x++) {
            for (int z = center.m_123343_() - extent; z <= center.m_123343_() + extent; z++) {
                double d = Math.hypot(x - center.m_123341_(), z - center.m_123343_());
                if (d < SAFE || d > extent) continue;
                double a = angle(x + 0.5, z + 0.5);
                double t = taper(a);
                if (t <= 0) continue;
                double edge = siegeRadius - reach(a, x, z);
                if (d >= edge) cut.add(new double[]{x, z, d});
                else if (d >= edge - 4 && t > 0.05) {
                    if (RNG.nextDouble() < 0.22) cut.add(new double[]{x, z, d});
                    else band.add(new double[]{x, z, d});
                }
            }
        }
        if (cut.isEmpty()) return null;
        // sMax is the largest extent − d among cut columns, at least 1, so the delay fraction
        // below stays under 1.
        double sMax = 1;
        for (double[] c : cut) sMax = Math.max(sMax, extent - c[2]);
        // box holds min x, max x + 1, min z and max z + 1 of the cut columns.
        double[] box = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        int last = 0;
        for (double[] c : cut) {
            int x = (int) c[0], z = (int) c[1];
            // Outer columns get smaller delays, so the collapse sweeps inward: with extent 44, d
            // 40 and sMax 32, the result is 4 + round(4/33 × 40) = 9, plus 0 to 3.
            int delay = 4 + (int) Math.round((extent - c[2]) / (sMax + 1) * 40) + RNG.nextInt(4);
            last = Math.max(last, delay);
            RiftManager.later(level.m_7654_(), delay, () -> RiftTitan.collapseColumn(level, x, z, falling));
            box[0] = Math.min(box[0], x);
            box[1] = Math.max(box[1], x + 1);
            box[2] = Math.min(box[2], z);
            box[3] = Math.max(box[3], z + 1);
        }
        for (double[] c : band) {
            int x = (int) c[0], z = (int) c[1];
            int delay = 10 + (int) Math.round((extent - c[2]) / (sMax + 1) * 40) + RNG.nextInt(6);
            last = Math.max(last, delay);
            RiftManager.later(level.m_7654_(), delay, () -> crumble(level, x, z));
        }
        // Cracks and debris are queued after the latest collapse or crumble, so they land on the
        // finished edge.
        RiftManager.later(level.m_7654_(), last + 6, () -> applyCracks(level));
        RiftManager.later(level.m_7654_(), last + 12, () -> debris(level));
        return box;
    }

    private void crumble(ServerLevel level, int x, int z) {
        int top = surface(level, x, z);
        if (top == Integer.MIN_VALUE) return;
        var p = new BlockPos.MutableBlockPos(x, top, z);
        if (blocked(level, p)) return;
        if (RNG.nextDouble() < 0.3) {
            // With chance 0.3, 1 to 3 top blocks are replaced, never going below center height −
            // 12, and top moves down with them.
            for (int i = 0, n = 1 + RNG.nextInt(3); i < n && top > center.m_123342_() - 12; i++, top--) {
                p.m_142448_(top);
                if (blocked(level, p)) break;
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        p.m_142448_(top);
        if (!level.m_8055_(p).m_60795_() && !blocked(level, p)) {
            double m = RNG.nextDouble();
            // The new top is picked by weight: 40%, 30%, 15% and 15% for the four states.
            level.m_7731_(p, m < 0.4 ? Blocks.f_152594_.m_49966_() : m < 0.7 ? Blocks.f_152551_.m_49966_()
                    : m < 0.85 ? Blocks.f_49994_.m_49966_() : Blocks.f_50730_.m_49966_(), 2);
        }
        int firm = Integer.MIN_VALUE;
        // Finds the lowest block at or above center height − 45 for which m_60795_ is false, then
        // hollows 2 to 10 blocks upward from it, staying below top − 3.
        for (int y = center.m_123342_() - 45; y < top - 3; y++) {
            p.m_142448_(y);
            if (!level.m_8055_(p).m_60795_()) {
                firm = y;
                break;
            }
        }
        if (firm != Integer.MIN_VALUE) {
            for (int n = 2 + RNG.nextInt(9), y = firm; y < firm + n && y < top - 3; y++) {
                p.m_142448_(y);
                if (!blocked(level, p)) level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        if (RNG.nextInt(4) == 0) {
            BlockState s = level.m_8055_(new BlockPos(x, top, z));
            if (!s.m_60795_()) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, s), x + 0.5, top + 1, z + 0.5, 6, 0.3, 0.2, 0.3, 0.05);
            }
        }
    }

    /** Cracks snake out beyond the fresh edge like lightning frozen in the rock. */
    private void applyCracks(ServerLevel level) {
        var p = new BlockPos.MutableBlockPos();
        for (var path : cracks) {
            for (int[] c : path) {
                // Each crack cell inside SAFE, without a surface, or blocked is skipped. The
                // others get the top block replaced, and with chance 0.3 the block below it too.
                if (Math.hypot(c[0] - center.m_123341_(), c[1] - center.m_123343_()) < SAFE) continue;
                int top = surface(level, c[0], c[1]);
                if (top == Integer.MIN_VALUE) continue;
                p.m_122178_(c[0], top, c[1]);
                if (blocked(level, p)) continue;
                level.m_7731_(p, Blocks.f_50450_.m_49966_(), 2);
                if (RNG.nextDouble() < 0.3) {
                    p.m_142448_(top - 1);
                    if (!level.m_8055_(p).m_60795_() && !blocked(level, p)) level.m_7731_(p, Blocks.f_50450_.m_49966_(), 2);
                }
                if (RNG.nextInt(3) == 0) level.m_8767_(ParticleTypes.f_123756_, c[0] + 0.5, top + 1.1, c[1] + 0.5, 1, 0.2, 0, 0.2, 0);
            }
        }
        if (!cracks.isEmpty()) {
            int[] c = cracks.get(0).get(0);
            // One sound plays for all cracks, at the start of the first path and at the center's
            // height.
            level.m_5594_(null, new BlockPos(c[0], center.m_123342_(), c[1]), SoundEvents.f_11726_, SoundSource.BLOCKS, 3f, 0.5f);
        }
    }

    /** Scatters a few small rock clusters just beyond the new edge. */
    private void debris(ServerLevel level) {
        BlockState[] mats = {Blocks.f_152550_.m_49966_(), Blocks.f_152551_.m_49966_(), Blocks.f_152496_.m_49966_()};
        Direction[] dirs = Direction.values();
        // Four to six clusters are placed 3 to 10 blocks beyond the edge, within 80% of halfSpan.
        // A cluster is skipped when its start block has m_60795_ false. It grows from random faces
        // of its own blocks up to 2 to 6 blocks, within 20 tries.
        for (int i = 0, n = 4 + RNG.nextInt(3); i < n; i++) {
            double a = (RNG.nextDouble() * 2 - 1) * halfSpan * 0.8;
            double r = edgeAt(a) + 3 + RNG.nextInt(8);
            double ang = axis + a;
            var start = BlockPos.m_274561_(center.m_123341_() + 0.5 + Math.sin(ang) * r,
                    center.m_123342_() - 2 + RNG.nextInt(4), center.m_123343_() + 0.5 + Math.cos(ang) * r);
            var rock = new ArrayList<BlockPos>();
            int size = 2 + RNG.nextInt(5);
            BlockState mat = mats[RNG.nextInt(mats.length)];
            if (!level.m_8055_(start).m_60795_()) continue;
            level.m_7731_(start, mat, 2);
            rock.add(start);
            for (int tries = 0; rock.size() < size && tries < 20; tries++) {
                BlockPos pt = rock.get(RNG.nextInt(rock.size())).m_121945_(dirs[RNG.nextInt(dirs.length)]);
                if (level.m_8055_(pt).m_60795_()) {
                    level.m_7731_(pt, RNG.nextInt(3) == 0 ? mats[RNG.nextInt(mats.length)] : mat, 2);
                    rock.add(pt);
                }
            }
        }
    }

    private int surface(ServerLevel level, int x, int z) {
        var p = new BlockPos.MutableBlockPos();
        // Scans from 16 above the center down to 12 below. A hit more than 4 above the center
        // counts as no surface; callers test for the Integer.MIN_VALUE sentinel.
        for (int y = center.m_123342_() + 16; y >= center.m_123342_() - 12; y--) {
            p.m_122178_(x, y, z);
            BlockState s = level.m_8055_(p);
            if (!s.m_60795_() && !s.m_247087_() && s.m_60819_().m_76178_()) {
                return y > center.m_123342_() + 4 ? Integer.MIN_VALUE : y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Edits skip block entities, positions KingdomClaim reports as placed, and states whose
     * m_60800_ value is negative.
     */
    private static boolean blocked(ServerLevel level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        return s.m_60734_() instanceof EntityBlock || level.m_7702_(p) != null
                || KingdomClaim.isPlaced(p) || s.m_60800_(level, p) < 0;
    }
}

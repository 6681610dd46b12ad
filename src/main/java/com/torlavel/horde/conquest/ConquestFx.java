/*
 * Stages one-shot effects for conquest events out of temporary block displays, particles, sounds
 * and screen shake. Each effect spawns displays through ShowFx.block with a lifetime in ticks,
 * sets a starting pose with a zero-length animate call, then queues later poses through later,
 * which hands each task to ShowFx.later with a tick delay. Every pose is built by ShowFx.blockPose
 * from a local offset, a rotation and three scales, and ShowFx.animate blends to it over the given
 * number of ticks. The methods share only the static Random, so calls are independent and may
 * overlap. rise alone alters a live entity, and it restores that entity in its last scheduled
 * task.
 */
package com.torlavel.horde.conquest;

import com.torlavel.fx.ShowFx;
import com.torlavel.network.ScreenFxPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Visual and sound effects for conquest events, staged with {@link ShowFx}'s
 * Display blocks, particles and delayed tasks.
 */
public final class ConquestFx {
    private ConquestFx() {}

    /**
     * Shared by every effect for jitter, side choices and distances; it is unseeded, so no two
     * runs match.
     */
    private static final Random RNG = new Random();

    /**
     * Returns a value in [-range, range): nextFloat gives [0,1), which is doubled and shifted to
     * [-1,1), then scaled. For range 0.5, a draw of 0.75 gives 0.5 * 0.5 = 0.25.
     */
    private static float rnd(float range) {
        return (RNG.nextFloat() * 2f - 1f) * range;
    }

    /**
     * Package-visible so other classes can queue tasks on the same tick-delay scheduler as these
     * effects.
     */
    static void later(int delay, Runnable task) {
        ShowFx.later(delay, task);
    }

    /**
     * Narrows doubles to the float vector that blockPose takes; the values are offsets of a few
     * blocks.
     */
    private static Vector3f vec(double x, double y, double z) {
        return new Vector3f((float) x, (float) y, (float) z);
    }

    /**
     * An iron-bar panel block, oriented to the gate's span direction.
     */
    private static BlockState bars(boolean alongZ) {
        // Starts from the default state and switches on two connection properties, choosing the
        // pair by alongZ, so the panel draws as a straight run through the block.
        BlockState s = Blocks.f_50183_.m_49966_();
        return alongZ
                ? s.m_61124_(CrossCollisionBlock.f_52309_, true).m_61124_(CrossCollisionBlock.f_52311_, true)
                : s.m_61124_(CrossCollisionBlock.f_52310_, true).m_61124_(CrossCollisionBlock.f_52312_, true);
    }

    /**
     * Returns true when every position has the same m_123341_ value as the first, so a single
     * position or a vertical stack also counts as along Z. get(0) needs a non-empty list, and both
     * callers return early on empty input.
     */
    private static boolean alongZ(List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            if (pos.m_123341_() != positions.get(0).m_123341_()) return false;
        }
        return true;
    }

    /** Gate bars: each bar tears loose, tips sideways, falls flat and shrinks away; chips fly off the wall above. */
    public static void gate(ServerLevel level, List<BlockPos> barsAt) {
        // Returning early matters: alongZ and barsAt.get(size / 2) both need at least one element.
        if (barsAt.isEmpty()) return;
        boolean az = alongZ(barsAt);
        BlockState st = bars(az);
        // floorY is where fallen bars and chips come to rest, and maxY picks the wall block just
        // above the highest bar.
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (BlockPos b : barsAt) {
            minY = Math.min(minY, b.m_123342_());
            maxY = Math.max(maxY, b.m_123342_());
        }
        final int floorY = minY;
        float nx = az ? 1 : 0, nz = az ? 0 : 1; // launch direction (perp to wall plane)
        float tanX = az ? 0 : 1, tanZ = az ? 1 : 0; // tumble axis (along wall)
        // One side is drawn per call, so all bars fall the same way. sgn flips for along-Z walls
        // because a positive turn about the Z tangent leans the top toward -X, while a positive
        // turn about X leans it toward +Z. This keeps the tilt on the launch side in both
        // orientations.
        int side = RNG.nextBoolean() ? 1 : -1;
        float sgn = az ? -side : side;
        int n = 0;
        for (BlockPos b : barsAt) {
            // n is checked before it is incremented, so the 33rd bar and every bar after it get no
            // display. The chips below still use the middle and top of the whole list.
            if (n++ >= 32) break; // at most 32 bars
            // dy is the height above the lowest bar. Higher bars are thrown 0.4 further out per
            // block and drop further to reach the floor.
            final int dy = b.m_123342_() - floorY;
            // nextInt(3) gives 0 to 2, so each bar starts 1 to 3 ticks in and the bars do not move
            // in lockstep.
            later(1 + RNG.nextInt(3), () -> {
                // The shrink starts 50 ticks after spawn and lasts 10 ticks, ending at tick 60,
                // within the 64-tick lifetime.
                Display d = ShowFx.block(level, b, st, 64);
                // ShowFx.block may return null; that bar is skipped and the others carry on.
                if (d == null) return;
                // The tear-loose pose is a small random yaw plus a 0.2 to 0.4 rad tilt. It is
                // pushed 0.2 toward the launch side over 4 ticks.
                Quaternionf tw = new Quaternionf().rotateY(rnd(0.5f))
                        .rotateAxis(sgn * (0.2f + RNG.nextFloat() * 0.2f), tanX, 0, tanZ);
                later(1, () -> ShowFx.animate(d,
                        ShowFx.blockPose(vec(0.5 + side * nx * 0.2, 0.5, 0.5 + side * nz * 0.2), tw, 1f, 1f, 1f), 4));
                // Throw distance: with a draw of 0.5 and dy 2, it is 0.6 + 0.4 + 0.8 = 1.8 blocks.
                float out = 0.6f + RNG.nextFloat() * 0.8f + dy * 0.4f;
                // A turn of about 1.5708 rad (±0.15) about the tangent lays the bar flat on its
                // side.
                Quaternionf fall = new Quaternionf().rotateY(rnd(0.4f))
                        .rotateAxis(sgn * (1.5708f + rnd(0.15f)), tanX, 0, tanZ);
                // Subtracting the bar's own height from floorY turns the floor into an offset
                // local to the display. A bar two above the floor ends at -2 + 0.07, so every bar
                // lies just above the lowest bar's level.
                Vector3f end = vec(0.5 + side * nx * out + rnd(0.3f) * tanZ,
                        floorY - b.m_123342_() + 0.07, 0.5 + side * nz * out + rnd(0.3f) * tanX);
                // Starts at tick 5, once the 4-tick tear-loose move has ended, and swings to the
                // resting pose over 7 ticks.
                later(5, () -> ShowFx.animate(d, ShowFx.blockPose(end, fall, 1f, 1f, 1f), 7));
                later(50, () -> ShowFx.animate(d, ShowFx.blockPose(end, fall, 0.02f, 0.02f, 0.02f), 10));
            });
        }
        // The top of the wall shatters in the same beat.
        BlockPos mid = barsAt.get(barsAt.size() / 2);
        // Takes the column of the middle bar; with 5 bars that is index 2.
        BlockPos top = new BlockPos(mid.m_123341_(), maxY + 1, mid.m_123343_());
        BlockState wall = level.m_8055_(top);
        // When the block above is air or fails m_60804_, a fixed default block state is used for
        // the chips.
        if (wall.m_60795_() || !wall.m_60804_(level, top)) wall = Blocks.f_50652_.m_49966_();
        final BlockState chip = wall;
        // Seven chips spawn at once, with no delay, at the top bar's position, so they fly while
        // the bars are still tearing loose.
        for (int i = 0; i < 7; i++) {
            BlockPos from = new BlockPos(mid.m_123341_(), maxY, mid.m_123343_());
            Display d = ShowFx.block(level, from, chip, 56);
            if (d == null) continue;
            // Each chip is scaled between 0.18 and 0.32.
            float sc = 0.18f + RNG.nextFloat() * 0.14f;
            // The zero-length animate places the chip 0.7 up with horizontal jitter before any
            // motion starts.
            ShowFx.animate(d, ShowFx.blockPose(vec(0.5 + rnd(0.4f), 0.7, 0.5 + rnd(0.4f)),
                    new Quaternionf(), sc, sc, sc), 0);
            // Unlike the bars, each chip picks its own side, so chips scatter both ways from the
            // wall.
            int s2 = RNG.nextBoolean() ? 1 : -1;
            float dist = 1f + RNG.nextFloat() * 2f;
            Quaternionf rot = new Quaternionf().rotateXYZ(rnd(3f), rnd(3f), rnd(3f));
            // End height floorY - maxY + sc / 2 rests the chip on the floor level. With bars at
            // heights 64 to 66 and a scale of 0.25, it ends at -2 + 0.125.
            Vector3f end = vec(0.5 + s2 * nx * dist + rnd(1.2f) * tanZ, floorY - maxY + sc / 2f,
                    0.5 + s2 * nz * dist + rnd(1.2f) * tanX);
            later(1, () -> ShowFx.animate(d, ShowFx.blockPose(end, rot, sc, sc, sc), 8));
            // Shrinking from tick 42 to tick 52 ends inside the chips' 56-tick lifetime.
            later(42, () -> ShowFx.animate(d, ShowFx.blockPose(end, rot, 0.01f, 0.01f, 0.01f), 10));
        }
        // The delay of 12 ticks lands near the end of the bars' fall, which spans 13 to 15 ticks
        // after the call.
        later(12, () -> level.m_5594_(null, mid, SoundEvents.f_11743_, SoundSource.BLOCKS, 1.2f, 0.7f));
        // The shake goes out immediately, ahead of the delayed sound.
        ScreenFxPacket.shakeNear(level, mid, 14.0, 0.9f, 12);
    }

    /** Lock bars lift column by column like a portcullis, then flatten away. */
    public static void lockLift(ServerLevel level, List<BlockPos> lock) {
        if (lock.isEmpty()) return;
        // A LinkedHashMap keeps the columns in sorted order, so the lift delays follow that order.
        Map<Long, List<BlockPos>> cols = new LinkedHashMap<>();
        // Sorted bottom-up within each column.
        List<BlockPos> sorted = new ArrayList<>(lock);
        // Sorts by m_123341_, then m_123343_, then m_123342_. Each column's entries are therefore
        // contiguous, and its first entry is the lowest.
        sorted.sort((p, q) -> p.m_123341_() != q.m_123341_() ? Integer.compare(p.m_123341_(), q.m_123341_())
                : p.m_123343_() != q.m_123343_() ? Integer.compare(p.m_123343_(), q.m_123343_())
                : Integer.compare(p.m_123342_(), q.m_123342_()));
        for (BlockPos b : sorted) {
            // The key puts the first value in the high 32 bits and the masked second value in the
            // low 32. The mask stops a negative value from sign-extending over the high half: (3,
            // -1) becomes 0x00000003FFFFFFFF.
            cols.computeIfAbsent(((long) b.m_123341_()) << 32 ^ (b.m_123343_() & 0xffffffffL), k -> new ArrayList<>()).add(b);
        }
        // The orientation is judged over all lock positions, not per column.
        BlockState st = bars(alongZ(lock));
        int i = 0;
        for (List<BlockPos> col : cols.values()) {
            // At most 16 columns animate; any further columns get no effect.
            if (i >= 16) break;
            final int ci = i++;
            final int h = col.size();
            // Columns start 4 ticks apart, at ticks 2, 6, 10 and so on.
            later(2 + ci * 4, () -> {
                BlockPos low = col.get(0);
                // Pitch rises 0.04 per column, from 0.55 for the first to 1.15 for the sixteenth.
                level.m_5594_(null, low, SoundEvents.f_12012_, SoundSource.BLOCKS, 0.9f, 0.55f + ci * 0.04f);
                level.m_5594_(null, low, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.7f, 0.8f);
                level.m_8767_(ParticleTypes.f_123796_, low.m_123341_() + 0.5, low.m_123342_() + 0.1, low.m_123343_() + 0.5,
                        4, 0.2, 0.05, 0.2, 0.01);
                for (BlockPos b : col) {
                    final Display d = ShowFx.block(level, b, st, 22);
                    if (d == null) continue;
                    // Every bar gets the same local target, so each rises h + 0.3 above its own
                    // block and the column moves as one piece. A column of 3 lifts every bar 3.3
                    // blocks.
                    Vector3f up = vec(0.5, 0.5 + h + 0.3, 0.5);
                    // The rise takes 12 ticks. At tick 14 the height scale flattens to 0.02 over 4
                    // ticks, ending at tick 18, within the 22-tick lifetime.
                    later(1, () -> ShowFx.animate(d, ShowFx.blockPose(up, new Quaternionf(), 1f, 1f, 1f), 12));
                    later(14, () -> ShowFx.animate(d, ShowFx.blockPose(up, new Quaternionf(), 1f, 0.02f, 1f), 4));
                }
            });
        }
    }

    /**
     * Rings of ground blocks around the centre pop up, tilt outward and settle,
     * expanding step by step.
     */
    public static void shockwave(ServerLevel level, Vec3 centre) {
        // One below the block holding the centre. The +0.01 keeps a height just under a whole
        // number from dropping a block: 63.999 gives floor(64.009) = 64, then 63.
        int floorY = (int) Math.floor(centre.f_82480_ + 0.01) - 1;
        DustParticleOptions red = new DustParticleOptions(new Vector3f(0.9f, 0.1f, 0.1f), 1.6f);
        // Eight rings, one every 2 ticks, from tick 1 to tick 15.
        for (int s = 0; s < 8; s++) {
            final int step = s;
            later(1 + s * 2, () -> {
                // The radius grows 1.6 per ring, from 1.5 to 12.7.
                double r = 1.5 + step * 1.6;
                // The point count grows by 3 per ring from 8. The last ring has 29 points, so the
                // cap of 32 is not reached with eight rings.
                int n = Math.min(32, 8 + step * 3);
                for (int k = 0; k < n; k++) {
                    // Each ring is rotated 0.3 rad further, so its points do not line up with the
                    // ring before.
                    double a = Math.PI * 2 * k / n + step * 0.3;
                    double x = centre.f_82479_ + r * Math.cos(a);
                    double z = centre.f_82481_ + r * Math.sin(a);
                    BlockPos bp = BlockPos.m_274561_(x, floorY, z);
                    // An air block steps down only once; deeper gaps are skipped by the checks
                    // below.
                    if (level.m_8055_(bp).m_60795_()) bp = bp.m_7495_();
                    BlockState st = level.m_8055_(bp);
                    if (st.m_60795_() || !st.m_60804_(level, bp)) continue;
                    if (!level.m_8055_(bp.m_7494_()).m_60795_()) continue; // only blocks with air above
                    // The 10-tick lifetime covers the pop (from tick 1, 2 ticks long) and the
                    // settle (from tick 4, 4 ticks long).
                    final Display d = ShowFx.block(level, bp, st, 10);
                    if (d == null) continue;
                    // Pop up tilted outward, then settle back in place.
                    ShowFx.animate(d, ShowFx.blockPose(vec(0.5, 0.5, 0.5), new Quaternionf(), 0.99f, 0.99f, 0.99f), 0);
                    // The axis (-sin a, 0, cos a) is horizontal and at right angles to the radial
                    // direction (cos a, sin a), so the 0.3 rad tilt stays in the plane through the
                    // centre.
                    Quaternionf tip = new Quaternionf().rotateAxis(0.3f,
                            (float) -Math.sin(a), 0f, (float) Math.cos(a));
                    // Lifts 0.45 over 2 ticks while tilted, then returns to rest at tick 4.
                    later(1, () -> ShowFx.animate(d, ShowFx.blockPose(vec(0.5, 0.95, 0.5), tip,
                            0.99f, 0.99f, 0.99f), 2));
                    later(4, () -> ShowFx.animate(d, ShowFx.blockPose(vec(0.5, 0.5, 0.5), new Quaternionf(),
                            0.99f, 0.99f, 0.99f), 4));
                    level.m_8767_(red, x, bp.m_123342_() + 1.3, z, 1, 0.1, 0.1, 0.1, 0.0);
                }
            });
        }
        // Both sounds play at once when the call is made, before the first ring appears.
        level.m_5594_(null, BlockPos.m_274446_(centre), SoundEvents.f_11913_,
                SoundSource.HOSTILE, 1.2f, 0.6f);
        level.m_5594_(null, BlockPos.m_274446_(centre), SoundEvents.f_215771_,
                SoundSource.HOSTILE, 1.0f, 0.7f);
    }

    /** Four chain pieces burst outward from a point and come to rest on the floor. */
    public static void chainsBreak(ServerLevel level, Vec3 at) {
        BlockPos base = BlockPos.m_274446_(at);
        BlockState chain = Blocks.f_50184_.m_49966_();
        // ox and oz are the point's offset inside base, so pieces start exactly at the point.
        // floorY is the local floor height, which is 0 when base holds the point's height.
        double ox = at.f_82479_ - base.m_123341_(), oz = at.f_82481_ - base.m_123343_();
        double floorY = Math.floor(at.f_82480_) - base.m_123342_();
        for (int i = 0; i < 4; i++) {
            // Four directions 90 degrees apart, turned 0.4 rad off the axes.
            double a = Math.PI / 2 * i + 0.4;
            Display d = ShowFx.block(level, base, chain, 44);
            if (d == null) continue;
            // Each piece faces its own direction and is rolled 90 degrees about Z.
            Quaternionf r0 = new Quaternionf().rotateY((float) a).rotateZ(1.5708f);
            // Pieces start 0.35 out from the point and one block up.
            ShowFx.animate(d, ShowFx.blockPose(vec(ox + Math.cos(a) * 0.35, floorY + 1.0, oz + Math.sin(a) * 0.35),
                    r0, 0.6f, 0.6f, 0.6f), 0);
            // Each piece flies between 1.2 and 2.5 blocks.
            double dist = 1.2 + RNG.nextFloat() * 1.3;
            Quaternionf r1 = new Quaternionf().rotateXYZ(rnd(3f), rnd(3f), 1.5708f);
            Vector3f end = vec(ox + Math.cos(a) * dist, floorY + 0.06, oz + Math.sin(a) * dist);
            later(1, () -> ShowFx.animate(d, ShowFx.blockPose(end, r1, 0.6f, 0.6f, 0.6f), 8));
            // Shrinking from tick 34 to tick 43 ends inside the 44-tick lifetime.
            later(34, () -> ShowFx.animate(d, ShowFx.blockPose(end, r1, 0.02f, 0.02f, 0.02f), 9));
        }
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, chain),
                at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 24, 0.3, 0.3, 0.3, 0.15);
        level.m_5594_(null, base, SoundEvents.f_11794_, SoundSource.BLOCKS, 1.2f, 0.7f);
        level.m_5594_(null, base, SoundEvents.f_11668_, SoundSource.BLOCKS, 0.4f, 1.6f);
    }

    /** A block rattles in place with growing strength, then tumbles down out of sight. */
    public static void tileShake(ServerLevel level, BlockPos at, BlockState st, int ticks) {
        // The lifetime is ticks + 14 because the tumble starts at ticks and runs 12 ticks.
        Display d = ShowFx.block(level, at, st, ticks + 14);
        if (d == null) return;
        ShowFx.animate(d, ShowFx.blockPose(vec(0.5, 0.5, 0.5), new Quaternionf(), 1.01f, 1.01f, 1.01f), 0);
        // Shakes on odd ticks below ticks. With ticks of 1 or less there is no shake, only the
        // tumble.
        for (int k = 1; k < ticks; k += 2) {
            final int kk = k;
            later(k, () -> {
                // Amplitude grows from about 0.03 toward 0.07. With ticks 20, step 19 gives 0.03 +
                // 0.04 * 19 / 20 = 0.068.
                float s = 0.03f + 0.04f * kk / ticks;
                ShowFx.animate(d, ShowFx.blockPose(vec(0.5 + rnd(s), 0.5 + rnd(s * 0.5f), 0.5 + rnd(s)),
                        new Quaternionf().rotateXYZ(rnd(s), 0, rnd(s)), 1.01f, 1.01f, 1.01f), 1);
                // Dust falls on steps 1, 5, 9 and so on, every second shake.
                if (kk % 4 == 1) {
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, st),
                            at.m_123341_() + 0.5, at.m_123342_() - 0.05, at.m_123343_() + 0.5, 3, 0.3, 0, 0.3, 0);
                }
            });
        }
        Quaternionf tumble = new Quaternionf().rotateXYZ(rnd(1.5f), rnd(1.5f), rnd(1.5f));
        // Drops from the block centre to 4 blocks below it while shrinking to 0.8.
        later(ticks, () -> ShowFx.animate(d, ShowFx.blockPose(vec(0.5, -3.5, 0.5), tumble,
                0.8f, 0.8f, 0.8f), 12));
    }

    /** A bright block swells over the warning time, with red dust in front of the given face. */
    public static void dispenserWarn(ServerLevel level, BlockPos at, Direction face, int ticks) {
        // The lifetime of ticks + 1 covers both halves. With integer halving, ticks 9 ends at 1 +
        // 4 + 4 = 9.
        Display d = ShowFx.block(level, at, Blocks.f_50214_.m_49966_(), ticks + 1);
        if (d == null) return;
        ShowFx.bright(d);
        ShowFx.animate(d, ShowFx.blockPose(vec(0.5, 0.5, 0.5), new Quaternionf(), 1.04f, 1.04f, 1.04f), 0);
        // Swells to 1.12 over the first half, then eases back to 1.05 over the second.
        later(1, () -> ShowFx.animate(d, ShowFx.blockPose(vec(0.5, 0.5, 0.5), new Quaternionf(),
                1.12f, 1.12f, 1.12f), ticks / 2));
        later(1 + ticks / 2, () -> ShowFx.animate(d, ShowFx.blockPose(vec(0.5, 0.5, 0.5), new Quaternionf(),
                1.05f, 1.05f, 1.05f), ticks / 2));
        DustParticleOptions red = new DustParticleOptions(new Vector3f(1f, 0.15f, 0.1f), 1.2f);
        // Dust sits 0.6 past the centre toward the face, using only the two offsets read here.
        double fx = at.m_123341_() + 0.5 + face.m_122429_() * 0.6;
        double fz = at.m_123343_() + 0.5 + face.m_122431_() * 0.6;
        level.m_8767_(red, fx, at.m_123342_() + 0.5, fz, 8, 0.15, 0.15, 0.15, 0.0);
        level.m_5594_(null, at, SoundEvents.f_11797_, SoundSource.BLOCKS, 0.6f, 1.6f);
    }

    /** A breach charge model sits at the spot and burns its fuse, pulsing over the last ticks. */
    public static void breachCharge(ServerLevel level, Vec3 pos, int nx, int nz, int fuse) {
        BlockPos a = BlockPos.m_274446_(pos);
        // origin is pos's offset inside block a, so the model centres on the exact spot.
        Vector3f origin = vec(pos.f_82479_ - a.m_123341_(), pos.f_82480_ - a.m_123342_(), pos.f_82481_ - a.m_123343_());
        // atan2(nx, nz) turns local +z onto the facing direction. nx 1, nz 0 gives pi/2, which
        // turns (0,0,1) into (1,0,0).
        Quaternionf yaw = new Quaternionf().rotateY((float) Math.atan2(nx, nz));
        // Composite: {state, sx, sy, sz, lx, ly, lz (local, facing +z), preTiltX90}
        Object[][] parts = {
                {Blocks.f_50618_.m_49966_(), 0.46f, 0.34f, 0.46f, 0f, 0f, 0.17f, true},
                {Blocks.f_50734_.m_49966_(), 0.5f, 0.05f, 0.37f, 0f, 0.13f, 0.18f, false},
                {Blocks.f_50734_.m_49966_(), 0.5f, 0.05f, 0.37f, 0f, -0.13f, 0.18f, false},
                {Blocks.f_50330_.m_49966_(), 0.13f, 0.13f, 0.06f, 0f, 0f, 0.37f, false},
                {Blocks.f_50075_.m_49966_(), 0.07f, 0.07f, 0.05f, 0.21f, 0.21f, 0.02f, false},
                {Blocks.f_50075_.m_49966_(), 0.07f, 0.07f, 0.05f, -0.21f, 0.21f, 0.02f, false},
                {Blocks.f_50075_.m_49966_(), 0.07f, 0.07f, 0.05f, 0.21f, -0.21f, 0.02f, false},
                {Blocks.f_50075_.m_49966_(), 0.07f, 0.07f, 0.05f, -0.21f, -0.21f, 0.02f, false},
                {Blocks.f_50184_.m_49966_(), 0.35f, 0.22f, 0.35f, 0.1f, 0.28f, 0.28f, false}
        };
        // Each entry keeps the display with its resting pose, so the pulse can rescale parts
        // without recomputing them.
        List<Object[]> live = new ArrayList<>();
        for (Object[] pt : parts) {
            // fuse + 2 outlasts the last pulse, which starts at fuse - 1 and lasts 1 tick.
            Display d = ShowFx.block(level, a, (BlockState) pt[0], fuse + 2);
            if (d == null) continue;
            // Flagged parts are tipped flat before the yaw is applied.
            Quaternionf rot = new Quaternionf(yaw);
            if ((Boolean) pt[7]) rot.rotateX(-1.5708f);
            // Rows are read by index: 0 is the state, 1 to 3 the scale, 4 to 6 the local offset,
            // and 7 the tilt flag.
            Vector3f local = new Vector3f((float) pt[4], (float) pt[5], (float) pt[6]);
            // The offset is turned by the same yaw and then shifted by origin, so the layout holds
            // for any facing.
            yaw.transform(local);
            local.add(origin);
            ShowFx.animate(d, ShowFx.blockPose(local, rot, (float) pt[1], (float) pt[2], (float) pt[3]), 0);
            live.add(new Object[]{d, local, rot, pt[1], pt[2], pt[3]});
        }
        // Where the fuse sparks, in world space.
        Vector3f tip = new Vector3f(0.13f, 0.42f, 0.3f);
        yaw.transform(tip);
        // The spark point is rotated like the parts and then added to pos, giving world
        // coordinates.
        final double tx = pos.f_82479_ + tip.x, ty = pos.f_82480_ + tip.y, tz = pos.f_82481_ + tip.z;
        // The fuse sizzles, and over its last 14 ticks the charge pulses.
        level.m_5594_(null, a, SoundEvents.f_12512_, SoundSource.BLOCKS, 1f, 0.8f);
        // One task per tick from 1 to fuse - 1.
        for (int k = 1; k < fuse; k++) {
            final int kk = k;
            later(k, () -> {
                level.m_8767_(ParticleTypes.f_175834_, tx, ty, tz, 1, 0.02, 0.02, 0.02, 0.01);
                if (kk % 2 == 0) level.m_8767_(ParticleTypes.f_123762_, tx, ty + 0.05, tz,
                        1, 0.02, 0.02, 0.02, 0.01);
                if (kk % 8 == 0) level.m_5594_(null, a, SoundEvents.f_11937_,
                        SoundSource.BLOCKS, 0.25f, 1.8f);
                // The pulse window covers the last 14 ticks, every third tick. With fuse 40, steps
                // 27 to 39 give 1.0, 1.12, 1.0, 1.12, 1.0. With a fuse under 14, pulsing starts at
                // the first multiple of 3.
                if (kk >= fuse - 14 && kk % 3 == 0) {
                    // Alternate between enlarged and normal scale.
                    final float s = (kk / 3) % 2 == 0 ? 1.12f : 1.0f;
                    for (Object[] part : live) {
                        ShowFx.animate((Display) part[0], ShowFx.blockPose((Vector3f) part[1],
                                (Quaternionf) part[2], (float) part[3] * s, (float) part[4] * s,
                                (float) part[5] * s), 1);
                    }
                    level.m_5594_(null, a, SoundEvents.f_12215_.m_203334_(), SoundSource.BLOCKS, 0.6f, 1.6f);
                }
            });
        }
    }

    /** A breached wall's blocks fly apart like the gate's chips. */
    public static void wallDebris(ServerLevel level, List<BlockPos> blocks, BlockState st, int nx, int nz) {
        if (blocks.isEmpty()) return;
        int floorY = Integer.MAX_VALUE;
        // The lowest block sets the floor that every piece lands on.
        for (BlockPos b : blocks) floorY = Math.min(floorY, b.m_123342_());
        for (BlockPos b : blocks) {
            Display d = ShowFx.block(level, b, st, 58);
            if (d == null) continue;
            // Distance is 1.2 to 3.7 blocks plus 0.3 per block above the floor, so higher blocks
            // fly further.
            float dist = 1.2f + RNG.nextFloat() * 2.5f + (b.m_123342_() - floorY) * 0.3f;
            float sc = 0.55f + RNG.nextFloat() * 0.3f;
            Quaternionf rot = new Quaternionf().rotateXYZ(rnd(3f), rnd(3f), rnd(3f));
            // Pieces go along (nx, nz), and the swapped absolute values put the jitter across that
            // line. For nx 1 and nz 0, x gets dist and z gets ±1.
            Vector3f end = vec(0.5 + nx * dist + rnd(1f) * Math.abs(nz), floorY - b.m_123342_() + sc / 2f,
                    0.5 + nz * dist + rnd(1f) * Math.abs(nx));
            later(1, () -> ShowFx.animate(d, ShowFx.blockPose(end, rot, sc, sc, sc), 9));
            // Shrinking from tick 46 to tick 56 ends inside the 58-tick lifetime.
            later(46, () -> ShowFx.animate(d, ShowFx.blockPose(end, rot, 0.02f, 0.02f, 0.02f), 10));
        }
        // The middle block is where the sound, 10 ticks later, and the shake come from.
        BlockPos mid = blocks.get(blocks.size() / 2);
        later(10, () -> level.m_5594_(null, mid, SoundEvents.f_12445_, SoundSource.BLOCKS, 1.4f, 0.6f));
        ScreenFxPacket.shakeNear(level, mid, 18.0, 1.2f, 16);
    }

    /**
     * Fire spirals up around the entity, and from the eighth tick on ember
     * wings flap behind it every fourth tick.
     */
    public static void phoenix(ServerLevel level, LivingEntity entity) {
        // Position and yaw are read once, so the effect stays where the entity was even if it
        // moves.
        double x = entity.m_20185_(), y = entity.m_20186_(), z = entity.m_20189_();
        float yaw = (float) Math.toRadians(entity.m_146908_());
        // Entity basis: facing f = (-sin, cos), right r = (cos, sin).
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        double bx = Math.sin(yaw) * 0.35, bz = -Math.cos(yaw) * 0.35; // just behind the spine
        DustParticleOptions ember = new DustParticleOptions(new Vector3f(1f, 0.45f, 0.05f), 1.3f);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11705_,
                SoundSource.PLAYERS, 1f, 0.7f);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11874_,
                SoundSource.PLAYERS, 1f, 0.8f);
        // 28 tasks, one per tick from tick 1.
        for (int k = 0; k < 28; k++) {
            final int kk = k;
            later(k + 1, () -> {
                // The spiral: three strands climbing around the entity.
                for (int j = 0; j < 3; j++) {
                    // The strands sit 2.1 rad apart, about a third of a turn, and advance 0.55 rad
                    // per tick.
                    double a = kk * 0.55 + j * 2.1;
                    // Height climbs 0.27 per tick and wraps every 14 ticks: step 13 is at 3.51,
                    // and step 14 returns to 0.
                    double h = (kk % 14) * 0.27;
                    level.m_8767_(ParticleTypes.f_123744_, x + Math.cos(a) * 0.7,
                            y + h, z + Math.sin(a) * 0.7, 1, 0, 0.02, 0, 0.01);
                }
                // The wings: one stroke every fourth tick from the eighth on.
                if (kk >= 8 && kk % 4 == 0) {
                    // flap raises or lowers the arch by up to 0.4 from stroke to stroke.
                    double flap = Math.sin(kk * 0.8) * 0.4;
                    // s of -1 and 1 mirror the wing to each side along the right vector.
                    for (int s = -1; s <= 1; s += 2) {
                        for (int i = 0; i <= 14; i++) {
                            // 15 points per wing. spread runs 0.35 to 2.05, and the arch peaks
                            // near t 0.5: with flap 0, 1.3 + 0.9 - 0.15 = 2.05.
                            double t = i / 14.0;
                            double spread = 0.35 + t * 1.7;
                            double up = 1.3 + Math.sin(t * Math.PI) * (0.9 + flap) - t * 0.3;
                            // Every third point is a flame and the rest are ember dust.
                            level.m_8767_(i % 3 == 0 ? ParticleTypes.f_123744_ : ember,
                                    x + rx * s * spread + bx, y + up, z + rz * s * spread + bz,
                                    1, 0, 0, 0, 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sinks the entity into the ground and raises it back into place over the
     * given ticks while the soil crumbles; it has no AI (if it is a mob),
     * no gravity and is invulnerable until it stands.
     */
    public static void rise(ServerLevel level, LivingEntity entity, int ticks) {
        // The target is read before the entity is moved down.
        Vec3 to = entity.m_20182_();
        // Depth is the greater of 1.8 and height + 0.2; an entity 2.9 tall sinks 3.1.
        double depth = Math.max(1.8, entity.m_20206_() + 0.2);
        // hadAi is true only for a mob whose m_21525_ was false. Only those get m_21557_(false)
        // back at the end.
        boolean hadAi = entity instanceof Mob mob && !mob.m_21525_();
        if (entity instanceof Mob mob) mob.m_21557_(true);
        entity.m_20331_(true);
        entity.m_20242_(true);
        entity.m_6034_(to.f_82479_, to.f_82480_ - depth, to.f_82481_);
        // The floor state is sampled half a block below the target and drives the crumble
        // particles.
        BlockState floor = level.m_8055_(BlockPos.m_274561_(to.f_82479_, to.f_82480_ - 0.5, to.f_82481_));
        level.m_5594_(null, BlockPos.m_274446_(to), SoundEvents.f_144206_,
                SoundSource.HOSTILE, 1.2f, 0.6f);
        // The restore happens only in the task where kk equals ticks, so it runs only when ticks
        // is at least 1.
        for (int k = 1; k <= ticks; k++) {
            final int kk = k;
            later(k, () -> {
                // Once m_213877_ is true, each remaining task returns at once, including the final
                // restore.
                if (entity.m_213877_()) return;
                double f = (double) kk / ticks;
                // With ticks 10 at step 5, f goes from 0.5 to 0.75, so three quarters of the climb
                // is done by half time.
                f = 1 - (1 - f) * (1 - f); // ease-out: burst fast, settle
                entity.m_6034_(to.f_82479_, to.f_82480_ - depth * (1 - f), to.f_82481_);
                if (kk % 3 == 0 && !floor.m_60795_()) {
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, floor),
                            to.f_82479_, to.f_82480_ + 0.1, to.f_82481_, 8, 0.4, 0.05, 0.4, 0.1);
                }
                if (kk == ticks) {
                    // Sets the exact target, then clears the flags set at the start.
                    entity.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
                    entity.m_20242_(false);
                    entity.m_20331_(false);
                    if (hadAi && entity instanceof Mob mob2) mob2.m_21557_(false);
                }
            });
        }
    }
}

/*
 * Builds, animates and maintains a rock arch whose elliptical opening first holds a seal and then
 * becomes a portal, a fixed distance from an altar. `plan` either reuses a recorded position and
 * facing or scores four facings by terrain. The constructor precomputes every voxel in local
 * coordinates, and `w` maps each one into the world. `begin` arms a timeline that `tick` advances
 * through `step`: rock rises layer by layer, the seal is removed, the portal plane fills from the
 * centre outwards and veins are laid. `tickOpen` then runs ambient effects, and `seal` closes the
 * opening. The cursor fields `revealed`, `rimDone` and `tendrilsDone` make each placement phase
 * resumable and stop it from placing anything twice.
 */
package com.torlavel.horde.rift;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ShakePacket;
import com.torlavel.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Vector3f;

/** Géométrie voxel et séquence d'ouverture du portail de faille. */
final class RiftGate {

    /**
     * Local lz of the portal plane; seal cells occupy lz 0..PLANE, and only the ones at lz ==
     * PLANE become portal blocks.
     */
    private static final int PLANE = 2;
    /**
     * Semi-axes and centre height of the opening ellipse. A cell is inside when (lx/RX)² +
     * ((y-CY)/RY)² < 1, e.g. lx=4, y=7 gives 0.756 + 0.007 ≈ 0.76, so it is inside.
     */
    private static final double RX = 4.6, RY = 6.2, CY = 7.5;
    /**
     * Highest local layer; byY holds TOP+1 layers, 0..17.
     */
    private static final int TOP = 17;
    /**
     * Blocks between the altar and the origin along the facing axis; the altar ends up at local lz
     * = -18, in front of the arch.
     */
    private static final int DIST = 18;
    /**
     * Final step of each sequence; a reopening starts at END_REOPEN - 32 = 80, so it replays only
     * steps 80..112.
     */
    private static final int END_FRESH = 130, END_REOPEN = 112;

    private final ServerLevel level;
    /** Point d'ancrage local (0, 0, 0) du portail. */
    final BlockPos origin;
    /**
     * Facing vector; when it comes from plan it is one of the four axis unit vectors, with exactly
     * one non-zero component.
     */
    final int fx, fz;
    /**
     * Derived only from the origin, so two instances at the same origin get identical noise, rock
     * types, tendrils and clusters, which a reopening relies on.
     */
    private final long seed;
    /**
     * Reference point two blocks in front of the plane at height 6, used for sounds, particles and
     * every player-distance check.
     */
    private final BlockPos center;

    /**
     * Cells grouped by local y so reveal can place one layer at a time; type 9 marks seal cells.
     */
    private final List<List<int[]>> byY = new ArrayList<>(); // {lx, y, lz, type}
    private final List<int[]> plane = new ArrayList<>();     // grille porte
    private final List<int[]> sealCells = new ArrayList<>();
    /**
     * Rock cells at lz <= 1 just outside the ellipse, stored as {lx, y, lz, r}; kept sorted by r
     * so fillPortal can consume them in order through rimDone.
     */
    private final List<double[]> rim = new ArrayList<>();
    /** Chemins de filons courbes sur les parois (axe local). */
    private final List<List<int[]>> tendrils = new ArrayList<>();
    /** Positions d'amas posés sur les sommets de la roche (axe local). */
    private final List<int[]> clusters = new ArrayList<>();

    private boolean running, fresh, open;
    /**
     * Virtual time in steps; it grows by 1/speed per tick.
     */
    private double vt;
    /**
     * lastStep is the last step executed, revealed is the highest layer placed (-1 means none),
     * and rimDone/tendrilsDone are counts already placed.
     */
    private int lastStep, revealed = -1, rimDone, tendrilsDone;
    private double speed = 1.0, shake = 1.0;
    private boolean title = true;

    private RiftGate(ServerLevel level, BlockPos origin, int fx, int fz) {
        this.level = level;
        this.origin = origin;
        this.fx = fx;
        this.fz = fz;
        this.seed = origin.m_121878_();
        this.center = w(0, 6, -2);
        // Geometry is rebuilt in every instance, including one made from a stored record, because
        // none of it is persisted.
        buildGeometry();
    }

    /** Choisit l'emplacement du portail près de l'autel. {@code freshOut[0]} = true
     *  si aucun portail n'était encore enregistré pour cet autel. */
    static RiftGate plan(ServerLevel level, BlockPos altar, boolean[] freshOut) {
        // A recorded portal for this altar is reused with its stored origin and facing, so the
        // arch appears in the same place.
        RiftPortals.Rec known = RiftPortals.find(level.m_7654_(), level, altar);
        if (known != null) {
            freshOut[0] = false;
            return new RiftGate(level, known.origin(), known.fx(), known.fz());
        }
        freshOut[0] = true; // premier placement : axe au terrain le plus plat et le plus sec
        // Candidate facings, tried in the order +x, -x, +z, -z.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int[] best = dirs[0];
        double bestScore = Double.MAX_VALUE;
        for (int[] d : dirs) {
            int minH = Integer.MAX_VALUE, maxH = Integer.MIN_VALUE, holes = 0;
            int ox = altar.m_123341_() - d[0] * DIST, oz = altar.m_123343_() - d[1] * DIST;
            // Samples 7 × 4 = 28 columns (lx -12..12 and lz -2..10, both in steps of 4) over the
            // footprint the arch would cover.
            for (int lx = -12; lx <= 12; lx += 4) {
                for (int lz = -2; lz <= 12; lz += 4) {
                    // Same rotation as w, with d standing in for (fx, fz).
                    int wx = ox + (-d[1]) * lx - d[0] * lz;
                    int wz = oz + d[0] * lx - d[1] * lz;
                    int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
                    minH = Math.min(minH, h);
                    maxH = Math.max(maxH, h);
                    // A column counts as a hole when the block under the heightmap top fails the
                    // non-empty test; each hole costs 6 in the score.
                    if (!level.m_8055_(new BlockPos(wx, h - 1, wz)).m_60819_().m_76178_()) holes++;
                }
            }
            // Lower is better, e.g. a height spread of 3 with one hole scores 3 + 6 = 9.
            double score = (maxH - minH) + holes * 6;
            // Strict comparison, so on a tie the earlier facing in dirs wins.
            if (score < bestScore) {
                bestScore = score;
                best = d;
            }
        }
        int ox = altar.m_123341_() - best[0] * DIST, oz = altar.m_123343_() - best[1] * DIST;
        // One below the heightmap value, so layer 0 sits on the top surface block of the column.
        int oy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ox, oz) - 1;
        return new RiftGate(level, new BlockPos(ox, oy, oz), best[0], best[1]);
    }

    static RiftGate of(ServerLevel level, RiftPortals.Rec rec) {
        return new RiftGate(level, rec.origin(), rec.fx(), rec.fz());
    }

    /**
     * Rotates local (lx, y, lz) into world space. With fx=1, fz=0, x = ox - lz and z = oz + lx, so
     * negative lz is the front. Example: origin (100,64,200) and w(2,3,5) gives (95,67,202).
     */
    BlockPos w(int lx, int y, int lz) {
        return new BlockPos(
                this.origin.m_123341_() - this.fz * lx - this.fx * lz,
                this.origin.m_123342_() + y,
                this.origin.m_123343_() + this.fx * lx - this.fz * lz);
    }

    boolean isOpen() { return this.open; }

    /** Point au sol devant le portail. */
    BlockPos frontSpot() {
        // Nine blocks in front of the plane, halfway towards the altar; y is dropped to the top
        // block of that column.
        BlockPos f = w(0, 0, -9);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, f.m_123341_(), f.m_123343_());
        return new BlockPos(f.m_123341_(), y - 1, f.m_123343_());
    }

    ServerLevel gateLevel() { return this.level; }

    boolean isRunning() { return this.running; }

    private static double sq(double v) { return v * v; }

    /**
     * Deterministic hash of seed and coordinates; the low 24 bits are divided by 2^24, so the
     * result lies in [0, 1).
     */
    private static double noise(long seed, int x, int y, int z) {
        long h = seed ^ (x * 73856093L) ^ (y * 19349663L) ^ (z * 83492791L);
        h = (h ^ (h >>> 13)) * 0x5bd1e995L;
        h ^= h >>> 15;
        return ((h & 0xFFFFFFL) / 16777216.0);
    }

    /**
     * Packs coordinates offset by 64 into fields for a set key; it stays collision-free while y+64
     * and z+64 stay below 1024, which the geometry bounds (-14..14, -1..18, -1..14) keep.
     */
    private static long key(int x, int y, int z) {
        return (((long) x + 64) << 20) | (((long) y + 64) << 10) | ((long) z + 64);
    }

    // ---------------------------------------------------------------- géométrie
    private void buildGeometry() {
        // One list per layer, 0..TOP, before any cell is added.
        for (int y = 0; y <= TOP; y++) byY.add(new ArrayList<>());
        Map<Long, int[]> rockMap = new LinkedHashMap<>();
        Set<Long> carvedSet = new HashSet<>(); // cellules du sceau, hors de rockMap
        for (int lx = -14; lx <= 14; lx++) {
            for (int y = 0; y <= TOP; y++) {
                for (int lz = 0; lz <= 13; lz++) {
                    double r = sq(lx / RX) + sq((y - CY) / RY);
                    // Cells inside the ellipse from y 1 upwards and no deeper than PLANE become
                    // the seal instead of rock; they stay out of rockMap, so later neighbour tests
                    // treat them as open space.
                    if (y >= 1 && r < 1.0 && lz <= PLANE) {
                        int[] c = {lx, y, lz, 9};
                        sealCells.add(c);
                        byY.get(y).add(c);
                        carvedSet.add(key(lx, y, lz));
                        if (lz == PLANE) plane.add(c);
                        continue;
                    }
                    // The outer shell is an ellipsoid whose boundary is jittered by noise within
                    // ±0.175, which roughens the silhouette.
                    double ez = sq(lx / 13.5) + sq(y / (double) TOP) + sq(lz / 12.5);
                    if (ez > 1.0 + (noise(seed, lx, y, lz) - 0.5) * 0.35) continue;
                    double n = noise(seed, lx, y, lz + 99);
                    // A second noise sample (lz shifted by 99) picks a rock type with roughly
                    // 40/28/16/11/5 % shares for types 0..4.
                    int type = n < 0.40 ? 0 : n < 0.68 ? 1 : n < 0.84 ? 2 : n < 0.95 ? 3 : 4;
                    int[] c = {lx, y, lz, type};
                    rockMap.put(key(lx, y, lz), c);
                    byY.get(y).add(c);
                    // Rim cells are rock just outside the ellipse (1 <= r < 1.75) at the front two
                    // depths.
                    if (lz <= 1 && r >= 1.0 && r < 1.75) rim.add(new double[]{lx, y, lz, r});
                }
            }
        }
        // Sorted by r ascending, so the rim fills from the inner edge outwards as the fill
        // threshold in fillPortal rises.
        rim.sort((a, b) -> Double.compare(a[3], b[3]));

        // ---- filons sur les parois ---------------------------------------
        int[][] nb = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        // Surface cells are rock with at least one non-rock neighbour.
        Set<Long> surface = new HashSet<>();
        List<int[]> tops = new ArrayList<>();
        for (int[] c : rockMap.values()) {
            boolean exposed = false;
            for (int[] d : nb) {
                long k = key(c[0] + d[0], c[1] + d[1], c[2] + d[2]);
                // A neighbour below layer 0 is treated as covered, so the ground contact alone
                // never makes a base cell exposed.
                if (c[1] + d[1] < 0 || rockMap.containsKey(k)) continue;
                exposed = true;
            }
            if (!exposed) continue;
            surface.add(key(c[0], c[1], c[2]));
            // Tops are surface cells from layer 4 upwards with neither rock nor seal directly
            // above them; clusters are placed one block higher.
            if (c[1] >= 4 && !rockMap.containsKey(key(c[0], c[1] + 1, c[2]))
                    && !carvedSet.contains(key(c[0], c[1] + 1, c[2]))) tops.add(c);
        }
        // Seeded with the same seed, so tendril paths and cluster picks are the same on every
        // rebuild.
        Random rnd = new Random(seed);
        List<double[]> starts = new ArrayList<>();
        // Tendrils start only on surface rim cells close to the opening (r < 1.3).
        for (double[] r : rim) if (r[3] < 1.3 && surface.contains(key((int) r[0], (int) r[1], (int) r[2]))) starts.add(r);
        // Eight picks with replacement, so two tendrils can share a start; an empty start list
        // yields no tendrils.
        for (int t = 0; t < 8 && !starts.isEmpty(); t++) {
            double[] s = starts.get(rnd.nextInt(starts.size()));
            int[] cur = rockMap.get(key((int) s[0], (int) s[1], (int) s[2]));
            List<int[]> path = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            // A walk covers at most 18 cells and ends early once no neighbour qualifies.
            for (int step = 0; step < 18 && cur != null; step++) {
                path.add(cur);
                seen.add(key(cur[0], cur[1], cur[2]));
                int[] next = null;
                // A random rotation of the neighbour order varies the turn taken at each cell.
                int off = rnd.nextInt(6);
                for (int i = 0; i < 6 && next == null; i++) {
                    int[] d = nb[(i + off) % 6];
                    int[] c = rockMap.get(key(cur[0] + d[0], cur[1] + d[1], cur[2] + d[2]));
                    if (c == null || seen.contains(key(c[0], c[1], c[2]))) continue;
                    if (!surface.contains(key(c[0], c[1], c[2]))) continue;
                    // ne se rapproche jamais du centre de l'ouverture
                    if (sq(c[0]) + sq(c[1] - CY) < sq(cur[0]) + sq(cur[1] - CY)) continue;
                    next = c;
                }
                cur = next;
            }
            tendrils.add(path);
        }
        // ---- quelques amas posés au sommet de la roche --------------------
        for (int i = 0; i < 16 && !tops.isEmpty(); i++) {
            // Up to 16 picks with replacement; duplicates are harmless because step 110 only
            // places a cluster where the space is free.
            int[] c = tops.get(rnd.nextInt(tops.size()));
            clusters.add(new int[]{c[0], c[1] + 1, c[2]});
        }
    }

    /**
     * Types 0..4 map to the rock palette; 9 (seal) and any other value fall to the default block.
     */
    private static BlockState rock(int type) {
        return switch (type) {
            case 0 -> Blocks.f_50730_.m_49966_();
            case 1 -> Blocks.f_50137_.m_49966_();
            case 2 -> Blocks.f_152597_.m_49966_();
            case 3 -> Blocks.f_152550_.m_49966_();
            case 4 -> Blocks.f_50080_.m_49966_();
            default -> Blocks.f_50069_.m_49966_();
        };
    }

    /**
     * Every placement in this class passes flag 2 with the world position from w.
     */
    private void set(int lx, int y, int lz, BlockState s) { level.m_7731_(w(lx, y, lz), s, 2); }

    // ---------------------------------------------------------------- séquence
    /** Lance la séquence d'ouverture. */
    void begin(boolean freshOpen, HordeConfigMultiData.RiftSettings cfg) {
        this.fresh = freshOpen;
        // Clamped to 0.2..3.0, e.g. a configured 5 becomes 3.0.
        this.speed = Math.max(0.2, Math.min(3.0, cfg.openingSpeed));
        // Clamped to 0..3; 0 turns off screen shake in shake().
        this.shake = Math.max(0.0, Math.min(3.0, cfg.shakeIntensity));
        this.title = cfg.showTitle;
        open = false;
        running = true;
        // A first opening resets all cursors and records the portal, so later openings of this
        // altar take the reopen path.
        if (fresh) {
            vt = 0;
            lastStep = -1;
            revealed = -1;
            rimDone = 0;
            tendrilsDone = 0;
            // enregistre le portail pour les réouvertures suivantes
            RiftPortals.add(level.m_7654_(), new RiftPortals.Rec(
                    level.m_46472_().m_135782_().toString(), RiftManager.altarOf(), origin, fx, fz));
        } else {
            // réouverture : la roche est déjà en place, on reprend au retrait du sceau
            revealed = TOP;
            // Full cursors turn the reveal, rim and tendril phases into no-ops. vt = 80 and
            // lastStep = 79 make the first tick run step 80, which removes the seal.
            rimDone = rim.size();
            tendrilsDone = tendrils.size();
            vt = END_REOPEN - 32;
            lastStep = END_REOPEN - 33;
        }
    }

    /** @return true si la scène est terminée. */
    boolean tick() {
        if (!running) return true;
        // For example, speed 2 adds 0.5 per tick, so one step runs every other tick; speed 0.5
        // adds 2, so two steps run per tick.
        vt += 1.0 / speed;
        int target = (int) Math.floor(vt);
        // Catches up every whole step crossed; the running test stops the loop at the final step.
        while (lastStep < target && running) {
            lastStep++;
            step(lastStep);
        }
        // Players are pushed only during a first opening, while rock is still rising.
        if (running && fresh) pushPlayers();
        return !running;
    }

    /**
     * Glow level last written to the portal blocks; tickOpen rewrites blocks only when this value
     * changes.
     */
    private int glow = 4;

    /**
     * Timeline keyed by step number: 0 rumble, 0..29 dust, 16/30 shakes, 30..70 rock reveal, 74
     * seal border, 80 seal removal, 86..110 portal fill, 110 clusters and title, 111..129
     * tendrils, then finish. Steps marked fresh are skipped on a reopening.
     */
    private void step(int s) {
        if (s == 0) {
            snd(SoundEvents.f_11689_.m_203334_(), 4f, 0.6f);
            snd(SoundEvents.f_215780_, 3f, 0.5f);
            shake(34, 0.5);
        }
        // ---- poussière au sol ----------------------------------------------
        if (s < 30 && (s % 2 == 0) && fresh) {
            // Every even step before 30, four hashed ground spots spread over lx -12..11 and lz
            // -1..12.
            for (int i = 0; i < 4; i++) {
                BlockPos p = w(-12 + (int) (noise(seed, s, i, 1) * 24.0), 0,
                        -1 + (int) (noise(seed, s, i, 2) * 14.0));
                level.m_8767_(ParticleTypes.f_123771_, p.m_123341_() + 0.5, p.m_123342_() + 1.1, p.m_123343_() + 0.5, 5, 0.4, 0.2, 0.4, 0.04);
                level.m_8767_(ParticleTypes.f_123755_, p.m_123341_() + 0.5, p.m_123342_() + 1.1, p.m_123343_() + 0.5, 2, 0.4, 0.5, 0.4, 0.02);
            }
        }
        // ---- le sol tremble juste avant l'éruption -------------------------
        if (s == 16 && fresh) shake(18, 0.9);
        // ---- éruption: la roche sort de terre couche par couche ------------
        if (s == 30 && fresh) shake(42, 1.4);
        // Ease-out reveal: target = round(17·(1-(1-t)²)) with t = (s-30)/40, e.g. s=40 gives 7
        // layers and s=69 gives 17.
        if (s >= 30 && s < 70 && fresh) {
            double t = (s - 30) / 40.0;
            int target = (int) Math.round(TOP * (1 - sq(1 - t)));
            reveal(Math.min(TOP, target));
            if (s % 3 == 0) snd(s % 6 == 0 ? SoundEvents.f_12442_ : SoundEvents.f_144108_, 2.5f, 0.6f);
        }
        // Places any layer still missing, since rounding may leave one behind.
        if (s == 70 && fresh) {
            reveal(TOP);
            snd(SoundEvents.f_215762_, 3f, 0.8f);
        }
        // bordure de la face avant du sceau
        if (s == 74 && fresh) {
            // Re-skins only the outer band (r >= 0.72) of the seal's front face.
            for (int[] c : sealCells) {
                if (c[2] != 0) continue;
                double r = sq(c[0] / RX) + sq((c[1] - CY) / RY);
                if (r >= 0.72) set(c[0], c[1], c[2], Blocks.f_152490_.m_49966_());
            }
            snd(SoundEvents.f_144243_, 3f, 0.5f);
        }
        // ---- ouverture: le sceau disparaît ---------------------------------
        if (s == 80) {
            // Runs on both paths; every seal cell is cleared before the plane is filled.
            for (int[] c : sealCells) set(c[0], c[1], c[2], Blocks.f_50016_.m_49966_());
            level.m_8767_(ParticleTypes.f_123747_, center.m_123341_() + 0.5, center.m_123342_() + 1, center.m_123343_() + 0.5, 3, 1.5, 3, 1.5, 0);
            level.m_8767_(ParticleTypes.f_123813_, center.m_123341_() + 0.5, center.m_123342_() + 2, center.m_123343_() + 0.5, 6, 2.5, 3, 2.5, 0);
            level.m_8767_(ParticleTypes.f_123771_, center.m_123341_() + 0.5, center.m_123342_() + 2, center.m_123343_() + 0.5, 60, 2.0, 3, 2.0, 0.3);
            snd(SoundEvents.f_11913_, 5f, 0.7f);
            shake(10, 1.8);
        }
        if (s == 86) {
            snd(SoundEvents.f_12288_, 3f, 0.9f);
        }
        // ---- portail: se remplit du centre vers les bords ------------------
        if (s >= 86 && s <= 110) fillPortal((s - 85) / 25.0);
        // Steps 86..110 widen the fill with fraction (s-85)/25, e.g. 0.04 at step 86 and 0.6 at
        // step 100.
        if (s == 110) {
            fillPortal(1);
            snd(SoundEvents.f_12286_, 3f, 0.6f);
            if (fresh) // amas sur les sommets, seulement là où la place est libre
                for (int[] c : clusters) if (level.m_8055_(w(c[0], c[1], c[2])).m_60795_())
                    set(c[0], c[1], c[2], Blocks.f_152492_.m_49966_());
            if (title && fresh) announce();
        }
        // ---- filons: posés progressivement ---------------------------------
        if (s > 110 && s < 130 && fresh) {
            // Spreads tendrils over steps 111..129: with 8 tendrils, step 111 gives ceil(0.42) = 1
            // and step 129 gives 8.
            int target = (int) Math.ceil((s - 110) / 19.0 * tendrils.size());
            while (tendrilsDone < Math.min(target, tendrils.size())) {
                placeTendril(tendrils.get(tendrilsDone), tendrilsDone % 2 == 0);
                tendrilsDone++;
                level.m_8767_(ParticleTypes.f_123789_, center.m_123341_() + 0.5, center.m_123342_() + 3, center.m_123343_() + 0.5, 20, 3, 3, 3, 0.1);
            }
        }
        // Reached at 130 on a first opening and at 112 on a reopening; the final fill also covers
        // a skipped fill step.
        if (s >= (fresh ? END_FRESH : END_REOPEN)) {
            fillPortal(1);
            open = true;
            running = false;
            TorlaVelMod.LOGGER.info("[Faille] Portail ouvert en {} ({}).", origin,
                    fresh ? "première ouverture" : "réouverture");
        }
    }

    // ---------------------------------------------------------------- filons
    // {avant, +y, +x, -x, -y, arrière} en axe local
    private static final int[][] LOCAL_DIRS = {
        {0, 0, -1}, {0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, -1, 0}, {0, 0, 1}
    };

    /**
     * Applies the rotation of w to a unit direction, so local faces match world faces.
     */
    private Direction worldDir(int[] local) {
        return Direction.m_122372_(
                -fz * local[0] - fx * local[2],
                local[1],
                fx * local[0] - fz * local[2]);
    }

    /**
     * True when the block beside cell c in local direction dir passes the same free-space test
     * used for cluster placement and in placeVein.
     */
    private boolean exposed(int[] c, int[] dir) {
        return level.m_8055_(w(c[0] + dir[0], c[1] + dir[1], c[2] + dir[2])).m_60795_();
    }

    /**
     * The face property is taken from the reversed direction, so the vein clings to the rock cell
     * c. An existing vein of the same colour gains that face, a free cell gets a new vein, and
     * anything else is left untouched.
     */
    private void placeVein(int[] c, int[] dir, boolean teal) {
        BlockPos pos = w(c[0] + dir[0], c[1] + dir[1], c[2] + dir[2]);
        Block vein = (teal ? ModBlocks.RIFT_VEIN_TEAL : ModBlocks.RIFT_VEIN_VIOLET).get();
        BooleanProperty prop = MultifaceBlock.m_153933_(worldDir(new int[]{-dir[0], -dir[1], -dir[2]}));
        BlockState cur = level.m_8055_(pos);
        if (cur.m_60713_(vein)) level.m_7731_(pos, cur.m_61124_(prop, true), 2);
        else if (cur.m_60795_()) level.m_7731_(pos, vein.m_49966_().m_61124_(prop, true), 2);
    }

    /**
     * For each path cell, keeps the previous face when it is still exposed so the vein reads as
     * continuous; otherwise it takes the first exposed direction in LOCAL_DIRS order, front first.
     * From the second cell on, a second exposed face also gets a vein.
     */
    private void placeTendril(List<int[]> path, boolean teal) {
        int[] prev = null;
        for (int[] c : path) {
            int[] main = null;
            if (prev != null && exposed(c, prev)) main = prev;            // suit le chemin
            if (main == null) for (int[] d : LOCAL_DIRS) if (exposed(c, d)) {
                main = d;
                break;
            }
            if (main == null) continue; // enterré → traverse invisible
            placeVein(c, main, teal);
            // 2e filon sur un 2e côté exposé
            if (prev != null) for (int[] d : LOCAL_DIRS) if (d != main && exposed(c, d)) {
                placeVein(c, d, teal);
                break;
            }
            prev = main;
        }
    }

    // ---------------------------------------------------------------- ouverte
    private static final DustParticleOptions TEAL = new DustParticleOptions(
            new Vector3f(0.10f, 0.95f, 0.85f), 1.1f);

    /**
     * Like w but in doubles and at block centres, so fractional local offsets can be used for
     * particles.
     */
    private double[] worldVec(double lx, double y, double lz) {
        return new double[]{
                origin.m_123341_() + 0.5 - fz * lx - fx * lz,
                origin.m_123342_() + y + 0.5,
                origin.m_123343_() + 0.5 + fx * lx - fz * lz};
    }

    /** Effets du portail ouvert, seulement si un joueur est à moins de 80 blocs. */
    void tickOpen(long time) {
        // Does nothing until a sequence has finished with open set.
        if (!open) return;
        // Compares squared distance to 6400, i.e. 80 blocks.
        boolean near = false;
        for (ServerPlayer p : level.m_6907_())
            if (p.m_20275_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5) <= 80 * 80) {
                near = true;
                break;
            }
        if (!near) return;
        // Unseeded, because these effects are not meant to repeat.
        Random r = new Random();
        // particules sur le pourtour de l'ouverture
        for (int i = 0; i < 10; i++) {
            // Ten points on the ellipse outline, centred at y 7.0 and placed 0.35 in front of the
            // plane.
            double a = r.nextDouble() * Math.PI * 2;
            double[] q = worldVec(RX * Math.cos(a), 7.0 + RY * Math.sin(a), PLANE - 0.35);
            level.m_8767_(TEAL, q[0], q[1], q[2], 1, 0.04, 0.04, 0.04, 0);
        }
        if (time % 2 == 0) { // particules projetées hors du plan vers l'avant
            // Five particles start inside the ellipse (0.4..1.0 of its radius) and are sent with
            // count 0 along the from→to difference, towards points 0.5..3 blocks in front.
            for (int i = 0; i < 5; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rad = 0.4 + r.nextDouble() * 0.6;
                double[] from = worldVec(RX * rad * Math.cos(a), 7.0 + RY * rad * Math.sin(a), PLANE - 0.2);
                double[] to = worldVec(r.nextGaussian() * 1.2, 7.0 + r.nextGaussian() * 1.8, -0.5 - r.nextDouble() * 2.5);
                level.m_8767_(ParticleTypes.f_123760_, from[0], from[1], from[2], 0,
                        to[0] - from[0], to[1] - from[1], to[2] - from[2], 1);
            }
        }
        if (time % 5 == 0) { // volutes qui s'échappent du plan
            for (int i = 0; i < 2; i++) {
                // Wisps start within 80 % of the ellipse's bounding box and drift forward (-fx,
                // -fz scaled by 0.06) and slightly up.
                double ox = (r.nextDouble() - 0.5) * 2 * RX * 0.8, oy = 7.0 + (r.nextDouble() - 0.5) * 2 * RY * 0.8;
                double[] p = worldVec(ox, oy, PLANE - 0.3);
                level.m_8767_(ParticleTypes.f_123810_, p[0], p[1], p[2], 0,
                        -fx * 0.06 + (r.nextDouble() - 0.5) * 0.04, 0.03 + r.nextDouble() * 0.04,
                        -fz * 0.06 + (r.nextDouble() - 0.5) * 0.04, 1);
            }
        }
        if (time % 10 == 0) { // onde lente (~7 s) sur les blocs du plan de portail
            // g runs 0..7; sin(time·0.045) has a period of about 140 ticks, and sampling every 10
            // ticks changes g a step at a time.
            int g = (int) Math.round(3.5 + 3.5 * Math.sin(time * 0.045));
            if (g != glow) {
                glow = g;
                for (int[] c : plane) {
                    BlockPos pos = w(c[0], c[1], c[2]);
                    BlockState st = level.m_8055_(pos);
                    if (st.m_60713_(ModBlocks.RIFT_PORTAL.get()))
                        level.m_7731_(pos, st.m_61124_(RiftPortalBlock.GLOW, g), 2);
                }
            }
        }
    }

    // ---------------------------------------------------------------- détails
    private void reveal(int upTo) {
        // Places each layer up to upTo once only, so repeated or overlapping calls cost nothing.
        while (revealed < upTo) {
            revealed++;
            for (int[] c : byY.get(revealed)) {
                set(c[0], c[1], c[2], rock(c[3]));
                // Only layer 0 gets a foundation; seal cells start at y 1, so the type check never
                // excludes a cell here.
                if (revealed == 0 && c[3] != 9) foundation(c[0], c[2], c[3]);
            }
            // Dust on every even layer, centred on the plane column.
            if (revealed % 2 == 0) {
                BlockPos p = w(0, revealed, PLANE);
                level.m_8767_(ParticleTypes.f_123759_, p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5,
                        14, 9.0, 0.5, 5.0, 0.05);
            }
        }
    }

    /** Comble sous la base jusqu'au sol solide (12 blocs au plus). */
    private void foundation(int lx, int lz, int type) {
        // Fills downward until the first block passing the solid, non-fluid test, placing at most
        // 12 blocks; type 4 is replaced by type 3 underground.
        for (int k = 1; k <= 12; k++) {
            BlockPos p = w(lx, -k, lz);
            BlockState st = level.m_8055_(p);
            if (st.m_280555_() && st.m_60819_().m_76178_()) break; // sol solide trouvé
            level.m_7731_(p, rock(type == 4 ? 3 : type), 2);
        }
    }

    /**
     * Fills plane columns with |lx| <= vFrac·RX + 0.6, e.g. vFrac 0.5 gives 2.9, so lx -2..2 are
     * filled.
     */
    private void fillPortal(double vFrac) {
        BlockState violet = ModBlocks.RIFT_PORTAL.get().m_49966_();
        for (int[] c : plane) {
            if (Math.abs(c[0]) <= vFrac * RX + 0.6) set(c[0], c[1], c[2], violet);
        }
        // The rim threshold rises from 1.05 to 1.75; at vFrac 1 every rim cell (r < 1.75) has been
        // consumed, and each one is handled once through rimDone.
        double keep = 1.05 + vFrac * 0.7;
        while (rimDone < rim.size() && rim.get(rimDone)[3] <= keep) {
            double[] r = rim.get(rimDone++);
            int lx = (int) r[0], y = (int) r[1], lz = (int) r[2];
            // au-delà de 1.4, un bloc sur deux seulement
            if (r[3] >= 1.4 && ((lx + y * 3 + lz) & 1) != 0) continue;
            // A positional hash mod 4 makes 0 and 1 pick the first block, 2 the second and 3 the
            // third.
            int h = Math.floorMod(lx * 31 + y * 17 + lz * 13, 4);
            set(lx, y, lz, h <= 1 ? Blocks.f_50723_.m_49966_() : h == 2 ? Blocks.f_50080_.m_49966_() : Blocks.f_50730_.m_49966_());
        }
    }

    /** Scellage immédiat. */
    void seal() {
        // Rebuilds the seal with the default block of rock(); the cursors stay as they are, so
        // only a reopening restores the opening.
        for (int[] c : sealCells) set(c[0], c[1], c[2], rock(9));
        open = false;
        running = false;
    }

    // ---------------------------------------------------------------- utils
    private void snd(SoundEvent ev, float vol, float pitch) {
        // A null player means no listener is excluded.
        level.m_5594_(null, center, ev, SoundSource.BLOCKS, vol, pitch);
    }

    private void shake(int dur, double intensity) {
        // Scaled by the configured multiplier and sent only to players within 48 blocks of the
        // centre.
        if (shake <= 0) return;
        for (ServerPlayer p : level.m_6907_())
            if (p.m_20275_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5) <= 48 * 48)
                ShakePacket.send(p, dur, (float) (intensity * shake));
    }

    private void announce() {
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20275_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5) > 48 * 48) continue;
            // Title timing in ticks: 10 fade-in, 50 shown, 20 fade-out.
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 50, 20));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                    Component.m_237113_(WSLang.t("rift.opened_sub"))));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237113_(WSLang.t("rift.opened_title"))));
        }
    }

    // ---------------------------------------------------------------- push
    /** Replace devant le portail les joueurs pris dans le volume de roche
     *  et repousse vers l'extérieur ceux qui se tiennent juste devant. */
    private void pushPlayers() {
        // Converts each player position into the local frame by inverting w: lz = -(dx·fx + dz·fz)
        // and lx = dz·fx - dx·fz.
        for (ServerPlayer p : level.m_6907_()) {
            // Skips players that fail either state check.
            if (p.m_5833_() || !p.m_6084_()) continue;
            double dx = p.m_20185_() - origin.m_123341_() - 0.5;
            double dz = p.m_20189_() - origin.m_123343_() - 0.5;
            double dy = p.m_20186_() - origin.m_123342_();
            // Only players between 4 blocks below and 24 above the base are considered.
            if (dy < -4 || dy > 24) continue;
            double lz = -(dx * fx + dz * fz);
            double lx = dx * (-fz) + dz * fx;
            // The rock box (lx ±14, lz 0..13) plus a half-block margin; a player inside is moved
            // to lz -5 on the ground at the same lx.
            if (lz > -0.5 && lz < 14.5 && Math.abs(lx) < 15.5) {
                // dans le volume → replacé au sol devant le portail
                BlockPos to = w((int) Math.round(lx), 0, -(PLANE + 3));
                int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, to.m_123341_(), to.m_123343_());
                p.m_6021_(to.m_123341_() + 0.5, gy, to.m_123343_() + 0.5);
                p.f_19789_ = 0;
                continue;
            }
            // Players within about 6.5 blocks of the front are nudged along +fx/+fz, the front
            // direction, by 0.12 per tick with a slight lift.
            if (lz <= -0.5 && lz > -7.0 && Math.abs(lx) < 16.0) { // juste devant → poussée vers l'extérieur
                p.m_20256_(p.m_20184_().m_82520_(fx * 0.12, 0.02, fz * 0.12));
                p.f_19864_ = true;
            }
        }
    }
}

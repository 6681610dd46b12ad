/*
 * Builds the outside of a generated fortress in one of five looks, picked by the id string: wall
 * facades for each side of each floor, round towers at the corners, and an entrance gate.
 * exterior() walks g.floors, lays roof cells over each floor's footprint, then passes each of the
 * four sides of that floor, as a FortressGen.Side, to the theme's facade routine. It then builds
 * four tall towers on the ground floor's footprint corners and four small ones on the top floor's
 * corners. gate() is a separate entry point. Random choices come from java.util.Random instances
 * seeded from seed plus a fixed salt per routine, so a given seed, theme and call order repeat the
 * same draws.
 */
package com.torlavel.horde.conquest.gen;

import java.util.Random;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Per-theme exterior decoration: facades on every side of every floor, corner towers
 * and the entrance gate. Floor {@code k} starts at {@code y0=GROUND_Y+k*FLOOR_HEIGHT};
 * all blocks are placed through {@link FortressGen}.
 */
final class ThemeFacades {
    /**
     * The five ids handled here. exterior, tower and gate send any other id down the ruins branch,
     * while outerWall returns null for it.
     */
    static final Set<String> THEMES = Set.of("stone", "nether", "frost", "desert", "ruins");

    private static final int FLOOR_HEIGHT = 8;
    /**
     * Example: floor 2 starts at 40 + 2*8 = 56. gate uses fixed rows from 40 upward, which match
     * this value.
     */
    private static final int GROUND_Y = 40;

    /**
     * Every placement goes through g. id selects the theme branch in each dispatch, and seed is
     * mixed with a salt in rnd.
     */
    private final FortressGen g;
    private final String id;
    private final long seed;

    ThemeFacades(FortressGen g, String id, long seed) {
        this.g = g;
        this.id = id;
        this.seed = seed;
    }

    // ── tiny block helpers ──────────────────────────────────────────────

    private static BlockState b(Block block) { return block.m_49966_(); }
    /**
     * slabB and slabT differ only in the SlabType written to SlabBlock.f_56353_: BOTTOM or TOP.
     */
    private static BlockState slabB(Block block) { return block.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM); }
    private static BlockState slabT(Block block) { return block.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP); }
    /**
     * AIR is null. Openings, slits and broken cells pass it as the state to put, force and set.
     */
    private static final BlockState AIR = null;
    private static final BlockState CHAIN = b(Blocks.f_50184_);
    private static final BlockState BARS = b(Blocks.f_50183_);
    private static final BlockState SNOWL = Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 4);
    private static final BlockState SNOWB = b(Blocks.f_50127_);
    private static BlockState leaves(Block block) { return block.m_49966_().m_61124_(LeavesBlock.f_54419_, true); }

    // ── palettes (weighted) ─────────────────────────────────────────────

    /** Weighted palette, sampled by a value in [0,1) or by a random source. */
    private record Pal(BlockState[] states, int[] weights, int total) {
        /**
         * Reads kv as alternating Block and weight pairs; kv.length/2 pairs are taken, so a
         * trailing odd element is ignored, and a value of the wrong type in a slot throws
         * ClassCastException. total is the weight sum, e.g. P_STONE gives 86+8+6 = 100.
         */
        static Pal of(Object... kv) {
            BlockState[] bs = new BlockState[kv.length / 2];
            int[] ws = new int[kv.length / 2];
            int t = 0;
            for (int i = 0; i < bs.length; i++) {
                bs[i] = ((Block) kv[2 * i]).m_49966_();
                ws[i] = (int) kv[2 * i + 1];
                t += ws[i];
            }
            return new Pal(bs, ws, t);
        }

        /**
         * Scales r to [0,total) and subtracts the weights in order until the remainder is zero or
         * below. P_STONE example: r=0.9 gives x=90, 90-86=4 stays positive, and 4-8=-4 picks the
         * second state; r=0.86 reaches exactly 0 after the first weight and picks the first.
         */
        BlockState pick(double r) {
            double x = r * total;
            for (int i = 0; i < states.length; i++) {
                x -= weights[i];
                if (x <= 0) return states[i];
            }
            // Fallback for the case where the loop subtracts every weight without returning.
            return states[states.length - 1];
        }

        /**
         * Draws exactly one nextDouble per pick. Tower lambdas call it for every cell, even cells
         * they later override, so the number of draws per cell stays fixed.
         */
        BlockState pick(Random rnd) { return pick(rnd.nextDouble()); }
    }

    /**
     * cyl calls Cell once per ring cell, passing the angle in degrees within [0,360). XY returns
     * the state for one cell of a gate frame.
     */
    @FunctionalInterface private interface Cell { void at(int x, int z, double angleDeg); }
    @FunctionalInterface private interface XY { BlockState at(int x, int y); }

    private static final Pal P_STONE = Pal.of(
            Blocks.f_50222_, 86, Blocks.f_50223_, 8, Blocks.f_50224_, 6);
    private static final Pal P_NETHER = Pal.of(
            Blocks.f_50197_, 88, Blocks.f_50713_, 12);
    private static final Pal P_FROST = Pal.of(
            Blocks.f_50281_, 80, Blocks.f_152497_, 20);
    private static final Pal P_DESERT = Pal.of(
            Blocks.f_50064_, 90, Blocks.f_50062_, 10);
    private static final Pal P_RUINS = Pal.of(
            Blocks.f_50223_, 45, Blocks.f_50222_, 25, Blocks.f_50224_, 15, Blocks.f_50079_, 15);

    /** Outer-wall material per theme, or null for an unknown theme. */
    static BlockState outerWall(String id, double r) {
        Pal p = switch (id) {
            case "stone" -> P_STONE;
            case "nether" -> P_NETHER;
            case "frost" -> P_FROST;
            case "desert" -> P_DESERT;
            case "ruins" -> P_RUINS;
            default -> null;
        };
        // Weighted pick from the theme palette, driven by the caller's r instead of a Random.
        return p == null ? null : p.pick(r);
    }

    // ─────────────────────────── exterior arsenal ───────────────────────────

    private static Direction toWall(int kind) {
        // Kinds 0 to 3 map to four directions; any other value, including negatives, gives EAST.
        // facadeRuins uses the result to face its vines and lichen.
        return switch (kind) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            default -> Direction.EAST;
        };
    }

    private static BlockState vine(Direction face) {
        // Sets the property that VineBlock.m_57883_ returns for face to true; lichen does the same
        // with the MultifaceBlock property.
        return Blocks.f_50191_.m_49966_().m_61124_(VineBlock.m_57883_(face), true);
    }

    private static BlockState lichen(Direction face) {
        return Blocks.f_152475_.m_49966_().m_61124_(MultifaceBlock.m_153933_(face), true);
    }

    /** Hanging lantern with a chain above it. */
    private void lantern(FortressGen.Side s, int u, int y, int n, Block lant) {
        // The chain goes one row above y at the same n, and the lantern itself has
        // LanternBlock.f_153459_ set true.
        s.put(u, y + 1, n, CHAIN);
        s.put(u, y, n, lant.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    /** True if the wall-top cell at height {@code y} is empty. */
    private boolean open(FortressGen.Side s, int u, int y) {
        // Tests the cell that s.px and s.pz give for u at n=0, at height y.
        return g.empty(s.px(u, 0), y, s.pz(u, 0));
    }

    /** Merlon row along open wall-top cells, raised on every second cell;
     * {@code cap} optionally tops each raised merlon. */
    private void crenels(FortressGen.Side s, int y, int n, BlockState merlon, BlockState cap) {
        // Cells that are not open are skipped completely. For open cells, even u also gets a
        // second merlon at y+1 and the cap at y+2. Example: open cells u=0..4 give raised merlons
        // at 0, 2 and 4.
        for (int u = 0; u < s.L; u++) {
            if (!open(s, u, y)) continue;
            s.put(u, y, n, merlon);
            if (u % 2 == 0) {
                s.put(u, y + 1, n, merlon);
                if (cap != null) s.put(u, y + 2, n, cap);
            }
        }
    }

    /** True if every cell of the opening centred at u (rows {@code y0..y1},
     * half-width {@code h}) is deep on this side. */
    private static boolean deep(FortressGen.Side s, int u, int y0, int y1, int h) {
        // Both row bounds are inclusive, and the loop returns false at the first cell that is not
        // deep. With h=1 it checks u-1, u and u+1 on each row.
        for (int y = y0; y <= y1; y++)
            for (int du = -h; du <= h; du++) if (!s.deep(u + du, y)) return false;
        return true;
    }

    /** Opening centred at u between rows {@code y0} and {@code y1}. Where the wall is
     * deep, the opening is carved at n=0 and backed with {@code back} at n=−1.
     * {@code mid != null} draws a centre mullion. Returns the depth used for the panes. */
    private int window(FortressGen.Side s, int u, int y0, int y1, BlockState frame,
                       BlockState glass, BlockState mid, BlockState key, BlockState back,
                       int w, BlockState sill) {
        // h is half the width, rounded down: w=3 gives columns u-1..u+1, and w=1 gives only u.
        int h = w / 2;
        boolean dp = deep(s, u, y0, y1, h);
        // Panes go one step back to n=-1 only when the whole opening is deep; otherwise they stay
        // at n=0.
        int n = dp ? -1 : 0;
        // Carving covers every row from y0 to y1 inclusive, sill and lintel rows too, before those
        // rows are refilled below.
        if (dp) for (int y = y0; y <= y1; y++) for (int du = -h; du <= h; du++) {
            s.put(u + du, y, 0, AIR);
            s.put(u + du, y, -1, back);
        }
        // For w>1 the panes stop before row y1-1, which gets its own treatment below. Example:
        // y0=41, y1=45, w=3 gives pane rows 42 and 43, the side frames and centre on 44, and the
        // lintel on 45. With w=1 the panes run up to y1-1.
        for (int y = y0 + 1; y < y1 - (w > 1 ? 1 : 0); y++)
            for (int du = -h; du <= h; du++) {
                BlockState v = mid != null && du == 0 ? mid : glass;
                // without glass, cells near the side ends are filled with the backing
                if (v == null && (u + du <= 2 || u + du >= s.L - 3)) v = back;
                // In a shallow wall a null pane leaves the cell unvisited; in a deep wall the null
                // still goes through force.
                if (v == null && !dp) continue;
                wput(s, dp, u + du, y, n, v);
            }
        if (w > 1) {
            // At row y1-1 the outer columns get the frame at depth n. The centre gets the mullion
            // if present, otherwise the glass.
            wput(s, dp, u - 1, y1 - 1, n, frame); wput(s, dp, u + 1, y1 - 1, n, frame);
            BlockState c = mid != null ? mid : glass;
            if (c != null || dp) wput(s, dp, u, y1 - 1, n, c);
        }
        // The lintel row y1 is always written at n=0, even when the panes sit at -1. key is
        // written after the frame and replaces it at the centre. The sill, if given, spans row y0.
        for (int du = -h; du <= h; du++) wput(s, dp, u + du, y1, 0, frame);
        if (key != null) wput(s, dp, u, y1, 0, key);
        if (sill != null) for (int du = -h; du <= h; du++) wput(s, dp, u + du, y0, 0, sill);
        // Callers use the result as a depth flag: facadeRuins treats n<0 as a deep opening.
        return n;
    }

    private static void wput(FortressGen.Side s, boolean dp, int u, int y, int n, BlockState v) {
        // Deep openings go through force and shallow ones through put.
        if (dp) s.force(u, y, n, v); else s.put(u, y, n, v);
    }

    /**
     * Visits cells with radius-width < d <= radius inside a box of half-size (int)radius+2.
     * Example: radius 4.6 and width 1.4 take 3.2 < d <= 4.6. The angle runs from +x toward +z; the
     * double modulo turns atan2's range of -180 to 180 into 0 to 360, so -90 becomes 270.
     */
    private static void cyl(int cx, int cz, double radius, double width, Cell cell) {
        int rr = (int) radius + 2;
        for (int x = cx - rr; x <= cx + rr; x++)
            for (int z = cz - rr; z <= cz + rr; z++) {
                double d = Math.hypot(x - cx, z - cz);
                if (d > radius - width && d <= radius)
                    cell.at(x, z, (Math.toDegrees(Math.atan2(z - cz, x - cx))
                            % 360 + 360) % 360);
            }
    }

    private void disc(int cx, int cz, int y, double r, BlockState s) {
        // Filled disc with d <= r; a box of (int)r+1 around the centre covers every such cell.
        int rr = (int) r + 1;
        for (int x = cx - rr; x <= cx + rr; x++)
            for (int z = cz - rr; z <= cz + rr; z++)
                if (Math.hypot(x - cx, z - cz) <= r) g.set(x, y, z, s);
    }

    /** Hollow cone of shrinking rings, optionally with a tip block. */
    private void cone(int cx, int cz, int y0, double R, int h, BlockState s, BlockState tip) {
        // Row k has radius R*(1-k/h) and shrinks linearly, so the top row keeps R/h. Each ring
        // spans r-0.95 < d <= r+0.3. The tip sits one row above the last ring at y0+h.
        for (int k = 0; k < h; k++) {
            double r = R * (1.0 - (double) k / h);
            int yy = y0 + k;
            cyl(cx, cz, r + 0.3, 1.25, (x, z, a) -> g.set(x, yy, z, s));
        }
        if (tip != null) g.set(cx, y0 + h, cz, tip);
    }

    /** Dome of stacked discs, bulging slightly, with an optional two-block tip. */
    private void dome(int cx, int cz, int y0, double R, BlockState s, BlockState tip) {
        // Height is (int)(1.5R)+1. The radius follows a quarter circle, times a bulge that peaks
        // at 1.15 halfway up. Example R=4.0: h=7; at k=3, t=0.429 and r ≈ 4.0*0.903*1.146 ≈ 4.14,
        // so it widens before it closes.
        int h = (int) (R * 1.5) + 1;
        for (int k = 0; k < h; k++) {
            double t = (double) k / h;
            double r = R * Math.sqrt(Math.max(0, 1 - t * t)) * (1 + 0.15 * Math.sin(t * Math.PI));
            disc(cx, cz, y0 + k, r + 0.2, s);
        }
        if (tip != null) { g.set(cx, y0 + h, cz, tip); g.set(cx, y0 + h + 1, cz, tip); }
    }

    /** Solid fill of a tower's footprint from {@code y0} up to but excluding {@code y1}. */
    private void core(int cx, int cz, double r, int y0, int y1, BlockState s) {
        // Stacks discs on rows y0 to y1-1; y1 itself is left for the caller's deck or cap.
        for (int y = y0; y < y1; y++) disc(cx, cz, y, r, s);
    }

    private void attach(int x, int y, int z, BlockState s) {
        // Records a deferred entry in g.attach only when g.in accepts the position; otherwise the
        // block is dropped.
        if (g.in(x, y, z)) g.attach.add(new FortressGen.Attach(x, y, z, s, false));
    }

    // ───────────────────────────── structure ─────────────────────────────

    void exterior() {
        // Looked up once from floor 0. When it is null, no skip range is set on any side.
        FortressGen.Room ent = g.floors.get(0).room(FortressGen.Kind.ENTRANCE);
        for (FortressGen.Floor fl : g.floors) {
            int k = fl.k;
            // Example: k=2 gives y0=56 and top=64, so roof cells go to row 63 wherever row 64 is
            // empty.
            int y0 = GROUND_Y + k * FLOOR_HEIGHT;
            int top = y0 + FLOOR_HEIGHT;
            // The loops read fp[0]..fp[1] as the x range and fp[2]..fp[3] as the z range, both
            // inclusive.
            int[] fp = g.footprint(fl);

            // roof cells under every empty column of the footprint
            for (int x = fp[0]; x <= fp[1]; x++)
                for (int z = fp[2]; z <= fp[3]; z++)
                    if (g.empty(x, top, z)) g.set(x, top - 1, z, g.r("floor2"));

            for (int kind = 0; kind < 4; kind++) {
                // A new Side per kind and floor, so skip0/skip1 are set only on the kind-0 side of
                // floor 0.
                FortressGen.Side s = g.new Side(kind, fp);
                // keep the range around the entrance clear on the ground-floor front
                if (kind == 0 && k == 0 && ent != null) {
                    // The range runs 4 cells either side of ent.cx after subtracting fp[0].
                    // Example: ent.cx=20 and fp[0]=10 give skip0=6 and skip1=14.
                    s.skip0 = ent.cx - fp[0] - 4;
                    s.skip1 = ent.cx - fp[0] + 4;
                }
                boolean ground = k == 0;
                // Only the stone facade takes this flag, as its top parameter, to draw raised
                // battlements.
                boolean last = k == g.floorsCount - 1;
                switch (id) {
                    case "stone" -> facadeStone(s, y0, ground, last);
                    case "nether" -> facadeNether(s, y0, ground);
                    case "frost" -> facadeFrost(s, y0, ground);
                    case "desert" -> facadeDesert(s, y0, ground);
                    default -> facadeRuins(s, y0, ground, kind);
                }
            }
        }

        // tall towers at the ground footprint's corners, small ones at the top floor's corners
        int[] fp = g.footprint(g.floors.get(0));
        // Example with 3 floors: yT = 40 + 24 + 2 = 66, so the tall towers span rows 38 to 65
        // below their caps.
        int yT = GROUND_Y + g.floorsCount * FLOOR_HEIGHT + 2;
        int i = 0;
        // Corners in order (min x, max z), (max x, max z), (max x, min z), (min x, min z), with
        // idx 0 to 3.
        for (int[] c : new int[][]{{fp[0], fp[3]}, {fp[1], fp[3]}, {fp[1], fp[2]}, {fp[0], fp[2]}})
            tower(c[0], c[1], 4.6, 38, yT, i++);
        int[] tp = g.footprint(g.floors.get(g.floorsCount - 1));
        // Small towers start at the top floor's base and rise FLOOR_HEIGHT+6 rows. With 3 floors
        // that is 56 to 70. idx 10 to 13 keeps their salts apart from the tall towers.
        int yb = GROUND_Y + (g.floorsCount - 1) * FLOOR_HEIGHT;
        i = 10;
        for (int[] c : new int[][]{{tp[0], tp[3]}, {tp[1], tp[3]}, {tp[1], tp[2]}, {tp[0], tp[2]}})
            tower(c[0], c[1], 2.6, yb, yb + FLOOR_HEIGHT + 6, i++);
    }

    private void tower(int cx, int cz, double R, int y0, int y1, int idx) {
        // Same theme routing as the facades, and unknown ids fall to ruins. R above 3.5 marks the
        // tall towers inside the theme routines that test it.
        switch (id) {
            case "stone" -> towerStone(cx, cz, R, y0, y1, idx);
            case "nether" -> towerNether(cx, cz, R, y0, y1, idx);
            case "frost" -> towerFrost(cx, cz, R, y0, y1, idx);
            case "desert" -> towerDesert(cx, cz, R, y0, y1, idx);
            default -> towerRuins(cx, cz, R, y0, y1, idx);
        }
    }

    /**
     * A fresh generator per call, so each routine's draws do not depend on how many draws other
     * routines made. The long product wraps on overflow. Salts 0, 100, 200, 300, 400 plus idx, and
     * 1000 and up for ruin facades, keep the themes' streams apart.
     */
    private Random rnd(long salt) { return new Random(seed * 0x9E3779B97F4A7C15L + salt); }

    /** True when the angle (degrees) lies within {@code tol} of a diagonal direction. */
    private static boolean diag(double angle, double tol) {
        // This tests angle mod 90 against 45. With tol 7 it holds for angles between 38 and
        // 52 degrees and every 90 degrees after that.
        return Math.abs(angle % 90 - 45) < tol;
    }

    // ─────────────────────── stone ───────────────────────

    private static final BlockState S_SB = b(Blocks.f_50222_);
    private static final BlockState S_CH = b(Blocks.f_50225_);
    private static final BlockState S_SM = b(Blocks.f_50470_);
    private static final BlockState S_PA = b(Blocks.f_50387_);
    private static final BlockState S_COB = b(Blocks.f_50652_);
    private static final BlockState S_DO = b(Blocks.f_50745_);
    private static final BlockState S_LOG = b(Blocks.f_50004_);
    private static final BlockState S_GL = b(Blocks.f_50058_);
    private static final BlockState S_RED = b(Blocks.f_50108_);
    private static final BlockState S_YEL = b(Blocks.f_50098_);
    private static final BlockState S_ROOF = b(Blocks.f_152559_);

    /**
     * Layers per floor: a ground ledge, three-wide pilasters every 6 cells, windows between them,
     * and a cornice with crenels. The top floor gets a raised parapet instead. top is the
     * last-floor flag passed in by exterior.
     */
    private void facadeStone(FortressGen.Side s, int y0, boolean ground, boolean top) {
        if (ground) {
            for (int u = 0; u < s.L; u++) {
                s.put(u, y0, 1, S_COB);
                s.put(u, y0 + 1, 1, S_PA); // ledge cap
            }
        }
        // pilasters every 6 cells
        for (int u = 0; u < s.L; u += 6) {
            // Pilasters start above the two ledge rows on the ground floor and run up to y0+6.
            for (int y = y0 + (ground ? 2 : 0); y < y0 + FLOOR_HEIGHT - 1; y++)
                for (int du = -1; du <= 1; du++) s.put(u + du, y, 1, S_SB);
            if (ground) {
                // step in front of the pilaster
                for (int du = -1; du <= 1; du++) {
                    s.put(u + du, y0, 2, S_COB);
                    s.put(u + du, y0 + 1, 2, slabB(Blocks.f_50409_));
                }
            }
            // The S_CH block at y0+4 on the pilaster's centre column sits behind the lantern or
            // the banner placed at n=2.
            s.put(u, y0 + 4, 1, S_CH);
            if (ground) {
                lantern(s, u, y0 + 3, 2, Blocks.f_50681_);
            } else {
                // banner: yellow bottom, red above
                for (int y = y0 + 2; y < y0 + 6; y++)
                    s.put(u, y, 2, y > y0 + 2 ? S_RED : S_YEL);
            }
        }
        // windows between the pilasters
        for (int u = 3; u + 2 <= s.L - 1; u += 6) {
            // Window centres start at 3 and step by 6 while u+2 stays within s.L-1, so the S_DO
            // cells at u±2 fit. Example: s.L=20 gives 3, 9 and 15.
            if (ground) {
                // A cross of six cells: the centre column y0+2 to y0+5 plus arms at y0+4. It is
                // carved to AIR only when all six are deep; otherwise it is glazed at n=0.
                int[][] cells = {{0, 2}, {0, 3}, {0, 4}, {0, 5}, {-1, 4}, {1, 4}};
                boolean dp = true;
                for (int[] c : cells) if (!s.deep(u + c[0], y0 + c[1])) { dp = false; break; }
                for (int[] c : cells) s.put(u + c[0], y0 + c[1], 0, dp ? AIR : S_GL);
            } else {
                // Upper floors use a 3-wide opening from y0+1 to y0+5, with log mullion, S_CH
                // keystone and S_SB backing.
                window(s, u, y0 + 1, y0 + 5, S_SB, S_GL, S_LOG, S_CH, S_SB, 3,
                        slabB(Blocks.f_50405_));
                for (int du : new int[]{-2, 2}) { s.put(u + du, y0 + 2, 0, S_DO); s.put(u + du, y0 + 3, 0, S_DO); }
            }
        }
        if (top) {
            // raised battlements on the top floor
            for (int u = 0; u < s.L; u++) {
                // On the top floor the openness test uses row y0+9, where crenels then builds.
                // Slabs at y0+7 go on even u only, and S_SB at y0+8.
                if (!open(s, u, y0 + FLOOR_HEIGHT + 1)) continue;
                if (u % 2 == 0) s.put(u, y0 + FLOOR_HEIGHT - 1, 1, slabT(Blocks.f_50403_));
                s.put(u, y0 + FLOOR_HEIGHT, 1, S_SB);
            }
            crenels(s, y0 + FLOOR_HEIGHT + 1, 1, S_SB,
                    slabB(Blocks.f_50405_));
        } else {
            // Lower floors put the cornice at y0+7 and start the crenels one row lower, at y0+8.
            for (int u = 0; u < s.L; u++) s.put(u, y0 + FLOOR_HEIGHT - 1, 1, S_SM);
            crenels(s, y0 + FLOOR_HEIGHT, 1, S_SB, slabB(Blocks.f_50405_));
        }
    }

    private void towerStone(int cx, int cz, double R, int y0, int y1, int idx) {
        Random rnd = rnd(idx);
        // Tall towers have R=4.6 and small ones 2.6, so big chooses the flag colour.
        boolean big = R > 3.5;
        // The core fills d <= R-1.3, and the ring below covers R-1.4 < d <= R, so the two overlap
        // slightly.
        core(cx, cz, R - 1.3, y0, y1, S_SB);
        for (int y = y0; y < y1; y++) {
            int yy = y;
            cyl(cx, cz, R, 1.4, (x, z, a) -> {
                BlockState blk = P_STONE.pick(rnd);
                // diagonal slit windows every floor, cobblestone base on ground towers
                int m = (yy - y0) % 8;
                // Slits sit in rows 3 to 5 of each 8-row cycle counted from y0, within 7 degrees
                // of a diagonal. The base test runs after it, so on a ground tower starting at 38,
                // row 41 is a slit row but still gets cobblestone.
                if (m >= 3 && m <= 5 && diag(a, 7.0)) blk = AIR;
                if (yy < 42 && y0 <= 40) blk = S_COB;
                g.set(x, yy, z, blk);
            });
        }
        // parapet ring with merlons
        cyl(cx, cz, R + 1.0, 1.0, (x, z, a) -> {
            // The parapet ring covers R < d <= R+1. Row y1-1 alternates 20-degree sectors: 20 to
            // 40 degrees is a slab, 0 to 20 is a full block. Merlons at y1+1 fill the even
            // 15-degree sectors.
            g.set(x, y1 - 1, z, (int) (a / 20) % 2 == 1 ? slabT(Blocks.f_50403_) : S_SB);
            g.set(x, y1, z, S_SB);
            if ((int) (a / 15) % 2 == 0) g.set(x, y1 + 1, z, S_SB);
        });
        disc(cx, cz, y1, R, S_SB); // watch deck
        // Example R=4.6: h=9, so the roof rings go on rows y1+1 to y1+9 and the log tip on y1+10.
        // That tip row is top, so the flag takes the next three rows, offset one cell in x.
        int h = (int) (R * 2.1);
        cone(cx, cz, y1 + 1, R - 0.2, h, S_ROOF, S_LOG);
        int top = y1 + 1 + h;
        for (int k = 0; k < 3; k++) g.set(cx + 1, top + 1 + k, cz, big ? S_RED : S_YEL); // flag
    }

    // ─────────────────────── nether ───────────────────────

    private static final BlockState N_NB = b(Blocks.f_50197_);
    private static final BlockState N_RNB = b(Blocks.f_50452_);
    private static final BlockState N_CNB = b(Blocks.f_50712_);
    private static final BlockState N_POL = b(Blocks.f_50734_);
    private static final BlockState N_BLK = b(Blocks.f_50730_);
    private static final BlockState N_GILD = b(Blocks.f_50706_);
    private static final BlockState N_GOLD = b(Blocks.f_50074_);
    private static final BlockState N_BAS = b(Blocks.f_50138_);
    private static final BlockState N_LAVA = b(Blocks.f_49991_);
    private static final BlockState N_MAG = b(Blocks.f_50450_);
    private static final BlockState N_OGL = b(Blocks.f_50148_);
    private static final BlockState N_FIRE = b(Blocks.f_50083_);

    /**
     * Layers: a red-brick band on rows y0+3 and y0+7, a ground plinth, pilasters with a gold knot
     * at y0+6, lava falls or windows between them, a gilded cornice, crenels without caps, and
     * basalt posts.
     */
    private void facadeNether(FortressGen.Side s, int y0, boolean ground) {
        // horizontal bands every 4th row
        for (int y = y0; y < y0 + FLOOR_HEIGHT; y++)
            if ((y - y0) % 4 == 3)
                for (int u = 0; u < s.L; u++) s.put(u, y, 0, N_RNB);
        if (ground) for (int u = 0; u < s.L; u++) {
            s.put(u, y0, 1, N_BLK);
            // Every fourth cell of the plinth's upper row is gilded; the rest is polished.
            s.put(u, y0 + 1, 1, u % 4 == 0 ? N_GILD : N_POL);
        }
        // pilasters every 6 cells with a gold knot near the top
        for (int u = 0; u < s.L; u += 6) {
            for (int y = y0 + (ground ? 2 : 0); y < y0 + FLOOR_HEIGHT - 1; y++)
                for (int du = -1; du <= 1; du++) s.put(u + du, y, 1, N_POL);
            s.put(u, y0 + FLOOR_HEIGHT - 2, 2, N_GOLD);
            s.put(u - 1, y0 + FLOOR_HEIGHT - 2, 2, slabB(Blocks.f_50708_));
            s.put(u + 1, y0 + FLOOR_HEIGHT - 2, 2, slabB(Blocks.f_50708_));
        }
        // Same window spacing as the stone facade. The ground floor gets a lava fall per slot, and
        // upper floors a 3-wide window with no mullion.
        for (int u = 3; u + 2 <= s.L - 1; u += 6) {
            if (ground) {
                lavaFall(s, u, y0);
                // Magma at y0 sits in the plinth row below the fall, and the chiseled blocks at
                // u±1 sit in the band row y0+7.
                s.put(u, y0, 1, N_MAG);
                s.put(u - 1, y0 + FLOOR_HEIGHT - 1, 0, N_CNB);
                s.put(u + 1, y0 + FLOOR_HEIGHT - 1, 0, N_CNB);
            } else {
                window(s, u, y0 + 1, y0 + 5, N_RNB, N_OGL, null, N_GOLD, N_NB, 3,
                        slabB(Blocks.f_50412_));
            }
        }
        for (int u = 0; u < s.L; u++)
            s.put(u, y0 + FLOOR_HEIGHT - 1, 1, u % 3 != 0 ? N_BLK : N_GILD);
        crenels(s, y0 + FLOOR_HEIGHT, 1, N_NB, null);
        // basalt posts on occupied wall-top cells
        for (int u = 0; u < s.L; u += 4)
            if (!g.empty(s.px(u, 1), y0 + FLOOR_HEIGHT + 1, s.pz(u, 1))) {
                s.put(u, y0 + FLOOR_HEIGHT + 2, 1, N_BAS);
                s.put(u, y0 + FLOOR_HEIGHT + 3, 1, slabB(Blocks.f_50708_));
            }
    }

    /**
     * Lava behind iron bars in column u when the wall is deep enough, enclosed on
     * both sides, above and below, and clear of the side ends and the entrance;
     * otherwise a magma column.
     */
    private void lavaFall(FortressGen.Side s, int u, int y0) {
        // The fall spans rows y0+1 to y0+6. ok turns false on any row not deep, or on an empty
        // neighbour at n=-1 either side. The loop stops at the first failure.
        int ya = y0 + 1, yb = y0 + FLOOR_HEIGHT - 2;
        boolean ok = true;
        for (int y = ya; y <= yb && ok; y++) {
            if (!s.deep(u, y)) ok = false;
            for (int du : new int[]{-1, 1}) if (g.empty(s.px(u + du, -1), y, s.pz(u + du, -1))) ok = false;
        }
        // The cells at n=-1 directly below ya and above yb must also be occupied.
        if (g.empty(s.px(u, -1), ya - 1, s.pz(u, -1)) || g.empty(s.px(u, -1), yb + 1, s.pz(u, -1))) ok = false;
        // Column u must have a neighbour on both sides within s.L, and u-1..u+1 must not overlap
        // the skip range. Example: skip0=6 and skip1=14 block u=15, because 14 <= 14, but allow
        // u=3.
        if (u < 1 || u + 1 >= s.L || (u + 1 >= s.skip0 && u - 1 <= s.skip1)) ok = false;
        for (int y = ya; y <= yb; y++) {
            if (!ok) { s.put(u, y, 0, N_MAG); continue; }
            // Each row forces bars at n=0 and records their position in g.connectables, forces AIR
            // behind them, and defers the lava at n=-1 through attach.
            s.force(u, y, 0, BARS);
            g.connectables.add(new int[]{s.px(u, 0), y, s.pz(u, 0)});
            s.force(u, y, -1, AIR);
            attach(s.px(u, -1), y, s.pz(u, -1), N_LAVA);
        }
    }

    private void towerNether(int cx, int cz, double R, int y0, int y1, int idx) {
        Random rnd = rnd(100 + idx);
        core(cx, cz, R - 1.3, y0, y1, N_NB);
        for (int y = y0; y < y1; y++) {
            int yy = y;
            cyl(cx, cz, R, 1.4, (x, z, a) -> {
                // The wall alternates basalt and nether brick in 30-degree sectors, with a band on
                // row 8 of each 9-row cycle and glass in slit rows 3 to 5.
                BlockState blk = (int) (a / 30) % 2 == 0 ? N_BAS : N_NB;
                int m = (yy - y0) % 9;
                if (m == 8) blk = N_RNB;
                if (m >= 3 && m <= 5 && diag(a, 7.0)) blk = N_OGL;
                g.set(x, yy, z, blk);
            });
        }
        // solid cap with a widening brim
        for (int y = y1; y <= y1 + 2; y++) disc(cx, cz, y, R + 0.8, N_POL);
        // Over the solid cap, rings widen by row: R+0.8 on y1, R+1.5 on y1+1 and R+1.8 on y1+2,
        // the last in black.
        double[] rs = {R + 0.8, R + 1.5, R + 1.8};
        BlockState[] bs = {N_POL, N_POL, N_BLK};
        for (int k = 0; k < 3; k++) {
            int yy = y1 + k;
            BlockState s = bs[k];
            cyl(cx, cz, rs[k], 1.0, (x, z, a) -> g.set(x, yy, z, s));
        }
        // Posts on the outer brim at y1+3 fill the even 24-degree sectors, with a slab above each.
        cyl(cx, cz, R + 1.8, 1.0, (x, z, a) -> {
            if ((int) (a / 24) % 2 == 0) { g.set(x, y1 + 3, z, N_BAS); g.set(x, y1 + 4, z, slabB(Blocks.f_50708_)); }
        });
        // Magma radius R-1.5: 3.1 on tall towers and 1.1 on small ones. The three fire cells above
        // it are deferred through attach.
        disc(cx, cz, y1 + 3, R - 1.5, N_MAG);
        // fire on the magma top
        for (int[] f : new int[][]{{0, 0}, {-1, 0}, {0, 1}}) attach(cx + f[0], y1 + 4, cz + f[1], N_FIRE);
        // Only towers with y0 <= 40 get the ring at fixed rows 40 and 41. The tall towers start at
        // 38 and qualify; the small ones start at 48 or higher and don't. rnd is drawn only here,
        // once per ring cell.
        if (y0 <= 40) {
            // base ring for towers that start at ground level
            cyl(cx, cz, R + 1.0, 1.0, (x, z, a) -> { g.set(x, 40, z, N_BLK); g.set(x, 41, z, rnd.nextDouble() < 0.3 ? N_GILD : N_POL); });
        }
    }

    // ─────────────────────── frost ───────────────────────

    private static final BlockState F_DIO = b(Blocks.f_50281_);
    private static final BlockState F_CAL = b(Blocks.f_152497_);
    private static final BlockState F_QP = b(Blocks.f_50283_);
    private static final BlockState F_QB = b(Blocks.f_50714_);
    private static final BlockState F_CQ = b(Blocks.f_50282_);
    private static final BlockState F_PICE = b(Blocks.f_50354_);
    private static final BlockState F_BICE = b(Blocks.f_50568_);
    private static final BlockState F_SLOG = b(Blocks.f_50000_);
    private static final BlockState F_LBG = b(Blocks.f_50203_);
    private static final BlockState F_SEA = b(Blocks.f_50386_);

    private void facadeFrost(FortressGen.Side s, int y0, boolean ground) {
        if (ground) for (int u = 0; u < s.L; u++) {
            s.put(u, y0, 1, F_QB);
            // Plinth: a chiseled block where u%6==3, the window centres, and a snow layer on y0+2.
            s.put(u, y0 + 1, 1, u % 6 == 3 ? F_CQ : F_QB);
            s.put(u, y0 + 2, 1, SNOWL);
        }
        // pilasters every 6 cells
        for (int u = 0; u < s.L; u += 6) {
            for (int y = y0 + (ground ? 2 : 0); y < y0 + FLOOR_HEIGHT - 1; y++) {
                // Pilaster centre columns are packed ice, flanked by quartz pillars.
                s.put(u - 1, y, 1, F_QP); s.put(u + 1, y, 1, F_QP); s.put(u, y, 1, F_PICE);
            }
            // Each pilaster carries a sea lantern at y0+6 with snow blocks either side, and a
            // lantern at y0+3 with its chain at y0+4, all at n=2.
            s.put(u, y0 + FLOOR_HEIGHT - 2, 2, F_SEA);
            s.put(u - 1, y0 + FLOOR_HEIGHT - 2, 2, SNOWB);
            s.put(u + 1, y0 + FLOOR_HEIGHT - 2, 2, SNOWB);
            lantern(s, u, y0 + 3, 2, Blocks.f_50682_);
        }
        for (int u = 3; u + 2 <= s.L - 1; u += 6) {
            // Windows start at y0+2 on the ground floor, above the plinth, and y0+1 above it, and
            // reach y0+6. Blue ice flanks each at u±2 on row y0+4.
            window(s, u, y0 + (ground ? 2 : 1), y0 + 6, F_QB, F_LBG, F_SLOG, F_BICE, F_CAL, 3, SNOWL);
            for (int du : new int[]{-2, 2}) s.put(u + du, y0 + 4, 0, F_BICE);
        }
        for (int u = 0; u < s.L; u++) {
            s.put(u, y0 + FLOOR_HEIGHT - 1, 1, F_QB);
            // At n=2 on row y0+7, pilaster columns (u%6==0) are left out; window centres get a
            // snow layer, other cells snow blocks.
            if (u % 6 != 0) s.put(u, y0 + FLOOR_HEIGHT - 1, 2, u % 6 == 3 ? SNOWL : SNOWB);
            if (u % 2 == 1) s.put(u, y0 + FLOOR_HEIGHT - 2, 1, F_PICE);
        }
        crenels(s, y0 + FLOOR_HEIGHT, 1, F_DIO, SNOWL);
    }

    private void towerFrost(int cx, int cz, double R, int y0, int y1, int idx) {
        Random rnd = rnd(200 + idx);
        // Unlike the other towers, the core reaches y1 itself, under the snow ring and the spire.
        core(cx, cz, R - 1.3, y0, y1 + 1, F_DIO);
        for (int y = y0; y < y1; y++) {
            int yy = y;
            cyl(cx, cz, R, 1.4, (x, z, a) -> {
                BlockState blk = P_FROST.pick(rnd);
                // 7-row cycle: row 6 is a packed-ice cornice, rows 2 to 4 get glass within 8
                // degrees of a diagonal.
                int m = (yy - y0) % 7;
                if (m == 6) blk = F_PICE;               // cornices
                if (m >= 2 && m <= 4 && diag(a, 8.0)) blk = F_LBG; // diagonal glass
                g.set(x, yy, z, blk);
            });
        }
        cyl(cx, cz, R + 0.8, 1.0, (x, z, a) -> {
            g.set(x, y1, z, F_QB); g.set(x, y1 + 1, z, SNOWL);
        });
        // Example R=4.6: h=13, so the spire rings go on y1+1 to y1+13 with no tip, and the 4-block
        // finial fills y1+14 to y1+17.
        int h = (int) (R * 3.0);                        // tall spire
        cone(cx, cz, y1 + 1, R - 0.2, h, F_PICE, null);
        BlockState[] cr = {F_PICE, F_BICE, F_BICE, F_PICE}; // finial
        for (int k = 0; k < 4; k++) g.set(cx, y1 + 1 + h + k, cz, cr[k]);
        // ys is 45% up the spire: h=13 gives (int)5.85 = 5, so ys = y1+6.
        int ys = y1 + 1 + (int) (h * 0.45);             // snow on supported cells of the spire
        cyl(cx, cz, R * 0.55 + 1.0, 1.0, (x, z, a) -> {
            // Snow goes only in the even 45-degree sectors, only into an empty cell above an
            // occupied one.
            if ((int) (a / 45) % 2 == 0 && g.empty(x, ys, z) && !g.empty(x, ys - 1, z)) g.set(x, ys, z, SNOWL);
        });
    }

    // ─────────────────────── desert ───────────────────────

    private static final BlockState D_CUT = b(Blocks.f_50064_);
    private static final BlockState D_SMO = b(Blocks.f_50471_);
    private static final BlockState D_CHS = b(Blocks.f_50063_);
    private static final BlockState D_GOLD = b(Blocks.f_50074_);
    private static final BlockState D_OGT = b(Blocks.f_50527_);
    private static final BlockState D_CGT = b(Blocks.f_50535_);
    private static final BlockState D_OTER = b(Blocks.f_50288_);
    private static final BlockState D_CTER = b(Blocks.f_50296_);
    private static final BlockState D_CGL = b(Blocks.f_50209_);

    private void facadeDesert(FortressGen.Side s, int y0, boolean ground) {
        // The ground plinth is two cells deep: smooth blocks at n=1 and n=2, a slab on the n=2
        // ledge at y0+1, and a cut block at n=1 on y0+2.
        if (ground) for (int u = 0; u < s.L; u++) {
            s.put(u, y0, 2, D_SMO);
            s.put(u, y0 + 1, 2, slabB(Blocks.f_50649_));
            s.put(u, y0, 1, D_SMO);
            s.put(u, y0 + 1, 1, D_SMO);
            s.put(u, y0 + 2, 1, D_CUT);
        }
        for (int u = 0; u < s.L; u += 6) {
            // Single-column pilasters run up to y0+5 and start at y0+3 on the ground floor. Row
            // y0+6 gets a chiseled cap flanked by terracotta at u±1 and a slab at n=2.
            for (int y = y0 + (ground ? 3 : 0); y < y0 + FLOOR_HEIGHT - 2; y++) s.put(u, y, 1, D_SMO);
            s.put(u, y0 + FLOOR_HEIGHT - 2, 1, D_CHS);
            s.put(u, y0 + FLOOR_HEIGHT - 2, 2, slabB(Blocks.f_50468_));
            s.put(u - 1, y0 + FLOOR_HEIGHT - 2, 1, D_OTER); s.put(u + 1, y0 + FLOOR_HEIGHT - 2, 1, D_OTER);
        }
        for (int u = 3; u + 2 <= s.L - 1; u += 6) {
            // Windows are one column wide (w=1), from y0+3 on the ground floor or y0+1 above, to
            // y0+5. With h=0 the lintel covers only u, so the chiseled blocks at u±1 on row y0+5
            // widen it.
            window(s, u, y0 + (ground ? 3 : 1), y0 + 5, D_CHS, D_CGL, D_CTER, D_GOLD, D_CUT, 1,
                    slabB(Blocks.f_50649_));
            for (int du : new int[]{-1, 1}) s.put(u + du, y0 + 5, 0, D_CHS);
            // The lantern hangs two cells left of the window at n=1, with its chain at y0+4.
            lantern(s, u - 2, y0 + 3, 1, Blocks.f_50681_);
        }
        // glazed frieze, then a raised roof edge on open wall-top cells
        for (int u = 0; u < s.L; u++) {
            // The frieze alternates in pairs of cells, because of u/2: u=0,1 first tile, 2,3
            // second.
            s.put(u, y0 + FLOOR_HEIGHT - 1, 0, (u / 2) % 2 == 0 ? D_OGT : D_CGT);
            s.put(u, y0 + FLOOR_HEIGHT - 1, 1, slabT(Blocks.f_50407_));
            if (!open(s, u, y0 + FLOOR_HEIGHT)) continue;
            // On open cells, row y0+8 gets gold where u%6==0. Row y0+9 skips u%3==2, and row y0+10
            // has slabs at u%3==0. Example: u=0..5 fills y0+9 at 0,1,3,4 and puts slabs at 0 and
            // 3.
            s.put(u, y0 + FLOOR_HEIGHT, 1, u % 6 == 0 ? D_GOLD : D_CUT);
            if (u % 3 != 2) s.put(u, y0 + FLOOR_HEIGHT + 1, 1, D_CUT);
            if (u % 3 == 0) s.put(u, y0 + FLOOR_HEIGHT + 2, 1, slabB(Blocks.f_50407_));
        }
    }

    private void towerDesert(int cx, int cz, double R, int y0, int y1, int idx) {
        Random rnd = rnd(300 + idx);
        // shaft tapers by 0.6 over its height, filled inside
        int h = y1 - y0;
        for (int y = y0; y < y1; y++) {
            // Radius falls linearly by 0.6 from y0 to y1. Max(1,h) avoids dividing by zero when
            // y1==y0. Example: R=4.6, y0=38, y1=66 gives r=4.3 at y=52.
            double r = R - 0.6 * (y - y0) / Math.max(1, h);
            int yy = y;
            // The interior disc follows the tapered r, unlike core, which keeps one radius.
            disc(cx, cz, y, r - 1.3, D_CUT);
            cyl(cx, cz, r, 1.4, (x, z, a) -> {
                BlockState blk = P_DESERT.pick(rnd);
                int m = (yy - y0) % 8;
                // Row 7 of each 8-row cycle alternates tiles in 30-degree sectors; rows 3 and 4
                // get glass within 6 degrees of a diagonal.
                if (m == 7) blk = (int) (a / 30) % 2 == 1 ? D_OTER : D_CTER; // tile bands
                if ((m == 3 || m == 4) && diag(a, 6.0)) blk = D_CGL; // diagonal glass
                g.set(x, yy, z, blk);
            });
        }
        disc(cx, cz, y1, R, D_CUT);                      // balcony
        // The balcony rim sits at R+0.4, with slabs above the even 30-degree sectors.
        cyl(cx, cz, R + 0.4, 1.0, (x, z, a) -> { g.set(x, y1, z, D_CHS); if ((int) (a / 30) % 2 == 0) g.set(x, y1 + 1, z, slabB(Blocks.f_50407_)); });
        // Example R=4.6: dome radius 4.0, height 7 rows from y1+1, gold tip at y1+8 and y1+9.
        dome(cx, cz, y1 + 1, R - 0.6, D_OTER, D_GOLD);
    }

    // ─────────────────── ruins ───────────────────

    private static final BlockState R_MSB = b(Blocks.f_50223_);
    private static final BlockState R_CRK = b(Blocks.f_50224_);
    private static final BlockState R_MCOB = b(Blocks.f_50079_);
    private static final BlockState R_AND = b(Blocks.f_50334_);
    private static final BlockState R_MOSS = b(Blocks.f_152544_);
    private static final BlockState R_AZA = leaves(Blocks.f_152470_);
    private static final BlockState R_FAZ = leaves(Blocks.f_152471_);
    private static final BlockState R_LEAF = leaves(Blocks.f_50050_);
    private static final BlockState R_JLOG = b(Blocks.f_50002_);
    private static final BlockState R_VFROG = b(Blocks.f_220860_);
    private static final BlockState R_JPL = b(Blocks.f_50743_);

    private void facadeRuins(FortressGen.Side s, int y0, boolean ground, int kind) {
        // the side kind is part of the seed so that sides of equal length differ
        Random rnd = rnd(1000 + y0 * 31L + s.L * 131L + kind * 7919L);
        // Example seed: y0=48, s.L=20, kind=2 give salt 1000+1488+2620+15838 = 20946.
        Direction face = toWall(kind);
        // The ground plinth row draws one random per cell: 60% mossy cobble, otherwise andesite.
        if (ground) for (int u = 0; u < s.L; u++) s.put(u, y0, 1, rnd.nextDouble() < 0.6 ? R_MCOB : R_AND);
        // broken pilasters of random height, topped with moss and leaves
        for (int u = 0; u < s.L; u += 6) {
            // hcut is y0+3 to y0+7. The pilaster stops below it, with moss at hcut and leaves at
            // hcut+1.
            int hcut = y0 + FLOOR_HEIGHT - 1 - rnd.nextInt(5);
            for (int y = y0 + (ground ? 1 : 0); y < hcut; y++)
                for (int du = -1; du <= 1; du++) s.put(u + du, y, 1, P_RUINS.pick(rnd));
            s.put(u, hcut, 1, R_MOSS);
            s.put(u, hcut + 1, 1, rnd.nextDouble() < 0.5 ? R_AZA : R_FAZ);
        }
        // glassless openings with a froglight and partly broken tops
        for (int u = 3; u + 2 <= s.L - 1; u += 6) {
            // No glass, mullion, key or sill, with R_MSB as frame and backing. The returned n
            // tells whether the opening was deep.
            int n = window(s, u, y0 + 1, y0 + 5, R_MSB, null, null, null, R_MSB, 3, null);
            // The froglight goes at the panes' depth in row y0+2, forced when deep.
            wput(s, n < 0, u, y0 + 2, n, R_VFROG);
            // The random draw comes before the n<0 test, so all three draws happen for every
            // window, even shallow ones that are left intact.
            for (int[] c : new int[][]{{-1, 5}, {1, 4}, {0, 5}})
                if (rnd.nextDouble() < 0.6 && n < 0) s.force(u + c[0], y0 + c[1], 0, AIR);
            // Lichen at u+2, row y0+3, n=1, faced by toWall(kind).
            s.put(u + 2, y0 + 3, 1, lichen(face));
        }
        // vines hanging from the top of the wall, outside the entrance range
        BlockState vn = vine(face);
        for (int u = 0; u < s.L; u++) {
            // About 28% of columns get a vine of 2 to 6 rows, counted down from y0+7.
            if (rnd.nextDouble() >= 0.28) continue;
            int len = 2 + rnd.nextInt(5);
            // In the skip range the loop body never runs, but both draws for that column have
            // already happened.
            for (int y = y0 + FLOOR_HEIGHT - 1; y > y0 + FLOOR_HEIGHT - 1 - len && (u < s.skip0 || u > s.skip1); y--) {
                // The vine goes at n=1 if that cell is empty, otherwise it tries n=2, and it is
                // placed only into an empty cell.
                int n = g.empty(s.px(u, 1), y, s.pz(u, 1)) ? 1 : 2;
                if (g.empty(s.px(u, n), y, s.pz(u, n))) s.put(u, y, n, vn);
            }
        }
        // rubble on open wall-top cells
        for (int u = 0; u < s.L; u++) {
            boolean op = open(s, u, y0 + FLOOR_HEIGHT);
            // random values are drawn for every cell to keep the stream aligned
            double r1 = rnd.nextDouble(), r2 = rnd.nextDouble(), r3 = rnd.nextDouble();
            BlockState first = P_RUINS.pick(rnd), second = P_RUINS.pick(rnd);
            if (!op) continue;
            // 80% chance of a first block on row y0+8. Even u get a 55% chance of a second on
            // y0+9, and the 18% azalea is written after it at that same cell.
            if (r1 < 0.8) s.put(u, y0 + FLOOR_HEIGHT, 1, first);
            if (u % 2 == 0 && r2 < 0.55) s.put(u, y0 + FLOOR_HEIGHT + 1, 1, second);
            if (r3 < 0.18) s.put(u, y0 + FLOOR_HEIGHT + 1, 1, R_AZA);
        }
    }

    private void towerRuins(int cx, int cz, double R, int y0, int y1, int idx) {
        Random rnd = rnd(400 + idx);
        boolean big = R > 3.5;
        // solid tower with a jagged top whose height varies around the circle
        int rr = (int) R + 2;
        for (int x = cx - rr; x <= cx + rr; x++)
            for (int z = cz - rr; z <= cz + rr; z++) {
                double d = Math.hypot(x - cx, z - cz);
                if (d > R) continue;
                double a = (Math.toDegrees(Math.atan2(z - cz, x - cx)) % 360 + 360) % 360;
                // Top height wobbles by up to 6 rows on tall towers and 3 on small ones. idx
                // shifts the sine phase in radians. Example: tall, idx 0, a=60 gives sin(90°)=1
                // and top=y1-6; a=0 gives top=y1-3.
                int top = y1 - (int) ((big ? 6 : 3) * (1 + Math.sin(Math.toRadians(a * 1.5) + idx)) / 2);
                // Only the outer band d > R-1.4 takes palette blocks and slits; the inside is
                // plain mossy brick.
                boolean ring = d > R - 1.4;
                for (int y = y0; y < top; y++) {
                    BlockState blk = ring ? P_RUINS.pick(rnd) : R_MSB;
                    // diagonal slit windows in the outer ring
                    int m = (y - y0) % 8;
                    if (ring && m >= 3 && m <= 5 && diag(a, 7.0)) blk = AIR;
                    g.set(x, y, z, blk);
                }
                // Inner cells always get moss on top, ring cells half the time.
                if (!ring || rnd.nextDouble() < 0.5) g.set(x, top, z, R_MOSS);
                if (ring && rnd.nextDouble() < 0.3) {
                    // Vines sit one step outward in x and face back toward the tower. When x==cx,
                    // vx is cx-1 facing EAST. They cover rows top-1 down to top-len+1, so len-1
                    // rows, only where vx is empty and x is occupied.
                    int vx = x + (x > cx ? 1 : -1);
                    int len = 2 + rnd.nextInt(6);
                    BlockState vn = vine(x > cx ? Direction.WEST : Direction.EAST);
                    for (int y = top - 1; y > top - len; y--)
                        if (g.empty(vx, y, z) && !g.empty(x, y, z)) g.set(vx, y, z, vn);
                }
            }
        // tree growing out of the centre with a leaf blob around its top
        int th = y1 + (big ? 3 : 1);
        for (int y = y0 + 2; y < th; y++) g.set(cx, y, cz, R_JLOG);
        double cr = big ? 3.6 : 2.2;
        for (int dy = -1; dy <= 2; dy++) {
            // Layer radius: dy=0 and 1 give cr*0.857, dy=-1 and 2 give cr*0.571. For cr=3.6 that
            // is about 3.09 and 2.06.
            double r = cr * (1 - Math.abs(dy - 0.5) / 3.5);
            for (int x = cx - (int) r - 1; x <= cx + (int) r + 1; x++)
                for (int z = cz - (int) r - 1; z <= cz + (int) r + 1; z++)
                    if (Math.hypot(x - cx, z - cz) <= r && rnd.nextDouble() < 0.9) {
                        // Both draws happen for every in-radius cell that passes the 90% test, but
                        // leaves are placed only into empty cells.
                        BlockState lf = rnd.nextDouble() < 0.7 ? R_LEAF : R_FAZ;
                        if (g.empty(x, th + dy, z)) g.set(x, th + dy, z, lf);
                    }
        }
    }

    // ───────────────────────────── gate ─────────────────────────────

    void gate(int cx, int z1) {
        switch (id) {
            case "stone" -> { // arch with keystone, banners on both sides, hanging lanterns
                // Keystone S_CH at the centre of row 47. Banners at cx±5, z1+6 run from row 42
                // (yellow) to 46 (red above it).
                frame(cx, z1, (x, y) -> y == 47 && x == cx ? S_CH : S_SB);
                for (int x : new int[]{cx - 5, cx + 5}) for (int y = 42; y < 47; y++) g.set(x, y, z1 + 6, y > 42 ? S_RED : S_YEL);
                hang(cx, z1, Blocks.f_50681_);
            }
            case "nether" -> { // arch with gold keystone, fire on magma beside it
                frame(cx, z1, (x, y) -> N_POL);
                // Gold keystone on row 48, one cell in front of the arch, with gilded cells at
                // cx±1 on row 47.
                g.set(cx, 48, z1 + 2, N_GOLD); g.set(cx - 1, 47, z1 + 2, N_GILD); g.set(cx + 1, 47, z1 + 2, N_GILD);
                // Magma and deferred fire go at cx±5 only where row 39 is occupied and row 40 is
                // empty.
                for (int x : new int[]{cx - 5, cx + 5}) if (!g.empty(x, 39, z1 + 6) && g.empty(x, 40, z1 + 6)) {
                    g.set(x, 39, z1 + 6, N_MAG); attach(x, 40, z1 + 6, N_FIRE);
                }
            }
            case "frost" -> { // quartz arch with ice keystone, snow and hanging lanterns
                frame(cx, z1, (x, y) -> Math.abs(x - cx) == 3 ? F_QP : F_QB);
                // Blue ice keystone in front at row 48, and snow layers on top of the columns at
                // row 49.
                g.set(cx, 48, z1 + 2, F_BICE); g.set(cx - 3, 49, z1 + 1, SNOWL); g.set(cx + 3, 49, z1 + 1, SNOWL);
                hang(cx, z1, Blocks.f_50682_);
            }
            case "desert" -> { // wide arch with tiled top and gold-capped columns
                // Its own 9-wide, 11-high arch at z1+2. Cells with |x-cx| < 3 below row 47 are the
                // 5-wide, 7-high opening. Rows 49 and 50 checker two tiles by (x+y) parity.
                for (int x = cx - 4; x <= cx + 4; x++) for (int y = 40; y <= 50; y++) {
                    if (Math.abs(x - cx) < 3 && y < 47) continue;
                    g.set(x, y, z1 + 2, y < 49 ? D_CUT : ((x + y) % 2 != 0 ? D_OGT : D_CGT));
                }
                g.set(cx, 48, z1 + 3, D_GOLD);
                // Side columns at cx±8 go up only where row 39 below them is occupied, and each
                // gets a gold cap at row 47.
                for (int x : new int[]{cx - 8, cx + 8}) if (!g.empty(x, 39, z1 + 3)) {
                    for (int y = 40; y < 47; y++) g.set(x, y, z1 + 3, D_SMO);
                    g.set(x, 47, z1 + 3, D_GOLD);
                }
            }
            default -> { // broken arch with planks, vines and a froglight
                // Cells right of centre on row 48 are AIR, breaking the top. Other cells mix mossy
                // and cracked bricks by (x+y)%3.
                frame(cx, z1, (x, y) -> y == 48 && x > cx ? AIR : ((x + y) % 3 != 0 ? R_MSB : R_CRK));
                g.set(cx, 40, z1 - 1, R_JPL); g.set(cx + 1, 40, z1 - 1, R_JPL);
                BlockState vn = vine(Direction.NORTH);
                // Vines run up the left column face at z1+2, rows 41 to 47, facing NORTH.
                for (int y = 41; y < 48; y++) g.set(cx - 3, y, z1 + 2, vn);
                g.set(cx, 47, z1 + 2, R_VFROG);
            }
        }
    }

    private void frame(int cx, int z1, XY shape) {
        // The 7-wide frame has columns at |x-cx|=3 and a lintel on rows 47 and 48. This leaves
        // cx-2..cx+2, rows 40 to 46, as the opening. shape chooses each frame cell's state.
        for (int x = cx - 3; x <= cx + 3; x++)
            for (int y = 40; y <= 48; y++)
                if (Math.abs(x - cx) == 3 || y >= 47) g.set(x, y, z1 + 1, shape.at(x, y));
    }

    private void hang(int cx, int z1, Block lant) {
        // Lanterns go at cx±2 on row 46, the top row of the opening, only if that cell is empty.
        for (int x : new int[]{cx - 2, cx + 2})
            if (g.empty(x, 46, z1 + 1))
                g.set(x, 46, z1 + 1, lant.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }
}

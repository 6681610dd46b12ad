/*
 * Builds two camp layouts around an anchor position and gives nearby players an effect from their
 * lit campfires. buildArrival and buildOutpost each collect blocks in a Camp buffer relative to an
 * origin: island ground from IslandShaper first, then paths, hearth, workshop and decoration.
 * flush() then writes the buffer bottom-up, and station blocks are written straight to the world
 * afterwards. Both builders seed their Random from the anchor's packed position, and each campfire
 * they place goes into a static set. A server tick handler polls that set every 40 ticks to apply
 * the effect.
 */
package com.torlavel.horde.conquest;

import com.torlavel.horde.conquest.gen.IslandShaper;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Builds the Conquest arrival clearing and outpost (island ground, hearth, workshop, stations and
 * decoration) and lets the camp's lit campfires buff nearby players.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestCamp {
    private ConquestCamp() {
    }

    /**
     * Lower corner of a box around anchor a, at a shifted by (-22, -30, -9). Together with max it
     * spans 45 blocks in x, 41 in y and 33 in z, reaching further down than up.
     */
    public static BlockPos min(BlockPos a) {
        return a.m_7918_(-22, -30, -9);
    }

    /**
     * Upper corner, at a shifted by (22, 10, 23). The +z side reaches 23, one past the arrival
     * island's last scanned row, z 22 (centre 5, plus (int)(14*1.2) = 16, plus 1).
     */
    public static BlockPos max(BlockPos a) {
        return a.m_7918_(22, 10, 23);
    }

    // ---- fire watch: lit camp campfires buff nearby players ----------------------------
    private record Fire(net.minecraft.resources.ResourceKey<Level> dim, BlockPos pos) {
    }

    /**
     * Shared between the builders and onTick. Its concurrent key set lets onTick iterate without
     * failing if entries change meanwhile. Only addFire changes it, and an entry is removed only
     * when its position is added again.
     */
    private static final java.util.Set<Fire> FIRES = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Compared as a square: a player counts when their squared distance from the fire's block
     * centre is at most 25.
     */
    private static final double FIRE_RANGE = 5.0;

    private static void addFire(ServerLevel level, BlockPos p) {
        // Drops any watched fire in the same dimension at this exact position, so rebuilding at
        // one spot doesn't add a second entry. Nearby camp fires are each watched: the outpost
        // fire at a+(-12,0,-5) and the arrival fire at a+(0,1,5) are about 16 blocks apart.
        FIRES.removeIf(f -> f.dim().equals(level.m_46472_()) && f.pos().equals(p));
        // m_7949_ stores an immutable copy, so a caller that later moves a mutable position
        // doesn't shift the watched entry.
        FIRES.add(new Fire(level.m_46472_(), p.m_7949_()));
    }

    /**
     * The class-level subscriber annotation registers this static handler. Forge calls it in both
     * phases of every server tick; only END is used, and an empty set returns before the server is
     * looked up.
     */
    @SubscribeEvent
    public static void onTick(net.minecraftforge.event.TickEvent.ServerTickEvent e) {
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END || FIRES.isEmpty()) return;
        // Null when no server is running, for example during shutdown; the tick is then skipped.
        net.minecraft.server.MinecraftServer srv = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (srv == null || srv.m_129921_() % 40 != 0) return;           // ~2s: coarse, cheap
        for (Fire f : FIRES) {
            ServerLevel level = srv.m_129880_(f.dim());
            // Fires in unloaded chunks or in a dimension the server can't return are skipped but
            // stay in the set, so they count again once loaded.
            if (level == null || !level.m_46749_(f.pos())) continue;
            net.minecraft.world.level.block.state.BlockState st = level.m_8055_(f.pos());
            // The block must still be the campfire with its lit property true. A broken or put-out
            // fire is skipped on each pass but not removed.
            if (!st.m_60713_(Blocks.f_50683_) || !st.m_61143_(net.minecraft.world.level.block.CampfireBlock.f_51227_)) continue;
            // Only players in the fire's own dimension are checked, and spectators are excluded.
            for (net.minecraft.server.level.ServerPlayer p : level.m_6907_()) {
                if (p.m_5833_() || p.m_20275_(f.pos().m_123341_() + 0.5, f.pos().m_123342_() + 0.5, f.pos().m_123343_() + 0.5) > FIRE_RANGE * FIRE_RANGE) continue;
                net.minecraft.world.effect.MobEffectInstance cur = p.m_21124_(net.minecraft.world.effect.MobEffects.f_19605_);
                // Refresh only when absent or nearly gone, and never over a stronger level.
                if (cur != null && (cur.m_19564_() > 0 || cur.m_19557_() > 80)) continue;
                // Particles appear only when the effect was absent, not on refreshes, so they mark
                // the start of the buff.
                if (cur == null) level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123750_, p.m_20185_(), p.m_20186_() + 2.0, p.m_20189_(), 2, 0.3, 0.1, 0.3, 0.0);
                // ~10s of the effect as ambient; it is reapplied here once it runs low.
                p.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19605_, 200, 0, true, true));
            }
        }
    }

    // ===================================================================================
    // Station line.
    // ===================================================================================

    // Station block ids; ids not in the registry are skipped.
    private static final String[] STATIONS = {"minecraft:crafting_table", "minecraft:furnace",
            "minecraft:anvil", "minecraft:smithing_table", "minecraft:grindstone",
            "irons_spellbooks:inscription_table", "irons_spellbooks:scroll_forge",
            "irons_spellbooks:arcane_anvil", "irons_spellbooks:alchemist_cauldron"};

    /**
     * Lays the registered STATIONS blocks in a line through c along the clockwise turn of facing,
     * each block turned toward facing. Example: the first block goes at c-2, the second at c+2,
     * the third at c-4; with all nine registered the line runs from -10 to +8.
     */
    public static void placeStations(ServerLevel level, BlockPos c, Direction facing, boolean staggered) {
        Direction along = facing.m_122427_();              // the line runs perpendicular to facing
        java.util.List<net.minecraft.world.level.block.Block> blocks = new java.util.ArrayList<>();
        for (String id : STATIONS) {
            net.minecraft.world.level.block.Block b = BuiltInRegistries.f_256975_
                    .m_7745_(new ResourceLocation(id));
            // The block registry answers unknown ids with air, which is how blocks from absent
            // mods are left out.
            if (b != Blocks.f_50016_) blocks.add(b);
        }
        // Slots alternate either side of c, two blocks apart.
        int[] offs = {-2, 2, -4, 4, -6, 6, -8, 8, -10, 10};
        // i counts registered blocks, not STATIONS entries, so a missing mod moves later blocks
        // into earlier slots. offs holds ten slots for at most nine blocks.
        for (int i = 0; i < blocks.size() && i < offs.length; i++) {
            BlockPos s = c.m_5484_(along, offs[i]);
            // When staggered, slots closer than two blocks to c are left empty.
            if (staggered && Math.abs(offs[i]) < 2) continue;
            net.minecraft.core.Direction f = facing;
            place(level, s, blocks.get(i), f);
        }
    }

    /** Places a single station block by id, if it is registered. */
    public static void placeOne(ServerLevel level, BlockPos p, String id, Direction facing) {
        net.minecraft.world.level.block.Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
        // Same air test as placeStations: an unregistered id places nothing, not even footing.
        if (b != Blocks.f_50016_) place(level, p, b, facing);
    }

    /**
     * Used by placeStations, placeOne and stationsU. It writes straight to the world, not through
     * a Camp buffer, so it must run after any flush that could overwrite the spot.
     */
    private static void place(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.Block block, net.minecraft.core.Direction facing) {
        // A crafting table has no facing property and keeps its default state; see face() for how
        // the direction is matched.
        net.minecraft.world.level.block.state.BlockState s = face(block.m_49966_(), facing);
        // Blocks with an attach face (e.g. the grindstone) stand on the floor.
        if (s.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61376_))
            s = s.m_61124_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61376_, net.minecraft.world.level.block.state.properties.AttachFace.FLOOR);
        // Give the station solid footing.
        if (!level.m_8055_(pos.m_7495_()).m_280296_()) level.m_7731_(pos.m_7495_(), net.minecraft.world.level.block.Blocks.f_50741_.m_49966_(), 3);
        // Flag 3 both updates neighbours and sends the change to clients.
        level.m_7731_(pos, s, 3);
        // Let the block run its placement hook (e.g. to add further parts); failures are ignored.
        try { block.m_6402_(level, pos, s, null, new net.minecraft.world.item.ItemStack(block)); } catch (Throwable ignored) { }
    }

    // ===================================================================================
    // Outpost.
    // ===================================================================================

    public static void buildOutpost(ServerLevel level, BlockPos a) {
        // The outpost origin is 14 blocks west, 1 down and 5 north of a, so its campfire at
        // o+(2,1,0) lands at a+(-12,0,-5).
        BlockPos o = a.m_7918_(-14, -1, -5);
        // Seeded from a's packed position, so the same anchor always starts the same random
        // sequence.
        Random rng = new Random(a.m_121878_());
        Camp base = new Camp(level, o);

        long islandSeed = rng.nextLong();
        // Cut line -99 lies below the lowest scanned row, -9 ((int)(7*1.2) = 8, plus 1), so no
        // rows are cut and the island is a full ellipse.
        islandShape(base, 0, 0, 12.0, 7.0, -99, 10.0, islandSeed, rng);

        for (int x = 9; x <= 13; x++) for (int z = -1; z <= 1; z++)
            base.set(x, 0, z, Blocks.f_50741_);
        for (int x = 3; x <= 8; x++) for (int z = -1; z <= 1; z++)
            base.set(x, 0, z, Blocks.f_152481_);
        // This range overlaps the previous strip at x=3; a later set replaces the earlier state at
        // the same key, so this ground wins there.
        for (int x = 1; x <= 3; x++) for (int z = -1; z <= 1; z++)
            base.set(x, 0, z, Blocks.f_50652_);
        // Campfire, registered with the fire watch.
        base.set(2, 1, 0, Blocks.f_50683_);
        addFire(level, o.m_7918_(2, 1, 0));
        base.log(2, 1, 2, Direction.Axis.X);
        base.log(2, 1, -2, Direction.Axis.X);

        // Roofed workshop west of the hearth; the stations go in after the flush.
        workshop(base, -9, -4, -3, 4);
        base.set(5, 1, -4, Blocks.f_50265_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH));
        base.set(6, 1, -4, Blocks.f_50618_);
        base.set(6, 2, -4, Blocks.f_50618_);
        base.set(7, 1, -4, Blocks.f_50618_);
        base.set(6, 1, -5, Blocks.f_50335_);
        base.set(7, 1, -5, Blocks.f_50335_);
        for (int z = 3; z <= 5; z++) {
            base.fence(5, 1, z);
            base.fence(5, 2, z);
            base.set(5, 3, z, Blocks.f_50106_);
            base.set(6, 3, z, Blocks.f_50106_);
            base.set(7, 2, z, Blocks.f_50106_);
            // The middle row, z=4, gets a different block from its two neighbours.
            base.set(6, 1, z, z == 4 ? Blocks.f_50350_ : Blocks.f_50335_);
        }
        base.spruce(9, -3, 5);
        base.lanternPost(-2, -3);
        base.lanternPost(-2, 3);
        base.lanternPost(8, 2);
        // Runs after every other set so its free check avoids cells already taken by buildings,
        // logs or leaves.
        flora(base, rng, 12, 7);

        // Nothing reaches the world before this call; everything after it writes directly.
        base.flush();

        // Remove fence blocks from this strip next to the arrival point.
        for (int z = -6; z <= -4; z++) {
            for (int y = 0; y <= 1; y++) {
                BlockPos lp = a.m_7918_(-2, y, z);
                if (level.m_8055_(lp).m_60713_(net.minecraft.world.level.block.Blocks.f_50479_))
                    level.m_7731_(lp, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // Spots are {x, z, facing index}, filled in STATIONS order by the blocks that exist.
        stationsU(level, o, new int[][]{
                {-7, -3, 0},
                {-7, -1, 0},
                {-7, 1, 0},
                {-7, 3, 0},
                {-6, -4, 1},
                {-4, -4, 1},
                {-6, 4, 2},
                {-4, 4, 2},
                {-5, 0, 0},
        });
    }

    /**
     * Places the STATIONS blocks at the given {x, z, facing index} spots relative to {@code o},
     * skipping ids that aren't registered.
     */
    private static void stationsU(ServerLevel level, BlockPos o, int[][] spots) {
        // facing index: 0=east, 1=south, 2=north, 3=west
        net.minecraft.core.Direction[] faces = {Direction.EAST, Direction.SOUTH, Direction.NORTH, Direction.WEST};
        // Counts used spots; only registered blocks advance it.
        int i = 0;
        for (String id : STATIONS) {
            if (i >= spots.length) break;
            net.minecraft.world.level.block.Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
            // A skipped id does not use up a spot. If no irons_spellbooks id is registered, the
            // five vanilla blocks fill the first five spots (the x=-7 column and (-6,-4)) and the
            // rest stay empty.
            if (b == Blocks.f_50016_) continue;
            int[] s = spots[i++];
            place(level, o.m_7918_(s[0], 1, s[1]), b, faces[s[2]]);
        }
    }

    /**
     * Puts a floor at y=0 over the rectangle, three-high posts at its four corners, a roof at y=4
     * and two lanterns under the roof.
     */
    private static void workshop(Camp p, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            p.set(x, 0, z, Blocks.f_50741_);
        }
        // Corner posts.
        for (int[] c : new int[][]{{x0, z0}, {x0, z1}, {x1, z0}, {x1, z1}}) {
            for (int dy = 1; dy <= 3; dy++) p.fence(c[0], dy, c[1]);
        }
        // Roof, one block wider than the floor on every side.
        for (int x = x0 - 1; x <= x1 + 1; x++) for (int z = z0 - 1; z <= z1 + 1; z++) p.set(x, 4, z, Blocks.f_50399_);
        // The middle x uses integer division: the outpost gets x=-6 at z -2 and 2. The arrival's z
        // 11 to 15 puts both lanterns on (0,3,13), and the second replaces the first.
        p.lanternHanging((x0 + x1) / 2, 3, z0 + 2);
        p.lanternHanging((x0 + x1) / 2, 3, z1 - 2);
    }

    /**
     * Writes island columns into the buffer through the IslandShaper adapter, scanning a box 1.2
     * radii plus one around the centre and skipping rows north of the cut line.
     */
    private static void islandShape(Camp p, int cx, int cz, double rx, double rz,
                                    int sterncutRelCz, double seaDepth, long seed, Random rng) {
        IslandShaper.Out out = p.out();
        net.minecraft.world.level.block.state.BlockState grass = Blocks.f_50440_.m_49966_();
        net.minecraft.world.level.block.state.BlockState dirt = Blocks.f_50493_.m_49966_();
        net.minecraft.world.level.block.state.BlockState stone = Blocks.f_50069_.m_49966_();
        net.minecraft.world.level.block.state.BlockState deep = Blocks.f_152550_.m_49966_();
        // For rx 17: (int)20.4 = 20, so x runs from cx-21 to cx+21.
        for (int x = cx - (int) (rx * 1.2) - 1; x <= cx + (int) (rx * 1.2) + 1; x++)
            for (int z = cz - (int) (rz * 1.2) - 1; z <= cz + (int) (rz * 1.2) + 1; z++) {
                if (z < sterncutRelCz) continue;   // nothing north of the cut line
                // Elliptical distance, scaled by the noisy rim; columns outside the rim are skipped.
                double ang = Math.atan2(z - cz, x - cx);
                double rim = IslandShaper.rim(ang, seed);
                // Worked case: x = cx+6 and z = cz with rx 12 gives hypot 0.5; if rim is 1, nd is
                // 0.5 and the column is kept.
                double nd = Math.hypot((x - cx) / rx, (z - cz) / rz) / rim;
                if (nd > 1.0) continue;
                // 1 - nd is 1 at the centre and falls to 0 at the rim.
                IslandShaper.column(out, x, z, 1, 1.0 - nd, seaDepth, seed, rng, grass, dirt, stone, deep);
            }
    }

    // Vegetation: a one-in-six chance per grass block, only where the block above is still free.
    private static void flora(Camp p, Random rng, int rx, int rz) {
        // Three of the seven entries are the same block, so it makes about 3 in 7 of the picks.
        net.minecraft.world.level.block.Block[] C = {Blocks.f_50034_, Blocks.f_50034_, Blocks.f_50034_,
                Blocks.f_50035_, Blocks.f_50111_, Blocks.f_50112_, Blocks.f_50121_};
        for (int x = -rx - 4; x <= rx + 4; x++) for (int z = -rz - 4; z <= rz + 4; z++) {
            // nextInt(6) is drawn for every cell before any test, so each cell uses up the same
            // draws whatever the terrain. is and free only look at the buffer, not the world.
            if (rng.nextInt(6) != 0 || !p.is(x, 0, z, Blocks.f_50440_) || !p.free(x, 1, z)) continue;
            p.set(x, 1, z, C[rng.nextInt(C.length)]);
        }
    }

    /**
     * Sets the first direction property named "facing" that accepts f. A block without one, or
     * whose facing cannot take f, such as a horizontal-only facing given UP, comes back unchanged.
     */
    private static net.minecraft.world.level.block.state.BlockState face(
            net.minecraft.world.level.block.state.BlockState s, Direction f) {
        for (net.minecraft.world.level.block.state.properties.Property<?> q : s.m_61147_())
            if (q instanceof net.minecraft.world.level.block.state.properties.DirectionProperty d
                    && q.m_61708_().equals("facing") && d.m_6908_().contains(f))
                return s.m_61124_(d, f);
        return s;
    }

    /** Builds the arrival clearing around {@code a}: island ground, hearth, workshop with its
     * stations, a west shelter, two tents, trees and lantern posts. */
    public static void buildArrival(ServerLevel level, BlockPos a) {
        Random rng = new Random(a.m_121878_());
        Camp p = new Camp(level, a);
        // Centred at z=5. The scan runs from z -13 to 22, and rows north of -7 are skipped.
        islandShape(p, 0, 5, 17.0, 14.0, -7, 16.0, rng.nextLong(), rng);

        for (int z = -7; z <= 1; z++)
            for (int x = -1; x <= 1; x++) p.set(x, 0, z, Blocks.f_152481_);
        // Overwrites the middle of the path strip just set, leaving a 3 by 3 patch of another
        // block around a.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            p.set(x, 0, z, Blocks.f_220843_);
        // Hearth: a diamond of ground around the campfire, with log seats.
        for (int x = -2; x <= 2; x++) for (int z = 3; z <= 7; z++)
            if (Math.abs(x) + Math.abs(z - 5) <= 3) p.set(x, 0, z, Blocks.f_50652_);
        // Replaces the hearth ground under the campfire at (0,5).
        p.set(0, 0, 5, Blocks.f_50079_); p.set(0, 1, 5, Blocks.f_50683_);
        addFire(level, a.m_7918_(0, 1, 5));
        p.log(-3, 1, 5, Direction.Axis.Z);
        p.log(-3, 1, 4, Direction.Axis.Z);
        p.log(3, 1, 5, Direction.Axis.Z); p.log(3, 1, 6, Direction.Axis.Z);
        p.log(0, 1, 8, Direction.Axis.X); p.log(-1, 1, 8, Direction.Axis.X);
        // Only grass becomes path, so the hearth cells from z 3 to 7 keep their ground.
        for (int z = 2; z <= 10; z++) for (int x = -1; x <= 1; x++)
            if (p.is(x, 0, z, Blocks.f_50440_)) p.set(x, 0, z, Blocks.f_152481_);
        // 15 by 5 with corner posts at (±7,11) and (±7,15). ARRIVAL_STATIONS uses the edges
        // between them and leaves those corners free.
        workshop(p, -7, 11, 7, 15);
        // West shelter.
        for (int z = 2; z <= 7; z++) {
            p.fence(-12, 1, z); p.fence(-12, 2, z);
            p.set(-12, 3, z, Blocks.f_50106_); p.set(-11, 3, z, Blocks.f_50106_); p.set(-10, 3, z, Blocks.f_50106_);
            p.set(-9, 2, z, Blocks.f_50106_);
            for (int x = -12; x <= -9; x++) p.set(x, 0, z, Blocks.f_50741_);
        }
        p.set(-9, 1, 4, Blocks.f_50265_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.EAST));
        p.chest(-9, 1, 5, Direction.EAST);
        p.set(-11, 1, 3, Blocks.f_50618_); p.set(-11, 2, 3, Blocks.f_50618_);
        p.set(-11, 1, 4, Blocks.f_50618_); p.set(-11, 1, 5, Blocks.f_50715_);
        p.set(-11, 1, 6, Blocks.f_50335_); p.set(-10, 1, 6, Blocks.f_50335_); p.set(-11, 2, 6, Blocks.f_50335_);
       // Two tents.
        p.tent(-8, -4, Blocks.f_50108_, Blocks.f_50041_);
        p.tent(8, -4, Blocks.f_50107_, Blocks.f_50041_);
        // Trees and a log bench.
        p.spruce(12, 3, 6); p.spruce(14, 9, 5);
        p.log(10, 1, 6, Direction.Axis.Y); p.set(10, 2, 6, Blocks.f_50399_);
        p.log(10, 1, 8, Direction.Axis.X); p.log(11, 1, 8, Direction.Axis.X); p.log(10, 2, 8, Direction.Axis.X);
        p.lanternPost(-2, -5); p.lanternPost(2, -5); p.lanternPost(-4, 2);
        p.lanternPost(4, 2); p.lanternPost(-9, 10); p.lanternPost(9, 10);
        // Single tall post beside the path, capped with a block.
        for (int y = 1; y <= 3; y++) p.fence(3, y, -2); p.set(3, 4, -2, Blocks.f_50428_);
        // Each group is placed only where the island put grass at that spot, so a spot outside the
        // island stays empty.
        for (int[] spot : new int[][]{{-14, 12}, {13, 15}, {-6, 17}})
            if (p.is(spot[0], 0, spot[1], Blocks.f_50440_)) {
                p.set(spot[0], 1, spot[1], Blocks.f_50079_);
                p.set(spot[0] + 1, 1, spot[1], Blocks.f_50652_);
                p.set(spot[0], 1, spot[1] + 1, Blocks.f_50079_); p.set(spot[0], 2, spot[1], Blocks.f_50647_);
            }
        flora(p, rng, 17, 18);
        p.flush();
        // Stations go in last, after the camp blocks are placed.
        for (String[] s : ARRIVAL_STATIONS) {
            // Splits the pad-local "x,z" key; each station sits at y 1, on top of the floor.
            String[] xz = s[0].split(",");
            placeState(level, a.m_7918_(
                    Integer.parseInt(xz[0]), 1, Integer.parseInt(xz[1])), s[1]);
        }
    }
    // Pad-local "x,z" and the full block state to place there.
    private static final String[][] ARRIVAL_STATIONS = {
        {"7,12", "minecraft:smoker[facing=west]"},
        {"7,13", "minecraft:smoker[facing=west]"},
        {"7,14", "minecraft:smoker[facing=west]"},
        {"6,15", "minecraft:blast_furnace[facing=north]"},
        {"5,15", "minecraft:blast_furnace[facing=north]"},
        {"3,15", "minecraft:crafting_table"},
        {"2,15", "minecraft:furnace[facing=north]"},
        {"1,15", "minecraft:furnace[facing=north]"},
        {"0,15", "minecraft:anvil[facing=west]"},
        {"-1,15", "minecraft:smithing_table"},
        {"-2,15", "minecraft:grindstone[face=floor,facing=south]"},
        {"-5,15", "irons_spellbooks:arcane_anvil[facing=west]"},
        {"-6,15", "irons_spellbooks:alchemist_cauldron"},
        {"-7,14", "irons_spellbooks:inscription_table[facing=east,type=left]"},
        {"-7,13", "irons_spellbooks:inscription_table[facing=east,type=right]"},
        {"-7,12", "irons_spellbooks:scroll_forge[facing=east]"},
    };

    /**
     * Places a block from an "id[key=value,...]" string. For
     * "minecraft:grindstone[face=floor,facing=south]", '[' is at 20, the id is
     * "minecraft:grindstone" and the pairs read "face=floor,facing=south".
     */
    private static void placeState(ServerLevel level, BlockPos pos, String resource) {
        int b = resource.indexOf('[');
        ResourceLocation id = ResourceLocation.m_135820_(b < 0 ? resource : resource.substring(0, b));
        // An id that fails to parse or is not registered places nothing, not even footing.
        if (id == null || !BuiltInRegistries.f_256975_.m_7804_(id)) return;
        net.minecraft.world.level.block.Block block = BuiltInRegistries.f_256975_.m_7745_(id);
        net.minecraft.world.level.block.state.BlockState s = block.m_49966_();
        // The text between '[' and the last character is split on commas, so a trailing ']' is
        // expected.
        if (b >= 0) for (String kv : resource.substring(b + 1, resource.length() - 1).split(",")) {
            String[] h = kv.split("=");
            // A pair without exactly one '=' is skipped.
            if (h.length != 2) continue;
            net.minecraft.world.level.block.state.properties.Property<?> prop = block.m_49965_().m_61081_(h[0]);
            // Unknown property names, and values the property cannot parse, are ignored while the
            // other pairs still apply.
            if (prop == null) continue;
            java.util.Optional<?> v = prop.m_6215_(h[1]);
            if (v.isPresent()) s = s.m_61124_((net.minecraft.world.level.block.state.properties.Property) prop, (Comparable) v.get());
        }
        // Same footing rule as place(), but unlike place() no placement hook is run afterwards.
        if (!level.m_8055_(pos.m_7495_()).m_280296_())
            level.m_7731_(pos.m_7495_(), net.minecraft.world.level.block.Blocks.f_50741_.m_49966_(), 3);
        level.m_7731_(pos, s, 3);
    }

    // ===================================================================================
    // Building buffer: blocks are collected relative to an origin and placed on flush().
    // ===================================================================================

    private static final class Camp {
        final ServerLevel level;
        final BlockPos origin;
        /**
         * Keys are packed world positions. A repeated set replaces the state but keeps the
         * position's first insertion slot, which flush relies on for same-height order.
         */
        final java.util.Map<Long, BlockState> blocks = new java.util.LinkedHashMap<>();
        Camp(ServerLevel level, BlockPos origin) { this.level = level; this.origin = origin; }
        void set(int x, int y, int z, Block block) { set(x, y, z, block.m_49966_()); }
        void set(int x, int y, int z, BlockState state) { blocks.put(origin.m_7918_(x, y, z).m_121878_(), state); }
        /**
         * True when nothing is buffered at the cell; blocks already in the world are not
         * consulted.
         */
        boolean free(int x, int y, int z) { return !blocks.containsKey(origin.m_7918_(x, y, z).m_121878_()); }
        /**
         * Adapter that lets IslandShaper write into this buffer and test it, using the same
         * origin-relative coordinates.
         */
        IslandShaper.Out out() { return new IslandShaper.Out() {
            @Override public void set(int x, int y, int z, BlockState state) { Camp.this.set(x, y, z, state); }
            @Override public boolean empty(int x, int y, int z) { return Camp.this.free(x, y, z); } }; }
        boolean is(int x, int y, int z, Block block) {
            BlockState state = blocks.get(origin.m_7918_(x, y, z).m_121878_());
            return state != null && state.m_60713_(block);
        }
        void fence(int x, int y, int z) { set(x, y, z, Blocks.f_50479_); }
        void log(int x, int y, int z, Direction.Axis a) { set(x, y, z, Blocks.f_50000_.m_49966_()
                .m_61124_(BlockStateProperties.f_61365_, a)); }
        void chest(int x, int y, int z, Direction f) { set(x, y, z, Blocks.f_50087_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, f)); }
        /**
         * Two fence blocks with a lantern on top at y=3.
         */
        void lanternPost(int x, int z) { fence(x, 1, z); fence(x, 2, z); set(x, 3, z, Blocks.f_50681_); }
        void lanternHanging(int x, int y, int z) {
            set(x, y, z, Blocks.f_50681_.m_49966_().m_61124_(BlockStateProperties.f_61435_, true));
        }
        /**
         * A five-deep A-frame: canvas at cx±2 on y1 and cx±1 on y2, with a ridge at y3. The z0 end
         * is closed, the floor covers dz 1 to 4, and fence posts stand one block out at each
         * corner.
         */
        void tent(int cx, int z0, Block canvas, Block pole) {
            for (int dz = 0; dz < 5; dz++) {
                int z = z0 + dz;
                set(cx - 2, 1, z, canvas); set(cx + 2, 1, z, canvas);
                set(cx - 1, 2, z, canvas); set(cx + 1, 2, z, canvas);
                set(cx, 3, z, pole);
            }
            for (int x = cx - 1; x <= cx + 1; x++) set(x, 1, z0, canvas);
            set(cx, 2, z0, canvas);
            for (int x = cx - 1; x <= cx + 1; x++) for (int dz = 1; dz < 5; dz++) set(x, 0, z0 + dz, Blocks.f_50741_);
            set(cx - 1, 1, z0 + 1, Blocks.f_50350_); set(cx - 1, 1, z0 + 2, Blocks.f_50350_);
            set(cx + 1, 1, z0 + 1, Blocks.f_50344_); set(cx + 1, 1, z0 + 2, Blocks.f_50344_);
            set(cx, 1, z0 + 1, Blocks.f_50618_); set(cx, 1, z0 + 3, Blocks.f_50348_);
            fence(cx - 3, 1, z0 + 5); fence(cx + 3, 1, z0 + 5); fence(cx - 3, 1, z0 - 1); fence(cx + 3, 1, z0 - 1);
            lanternHanging(cx, 2, z0 + 3);
        }
        /**
         * Logs from y 1 to height, then leaves placed only in free cells, so leaves never replace
         * a log or an earlier block.
         */
        void spruce(int x, int z, int height) {
            for (int y = 1; y <= height; y++) log(x, y, z, Direction.Axis.Y);
            BlockState leaf = Blocks.f_50051_.m_49966_().m_61124_(BlockStateProperties.f_61447_, true);
            for (int y = 2; y <= height + 1; y++) {
                // For height 5: radius 2 on y 2 to 3, radius 1 on y 4 to 5, and a single leaf at y
                // 6 on top of the trunk.
                int r = y <= height - 2 ? 2 : y <= height ? 1 : 0;
                for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                    if ((dx != 0 || dz != 0 || y > height) && Math.abs(dx) + Math.abs(dz) <= r + 1 && free(x + dx, y, z + dz))
                        set(x + dx, y, z + dz, leaf);
            }
        }
        // Place bottom-up, so blocks go in after what they rest on.
        void flush() {
            // Sorting a stream from an ordered map is stable, so blocks at the same height keep
            // their insertion order. Every block is written with flag 3.
            blocks.entrySet().stream()
                    .sorted((left, right) -> Integer.compare(
                            BlockPos.m_122022_(left.getKey()).m_123342_(),
                            BlockPos.m_122022_(right.getKey()).m_123342_()))
                    .forEach(entry -> level.m_7731_(BlockPos.m_122022_(entry.getKey()), entry.getValue(), 3));
        }
    }
}

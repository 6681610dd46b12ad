/*
 * Builds one event island at a time west of a conquest fortress and keeps its state in static
 * fields: centre, choice positions, erase boxes and the oath stone. build() first erases the
 * previous island. It then fills a Plan, a map from packed positions to block states, with
 * terrain, event decor, choice posts and the altar, and hands the entries sorted by height to
 * FortressBuilder.place. The completion callback runs Plan.after, which writes option labels on
 * the signs and adds figures for some events, and then the caller's onDone. choiceAt and on() read
 * the shared state to map a block to an option index or to test whether a player is near the
 * island; eraseAll and leave reset it.
 */
package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.horde.conquest.gen.FortressBuilder;
import com.torlavel.horde.merchant.WsVillagers;
import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

/**
 * Île d'événement bâtie à l'écart de la forteresse : terrain, décor propre à
 * l'événement, autel au centre, puis libellés des choix ({@link ConquestEvents})
 * peints sur les panneaux une fois l'île posée.
 */
public final class EventIsle {
    private EventIsle() {}

    /**
     * Island radius in blocks: a terrain column is kept while its jittered distance stays within R
     * + 0.5 = 13.5, and choice posts sit on a circle of radius R - 6 = 7.
     */
    public static final int R = 13;
    /**
     * Shared random source for terrain jitter, torn tents and scattered decor, so layouts differ
     * between builds; post and sign positions never draw from it.
     */
    private static final Random RNG = new Random();

    /**
     * Null whenever no island stands; arrival, monolith and on() all test it before use.
     */
    private static BlockPos center;
    /** Bloc de poteau ou de panneau → index du choix. */
    private static final Map<BlockPos, Integer> CHOICES = new HashMap<>();
    /** Boîtes occupées ({lo, hi}), effacées par {@link #eraseAll}. */
    private static final List<BlockPos[]> BOXES = new ArrayList<>();
    /**
     * Build counter; only count % 3 is read, to rotate between three sites.
     */
    private static int count;
    /** Pierre du serment posée sur l'île du camp. */
    private static BlockPos oath;

    public static BlockPos center() { return center; }
    /**
     * Null while no island exists, like monolith.
     */
    public static BlockPos arrival() { return center == null ? null : center.m_7918_(0, 1, 10); }
    /** Bloc de l'autel, juste au-dessus du centre de l'île. */
    public static BlockPos monolith() { return center == null ? null : center.m_7494_(); }
    /**
     * The post block and the sign above it both map to the same option index; any other position,
     * or any position after eraseAll, gives null.
     */
    public static Integer choiceAt(BlockPos p) { return CHOICES.get(p); }
    /**
     * Set only by after() for the camp event and reset to null by eraseAll, so it is null for
     * every other event.
     */
    public static BlockPos oathStone() { return oath; }

    /** Relève et bâtit l'île. {@code onDone} quand elle est prête. */
    public static void build(ServerLevel l, ConquestFortress f, String id, int options, Runnable onDone) {
        // Clears the previous island's blocks, choices, centre and oath before anything new is
        // recorded, so only one island's state is held at a time.
        eraseAll(l);
        // À l'ouest de la forteresse, en rotation sur trois emplacements.
        BlockPos c = new BlockPos(f.origin.m_123341_() - 80 - 70 * (count++ % 3),
                f.arrivalPoint().m_123342_() - 1, f.origin.m_123343_() + f.gen.sizeZ / 2);
        // The first coordinate of c is origin's minus 80, 150 or 220 as count was 0, 1 or 2 before
        // the increment (count 3 returns to 80); the second is the arrival point's minus one, and
        // the third is origin's plus half of gen.sizeZ.
        center = c;
        CHOICES.clear();
        // Keyed by packed positions, so a later set at the same spot replaces the earlier state
        // while the entry keeps its first insertion slot; this is how the path, altar slab, decor
        // and posts override terrain.
        Map<Long, BlockState> b = new LinkedHashMap<>();
        Plan p = new Plan(c, b);
        // Order matters because later writes win: terrain first, then event decor, then the posts
        // over both.
        p.island(id.equals("bridge"));
        p.props(id);
        p.posts(options, id.equals("bridge"));
        // Written last so no decor or post can replace the altar at offset (0, 1, 0).
        p.set(0, 1, 0, ModBlocks.ALTAR_CRYSTAL.get().m_49966_());
        // Erase box from offset (-16, -17, -16) to (16, 9, 16): the deepest terrain column reaches
        // y = -12 (depth 2 + 9 + 1 at the centre), and the highest decor, the forge chimney top
        // and the reliquary gable peak, reaches y = 9.
        BOXES.add(new BlockPos[]{c.m_7918_(-16, -17, -16), c.m_7918_(16, 9, 16)});

        // Pose couche par couche, du bas vers le haut.
        List<BlockPos> pos = new ArrayList<>();
        List<BlockState> st = new ArrayList<>();
        // Sorts only by height; Stream.sorted is stable on this ordered stream, so within one
        // layer blocks keep plan order. Each long key is unpacked back into a position, filling
        // two parallel lists.
        b.entrySet().stream().sorted((x, y) -> Integer.compare(
                BlockPos.m_122022_(x.getKey()).m_123342_(), BlockPos.m_122022_(y.getKey()).m_123342_()))
                .forEach(e -> { pos.add(BlockPos.m_122022_(e.getKey())); st.add(e.getValue()); });
        // Labels and figures are applied inside the callback because after() reads sign block
        // entities from the level, which exist only once the planned signs are placed; onDone runs
        // after them and may be null.
        FortressBuilder.place(l, pos, st, p.connect, () -> {
            p.after(l, id, options);
            if (onDone != null) onDone.run();
        });
        TorlaVelMod.LOGGER.info("[Conquête] Île d'événement « {} » en {}.", id, c.m_123344_());
    }

    /**
     * Erases every recorded box, including those of earlier sites in the three-site rotation, then
     * resets choices, centre and oath; the block removal itself is delegated to
     * FortressBuilder.erase with null for its last two arguments.
     */
    public static void eraseAll(ServerLevel l) {
        for (BlockPos[] bx : BOXES) FortressBuilder.erase(l, bx[0], bx[1], null, null);
        BOXES.clear();
        CHOICES.clear();
        center = null;
        oath = null;
    }

    public static void leave(ServerLevel l) {
        // Does nothing when no island stands.
        if (center != null) eraseAll(l);
    }

    /** Plan de l'île : positions relatives au centre → états de blocs. */
    private static final class Plan {
        /**
         * Island centre; set, fence and clear all take offsets from it.
         */
        final BlockPos c;
        /**
         * The same map build() created; build reads it back after the plan is filled.
         */
        final Map<Long, BlockState> b;
        /**
         * Positions written through fence() and the post blocks; build passes this list to
         * FortressBuilder.place alongside the blocks.
         */
        final List<BlockPos> connect = new ArrayList<>();
        /**
         * Sign positions in post order, so signs.get(i) is the sign for option i when after()
         * labels them.
         */
        final List<BlockPos> signs = new ArrayList<>();

        Plan(BlockPos c, Map<Long, BlockState> b) { this.c = c; this.b = b; }

        /**
         * Overwrites any state already planned at that position.
         */
        void set(int x, int y, int z, BlockState s) { b.put(c.m_7918_(x, y, z).m_121878_(), s); }
        boolean free(int x, int y, int z) { return !b.containsKey(c.m_7918_(x, y, z).m_121878_()); }

        /**
         * Same as set, but also records the position in connect; lanternPost, the bridge ropes and
         * several decor pieces use it.
         */
        void fence(int x, int y, int z, BlockState s) {
            set(x, y, z, s);
            connect.add(c.m_7918_(x, y, z));
        }

        // ─── TERRAIN ───

        void island(boolean split) {
            // Scans offsets -14 to 14 on both axes; a column is kept when its distance plus a
            // jitter in [0, 0.8) is at most 13.5, which gives the rim a ragged edge, and cells
            // past 11.5 take the rim top state.
            for (int x = -R - 1; x <= R + 1; x++)
                for (int z = -R - 1; z <= R + 1; z++) {
                    double d = Math.hypot(x, z) + RNG.nextDouble() * 0.8;
                    if (d > R + 0.5) continue; // bord de l'île
                    // Pour le pont, une brèche coupe l'île de z = -9 à -5.
                    if (split && z >= -9 && z <= -5) continue;
                    set(x, 0, z, d > R - 1.5 ? Blocks.f_50546_.m_49966_()
                            : Blocks.f_50440_.m_49966_());
                    set(x, -1, z, Blocks.f_50493_.m_49966_());
                    // Column depth shrinks toward the rim: near the centre (d below 0.8) it is 2 +
                    // 9 + 0..1 = 11 or 12, at d = 13.5 it is 2 + 0 + 0..1 = 2 or 3; the loop fills
                    // y = -2 down to -depth under the two top layers, one block in five taking the
                    // other state.
                    int depth = 2 + (int) ((R + 1 - d) * 0.7) + RNG.nextInt(2);
                    for (int y = -2; y >= -depth; y--)
                        set(x, y, z, RNG.nextInt(5) == 0 ? Blocks.f_50334_.m_49966_()
                                : Blocks.f_50069_.m_49966_());
                    // Touffes, hors du centre.
                    if (!split && d < R - 2 && RNG.nextInt(9) == 0 && (Math.abs(x) > 2 || Math.abs(z) > 2))
                        set(x, 1, z, Blocks.f_50034_.m_49966_());
                }
            // Allée de l'arrivée jusqu'au centre.
            for (int z = 2; z <= 12; z++)
                for (int x = -1; x <= 1; x++) set(x, 0, z, Blocks.f_152481_.m_49966_());
            // Dalle sous l'autel.
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++) set(x, 0, z, Blocks.f_50387_.m_49966_());
            // Dégage les abords de l'autel.
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++)
                    if (x != 0 || z != 0) b.remove(c.m_7918_(x, 1, z).m_121878_());
        }

        /**
         * Lays out n posts on a circle of radius 7 north of the centre, 38° apart around -90°: for
         * n = 3 the angles are -128°, -90° and -52°, giving offsets (-4, -6), (0, -7) and (4, -6);
         * n = 1 puts a single post at (0, -7).
         */
        void posts(int n, boolean bridge) {
            for (int i = 0; i < n; i++) {
                double a = Math.toRadians(-90 + (n == 1 ? 0 : (i - (n - 1) / 2.0) * 38));
                int x = (int) Math.round(Math.cos(a) * (R - 6));
                int z = (int) Math.round(Math.sin(a) * (R - 6));
                // On the bridge island the posts stand in a row at z = -11, past the gap at z
                // -9..-5, four apart: n = 3 gives x = -4, 0 and 4.
                if (bridge) { x = (int) Math.round((i - (n - 1) / 2.0) * 4); z = -11; } // en rang au-delà du pont
                set(x, 1, z, Blocks.f_50711_.m_49966_());
                connect.add(c.m_7918_(x, 1, z));
                // Sign rotation in sixteenths of a turn from the post's bearing atan2(x, -z),
                // rounded and wrapped into 0..15: (0, -7) gives 0, while (-4, -6) gives -33.7° /
                // 22.5 = -1.5, rounded to -1 and wrapped to 15.
                int rot = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(x, -z)) / 22.5), 16);
                set(x, 2, z, Blocks.f_50153_.m_49966_().m_61124_(StandingSignBlock.f_56987_, rot));
                signs.add(c.m_7918_(x, 2, z));
                CHOICES.put(c.m_7918_(x, 1, z), i);
                CHOICES.put(c.m_7918_(x, 2, z), i);
                set(x + 1, 1, z, Blocks.f_50681_.m_49966_());
            }
        }

        // ─── APRÈS LA CONSTRUCTION ───

        void after(ServerLevel l, String id, int n) {
            // 1) Libellés des choix, au recto et au verso de chaque panneau.
            List<String> keys = ConquestEvents.options(id);
            // Labels only min(signs, keys) signs: extra posts keep blank signs and extra option
            // keys are ignored.
            for (int i = 0; i < signs.size() && i < keys.size(); i++) {
                // Skips any position where no sign block entity is found.
                if (!(l.m_7702_(signs.get(i)) instanceof SignBlockEntity sb)) continue;
                // Translated label with formatting codes removed, wrapped at 15 characters per
                // line.
                List<String> lines = wrap(WSLang.t(keys.get(i)), 15);
                SignText t = sb.m_277142_();
                // Always writes four lines: wrapped lines past the fourth are dropped and missing
                // ones are set to empty text, so no earlier text remains.
                for (int k = 0; k < 4; k++)
                    t = t.m_276913_(k, Component.m_237113_(k < lines.size() ? lines.get(k) : ""));
                sb.m_276956_(t, true);
                sb.m_276956_(t, false);
                sb.m_277031_(true);
                sb.m_6596_();
                l.m_7260_(signs.get(i), sb.m_58900_(), sb.m_58900_(), 3);
            }
            // 2) Figurants selon l'événement.
            switch (id) {
                case "peddler" -> {
                    // Creation can return null, and then no trader is placed.
                    WanderingTrader t = EntityType.f_20494_.m_20615_(l);
                    if (t != null) {
                        // Centres the trader on offset (-5, 1, -3) through the +0.5 shifts, tags
                        // it ws_horde_unit like the stand figures, and hands it to
                        // WsVillagers.summon rather than adding it to the level as stand() does.
                        BlockPos q = c.m_7918_(-5, 1, -3);
                        t.m_7678_(q.m_123341_() + 0.5, q.m_123342_(), q.m_123343_() + 0.5, 90, 0);
                        t.m_21557_(true);
                        t.m_20331_(true);
                        t.m_35891_(0);
                        t.m_6616_().clear();
                        t.getPersistentData().m_128379_("ws_horde_unit", true);
                        WsVillagers.summon(l, t);
                    }
                }
                case "mercenary" -> {
                    // Three figures at offsets (-5, 3), (5, 3) and (-6, -1), each given a chest,
                    // head and hand item.
                    stand(l, -5, 3, Items.f_42469_, Items.f_42468_, Items.f_42386_);
                    stand(l, 5, 3, Items.f_42469_, Items.f_42464_, Items.f_42717_);
                    stand(l, -6, -1, Items.f_42473_, Items.f_42468_, Items.f_42383_);
                }
                case "camp" -> {
                    // Stations go at offset (0, 1, -6) facing south; the oath stone at (4, 1, 2)
                    // and the block under it are set straight in the level, not through the plan,
                    // but they lie inside this island's erase box.
                    ConquestCamp.placeStations(l, c.m_7918_(0, 1, -6), Direction.SOUTH, true);
                    // La pierre du serment et son socle.
                    oath = c.m_7918_(4, 1, 2);
                    l.m_7731_(oath, Blocks.f_50729_.m_49966_(), 3);
                    l.m_7731_(oath.m_7495_(), Blocks.f_152555_.m_49966_(), 3);
                }
                case "soldier" -> stand(l, -4, -2, Items.f_42465_, Items.f_42468_, Items.f_42383_);
                // Any other id gets sign labels only.
                default -> {}
            }
        }

        /**
         * Creates one figure standing at offset (x, 1, z), centred on the block, with its yaw from
         * the same atan2(x, -z) bearing used for sign rotation, and fills three equipment slots; a
         * null from creation skips it. Unlike the trader it is added to the level here.
         */
        private void stand(ServerLevel l, int x, int z, Item chest, Item head, Item hand) {
            var a = EntityType.f_20529_.m_20615_(l);
            if (a == null) return;
            BlockPos q = c.m_7918_(x, 1, z);
            a.m_7678_(q.m_123341_() + 0.5, q.m_123342_(), q.m_123343_() + 0.5,
                    (float) Math.toDegrees(Math.atan2(x, -z)), 0);
            a.m_8061_(EquipmentSlot.CHEST, new ItemStack(chest));
            a.m_8061_(EquipmentSlot.HEAD, new ItemStack(head));
            a.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(hand));
            a.m_20331_(true);
            a.getPersistentData().m_128379_("ws_horde_unit", true);
            l.m_7967_(a);
        }

        // ─── OUTILLAGE ───

        BlockState s(Block b) { return b.m_49966_(); }

        /**
         * Inclusive at both corners, given in any order: box(1, 1, -8, -1, 1, -6) fills 3 × 1 × 3
         * = 9 positions.
         */
        void box(int x0, int y0, int z0, int x1, int y1, int z1, BlockState st) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                    for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) set(x, y, z, st);
        }

        /** Retire du plan tous les blocs d'une boîte. */
        void clear(int x0, int y0, int z0, int x1, int y1, int z1) {
            // Only drops planned entries: blocks already in the world are untouched, and later set
            // calls can refill the box.
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                    for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                        b.remove(c.m_7918_(x, y, z).m_121878_());
        }

        /**
         * Default stair state with only the facing changed.
         */
        BlockState stairs(Block b0, Direction f) {
            return b0.m_49966_().m_61124_(StairBlock.f_56841_, f);
        }

        /**
         * n is the candle count and the second property is set true; callers here pass 2, 3 or 4.
         */
        BlockState candle(int n) {
            return Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152790_, n)
                    .m_61124_(CandleBlock.f_152791_, true);
        }

        /**
         * Décor dédié de l'événement. {@code true} si l'id en a un ;
         * {@link #props} s'arrête alors.
         */
        boolean landmark(String id) { return switch (id) {
            // Ellipsoid centred at (0, 0, -7.5) with half-axes 5 on x, 4.5 on z (20.25 = 4.5²) and
            // 6 upward: every cell inside gets floor at y = 0, and above that only cells with d >
            // 0.78 form the shell, leaving the inside hollow.
            case "oracle" -> {
                // Dôme ellipsoïdal : sol plein, coque de pierres mêlées.
                for (int x = -5; x <= 5; x++)
                    for (int z = -12; z <= -3; z++)
                        for (int y = 0; y <= 6; y++) {
                            double d = Math.sqrt(x * x / 25.0
                                    + (z + 7.5) * (z + 7.5) / 20.25 + y * y / 36.0);
                            if (d > 1) continue;
                            boolean shell = d > 0.78;
                            if (y == 0) set(x, 0, z, s(Blocks.f_152497_));
                            else if (shell)
                                set(x, y, z, RNG.nextInt(4) == 0 ? s(Blocks.f_152498_)
                                        : RNG.nextBoolean() ? s(Blocks.f_152490_) : s(Blocks.f_152497_));
                        }
                // Runs after the dome loop so it cuts the doorway out of the finished shell at z
                // -4..-2; run earlier, the shell would fill it again.
                clear(-1, 1, -4, 1, 3, -2);                         // portail plein sud
                set(0, 1, -9, s(Blocks.f_50624_));
                for (var p : new int[][]{{-3, -7}, {3, -7}, {-2, -10}, {2, -10}, {0, -11}})
                    set(p[0], 1, p[1], s(Blocks.f_152492_));
                for (var p : new int[][]{{-2, -6}, {2, -6}}) set(p[0], 1, p[1], candle(3));
                set(0, 4, -8, s(Blocks.f_50386_));
                for (var p : new int[][]{{-4, -2}, {4, -2}}) {
                    set(p[0], 1, p[1], s(Blocks.f_152491_));
                    set(p[0], 2, p[1], s(Blocks.f_152493_));
                }
                yield true; }
            // Tier k spans x -5+k..5-k and z -12+k..-4-k at height k + 1, giving 11 × 9, then 9 ×
            // 7, then 7 × 5, the top tier in another block.
            case "altar" -> {
                // Trois gradins, marches au sud, piliers aux quatre angles.
                for (int k = 0; k < 3; k++)
                    box(-5 + k, k + 1, -12 + k, 5 - k, k + 1, -4 - k,
                            s(k == 2 ? Blocks.f_50734_ : Blocks.f_50730_));
                // One stair just south of each tier's edge: (0, 1, -3), (0, 2, -4) and (0, 3, -5).
                for (int k = 0; k < 3; k++) set(0, k + 1, -3 - k, stairs(Blocks.f_50707_, Direction.NORTH));
                set(0, 4, -8, s(Blocks.f_50737_));
                set(0, 5, -8, s(Blocks.f_50723_));
                set(0, 6, -8, candle(4));
                // Corner pillars from y = 2 to 6 on the four corners of the lowest tier, each
                // capped at y = 7.
                for (var p : new int[][]{{-4, -11}, {4, -11}, {-4, -5}, {4, -5}}) {
                    for (int y = 2; y <= 6; y++) set(p[0], y, p[1], s(Blocks.f_50723_));
                    set(p[0], 7, p[1], s(Blocks.f_50684_));
                }
                // Two columns at x = ±2 over z = -8, from y = 5 to 8, standing on the top tier
                // beside the centre piece.
                for (int y = 4; y <= 7; y++) { set(-2, y + 1, -8, s(Blocks.f_50184_)); set(2, y + 1, -8, s(Blocks.f_50184_)); }
                for (var p : new int[][]{{-2, -10}, {2, -10}, {-2, -6}, {2, -6}}) set(p[0], 4, p[1], s(Blocks.f_50682_));
                yield true; }
            case "pact" -> {
                // Anneau de rayon 6 autour de (0, -7), cœur plein, piliers sur l'anneau.
                for (int x = -7; x <= 7; x++)
                    for (int z = -14; z <= 0; z++) {
                        // Ring cells lie at a distance from (0, -7) strictly between 5.4 and 6.6;
                        // cells closer than 1.5 form the solid core.
                        double d = Math.hypot(x, z + 7);
                        if (Math.abs(d - 6) < 0.6) set(x, 0, z, s(Blocks.f_50735_));
                        else if (d < 1.5) set(x, 0, z, s(Blocks.f_50723_));
                    }
                // Six pillar sites at 60° steps from 30°, rounded on radius 6 around (0, -7): (5,
                // -4), (0, -1), (-5, -4), (-5, -10), (0, -13) and (5, -10); the z > -2 test drops
                // only (0, -1), leaving five.
                for (int i = 0; i < 6; i++) {
                    double a = Math.toRadians(i * 60 + 30);
                    int x = (int) Math.round(Math.cos(a) * 6), z = (int) Math.round(Math.sin(a) * 6) - 7;
                    if (z > -2) continue;
                    for (int y = 1; y <= 4; y++) set(x, y, z, s(y == 4 ? Blocks.f_50737_ : Blocks.f_50080_));
                    set(x, 5, z, s(Blocks.f_50684_));
                }
                box(-1, 1, -8, 1, 1, -6, s(Blocks.f_50734_));
                set(0, 2, -7, s(Blocks.f_50724_));
                for (var p : new int[][]{{-1, -6}, {1, -6}, {-1, -8}, {1, -8}}) set(p[0], 2, p[1], candle(2));
                yield true; }
            case "peddler" -> {
                // Échoppe couverte sur quatre poteaux.
                box(-8, 1, -9, -3, 1, -6, s(Blocks.f_50741_));
                for (int x : new int[]{-8, -3}) for (int z : new int[]{-9, -6})
                    for (int y = 2; y <= 4; y++) set(x, y, z, s(Blocks.f_50479_));
                // Checkerboard roof at y = 5: for these negative sums (x + z) % 2 is 0 or -1, so
                // the test still alternates; (-8, -9) gives -1 and takes the second block.
                for (int x = -8; x <= -3; x++) for (int z = -9; z <= -6; z++)
                    set(x, 5, z, s((x + z) % 2 == 0 ? Blocks.f_50108_ : Blocks.f_50041_));
                for (int x = -8; x <= -3; x++) {
                    set(x, 2, -9, s(Blocks.f_50741_));
                    set(x, 3, -9, s(Blocks.f_50741_));
                }
                // Replaces terrain top blocks on both sides of the stall, at z = -10 and z = -5.
                for (int x : new int[]{-7, -4}) {
                    set(x, 0, -10, s(Blocks.f_50005_));
                    set(x, 0, -5, s(Blocks.f_50005_));
                }
                box(-2, 1, -8, -1, 1, -7, s(Blocks.f_50618_));
                set(-2, 2, -8, s(Blocks.f_50618_));
                // Second étal avec sa traverse.
                for (int x = 1; x <= 4; x++) set(x, 1, -7, s(Blocks.f_50399_));
                // Two frame posts at x = 1 and 4 behind the counter, with a crossbar above them at
                // y = 4.
                for (int x : new int[]{1, 4}) for (int y = 1; y <= 3; y++) set(x, y, -8, s(Blocks.f_50479_));
                for (int x = 1; x <= 4; x++) set(x, 4, -8, s(x % 2 == 0 ? Blocks.f_50042_ : Blocks.f_50098_));
                set(2, 2, -7, s(Blocks.f_271197_));
                set(3, 2, -7, s(Blocks.f_50681_));
                yield true; }
            case "soldier" -> {
                // Muret irrégulier, poteaux, tente déchirée, feu éteint.
                for (int x = -7; x <= 7; x++) if (RNG.nextInt(4) != 0) {
                    set(x, 1, -8, s(Blocks.f_50274_));
                    // Each wall column is kept with chance 3/4 and, once kept, gets a second layer
                    // half of the time.
                    if (RNG.nextBoolean()) set(x, 2, -8, s(Blocks.f_50274_));
                }
                // Posts at x = -6, -3, 0, 3 and 6; the third block sits one step north at z = -10
                // rather than on the two below it.
                for (int x = -6; x <= 6; x += 3) {
                    set(x, 1, -9, s(Blocks.f_50479_));
                    set(x, 2, -9, s(Blocks.f_50479_));
                    set(x, 3, -10, s(Blocks.f_50479_));
                }
                // Torn tent, so each wall and ridge piece may be missing.
                tent(-5, -6, Blocks.f_50105_, true);
                set(3, 1, -5, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false));
                for (var p : new int[][]{{2, -4}, {4, -6}, {1, -6}}) set(p[0], 1, p[1], s(Blocks.f_50350_));
                set(5, 1, -4, s(Blocks.f_50310_));
                yield true; }
            case "dice" -> {
                // Pavillon à quatre piliers, table centrale entourée de sièges.
                for (var p : new int[][]{{-4, -10}, {-4, -4}, {4, -10}, {4, -4}})
                    for (int y = 1; y <= 4; y++) set(p[0], y, p[1], s(Blocks.f_50004_));
                // Roof of 11 × 9 at y = 5 over the four pillars, with a ridge row at y = 6.
                for (int x = -5; x <= 5; x++)
                    for (int z = -11; z <= -3; z++) set(x, 5, z, s(Blocks.f_50403_));
                for (int x = -3; x <= 3; x++) set(x, 6, -7, s(Blocks.f_50745_));
                // The floor box at y = 0 overwrites the island's top layer under the pavilion.
                box(-4, 0, -10, 4, 0, -4, s(Blocks.f_50745_));
                // 3 × 3 table centred at (0, 1, -7), with the seat stairs around it facing inward.
                box(-1, 1, -8, 1, 1, -6, s(Blocks.f_50745_));
                set(-1, 2, -8, candle(3));
                set(1, 2, -6, s(Blocks.f_50453_));
                set(0, 2, -7, s(Blocks.f_50326_));
                set(0, 1, -9, stairs(Blocks.f_50269_, Direction.SOUTH));
                set(0, 1, -5, stairs(Blocks.f_50269_, Direction.NORTH));
                set(-2, 1, -7, stairs(Blocks.f_50269_, Direction.EAST));
                set(2, 1, -7, stairs(Blocks.f_50269_, Direction.WEST));
                // Banners on the two southern pillars at y = 4, facing south.
                for (var p : new int[][]{{-4, -3}, {4, -3}}) {
                    set(p[0], 4, p[1], s(Blocks.f_50392_).m_61124_(WallBannerBlock.f_57916_, Direction.SOUTH));
                }
                set(3, 1, -10, s(Blocks.f_50087_));
                for (var p : new int[][]{{-3, -9}, {3, -5}})
                    set(p[0], 4, p[1], Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
                yield true; }
            case "spring" -> {
                // Bassin ovale : margelle au bord, eau au milieu.
                for (int x = -6; x <= 6; x++)
                    for (int z = -12; z <= -3; z++) {
                        // Dividing x by 1.2 stretches the oval to about 6.2 along x against 5.2
                        // along z; d ≤ 4 is water, 4 < d ≤ 5.2 is rim. Example (6, -7): hypot(5,
                        // 0.5) ≈ 5.02, a rim cell.
                        double d = Math.hypot(x / 1.2, z + 7.5);
                        if (d > 5.2) continue;
                        if (d > 4) {
                            set(x, 1, z, s(RNG.nextBoolean() ? Blocks.f_50079_ : Blocks.f_50069_));
                            if (z < -8 && RNG.nextBoolean()) set(x, 2, z, s(Blocks.f_50223_));
                        } else {
                            set(x, 0, z, s(Blocks.f_49990_));
                            set(x, -1, z, s(Blocks.f_50129_));
                            set(x, -2, z, s(Blocks.f_50069_));
                            // Water cells replace the top terrain layer and the two layers under
                            // it, with a block above one time in seven.
                            if (RNG.nextInt(7) == 0) set(x, 1, z, s(Blocks.f_50196_));
                        }
                    }
                // Single column at the north end of the basin, four blocks high.
                for (int y = 1; y <= 4; y++) set(0, y, -12, s(Blocks.f_50223_));
                for (var p : new int[][]{{-6, -4}, {6, -5}, {-5, -11}, {5, -10}})
                    set(p[0], 1, p[1], s(Blocks.f_50035_));
                set(-7, 1, -7, s(Blocks.f_152541_));
                set(7, 1, -8, s(Blocks.f_152542_));
                yield true; }
            case "fountain" -> {
                // Vasque bordée, colonne centrale, anneau au troisième niveau.
                for (int x = -4; x <= 4; x++)
                    for (int z = -11; z <= -3; z++) {
                        // Rim is the outer ring of the 9 × 9 footprint x -4..4, z -11..-3; inner
                        // cells take the other state at y = 1 over the y = 0 floor.
                        boolean rim = Math.abs(x) == 4 || z == -11 || z == -3;
                        set(x, 1, z, rim ? s(Blocks.f_50714_) : s(Blocks.f_49990_));
                        set(x, 0, z, s(Blocks.f_50472_));
                    }
                box(-1, 1, -8, 1, 2, -6, s(Blocks.f_50283_));
                // Hollow 5 × 5 square at y = 3 around (0, -7): a cell joins when |x| = 2 or |z +
                // 7| = 2, giving 16 cells.
                for (int x = -2; x <= 2; x++)
                    for (int z = -9; z <= -5; z++)
                        if (Math.abs(x) == 2 || Math.abs(z + 7) == 2) set(x, 3, z, s(Blocks.f_50413_));
                set(0, 3, -7, s(Blocks.f_50283_));
                set(0, 4, -7, s(Blocks.f_50386_));
                set(0, 5, -7, s(Blocks.f_50413_));
                for (var p : new int[][]{{-5, -3}, {5, -3}, {-5, -11}, {5, -11}}) {
                    set(p[0], 1, p[1], s(Blocks.f_50283_));
                    set(p[0], 2, p[1], s(Blocks.f_50681_));
                }
                // Stair rows facing outward along both sides, x = -6 and x = 6, for z -9..-5.
                for (int z = -9; z <= -5; z++) {
                    set(-6, 1, z, stairs(Blocks.f_50284_, Direction.WEST));
                    set(6, 1, z, stairs(Blocks.f_50284_, Direction.EAST));
                }
                yield true; }
            case "forge" -> {
                // Atelier à murs bas et irréguliers, cheminée au nord-ouest.
                for (int x = -5; x <= 5; x++)
                    for (int z = -11; z <= -4; z++) {
                        boolean wall = Math.abs(x) == 5 || z == -11;
                        set(x, 0, z, s(Blocks.f_50652_));
                        if (wall) {
                            // Wall heights are 2 to 4 blocks, but 0 to 2 where x > 2, so the east
                            // end stays low and a zero height leaves a gap.
                            int hgt = 2 + RNG.nextInt(3) - (x > 2 ? 2 : 0);
                            for (int y = 1; y <= hgt; y++)
                                set(x, y, z, s(RNG.nextInt(4) == 0 ? Blocks.f_50224_ : Blocks.f_50222_));
                        }
                    }
                // 2 × 2 chimney from y = 1 to 8 on x -4..-3, z -11..-10, in the north-west corner
                // of the walls; its top block goes at y = 9.
                for (int y = 1; y <= 8; y++) box(-4, y, -11, -3, y, -10, s(Blocks.f_50076_));
                set(-4, 9, -11, s(Blocks.f_50683_));
                set(-3, 1, -9, s(Blocks.f_50620_));
                set(-4, 1, -9, s(Blocks.f_152477_));
                set(0, 1, -7, s(Blocks.f_50322_));
                set(2, 1, -9, s(Blocks.f_50323_));
                set(3, 1, -6, s(Blocks.f_50623_).m_61124_(GrindstoneBlock.f_53179_, AttachFace.FLOOR));
                // Beam at y = 4 along z = -10 from x = -4 to 1.
                for (int x = -4; x <= 1; x++) set(x, 4, -10, s(Blocks.f_50399_));
                set(4, 1, -10, s(Blocks.f_50033_));
                set(-4, 3, -5, s(Blocks.f_50033_));
                yield true; }
            case "reliquary" -> {
                // Façade pleine, piliers devant, pignon en escalier.
                box(-5, 1, -12, 5, 6, -10, s(Blocks.f_50222_));
                // Pillars stand at x = p[0], that is -5, -3, 3 and 5, along z = -9 in front of the
                // façade.
                for (var p : new int[][]{{-5, -3}, {-3, 3}, {3, -3}, {5, 3}})
                    for (int y = 1; y <= 5; y++) set(p[0], y, -9, s(Blocks.f_50225_));
                for (int x = -6; x <= 6; x++) set(x, 7, -10 + (Math.abs(x) > 4 ? 0 : 0), s(Blocks.f_50411_));
                // Stepped gable: y = 7 + (4 - |x|) / 2 with integer division gives 9 at x = 0, 8
                // at |x| = 1 or 2 and 7 at |x| = 3 or 4, replacing the row blocks laid at y = 7
                // just before.
                for (int x = -4; x <= 4; x++) set(x, 7 + (4 - Math.abs(x)) / 2, -10, s(Blocks.f_50222_));
                // Doorway block cut into the façade's front layer z = -10 at x -1..1, y 1..3.
                box(-1, 1, -10, 1, 3, -10, s(Blocks.f_50224_));
                set(0, 1, -11, s(Blocks.f_50087_));
                for (int x : new int[]{-4, 4}) set(x, 6, -9, s(Blocks.f_50310_));
                for (int x = -2; x <= 2; x++) set(x, 1, -9, s(Blocks.f_50411_));
                for (var p : new int[][]{{-2, -8}, {2, -8}}) set(p[0], 1, p[1], s(Blocks.f_50682_));
                yield true; }
            case "camp_deserted" -> {
                // Camp abandonné : tentes déchirées, feu éteint, matériel épars.
                tent(-7, -4, Blocks.f_50101_, true);
                tent(6, -5, Blocks.f_50106_, true);
                set(0, 1, -6, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false));
                box(-2, 1, -10, 2, 1, -9, s(Blocks.f_50741_));
                set(-2, 2, -10, s(Blocks.f_50741_));
                set(1, 0, -11, s(Blocks.f_50005_));
                for (var p : new int[][]{{-3, -7}, {3, -8}, {-1, -4}}) set(p[0], 1, p[1], s(Blocks.f_50453_));
                for (var p : new int[][]{{-4, -9}, {4, -4}}) set(p[0], 1, p[1], s(Blocks.f_50310_));
                for (var p : new int[][]{{-6, -8}, {5, -9}, {2, -4}}) set(p[0], 1, p[1], s(Blocks.f_50033_));
                set(3, 1, -6, s(Blocks.f_50618_));
                set(4, 1, -6, s(Blocks.f_50618_));
                yield true; }
            // Chevron palisade: z = -12 + |x| / 3 gives -12 for |x| = 2, -11 for |x| 3..5 and -10
            // for |x| 6..8; |x| ≤ 1 stays open as the gap.
            case "mercenary" -> {
                // Palissade en chevron ouverte au milieu, tente intacte.
                for (int x = -8; x <= 8; x++) if (Math.abs(x) > 1)
                    for (int y = 1; y <= 3; y++) set(x, y, -12 + Math.abs(x) / 3, s(Blocks.f_50000_));
                // Intact tent: every wall and ridge piece is laid.
                tent(-5, -10, Blocks.f_50109_, false);
                for (var p : new int[][]{{3, -8}, {5, -6}}) {
                    set(p[0], 1, p[1], s(Blocks.f_50479_));
                    set(p[0], 2, p[1], s(Blocks.f_50335_));
                    set(p[0], 3, p[1], s(Blocks.f_50143_));
                }
                // Gate posts at x = ±2 flank the palisade gap, each capped at y = 4.
                for (int x : new int[]{-2, 2}) {
                    for (int y = 1; y <= 3; y++) set(x, y, -11, s(Blocks.f_50479_));
                    set(x, 4, -11, s(Blocks.f_50429_));
                }
                set(1, 1, -5, s(Blocks.f_50683_));
                box(6, 1, -10, 7, 1, -10, s(Blocks.f_50618_));
                yield true; }
            // Ids without a case return false, and props falls back to its own switch.
            default -> false; };
        }

        // ─── DÉCORS DE REPLI (événements sans décor dédié) ───

        void props(String id) {
            // Ids with a dedicated landmark stop here, so only the other ids reach the switch
            // below.
            if (landmark(id)) return;
            BlockState campfire = Blocks.f_50683_.m_49966_();
            // Log state lying along x; the z-axis variant is derived from it.
            BlockState log = Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
            switch (id) {
                case "dice" -> {
                    for (int x = 3; x <= 5; x++) for (int z = -5; z <= -4; z++) set(x, 1, z, Blocks.f_50745_.m_49966_());
                    set(4, 2, -5, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
                    set(3, 2, -4, Blocks.f_50453_.m_49966_());
                    for (int x : new int[]{2, 6}) set(x, 1, -5, Blocks.f_50269_.m_49966_()
                            .m_61124_(StairBlock.f_56841_, x == 2 ? Direction.EAST : Direction.WEST));
                    lanternPost(1, -7);
                }
                case "camp", "camp_deserted" -> {
                    // ruined selects the torn tent variants, an unlit fire and scattered blocks;
                    // otherwise tents are intact, the campfire keeps its default state and two
                    // lantern posts are added.
                    boolean ruined = id.equals("camp_deserted");
                    tent(-7, -2, ruined ? Blocks.f_50101_ : Blocks.f_50108_, ruined);
                    tent(6, -3, ruined ? Blocks.f_50106_ : Blocks.f_50041_, ruined);
                    tent(-6, 5, ruined ? Blocks.f_50101_ : Blocks.f_50107_, ruined);
                    set(4, 1, 4, ruined ? Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false) : campfire);
                    set(4, 1, 6, log); set(2, 1, 4, log.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z));
                    set(7, 1, 2, Blocks.f_50618_.m_49966_()); set(7, 2, 2, Blocks.f_50618_.m_49966_());
                    set(8, 1, 3, Blocks.f_50335_.m_49966_());
                    if (ruined) {
                        set(-2, 1, 3, Blocks.f_50033_.m_49966_());
                        set(8, 1, -6, Blocks.f_50033_.m_49966_());
                        set(-8, 1, 1, Blocks.f_50310_.m_49966_());
                    } else {
                        lanternPost(-4, 3);
                        set(6, 1, 4, Blocks.f_50265_.m_49966_());
                        lanternPost(5, -1);
                    }
                }
                // Diamond ring: cells with |x| + |z| ≤ 4 inside the 7 × 7 square, minus the 3 × 3
                // around the altar.
                case "pact" -> {
                    // Dallage en losange autour de l'autel, quatre piliers d'angle.
                    for (int x = -3; x <= 3; x++)
                        for (int z = -3; z <= 3; z++)
                            if (Math.abs(x) + Math.abs(z) <= 4 && (Math.abs(x) > 1 || Math.abs(z) > 1))
                                set(x, 0, z, Blocks.f_50730_.m_49966_());
                    for (var d : new int[][]{{-5, -5}, {5, -5}, {-5, 5}, {5, 5}}) {
                        for (int y = 1; y <= 4; y++) set(d[0], y, d[1], Blocks.f_50723_.m_49966_());
                        set(d[0], 5, d[1], Blocks.f_50684_.m_49966_());
                    }
                    for (var d : new int[][]{{-3, 0}, {3, 0}, {0, -3}})
                        set(d[0], 1, d[1], Blocks.f_50682_.m_49966_());
                }
                // Deck across the terrain gap z -9..-5 left by island(true): the middle plank x =
                // 0 is always laid, side planks are skipped with chance 1/6, and z % 2 == 0 picks
                // the plank state only for z = -8 and -6, since odd negative z gives -1.
                case "bridge" -> {
                    BlockState plank = Blocks.f_50741_.m_49966_();
                    BlockState rope = Blocks.f_50479_.m_49966_();
                    for (int z = -9; z <= -5; z++) {
                        for (int x = -1; x <= 1; x++) {
                            if (RNG.nextInt(6) == 0 && x != 0) continue;
                            set(x, 0, z, (z % 2 == 0) ? plank : Blocks.f_50399_.m_49966_());
                        }
                        fence(-2, 1, z, rope); fence(2, 1, z, rope);
                    }
                    // Anchor posts at x = ±2 on both banks, z = -10 and -4, just outside the gap.
                    for (int x : new int[]{-2, 2}) for (int z : new int[]{-10, -4}) {
                        set(x, 1, z, Blocks.f_50000_.m_49966_());
                        set(x, 2, z, Blocks.f_50000_.m_49966_());
                    }
                }
                case "peddler" -> {
                    for (int x = -7; x <= -4; x++) for (int z = -4; z <= -2; z++)
                        set(x, 1, z, Blocks.f_50741_.m_49966_());
                    for (int x : new int[]{-7, -4}) { fence(x, 2, -4, Blocks.f_50479_.m_49966_()); fence(x, 2, -2, Blocks.f_50479_.m_49966_()); }
                    for (int x = -7; x <= -4; x++) for (int z = -4; z <= -2; z++)
                        set(x, 3, z, Blocks.f_50042_.m_49966_());
                    set(-3, 1, -1, Blocks.f_50618_.m_49966_());
                    set(-3, 1, -5, Blocks.f_50087_.m_49966_());
                }
                case "soldier" -> {
                    tent(-7, -3, Blocks.f_50105_, true);
                    set(-3, 1, -1, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false)); // feu éteint
                    set(-5, 1, 0, Blocks.f_50350_.m_49966_());
                    set(-5, 1, 1, Blocks.f_50350_.m_49966_());
                }
                // A 7 × 5 basin at z -8..-4 with a rim ring over a base layer; only fountain
                // raises a wall on the rim and adds the central column.
                case "spring", "fountain" -> {
                    for (int x = -3; x <= 3; x++) for (int z = -8; z <= -4; z++) {
                        boolean rim = Math.abs(x) == 3 || z == -8 || z == -4;
                        set(x, 0, z, rim ? Blocks.f_50223_.m_49966_() : Blocks.f_49990_.m_49966_());
                        set(x, -1, z, Blocks.f_50222_.m_49966_());
                        if (rim && id.equals("fountain")) set(x, 1, z, Blocks.f_50609_.m_49966_());
                    }
                    if (id.equals("fountain")) {
                        // Colonne centrale.
                        for (int y = 1; y <= 3; y++) set(0, y, -6, Blocks.f_50283_.m_49966_());
                        set(0, 4, -6, Blocks.f_50386_.m_49966_());
                    } else {
                        for (var p : new int[][]{{-4, -4}, {4, -7}, {-4, -8}}) set(p[0], 1, p[1], Blocks.f_50035_.m_49966_());
                    }
                }
                // Paved 5 × 4 floor at x 3..7, z -6..-3, a four-high chimney at (7, -6) and its
                // top block at y = 5.
                case "forge" -> {
                    for (int x = 3; x <= 7; x++) for (int z = -6; z <= -3; z++)
                        set(x, 0, z, Blocks.f_50652_.m_49966_());
                    set(4, 1, -5, Blocks.f_50322_.m_49966_());
                    set(6, 1, -5, Blocks.f_50620_.m_49966_());
                    set(6, 1, -3, Blocks.f_152477_.m_49966_());
                    for (int y = 1; y <= 4; y++) set(7, y, -6, Blocks.f_50076_.m_49966_());
                    set(7, 5, -6, Blocks.f_50683_.m_49966_());
                }
                case "reliquary" -> {
                    for (int x = -3; x <= 3; x++) for (int y = 1; y <= 4; y++)
                        set(x, y, -9, Blocks.f_50222_.m_49966_());
                    for (int x = -1; x <= 1; x++) for (int y = 1; y <= 3; y++)
                        set(x, y, -9, Blocks.f_50224_.m_49966_());
                    for (int x = -3; x <= 3; x++) set(x, 5, -9, Blocks.f_50411_.m_49966_());
                    set(0, 1, -10, Blocks.f_50087_.m_49966_());
                }
                case "oracle" -> {
                    for (int y = 1; y <= 2; y++)
                        for (var d : new int[][]{{-4, -6}, {4, -6}})
                            set(d[0], y, d[1], Blocks.f_152490_.m_49966_());
                    for (var d : new int[][]{{-4, -6}, {4, -6}})
                        set(d[0], 3, d[1], Blocks.f_152492_.m_49966_());
                    set(0, 1, -6, Blocks.f_50624_.m_49966_());
                    set(-2, 1, -7, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
                    set(2, 1, -7, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
                }
                case "mercenary" -> {
                    tent(-8, 2, Blocks.f_50109_, false);
                    for (var d : new int[][]{{-3, 6}, {3, 6}}) {
                        fence(d[0], 1, d[1], Blocks.f_50479_.m_49966_());
                        fence(d[0], 2, d[1], Blocks.f_50479_.m_49966_());
                        set(d[0], 3, d[1], Blocks.f_50429_.m_49966_());
                    }
                    set(6, 1, 0, Blocks.f_50683_.m_49966_());
                }
                // Ids with no case here still get one lantern post at (-4, -4).
                default -> lanternPost(-4, -4);
            }
        }

        /**
         * Both fence blocks go through fence() so they are listed in connect; the top block has
         * its lantern property set false.
         */
        void lanternPost(int x, int z) {
            fence(x, 1, z, Blocks.f_50479_.m_49966_());
            fence(x, 2, z, Blocks.f_50479_.m_49966_());
            set(x, 3, z, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
        }

        /** Petite tente de laine sur quatre rangs, tapis au sol ;
         *  {@code torn} y laisse des trous au hasard. */
        void tent(int x, int z, Block wool, boolean torn) {
            // Four rows along +z from (x, z): side walls at x ± 1 on y = 1 and a ridge at x on y =
            // 2; when torn, each of these pieces is skipped with chance 1/4, while the floor
            // pieces in rows 1 and 2 are always laid.
            BlockState w = wool.m_49966_();
            for (int dz = 0; dz < 4; dz++) {
                for (int dx : new int[]{-1, 1})
                    if (!torn || RNG.nextInt(4) != 0) set(x + dx, 1, z + dz, w); // parois
                if (!torn || RNG.nextInt(4) != 0) set(x, 2, z + dz, w);          // faîte
            }
            set(x, 1, z + 1, Blocks.f_50336_.m_49966_());
            set(x, 1, z + 2, Blocks.f_50336_.m_49966_());
        }
    }

    /** Gabarit « mots vers lignes » (le panneau ne porte que 4 × 15). */
    static List<String> wrap(String s, int w) {
        // Greedy fill: a word opens a new line when a space plus the word would pass w. For w =
        // 15, "Take the gold and run" gives "Take the gold" (13) then "and run", since 13 + 1 + 3
        // = 17.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Two-character § codes are stripped first so they do not count toward the width;
        // splitting on single spaces lets doubled spaces produce empty words, each adding a space.
        for (String word : s.replaceAll("§.", "").split(" ")) {
            if (cur.length() > 0 && cur.length() + 1 + word.length() > w) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            if (cur.length() > 0) cur.append(' ');
            // A word longer than w keeps only its first w characters, and the rest is lost; the
            // width test above still uses its full length.
            cur.append(word.length() > w ? word.substring(0, w) : word);
        }
        // An empty string, or one made only of codes, yields an empty list, which after() turns
        // into four blank lines.
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    static boolean on(ServerPlayer p) {
        // Compares a squared distance with 361 = 19², so a player counts as on the island within
        // 19 blocks of the centre, six more than R; always false when no island stands.
        return center != null && p.m_20183_().m_123331_(center) < 361; // rayon 19
    }
}

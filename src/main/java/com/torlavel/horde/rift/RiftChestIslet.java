/*
 * Runs a one-off rift event in which an islet of ruins rises beside the siege camp, a bridge is
 * built to it, its guards are fought, and its roulette chest is opened. The siege hooks
 * onSiegeCalm and onAssault decide when it arrives and when it must go. arrive() fixes the
 * geometry (cx, cz, top, sdx, sdz) and fills the static block plan and bridge list. tick() then
 * raises the plan in steps, lays the bridge, starts the fight when a player steps in, breaks
 * chains as kills accumulate and opens the chest. All state is static and shared with the nested
 * event handlers, so arrive() must run before at(), place() or the tick logic.
 */
package com.torlavel.horde.rift;

import com.google.gson.Gson;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.roulette.RouletteChestBlock;
import com.torlavel.horde.roulette.RouletteChestBlockEntity;
import com.torlavel.horde.roulette.RouletteChestConfig;
import com.torlavel.horde.roulette.RouletteChestManager;
import com.torlavel.horde.roulette.RouletteChestRegistry;
import com.torlavel.horde.spawn.HordeSpawner;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Îlot du COFFRE DES RUINES. Pendant une accalmie du siège, l'îlot surgit du côté
 * du coffre et un pont le relie au camp central. Un joueur qui y entre réveille
 * des élites et un gardien ; une fois tous vaincus, les chaînes tombent, le coffre
 * s'ouvre et chaque joueur présent reçoit un tirage gratuit.
 */
public final class RiftChestIslet {

    /**
     * Static holder only; no instances are created.
     */
    private RiftChestIslet() {}

    /**
     * Lookup key into the roulette chest registry; if no chest has this name, placeChest() only
     * logs a warning and places nothing.
     */
    public static final String CHEST_NAME = "Coffre des Ruines";
    /**
     * Tag put on spawned guards and on the chest hitbox; ours() in the event class needs both an
     * Interaction entity and this tag.
     */
    private static final String TAG = "ws_chest_islet";
    /**
     * Islet radius: ground extent in plan(), entry zone in tick(), and R + 3 is the zone whose
     * players leave() sends home.
     */
    private static final int R = 9;
    /**
     * top is the centre Y plus LIFT, and the bridge climbs from the centre Y to top along its
     * length.
     */
    private static final int LIFT = 3;     // léger relief vers le pont
    /**
     * The plan starts this many blocks below its final height and climbs back to offset 0.
     */
    private static final int RISE = 24;    // hauteur de montée (lente, progressive)
    /**
     * With RISE 24 this gives eight steps of 5 ticks each after the initial 10-tick wait, so about
     * 50 ticks in all.
     */
    private static final int RISE_STEP = 3;

    /**
     * Shared generator for calm draws, guard counts, teleport spots and the per-arrival plan seed.
     */
    private static final Random RNG = new Random();

    // ---- État ----
    private static int calms;
    /**
     * Zero means not drawn yet; onSiegeCalm draws it again when it is zero or beyond the last
     * usable calm.
     */
    private static int targetCalm;
    /**
     * done blocks any further arrival until clear(); present means plan blocks are in the world;
     * leaving asks the next tick to run leave().
     */
    private static boolean done, opened, present, triggered, leaving;

    // ---- Géométrie (runtime, recalculée à l'arrivée) ----
    private static int cx, cz, top, offset;
    /**
     * dx, dz give the exact direction used for the centre, while sdx, sdz snap it to the dominant
     * world axis so the local frame in local() stays grid aligned.
     */
    private static double dx, dz, sdx, sdz; // direction de l'îlot + axe aligné (world)
    /**
     * Tick at which the next rise step may run.
     */
    private static long nextRise;

    // Plan de l'îlot (positions monde au sol monté) → état
    private static final Map<BlockPos, BlockState> PLAN = new LinkedHashMap<>();
    /**
     * One position list per pillar; index k pairs with CRYSTALS index k, which breakChain() relies
     * on.
     */
    private static final List<List<BlockPos>> CHAINS = new ArrayList<>();
    private static final List<BlockPos> CRYSTALS = new ArrayList<>();
    private static final List<BlockPos> BIG_CHEST = new ArrayList<>(); // non reposés une fois le coffre ouvert
    private static final List<BlockPos> BRIDGE = new ArrayList<>();    // blocs du pont (camp → ruines)
    /**
     * Consumed from the front, three per tick, so building proceeds from the camp outwards.
     */
    private static final List<BlockPos> BRIDGE_QUEUE = new ArrayList<>(); // blocs encore à poser (construction)
    /**
     * Also used as a seen-set so that strip cells rounding to the same block are kept once.
     */
    private static final Map<BlockPos, BlockState> BRIDGE_ST = new HashMap<>();
    /**
     * Only positions that were air and got filled, so cleanup removes no block that was already
     * there.
     */
    private static final List<BlockPos> BRIDGE_PLACED = new ArrayList<>(); // posés (pour nettoyage)

    // ---- Combat ----
    private static final List<UUID> GUARDS = new ArrayList<>();
    /**
     * Fighters already counted as dead, so each adds to kills exactly once even though the check
     * repeats every 10 ticks.
     */
    private static final Set<UUID> COUNTED = new HashSet<>();
    private static UUID boss;
    /**
     * Health bar of the guardian; null when no guardian spawned or once it is gone.
     */
    private static ServerBossEvent bar;
    /**
     * total is the number of fighters actually spawned, kills the number counted dead, broken the
     * number of chains already removed.
     */
    private static int total, kills, broken;

    // ---- Coffre et tirages gratuits ----
    private static BlockPos chestPos;
    /**
     * UUID of the Interaction entity covering the chest, removed in cleanupEntities().
     */
    private static UUID hitbox;
    /**
     * Remaining free draws per player UUID; filled with 1 per player when the chest opens and
     * emptied on cleanup.
     */
    private static final Map<UUID, Integer> FREE = new HashMap<>();

    // ================= Réglages / géométrie =================

    private static HordeConfigMultiData.RiftSettings rs() {
        return RiftManager.settingsPublic();
    }

    /** Distance horizontale du centre de l'îlot au centre de la faille. */
    private static int dist(HordeConfigMultiData.RiftSettings s, int siegeFinal) {
        // The gap is clamped to 8..60; for example siegeFinal 40 and chestGap 100 give 40 + 60 + 9
        // = 109 blocks.
        return siegeFinal + Math.max(8, Math.min(60, s.chestGap)) + R;
    }

    /** Zone couverte par l'îlot (relative au centre), ou null si l'îlot est désactivé. */
    static int[] forceArea(HordeConfigMultiData.RiftSettings s, int siegeFinal) {
        // Returns {minX, maxX, minZ, maxZ} relative to the rift centre: a square of half-width 17
        // around the islet centre, e.g. direction (1, 0) at distance 109 gives {92, 126, -17, 17}.
        if (s == null || !s.isletChest) return null;
        double[] d = RiftIslets.dirOf(RiftIslets.chestSide(s, siegeFinal));
        int dd = dist(s, siegeFinal);
        int m = 17;
        int ox = (int) Math.round(d[0] * dd), oz = (int) Math.round(d[1] * dd);
        return new int[] { ox - m, ox + m, oz - m, oz + m };
    }

    // ================= Hooks =================

    /** Appelé à chaque accalmie du siège ; fait venir l'îlot à l'accalmie tirée au sort. */
    static void onSiegeCalm(ServerLevel l) {
        HordeConfigMultiData.RiftSettings s = rs();
        // Calms are counted even when the islet is done or disabled, so status() and restore() see
        // the real count.
        calms++;
        if (done || present || !s.isletChest) return;
        // last is the final calm before the last assault. For example 5 assaults, chestCalmMin 2
        // and chestCalmMax 9 give last 4, hi 4 and lo 2, so the target is drawn from 2..4.
        int last = Math.max(1, s.siegeAssaults - 1);
        int hi = Math.max(1, Math.min(last, s.chestCalmMax));
        int lo = Math.max(1, Math.min(hi, s.chestCalmMin));
        if (targetCalm <= 0 || targetCalm > last)
            targetCalm = lo + RNG.nextInt((hi - lo) + 1);
        // Arrival is also forced once calms reach last, so a target that is still in the future
        // cannot push the event past the final calm.
        if (calms >= targetCalm || calms >= last) arrive(l);
    }

    static void onAssault(ServerLevel l) {
        // Only sets the flag; tick() performs the departure, and it waits there while a roulette
        // draw is running.
        if (present) leaving = true; // la charge évacue l'îlot
    }

    // ================= Arrivée : repérage + plan =================

    private static void arrive(ServerLevel l) {
        HordeConfigMultiData.RiftSettings s = rs();
        int siegeFinal = RiftManager.siegeFinalPublic();
        double[] d = RiftIslets.dirOf(RiftIslets.chestSide(s, siegeFinal));
        // Snaps to the larger component, e.g. direction (0.6, 0.8) gives sdx 0 and sdz 1.
        dx = d[0]; dz = d[1];
        if (Math.abs(dx) >= Math.abs(dz)) { sdx = Math.signum(dx); sdz = 0; }
        else { sdx = 0; sdz = Math.signum(dz); }

        int dd = dist(s, siegeFinal);
        BlockPos c = RiftManager.CENTER;
        cx = (int) Math.round(c.m_123341_() + dx * dd);
        cz = (int) Math.round(c.m_123343_() + dz * dd);
        // The islet ground sits LIFT blocks above the rift centre, which is also where the bridge
        // ends.
        top = c.m_123342_() + LIFT;

        // The plan uses its own generator seeded from RNG, so the number of random calls in plan()
        // does not disturb later draws.
        plan(new Random(RNG.nextLong()));
        planBridge(siegeFinal, dd);

        // Per-arrival combat state is reset here; done and opened are left as they are, because
        // arrival only happens when done is false.
        present = true; triggered = false; leaving = false;
        broken = 0; kills = 0; total = 0;
        GUARDS.clear(); COUNTED.clear(); boss = null;
        FREE.clear();

        // The whole plan is placed RISE blocks down first; tick() then lifts it step by step.
        offset = RISE; // enfoui ; la montée commence
        place(l, offset, true);
        // A 10-tick wait before the first rise step.
        nextRise = l.m_7654_().m_129921_() + 10; // quelques ticks avant la montée

        EventFeedPacket.toAll(l.m_7654_(),
                net.minecraft.network.chat.Component.m_237113_(WSLang.t("rift.chest.arrive")),
                "minecraft:chest", 0xFF6FE08A, true);
        l.m_5594_(null, new BlockPos(cx, top, cz), SoundEvents.f_11739_, SoundSource.AMBIENT, 4f, 0.5f);
    }

    /** Coordonnées monde depuis (u = axe centre→îlot, v = latérale). */
    private static BlockPos local(double u, int y, double v) {
        // Maps local coordinates to world coordinates: with axis (1, 0), u adds to x and v to z;
        // with axis (0, 1), u adds to z and v subtracts from x. The half block centres points on
        // the centre column.
        return BlockPos.m_274561_(cx + 0.5 + sdx * u - sdz * v, y, cz + 0.5 + sdz * u + sdx * v);
    }

    // value-noise 2D (bord irrégulier + profondeur variable)
    private static double smooth(double t) { return t * t * (3 - 2 * t); }
    /**
     * Bilinear interpolation of hashed lattice corners with smoothstep weights, giving a value in
     * [0, 1). For example x = 7 with cell 5 gives gx 1.4, ix 1, and weight smooth(0.4) = 0.352.
     */
    private static double noise(long sd, double x, double z, double cell) {
        double gx = x / cell, gz = z / cell;
        int ix = (int) Math.floor(gx), iz = (int) Math.floor(gz);
        double fx = smooth(gx - ix), fz = smooth(gz - iz);
        double a = hash(sd, ix, iz), b = hash(sd, ix + 1, iz);
        double c = hash(sd, ix, iz + 1), e = hash(sd, ix + 1, iz + 1);
        double t = a + (b - a) * fx, u = c + (e - c) * fx;
        return t + (u - t) * fz;
    }
    /**
     * A deterministic value per (seed, x, z) from xor-shift and multiply rounds; the last line
     * keeps the top 53 bits scaled into [0, 1).
     */
    private static double hash(long sd, int x, int z) {
        long k = sd ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        k = (k ^ (k >>> 30)) * 0xBF58476D1CE4E5B9L;
        k = (k ^ (k >>> 27)) * 0x94D049BB133111EBL;
        k ^= k >>> 31;
        return (k >>> 11) * 0x1.0p-53;
    }

    /**
     * Îlot en RUINES : sol à bord irrégulier avec soubassement profond, autel,
     * 4 piliers surmontés d'un cristal et reliés à l'autel par des chaînes,
     * colonnes brisées et blocs d'or suspendus.
     */
    private static void plan(Random rnd) {
        // CHAINS and CRYSTALS are rebuilt together so their indices stay paired.
        PLAN.clear(); CHAINS.clear(); CRYSTALS.clear(); BIG_CHEST.clear();

        // Two seeds: sA shapes the border and the ruin patches, sB the depth and stone variation.
        long sA = rnd.nextLong(), sB = rnd.nextLong();
        BlockState deep = Blocks.f_152550_.m_49966_();
        BlockState dark = Blocks.f_152551_.m_49966_();
        BlockState tuff = Blocks.f_152496_.m_49966_();
        BlockState ruinM = Blocks.f_50223_.m_49966_();
        BlockState tilesD = Blocks.f_152595_.m_49966_();

        // ---- SOL déchiqueté + soubassement (plus épais au centre) ----
        for (int x = cx - R - 3; x <= cx + R + 3; x++) {
            for (int z = cz - R - 3; z <= cz + R + 3; z++) {
                double r0 = Math.hypot(x - cx, z - cz);
                double rr = r0 + (noise(sA, x, z, 5) - 0.5) * 2.6;
                if (rr > R) continue;
                double nA = noise(sA, x, z, 5), nB = noise(sB, x, z, 3);
                // Material per column: low sA noise gives ruin blocks, otherwise the inner 4.5
                // radius gets tiles, and outer columns pick between two stones by sB.
                PLAN.put(new BlockPos(x, top, z),
                    nA < 0.30 ? ruinM : (r0 < 4.5 ? tilesD : (nB > 0.6 ? tuff : deep)));
                // dep counts the surface block. At the centre (rr near 0) it is about 11..16; at
                // the edge (rr = R) it is 3 ± 2.5, so an edge column can have no blocks under its
                // surface.
                int dep = (int) (3 + 11 * Math.pow(1 - rr / R, 0.9) + (nB - 0.5) * 5);
                // About one column in ten gets 3..6 extra blocks, giving a ragged underside.
                if (rnd.nextDouble() < 0.10) dep += 3 + rnd.nextInt(4);
                for (int y = top - 1; y > top - dep; y--)
                    PLAN.put(new BlockPos(x, y, z), rnd.nextDouble() > 0.25 ? deep : dark);
            }
        }

        // ---- BLOCS de décor ----
        BlockState polished = Blocks.f_152555_.m_49966_();
        BlockState mossC = Blocks.f_50049_.m_49966_();
        BlockState gold = Blocks.f_50074_.m_49966_();
        BlockState bookshelf = Blocks.f_50745_.m_49966_();
        BlockState pillar = Blocks.f_50735_.m_49966_();
        BlockState crys = Blocks.f_220861_.m_49966_();
        BlockState ruin = Blocks.f_50224_.m_49966_();
        BlockState chain = Blocks.f_50184_.m_49966_();

        // ---- AUTEL (le coffre s'y pose) ----
        for (int px = -3; px <= 3; px++)
            for (int pz = -3; pz <= 3; pz++) put(px, 1, pz, polished);

        // ---- 4 PILIERS surmontés d'un cristal ----
        for (int[] c : new int[][] {{-5, -4}, {5, -4}, {-5, 4}, {5, 4}}) {
            for (int k = 1; k <= 5; k++) put(c[0], k, c[1], pillar);
            put(c[0], 6, c[1], crys);
            CRYSTALS.add(at(c[0], 6, c[1]));
            // chaîne du pilier jusqu'au bord de l'autel
            int tx = c[0] > 0 ? 2 : -2, tz = c[1] > 0 ? 1 : -1;
            List<BlockPos> ch = new ArrayList<>();
            // Four links at fractions t/5 of the way; the heights come out as 4, 4, 3, 3 because
            // Math.round rounds 0.5 and 1.5 up.
            for (int t = 1; t <= 4; t++) {
                int px = (int) Math.round(c[0] + (tx - c[0]) * t / 5.0);
                int pz = (int) Math.round(c[1] + (tz - c[1]) * t / 5.0);
                int y = 5 - (int) Math.round(t * 0.5);
                put(px, y, pz, chain); ch.add(at(px, y, pz));
            }
            CHAINS.add(ch);
        }

        // ---- COLONNES DÉLABRÉES posées au sol (c[2] = hauteur) ----
        for (int[] c : new int[][] {{-7, -1, 3}, {-6, 6, 2}, {2, -7, 4}, {7, 2, 2}, {-2, 7, 3}}) {
            for (int k = 1; k <= c[2]; k++) put(c[0], k, c[1], ruin);
            if (c[2] > 2) put(c[0] + 1, 1, c[1], ruin);
        }

        // ---- Blocs d'or suspendus au-dessus des ruines ----
        for (int[] c : new int[][] {{3, -6, 8}, {-4, 5, 9}, {6, 1, 7}, {-6, -1, 8}, {0, 0, 9}})
            put(c[0], c[2], c[1], gold);
    }

    /** Position monde d'un point du plan relatif (px local, y, pz local). */
    private static BlockPos at(int px, int y, int pz) {
        // px is negated along the centre-to-islet axis, so positive px points back toward the
        // camp; y becomes an offset above top.
        BlockPos p = local(-px, 0, pz);
        return new BlockPos(p.m_123341_(), top + y, p.m_123343_());
    }

    private static void put(int px, int y, int pz, BlockState st) {
        PLAN.put(at(px, y, pz), st);
    }

    private static void big(int px, int y, int pz, BlockState st) {
        BlockPos p = at(px, y, pz);
        PLAN.put(p, st);
        BIG_CHEST.add(p);
    }

    /** Pont du camp central vers l'îlot, montant de LIFT blocs jusqu'au niveau de
     *  l'îlot. Les blocs sont triés du centre vers l'îlot pour être posés peu à peu. */
    private static void planBridge(int siegeFinal, int dd) {
        BRIDGE.clear(); BRIDGE_QUEUE.clear(); BRIDGE_ST.clear();
        BlockPos c = RiftManager.CENTER;
        // The bridge starts 3 blocks inside the siege radius and ends 2 blocks inside the islet
        // edge. For example siegeFinal 40 and distance 109 give a0 37, a1 102 and L 65.
        int a0 = siegeFinal - 3, a1 = dd - R + 2;
        int L = Math.max(1, a1 - a0);
        // In each cell, index 2 is the distance along the axis (compared with a0 and L) and index
        // 3 feeds the block pattern below; the sort makes the queue run from the camp out.
        List<double[]> cells = RiftIslets.strip(dx, dz, a0, a1, 1.5);
        cells.sort(Comparator.comparingDouble(q -> q[2])); // construction centre → îlot
        for (double[] q : cells) {
            // The height climbs with progress along the strip, e.g. q[2] = 70 gives t ≈ 0.51 and a
            // rise of round(1.52) = 2 blocks.
            double t = Math.max(0, Math.min(1, (q[2] - a0) / L));
            int y = c.m_123342_() + (int) Math.round(LIFT * t);
            BlockPos p = new BlockPos((int) q[0], y, (int) q[1]);
            // The first cell reaching a block position wins, which keeps BRIDGE free of
            // duplicates.
            if (BRIDGE_ST.containsKey(p)) continue;
            BRIDGE.add(p);
            int a = (int) Math.round(q[2] - a0);
            // When the along-axis step plus the rounded lateral value is a multiple of 4, the
            // alternate block is used, giving a diagonal pattern.
            BRIDGE_ST.put(p, ((a + (int) Math.round(q[3])) % 4 == 0
                ? Blocks.f_220861_ : Blocks.f_50210_).m_49966_());
        }
    }

    // ================= Montée / matérialisation =================

    private static void place(ServerLevel l, int off, boolean set) {
        // Every plan entry is shifted down by off. set writes the swapped state; otherwise any
        // non-air block at that spot is cleared.
        for (Map.Entry<BlockPos, BlockState> e : PLAN.entrySet()) {
            BlockPos p = e.getKey().m_6625_(off);
            if (set) {
                if (BIG_CHEST.contains(e.getKey()) && opened) continue; // le coffre s'en charge
                l.m_7731_(p, RiftSwaps.sw(e.getValue()), 18);
            } else if (!l.m_8055_(p).m_60795_()) {
                l.m_7731_(p, Blocks.f_50016_.m_49966_(), 18); // air
            }
        }
    }

    // ================= Tick =================

    static void tick(ServerLevel l, long now) {
        if (!present) return;
        // Any phase other than SIEGE forces departure, not only the assault hook.
        if (RiftManager.phasePublic() != RiftManager.Phase.SIEGE) leaving = true;

        if (leaving) {
            // ne repars pas s'il y a un tirage en cours
            if (chestPos != null && RouletteChestManager.isBusy(chestPos)) return;
            leave(l);
            return;
        }

        // ---- Montée ----
        if (offset > 0) {
            if (now < nextRise) return;
            // Clearing the old offset before drawing the new one matters: blocks present at both
            // heights would otherwise be erased right after being placed.
            place(l, offset, false);
            offset = Math.max(0, offset - RISE_STEP);
            place(l, offset, true);
            nextRise = now + 5;
            l.m_8767_(ParticleTypes.f_123796_, cx + 0.5, top - offset - 4, cz + 0.5,
                30, R * 0.6, 1.5, R * 0.6, 0.02);
            // Offsets go 24, 21, ... 0; only the final step places the chest and queues the
            // bridge, so bridge building starts once the islet is fully up.
            if (offset == 0) {
                placeChest(l);
                BRIDGE_QUEUE.addAll(BRIDGE); // le pont se construit depuis le camp
                l.m_5594_(null, new BlockPos(cx, top, cz), SoundEvents.f_276532_, SoundSource.AMBIENT, 4f, 0.8f);
            }
            return;
        }

        // ---- Pont en construction : une chenille de blocs jalonne le chemin ----
        for (int k = 0; k < 3 && !BRIDGE_QUEUE.isEmpty(); k++) {
            BlockPos p = BRIDGE_QUEUE.remove(0);
            if (l.m_8055_(p).m_60795_()) {
                l.m_7731_(p, RiftSwaps.sw(BRIDGE_ST.get(p)), 3);
                BRIDGE_PLACED.add(p);
            }
            l.m_8767_(ParticleTypes.f_123810_, p.m_123341_() + 0.5, p.m_123342_() + 1, p.m_123343_() + 0.5, 1, 0.2, 0.1, 0.2, 0.01);
            // Fires on the iteration that empties the queue; the queue is refilled only at the end
            // of a rise, so this fires once per arrival.
            if (BRIDGE_QUEUE.isEmpty())
                EventFeedPacket.toAll(l.m_7654_(),
                    net.minecraft.network.chat.Component.m_237113_(WSLang.t("rift.chest.bridge")),
                    "minecraft:purple_stained_glass", 0xFF6FE08A, false);
        }

        // Everything below runs every 10 ticks, while the rise and bridge steps above run every
        // tick.
        if (now % 10 != 0) return;

        // ---- Déclenchement (un joueur entre dans les ruines) ----
        if (!triggered && !opened) {
            // Entry zone: within R of the centre horizontally and from top - 2 to top + 8
            // vertically; dead players and spectators are skipped.
            for (ServerPlayer p : l.m_6907_()) {
                if (p.m_5833_() || !p.m_6084_()) continue;
                if (Math.hypot(p.m_20185_() - (cx + 0.5), p.m_20189_() - (cz + 0.5)) <= R
                    && p.m_20186_() >= top - 2 && p.m_20186_() <= top + 8) {
                    trigger(l);
                    break;
                }
            }
        }

        // ---- Combat des ruines ----
        if (triggered && !opened) {
            // The guardian is checked and leashed with the elites but counted separately in total.
            List<UUID> all = new ArrayList<>(GUARDS);
            if (boss != null) all.add(boss);
            // garde les combattants sur l'îlot et leur donne une cible
            leash(l, all);

            // A fighter counts as dead if it cannot be found, is not alive, or has fallen more
            // than 40 below top; a fallen live one is removed first.
            for (UUID id : all) {
                if (COUNTED.contains(id)) continue;
                Entity e = l.m_8791_(id);
                if (e == null || !e.m_6084_() || e.m_20186_() < top - 40) {
                    if (e != null && e.m_6084_()) e.m_146870_();
                    COUNTED.add(id); kills++;
                }
            }
            // Integer share of chains per kill. With total 7 and 4 chains, 2 kills give 1 chain, 4
            // kills give 2, and 7 kills give all 4.
            int want = total <= 0 ? 0 : (kills * CHAINS.size() / total);
            while (broken < want && broken < CHAINS.size()) breakChain(l, broken++);

            // Progress is guardian health over max health clamped to 0..1; once the guardian is
            // gone the bar is removed, and players who joined later are added to it.
            if (bar != null) {
                Entity b = boss == null ? null : l.m_8791_(boss);
                if (b instanceof LivingEntity le && le.m_6084_()) {
                    bar.m_142711_(Math.max(0f, Math.min(1f, le.m_21223_() / le.m_21233_())));
                } else { bar.m_7706_(); bar = null; }
                if (bar != null) for (ServerPlayer p : l.m_6907_()) if (!bar.m_8324_().contains(p)) bar.m_6543_(p);
            }

            // Opening needs every spawned fighter counted, guardian included.
            if (kills >= total) open(l);
        }

        // particules au-dessus du coffre une fois ouvert
        if (opened && chestPos != null && now % 40 == 0)
            l.m_8767_(ParticleTypes.f_123810_, chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 2, chestPos.m_123343_() + 0.5, 4, 0.6, 0.6, 0.6, 0.02);
    }

    private static void trigger(ServerLevel l) {
        triggered = true;
        HordeConfigMultiData.RiftSettings s = rs();

        // hi is raised to lo when configured lower, so the draw range stays valid; e.g. min 3 and
        // max 1 give exactly 3.
        int lo = Math.max(0, s.chestGuardMin), hi = Math.max(lo, s.chestGuardMax);
        int n = lo + RNG.nextInt(hi - lo + 1);
        // Scaled by the difficulty multiplier and capped at 12; for example 6 at ×1.5 gives 9, and
        // at ×3 it gives 18, capped to 12.
        n = Math.min(12, (int) Math.round(n * HordeDifficulty.countMultiplier()));

        // Six spawn spots around the altar, reused in turn when there are more than six guards.
        int[][] pts = { {-6, -2}, {6, -2}, {-6, 3}, {6, 3}, {0, -6}, {0, 6} };
        List<HordeEntity> elites = elites(s);
        // Stops at once when there are no elite templates, leaving only the guardian.
        for (int k = 0; k < n && !elites.isEmpty(); k++) {
            int[] pt = pts[k % pts.length];
            Mob m = spawnUnit(l, elites.get(RNG.nextInt(elites.size())), pt[0], pt[1]);
            if (m != null) GUARDS.add(m.m_20148_());
        }

        // The guardian spawns at local (3, 0) on the altar side facing the camp.
        Mob b = spawnUnit(l, guardian(s), 3, 0);
        if (b != null) {
            boss = b.m_20148_();
            bar = new ServerBossEvent(b.m_7755_(), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
            for (ServerPlayer p : l.m_6907_()) bar.m_6543_(p);
        }
        // Counts only spawns that succeeded, so failed spawns cannot block the opening.
        total = GUARDS.size() + (boss != null ? 1 : 0);

        EventFeedPacket.toAll(l.m_7654_(),
            net.minecraft.network.chat.Component.m_237113_(WSLang.t("rift.chest.guards")),
            "minecraft:golden_sword", 0xFFFF6A6A, true);
        l.m_5594_(null, new BlockPos(cx, top, cz), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.2f, 1.4f);
        // With nothing spawned the chest opens at once instead of waiting for kills.
        if (total == 0) open(l);
    }

    private static final Gson GSON = new Gson();

    private static HordeEntity guardian(HordeConfigMultiData.RiftSettings s) {
        // A configured guardian is used only when its entity type is non-blank; otherwise a
        // built-in definition is parsed from JSON.
        if (s.chestGuardian != null && s.chestGuardian.entityType != null && !s.chestGuardian.entityType.isBlank())
            return s.chestGuardian;
        return GSON.fromJson(
            "{\"entity_type\":\"minecraft:ravager\",\"custom_name\":\"§6§lGardien du trésor\",\"max_health\":220,\"attack_damage\":12,"
            + "\"movement_speed\":0.30,\"follow_range\":32,\"knockback_resistance\":1.0,\"equipment\":{},"
            + "\"loot_table\":[{\"item\":\"minecraft:emerald\",\"minQty\":4,\"maxQty\":8,\"chance\":100},"
            + "{\"item\":\"minecraft:amethyst_shard\",\"minQty\":3,\"maxQty\":6,\"chance\":100},"
            + "{\"item\":\"torlavel:poussiere_faille\",\"minQty\":2,\"maxQty\":4,\"chance\":50}]}",
            HordeEntity.class);
    }

    private static List<HordeEntity> elites(HordeConfigMultiData.RiftSettings s) {
        List<HordeEntity> out = new ArrayList<>();
        // A configured list, even an empty one, replaces the built-in defaults; only entries with
        // a non-blank entity type are kept.
        if (s.chestElites != null) {
            for (HordeEntity e : s.chestElites) if (e != null && e.entityType != null && !e.entityType.isBlank()) out.add(e);
            return out;
        }
        HordeEntity[] d = GSON.fromJson(
            "[{\"entity_type\":\"minecraft:wither_skeleton\",\"custom_name\":\"§6Gardien des ruines\",\"max_health\":60,\"attack_damage\":8,"
            + "\"movement_speed\":0.27,\"follow_range\":32,\"equipment\":{\"mainhand\":{\"item\":\"minecraft:golden_sword\"},\"head\":{\"item\":\"minecraft:golden_helmet\"}},"
            + "\"no_weapon_drop\":true,\"no_armor_drop\":true,\"loot_table\":[{\"item\":\"minecraft:amethyst_shard\",\"minQty\":1,\"maxQty\":3,\"chance\":60}]},"
            + "{\"entity_type\":\"minecraft:vindicator\",\"custom_name\":\"§6Lame des ruines\",\"max_health\":50,\"attack_damage\":9,"
            + "\"movement_speed\":0.33,\"follow_range\":32,\"equipment\":{\"mainhand\":{\"item\":\"minecraft:golden_axe\"}},"
            + "\"no_weapon_drop\":true,\"no_armor_drop\":true,\"loot_table\":[{\"item\":\"minecraft:emerald\",\"minQty\":1,\"maxQty\":2,\"chance\":50}]},"
            + "{\"entity_type\":\"minecraft:stray\",\"custom_name\":\"§6Archer des ruines\",\"max_health\":40,\"attack_damage\":5,"
            + "\"movement_speed\":0.27,\"follow_range\":32,\"equipment\":{\"head\":{\"item\":\"minecraft:golden_helmet\"}},"
            + "\"no_weapon_drop\":true,\"no_armor_drop\":true,\"loot_table\":[{\"item\":\"minecraft:arrow\",\"minQty\":2,\"maxQty\":6,\"chance\":60}]}]",
            HordeEntity[].class);
        if (d != null) for (HordeEntity e : d) if (e != null) out.add(e);
        return out;
    }

    /** Fait apparaître un garde via HordeSpawner et le restreint aux abords de l'autel. */
    private static Mob spawnUnit(ServerLevel l, HordeEntity t, int px, int pz) {
        // Spawns at the altar height on local (px, pz); the player count passed to the spawner is
        // at least 1.
        if (t == null) return null;
        BlockPos p = at(px, 1, pz);
        int players = Math.max(1, l.m_6907_().size());
        Entity e = HordeSpawner.spawnOne(l, t, p, players);
        if (e instanceof Mob m) {
            // Moved to the block centre with pitch 0, then tagged and tied to the islet centre
            // within 8 blocks.
            m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, m.m_146908_(), 0f);
            m.m_20049_(TAG);
            m.m_21530_();
            m.m_21446_(new BlockPos(cx, top + 1, cz), 8);
            l.m_8767_(ParticleTypes.f_123789_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(), 30, 0.4, 0.8, 0.4, 0.2);
            return m;
        }
        // Anything spawned that is not a Mob is removed, so every tracked id refers to a Mob.
        if (e != null) e.m_146870_();
        return null;
    }

    /** Ramène sur l'autel les gardes éloignés de plus de 10 blocs du centre de l'îlot et
     *  leur fait cibler le joueur le plus proche à moins de 21 blocs de l'îlot. */
    private static void leash(ServerLevel l, List<UUID> ids) {
        double ox = cx + 0.5, oz = cz + 0.5;
        for (UUID id : ids) {
            if (COUNTED.contains(id)) continue;
            // Counted fighters, missing ones and those more than 6 below top are skipped; the kill
            // check in tick() deals with the fallen.
            if (!(l.m_8791_(id) instanceof Mob m) || !m.m_6084_() || m.m_20186_() < top - 6) continue;
            // Fighters more than 10 blocks from the centre are teleported to a random spot within
            // ±3 of the altar centre, one block above the ground.
            if (Math.hypot(m.m_20185_() - ox, m.m_20189_() - oz) > 10.0) {
                BlockPos p = at(RNG.nextInt(7) - 3, 1, RNG.nextInt(7) - 3);
                l.m_8767_(ParticleTypes.f_123789_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(), 20, 0.4, 0.8, 0.4, 0.1);
                m.m_21573_().m_26573_(); // stoppe le chemin en cours
                m.m_6021_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
                m.f_19789_ = 0; // pas de chute différée en arrivant
                l.m_8767_(ParticleTypes.f_123789_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(), 20, 0.4, 0.8, 0.4, 0.1);
            }
            // A current target that passes the same player checks and is within 21 blocks of the
            // islet is kept.
            LivingEntity t = m.m_5448_();
            if (t instanceof ServerPlayer tp && tp.m_6084_() && !tp.m_5833_() && !tp.m_7500_()
                && Math.hypot(tp.m_20185_() - ox, tp.m_20189_() - oz) <= 21.0) continue;
            // Otherwise the closest player is chosen who is alive, passes the same mode checks, is
            // within 21 blocks horizontally and within 16 blocks of top vertically.
            ServerPlayer best = null; double bd = Double.MAX_VALUE;
            for (ServerPlayer p : l.m_6907_()) {
                if (!p.m_6084_() || p.m_5833_() || p.m_7500_()) continue;
                if (Math.hypot(p.m_20185_() - ox, p.m_20189_() - oz) > 21.0) continue;
                if (Math.abs(p.m_20186_() - top) > 16) continue;
                double d = p.m_20280_(m);
                if (d < bd) { bd = d; best = p; }
            }
            if (best != null) m.m_6710_(best);
        }
    }

    private static void breakChain(ServerLevel l, int k) {
        // Out-of-range indices are ignored; this matters because open() and tick() both advance
        // broken.
        if (k < 0 || k >= CHAINS.size()) return;
        for (BlockPos p : CHAINS.get(k)) {
            l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50184_.m_49966_()),
                p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5, 8, 0.2, 0.2, 0.2, 0.05);
            l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
        // Also replaces the paired crystal; this relies on CHAINS and CRYSTALS having the same
        // order and size.
        BlockPos c = CRYSTALS.get(k);
        l.m_7731_(c, Blocks.f_152498_.m_49966_(), 3);
        l.m_5594_(null, c, SoundEvents.f_11794_, SoundSource.BLOCKS, 2f, 0.6f);
        l.m_5594_(null, c, SoundEvents.f_11668_, SoundSource.BLOCKS, 0.6f, 1.6f);
        // The message carries the chain number and the count, e.g. the second of four shows 2 and
        // 4.
        EventFeedPacket.toAll(l.m_7654_(),
            net.minecraft.network.chat.Component.m_237113_(WSLang.t("rift.chest.chain", k + 1, CHAINS.size())),
            "minecraft:chain", 0xFF6FE08A, false);
    }

    // ================= Coffre =================

    /** Config du coffre des ruines (lue dans le registre des coffres roulette). */
    public static RouletteChestConfig config() {
        return RouletteChestRegistry.getByChestName(CHEST_NAME);
    }

    /** Vrai tant que ce coffre-là n'est pas encore ouvert → verrouillé, personne ne l'ouvre. */
    public static boolean locked(BlockPos pos) {
        // Locked only while this islet is in the world and unopened, and only for the chest's own
        // position.
        return present && !opened && chestPos != null && chestPos.equals(pos);
    }

    private static void open(ServerLevel l) {
        // done stops any new arrival for the rest of this siege; only clear() or debugArrive()
        // reset it.
        opened = true; done = true;
        if (bar != null) { bar.m_7706_(); bar = null; }
        while (broken < CHAINS.size()) breakChain(l, broken++);
        if (chestPos == null) placeChest(l); // au cas où, on place le coffre

        // Every player in the level at this moment gets one free draw, whether or not they stand
        // on the islet.
        BlockPos at = at(0, 2, 0);
        // un tirage gratuit pour chaque joueur présent
        for (ServerPlayer p : l.m_6907_()) FREE.put(p.m_20148_(), 1);

        l.m_5594_(null, at, SoundEvents.f_11749_, SoundSource.BLOCKS, 2f, 0.5f);
        l.m_5594_(null, at, SoundEvents.f_12275_, SoundSource.BLOCKS, 2f, 0.8f);
        l.m_8767_(ParticleTypes.f_123767_, at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5, 60, 1, 1, 1, 0.3);
        EventFeedPacket.toAll(l.m_7654_(),
            net.minecraft.network.chat.Component.m_237113_(WSLang.t("rift.chest.open")),
            "minecraft:chest", 0xFF6FE08A, true);
    }

    private static void placeChest(ServerLevel l) {
        // Idempotent: the tick path and open() can both call it, but only the first call places a
        // chest.
        if (chestPos != null) return;
        BlockPos at = at(0, 2, 0); // sur l'autel
        RouletteChestConfig cfg = config();
        if (cfg != null) {
            // The chest faces opposite the snapped islet axis, back toward the camp.
            Direction facing = Direction.m_122366_(-sdx, 0, -sdz); // tourné vers le camp
            l.m_7731_(at, ModBlocks.ROULETTE_CHEST.get().m_49966_()
                .m_61124_(RouletteChestBlock.FACING, facing), 3);
            if (l.m_7702_(at) instanceof RouletteChestBlockEntity be) {
                be.m_58638_(net.minecraft.network.chat.Component.m_237113_(cfg.chestName()));
                be.setColor(RouletteChestManager.colorFor(cfg));
                be.setStyle(RouletteChestManager.styleFor(cfg).toJson());
            }
            // The chest is registered idle with the roulette manager before chestPos is set, and
            // cleanupEntities() unregisters it.
            RouletteChestManager.registerIdle(at, cfg, l);
            chestPos = at.m_7949_();
            // Hitbox à la taille visuelle du coffre, sans réponse
            double s = RouletteChestManager.styleFor(cfg).scale;
            net.minecraft.world.entity.Interaction hb =
                net.minecraft.world.entity.EntityType.f_271243_.m_20615_(l);
            if (hb != null) {
                hb.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
                net.minecraft.nbt.CompoundTag t = hb.m_20240_(new net.minecraft.nbt.CompoundTag());
                t.m_128350_("width", (float) (0.9 * s + 0.1));
                t.m_128350_("height", (float) (0.9 * s + 0.1));
                t.m_128379_("response", false);
                hb.m_20258_(t);
                hb.m_20049_(TAG);
                // The hitbox id is kept only when the entity was actually added to the level.
                if (l.m_7967_(hb)) hitbox = hb.m_20148_();
            }
        } else {
            // Without a config no chest or hitbox is placed, chestPos stays null, and onInteract
            // then returns early.
            TorlaVelMod.LOGGER.warn("[Faille] « {} » introuvable dans les coffres roulette (supprimé ?).", CHEST_NAME);
        }
        l.m_8767_(ParticleTypes.f_123789_, at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5, 40, 0.8, 0.8, 0.8, 0.1);
    }

    // ================= Tirages gratuits =================

    /** Vrai si pos est le coffre des ruines, déjà ouvert, et que ce joueur a encore un tirage gratuit. */
    public static boolean hasFreeDraw(ServerPlayer p, BlockPos pos) {
        // Needs the chest to be opened and pos to be its position; unknown players count as having
        // zero draws.
        if (!opened || chestPos == null || pos == null || !chestPos.equals(pos)) return false;
        return FREE.getOrDefault(p.m_20148_(), 0) > 0;
    }

    /** Consomme un tirage gratuit du joueur sur le coffre des ruines ; faux s'il n'en a plus. */
    public static boolean takeFreeDraw(ServerPlayer p, RouletteChestConfig cfg, BlockPos pos) {
        // Unlike hasFreeDraw this does not check opened; it only checks the position and the
        // remaining count.
        if (chestPos == null || pos == null || !chestPos.equals(pos)) return false;
        int n = FREE.getOrDefault(p.m_20148_(), 0);
        if (n <= 0) return false;
        // The count goes down by one per draw, so with one draw each a second call returns false.
        FREE.put(p.m_20148_(), n - 1);
        return true;
    }

    // ================= Départ =================

    private static void leave(ServerLevel l) {
        // Taken before anything is reset: an unopened chest means the event was lost.
        boolean lost = !opened;
        done = true;

        cleanupEntities(l);

        BlockPos home = RiftManager.CENTER.m_7494_();
        for (ServerPlayer p : l.m_6907_()) {
            // Players within R + 3 of the centre and above top - 30 are sent home, spread ±2
            // blocks around the rift centre, with their fall distance reset.
            if (Math.hypot(p.m_20185_() - (cx + 0.5), p.m_20189_() - (cz + 0.5)) <= R + 3
                && p.m_20186_() > top - 30) {
                p.m_8999_(l, home.m_123341_() + 0.5 + RNG.nextInt(5) - 2, home.m_123342_() + 1,
                    home.m_123343_() + 0.5 + RNG.nextInt(5) - 2, p.m_146908_(), p.m_146909_());
                p.f_19789_ = 0;
                p.m_5661_(net.minecraft.network.chat.Component.m_237113_(WSLang.t("rift.chest.sent_back")), false);
            }
        }

        for (BlockPos p : BRIDGE_PLACED) l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        BRIDGE_PLACED.clear();
        // Clears at the current offset, so an islet leaving mid-rise is removed from where it
        // actually stands.
        place(l, offset, false);
        l.m_8767_(ParticleTypes.f_123789_, cx + 0.5, top, cz + 0.5, 150, R * 0.6, 3, R * 0.6, 0.3);
        l.m_5594_(null, new BlockPos(cx, top, cz), SoundEvents.f_11738_, SoundSource.AMBIENT, 4f, 0.5f);
        EventFeedPacket.toAll(l.m_7654_(),
            net.minecraft.network.chat.Component.m_237113_(WSLang.t(lost ? "rift.chest.lost" : "rift.chest.leave")),
            "minecraft:chest", lost ? 0xFFFF6A6A : 0xFF6FE08A, true);

        // done stays true, so the islet does not come back during this siege.
        present = false; leaving = false;
        PLAN.clear(); BRIDGE.clear(); BRIDGE_QUEUE.clear();
    }

    private static void cleanupEntities(ServerLevel l) {
        for (UUID id : GUARDS) { Entity e = l.m_8791_(id); if (e != null) e.m_146870_(); }
        if (boss != null) { Entity e = l.m_8791_(boss); if (e != null) e.m_146870_(); }
        GUARDS.clear(); COUNTED.clear(); boss = null;
        if (bar != null) { bar.m_7706_(); bar = null; }
        if (chestPos != null) {
            RouletteChestManager.unregister(chestPos);
            // The chest block is removed only if it is still the roulette chest block.
            if (l.m_8055_(chestPos).m_60734_() instanceof RouletteChestBlock)
                l.m_7731_(chestPos, Blocks.f_50016_.m_49966_(), 3);
        }
        if (hitbox != null) { Entity e = l.m_8791_(hitbox); if (e != null) e.m_146870_(); }
        chestPos = null; hitbox = null; FREE.clear();
    }

    // ================= Persistance / nettoyage =================

    static CompoundTag save() {
        // Only the long-term counters are stored; geometry and entities are rebuilt by a later
        // arrive().
        CompoundTag t = new CompoundTag();
        t.m_128379_("done", done);
        t.m_128379_("opened", opened);
        t.m_128405_("calms", calms);
        t.m_128405_("target", targetCalm);
        return t;
    }

    /** Restaure l'état long terme ; la géométrie sera recalculée à l'arrivée. */
    static void restore(ServerLevel l, CompoundTag t) {
        // Clears first so anything left in the world is removed before the counters are loaded.
        clear(l);
        if (t == null) return;
        done = t.m_128471_("done");
        opened = t.m_128471_("opened");
        calms = t.m_128451_("calms");
        // If the target calm has already passed, e.g. target 2 with calms 3, the target moves to
        // 4, one calm after the current count.
        targetCalm = t.m_128451_("target");
        // un coffre inachevé dont l'accalmie est passée revient à l'accalmie suivante
        if (!done && targetCalm > 0 && calms >= targetCalm) targetCalm = calms + 1;
    }

    static void clear(ServerLevel l) {
        if (l != null) {
            cleanupEntities(l);
            // Plan and bridge blocks are only removed when the islet is in the world; entities and
            // the chest are cleaned up either way.
            if (present) {
                for (BlockPos p : BRIDGE_PLACED) l.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
                place(l, offset, false);
            }
        }
        // A full reset, done included, so the next siege can host the islet again.
        opened = false; done = false; leaving = false; triggered = false; present = false;
        targetCalm = 0; calms = 0; broken = 0; kills = 0; total = 0;
        PLAN.clear(); BRIDGE.clear(); BRIDGE_QUEUE.clear(); BRIDGE_PLACED.clear();
    }

    // ================= Statut =================

    static String status() {
        // Empty when the islet is disabled; otherwise shows open, fight or waiting text with kills
        // and total, or the target calm ("?" if not drawn) and the calms so far.
        if (!rs().isletChest) return "";
        if (present) return "§6✪ " + WSLang.t(opened ? "rift.chest.st_open"
            : (triggered ? "rift.chest.st_fight" : "rift.chest.st_here"), kills, total);
        return done ? "§8✪ " + WSLang.t("rift.chest.st_done")
            : "§7✪ " + WSLang.t("rift.chest.st_wait", targetCalm <= 0 ? "?" : targetCalm, calms);
    }

    // ================= Debug =================

    /** Fait surgir l'îlot du coffre immédiatement (siège en cours requis, îlot absent). */
    static boolean debugArrive(ServerLevel l) {
        // Refused while the islet is present or outside a siege; done and opened are cleared so a
        // finished event can run again.
        if (present || RiftManager.phasePublic() != RiftManager.Phase.SIEGE) return false;
        done = false; opened = false;
        arrive(l);
        return true;
    }

    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class RiftChestIsletEvents {
        private RiftChestIsletEvents() {}

        /**
         * Matches only the chest hitbox: an Interaction entity carrying TAG.
         */
        private static boolean ours(Entity e) { return e instanceof Interaction && e.m_19880_().contains(TAG); }

        /** Clic droit sur la hitbox : tente d'ouvrir le coffre des ruines. */
        @SubscribeEvent
        public static void onInteract(PlayerInteractEvent.EntityInteract e) {
            if (!ours(e.getTarget())) return;
            // Cancelled with a success result before the side and hand checks, so the entity's own
            // interaction does not run on either side or hand.
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            if (e.getLevel().f_46443_ || e.getHand() != InteractionHand.MAIN_HAND) return;
            if (!(e.getEntity() instanceof ServerPlayer sp) || !(e.getLevel() instanceof ServerLevel l)) return;
            if (chestPos == null) return;
            // Prefers the config the manager holds for this position and falls back to a registry
            // lookup by name.
            RouletteChestConfig cfg = RouletteChestManager.getConfigAt(chestPos);
            if (cfg == null) cfg = config();
            if (cfg != null) RouletteChestManager.tryOpenChest(sp, l, chestPos, cfg, e.getItemStack());
        }

        @SubscribeEvent
        public static void onAttack(AttackEntityEvent e) {
            if (!ours(e.getTarget())) return;
            // Hitting the hitbox is cancelled. A player with a free draw on the opened chest spins
            // it; anyone else gets the loot preview.
            e.setCanceled(true);
            RouletteChestConfig cfg = config();
            if (e.getEntity() instanceof ServerPlayer sp && cfg != null) {
                if (chestPos != null && hasFreeDraw(sp, chestPos) && sp.m_9236_() instanceof ServerLevel l) {
                    RouletteChestManager.tryOpenChest(sp, l, chestPos, cfg, sp.m_21205_()); // tirage gratuit
                } else {
                    RouletteChestManager.showLoot(sp, cfg); // sinon : aperçu du butin
                }
            }
        }
    }

}

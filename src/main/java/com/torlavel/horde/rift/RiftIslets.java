/*
 * Builds and runs up to three outer islets around the rift center (a mine, an altar and a merchant
 * stand), each joined to the seal by a bridge that is bought, laid piece by piece and cut into
 * five segments that can collapse and be repaired. onGrowthDone draws a seed, and build turns the
 * config plan into terrain plus a bridge plan. tick then drives altar capture every 10 ticks, the
 * bridge-breaker hatch and gnaw loop, and the fly-in queue that lays bought bridges. All state is
 * static and shared (ISLETS, seed, placed, PENDING, BREAKERS, one RNG). save keeps only the seed
 * and per-islet state, and restore calls clear, rebuilds identical terrain from the seed, then
 * copies that state back.
 */
package com.torlavel.horde.rift;

import com.torlavel.altar.AltarDefense;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.entity.BrisePont;
import com.torlavel.entity.GisementEntity;
import com.torlavel.horde.chaos.GisementManager;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.kingdom.KingdomTreasury;
import com.torlavel.horde.model.ChaosEvent;
import com.torlavel.horde.skill.IceFx;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.AltarBonusPackets;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.network.NetworkHandler;
import com.torlavel.registry.ModBlocks;
import com.torlavel.registry.ModEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Îlots extérieurs de la faille : mine, autel et marchand, chacun relié au
 * sceau par un pont achetable, découpé en segments qui peuvent s'effondrer
 * puis être réparés.
 */
public final class RiftIslets {

    /**
     * Only static members; nothing creates instances.
     */
    private RiftIslets() {}

    /* ---------------- Types & structures ---------------- */

    public enum Kind {
        /**
         * The id is used in lang keys, in the "kind" save key and by byId, and radius is both the
         * islet radius and part of its distance from the center in make, so changing a radius
         * moves the islet and its bridge end.
         */
        MINE("mine", 18), ALTAR("altar", 12), MERCHANT("merchant", 9);
        final String id; final int radius;
        Kind(String id, int r) { this.id = id; this.radius = r; }
        /**
         * Matches ids without regard to case and returns null for an unknown id, so callers must
         * handle null.
         */
        static Kind byId(String id) { for (Kind k : values()) if (k.id.equalsIgnoreCase(id)) return k; return null; }
    }

    /** Un bloc du plan du pont : position, état final, segment. */
    private record Piece(BlockPos pos, BlockState state, int seg) {}

    /** Emplacement d'un filon de la mine (coordonnées locales u, v). */
    private static final class Slot {
        final String type;
        final int u;
        final int v;
        /**
         * UUID of the GisementEntity currently spawned for this slot; onVeinDeath sets it to null
         * and clears alive, and spawnDeposit refills both. alive is what save writes into the
         * "veins" byte array, by slot index.
         */
        UUID entity;
        boolean alive;

        Slot(String type, int u, int v) {
            this.type = type;
            this.u = u;
            this.v = v;
        }
    }

    /** Un îlot tel que planifié : où, quoi, et son état courant. */
    private static final class Islet {
        final Kind kind;
        final String side;                 // "north", "west", "northwest", "southwest" ou "northeast"
        final double dx, dz;               // direction unitaire centre → îlot
        final int cx, cz, r;               // centre + rayon de l'îlot
        final List<Piece> pieces = new ArrayList<>();
        boolean bought;
        /**
         * Per-segment HP, sized to the five segments; build and buyBridge fill it with
         * segmentHp(), damageSegment lowers it and repairSegment resets one entry.
         */
        float[] hp = new float[5];
        /**
         * True once a segment has collapsed; flyIn callbacks, breakers, brokenNear and restore all
         * read it, and only repairSegment sets it back to false.
         */
        boolean[] down = new boolean[5];
        /**
         * Plan pieces still to be laid; buyBridge copies the whole plan in, repairSegment appends
         * one segment's pieces, collapse drops a segment's pieces, and tick drains it from the
         * front.
         */
        final List<Piece> queue = new ArrayList<>(); // plan pas encore posé
        /**
         * One list per segment holding the central-axis deck tiles from planBridge, in plan order;
         * breakers use them to pick targets, to find their nearest segment and to place cracks.
         */
        final List<List<BlockPos>> deck = new ArrayList<>(); // dalles centrales du tablier, par segment
        /**
         * Distances along the islet direction, measured from the rift center, where the bridge
         * starts and ends; set in make and read by planBridge and inBuildZone.
         */
        int bStart, bEnd;                  // tronçon du pont sur l'axe
        final List<Slot> slots = new ArrayList<>();
        final List<UUID> guards = new ArrayList<>();
        // — autel —
        boolean captured;
        Bonus bonus;
        float progress;   // 0..1, progression de capture
        /**
         * Starts at -1, which differs from every count 0..4 altarVisual can compute, so the first
         * call always writes the pillar states and plays no sound.
         */
        int lit = -1;     // piliers actuellement allumés (0..4)
        boolean beamOn;   // vrai tant qu'un ancien conduit reste à effacer
        boolean retakeWarned; // annonce « reprise » émise (remise à faux à la capture)
        final List<BlockPos> pillarTops = new ArrayList<>(); // 4 haut piliers, ordre N,E,S,O
        final List<BlockPos> crystal = new ArrayList<>();    // emplacements du cristal central
        final List<UUID> raiders = new ArrayList<>();
        int top;          // y du sol de l'îlot
        // — rendu des cristaux (block displays) —
        UUID crystalMain;                 // display du cristal central
        final UUID[] crystalPillar = new UUID[4]; // un display par pilier
        final List<UUID> orbit = new ArrayList<>(); // petits éclats volants (capturé seulement)
        boolean[] pillarLit = new boolean[4];
        /**
         * Players inside the capture circle at the previous altar tick; comparing against it sends
         * the bonus choice only when a player enters, not on every tick.
         */
        final Set<UUID> inCircle = new HashSet<>();
        boolean mainLit;  // cristal principal allumé (capturé) vs éteint

        Islet(Kind kind, String side, double dx, double dz, int cx, int cz, int r) {
            this.kind = kind; this.side = side; this.dx = dx; this.dz = dz;
            this.cx = cx; this.cz = cz; this.r = r;
            // Keeps only the dominant cardinal axis of the direction; for a diagonal side, where
            // |dx| equals |dz|, the x axis wins, so northwest (-h, -h) gives sx = -1, sz = 0 and
            // local() lays out that islet's buildings along x.
            if (Math.abs(dx) >= Math.abs(dz)) { sx = Math.signum(dx); sz = 0; }
            else { sx = 0; sz = Math.signum(dz); }
        }
        /** Axe cardinal dominant de la direction de l'îlot. */
        final double sx, sz;

        /**
         * Maps local (u, v) to a block: with sx = 1, sz = 0 the point is (cx + 0.5 + u, cz + 0.5 +
         * v); for north, with sx = 0 and sz = -1, it is (cx + 0.5 + v, cz + 0.5 - u). In both
         * cases positive u points away from the seal.
         */
        BlockPos local(double u, int y, double v) {
            // u = le long de l'axe centre → îlot (0 = centre de l'îlot), v = décalage latéral
            return BlockPos.m_274561_(cx + 0.5 + sx * u - sz * v, y, cz + 0.5 + sz * u + sx * v);
        }
        /**
         * Localized display name looked up from "rift.islet." plus the kind id.
         */
        String name() { return WSLang.t("rift.islet." + kind.id); }
    }

    /** Récompense de l'autel capturé, choisie une fois par capture. */
    public enum Bonus {
        /**
         * Declaration order matters: ordinal is the index chooseBonus accepts, and the value sent
         * as "/torlavel riftaltar <ordinal>". It also lines up with the rampart, arsenal and
         * prosperity percentages listed in that order. icon is an item id passed to
         * EventFeedPacket.
         */
        RAMPART("rampart", "minecraft:shield"),
        ARSENAL("arsenal", "minecraft:crossbow"),
        PROSPERITY("prosperity", "minecraft:gold_ingot");
        final String id, icon;
        Bonus(String id, String icon) { this.id = id; this.icon = icon; }
        String label() { return WSLang.t("rift.altar.bonus." + id); }
    }

    /* ---------------- État maître ---------------- */

    private static final Random RNG = new Random();
    /**
     * Built islets in planning order (mine, altar, merchant, whichever are enabled); many loops
     * take the first match from this order.
     */
    private static final List<Islet> ISLETS = new ArrayList<>();
    /**
     * Drawn once in onGrowthDone or read back in restore; every noise layer and each islet's
     * Random derive from it, which is why restore can redraw the same relief.
     */
    private static long seed; // graine fixée à la construction (stable sauvegarde/restore)
    /**
     * Set by build even when the plan is empty and cleared only by clear, so onGrowthDone and
     * forcePlace do nothing on a second call.
     */
    private static boolean placed;

    /**
     * False before build and also after a build whose config planned no islet; most entry points
     * return early on false.
     */
    public static boolean active() { return placed && !ISLETS.isEmpty(); }
    /**
     * True when the built islets include a mine.
     */
    public static boolean mineActive() {
        for (Islet i : ISLETS) if (i.kind == Kind.MINE) return true;
        return false;
    }
    /** Part (0..100) de chaque dépôt qui va au Sceau. */
    public static int mainDepositShare() { return Math.max(0, Math.min(100, rs().mainDepositShare)); }

    /**
     * First islet of that kind, or null when the config did not plan it; callers treat null as the
     * feature being off.
     */
    private static Islet get(Kind k) { for (Islet i : ISLETS) if (i.kind == k) return i; return null; }
    /**
     * Shortcut to the rift settings held by RiftManager; every value read through it is clamped
     * where it is used.
     */
    private static HordeConfigMultiData.RiftSettings rs() { return RiftManager.settingsPublic(); }

    /* ---------------- Géométrie ---------------- */

    /** Direction unitaire centre → extérieur pour un côté. */
    private static double[] sideDir(String side) {
        // h = √0.5 gives the diagonals unit length. A null or unrecognised side, east and south
        // included, falls through to north, which is (0, -1), the negative z direction.
        double h = Math.sqrt(0.5);
        switch (side == null ? "" : side.toLowerCase()) {
            case "west": return new double[]{-1, 0};
            case "northwest": return new double[]{-h, -h};
            case "southwest": return new double[]{-h, h};
            case "northeast": return new double[]{h, -h};
            default: return new double[]{0, -1};                    // north
        }
    }

    /** Plan des îlots d'une config (centre/rayon/côtés), sans rien construire. */
    private static List<Islet> planned(HordeConfigMultiData.RiftSettings s, int siegeFinal) {
        // Returns an empty list when the siege or islets are disabled. Kinds are placed in the
        // fixed order mine, altar, merchant, so an earlier kind keeps a contested side: if mine
        // and altar both ask for north, the altar falls back to west, the first free entry of
        // SIDES.
        List<Islet> out = new ArrayList<>();
        if (s == null || !s.siegeEnabled || !s.isletsEnabled) return out;
        Set<String> used = new HashSet<>();
        if (s.isletMine) out.add(make(Kind.MINE, freeSide(s.isletMineSide, "north", used), s, siegeFinal));
        if (s.isletAltar) out.add(make(Kind.ALTAR, freeSide(s.isletAltarSide, "west", used), s, siegeFinal));
        if (s.isletMerchant) out.add(make(Kind.MERCHANT, freeSide(s.isletMerchantSide, "northwest", used), s, siegeFinal));
        return out;
    }

    /**
     * Canonical order used both for fallback sides in freeSide and for picking the chest side in
     * chestSide.
     */
    private static final String[] SIDES = {"north", "west", "northwest", "southwest", "northeast"};

    /** Côté demandé s'il est valide et libre, sinon le premier libre (ordre canonique). */
    private static String freeSide(String want, String def, Set<String> used) {
        // Lowercases the request, replaces anything outside SIDES with the default, then claims it
        // if free; otherwise it claims the first free side in SIDES order. planned makes at most
        // three claims among five sides, so the final duplicate return is not reached from there.
        String w = want == null ? def : want.toLowerCase();
        boolean ok = false;
        for (String sd : SIDES) if (sd.equals(w)) ok = true;
        if (!ok) w = def;
        if (used.add(w)) return w;
        for (String sd : SIDES) if (used.add(sd)) return sd;
        return w; // tous les côtés pris : doublon accepté
    }

    /** Direction unitaire d'un côté. */
    static double[] dirOf(String side) { return sideDir(side); }

    /** Premier côté non pris par un îlot, pour le coffre. */
    static String chestSide(HordeConfigMultiData.RiftSettings s, int siegeFinal) {
        // Re-plans from the same settings, which yields the same sides as build, then returns the
        // first side in SIDES order that no islet took; with all three islets on defaults that is
        // southwest.
        Set<String> used = new HashSet<>();
        for (Islet i : planned(s, siegeFinal)) used.add(i.side);
        for (String sd : SIDES) if (!used.contains(sd)) return sd;
        return "southwest";
    }

    /**
     * The islet center sits dist blocks out from the rift center. With siegeFinal 40, gap 20 and
     * the mine (radius 18), dist = 78, bStart = 37 and bEnd = 78 - 18 + 4 = 64, so the bridge runs
     * 27 blocks along the axis. The gap is clamped to 8..60.
     */
    private static Islet make(Kind k, String side, HordeConfigMultiData.RiftSettings s, int siegeFinal) {
        double[] d = sideDir(side);
        int gap = Math.max(8, Math.min(60, s.isletGap));
        int dist = siegeFinal + gap + k.radius;
        BlockPos c = RiftManager.CENTER;
        Islet i = new Islet(k, side, d[0], d[1],
                (int) Math.round(c.m_123341_() + d[0] * dist),
                (int) Math.round(c.m_123343_() + d[1] * dist), k.radius);
        i.bStart = siegeFinal - 3;          // départ un peu avant la limite du siège
        i.bEnd = dist - k.radius + 4;       // fin 4 blocs à l'intérieur de l'îlot
        return i;
    }

    /** Zones à forcer (relatives au centre) : îlots + coffre de bout de pont. */
    static List<int[]> forceAreas(HordeConfigMultiData.RiftSettings s, int siegeFinal) {
        // Each box is {minX, maxX, minZ, maxZ} relative to the rift center, with a margin of
        // radius + 8 around the islet center; for the mine that is 26 blocks on every side.
        List<int[]> out = new ArrayList<>();
        BlockPos c = RiftManager.CENTER;
        for (Islet i : planned(s, siegeFinal)) {
            int m = i.r + 8;
            out.add(new int[]{i.cx - c.m_123341_() - m, i.cx - c.m_123341_() + m,
                    i.cz - c.m_123343_() - m, i.cz - c.m_123343_() + m});
        }
        // The chest box is added under the same enable flags that planned checks, so it never
        // appears without the islets.
        if (s != null && s.siegeEnabled && s.isletsEnabled) {
            int[] ch = RiftChestIslet.forceArea(s, siegeFinal);
            if (ch != null) out.add(ch);
        }
        return out;
    }

    /** Fin de croissance : construit les îlots (terrain et plans des ponts). */
    static void onGrowthDone(ServerLevel l, int siegeFinal) {
        // Only this path draws a fresh seed; restore sets the seed from the save and calls build
        // directly so the relief matches.
        if (placed) return; // déjà posés
        seed = RNG.nextLong();
        build(l, siegeFinal);
        if (!ISLETS.isEmpty()) {
            // The announcement and sound play only when at least one islet was built.
            for (ServerPlayer p : l.m_6907_()) p.m_213846_(Component.m_237113_(WSLang.t("rift.islet.appear")));
            l.m_5594_(null, RiftManager.CENTER, SoundEvents.f_276532_, SoundSource.AMBIENT, 4f, 0.6f);
        }
    }

    private static void build(ServerLevel l, int siegeFinal) {
        // placed becomes true before the loop, so an empty plan still counts as placed and later
        // growth events will not retry.
        ISLETS.clear();
        placed = true;
        for (Islet i : planned(rs(), siegeFinal)) {
            // Each islet's Random depends only on the seed and its kind's ordinal, so its random
            // choices do not shift when other islets are turned on or off, and restore replays
            // them from the saved seed.
            Random r = new Random(seed ^ (i.kind.ordinal() * 0x9E3779B97F4A7C15L));
            if (i.kind == Kind.MINE) buildMine(l, i, r);
            else if (i.kind == Kind.ALTAR) buildAltar(l, i, r);
            else if (i.kind == Kind.MERCHANT) buildMerchant(l, i, r);
            // Only plans the bridge; no bridge block is written until buyBridge queues the plan or
            // restore reapplies it.
            planBridge(i);
            // down keeps its default of all false, so a fresh islet has five full, standing (but
            // unbought) segments.
            Arrays.fill(i.hp, segmentHp());
            ISLETS.add(i);
        }
    }

    /** Début de siège : (re)pose les dépôts de la mine, et ses gardiens en SIÈGE. */
    static void onSiegeStart(ServerLevel l, boolean resumed) {
        // Respawns the mine's deposits; on a resumed siege dead slots stay dead, otherwise every
        // slot is revived first.
        if (!active()) return;
        for (Islet i : ISLETS) {
            if (i.kind != Kind.MINE) continue;
            for (Slot s : i.slots) {
                // Reprise : seuls les dépôts vivants sont reposés ; sinon tous revivent.
                if (!resumed) s.alive = true;
                // A slot gets a new entity when it should be alive and its stored UUID is null,
                // resolves to something other than a GisementEntity, or to one that fails the
                // m_6084_ check.
                if (s.alive && (s.entity == null || !(l.m_8791_(s.entity) instanceof GisementEntity g) || !g.m_6084_()))
                    spawnDeposit(l, i, s);
            }
            // Guards are only spawned during the SIEGE phase; spawnGuards removes the previous set
            // first, so repeated starts do not stack guards.
            if (RiftManager.phasePublic() == RiftManager.Phase.SIEGE) spawnGuards(l, i);
        }
    }

    /** Accalmie : en SIÈGE, repousse des filons et gardiens de la mine ; renvoie les
     *  brise-ponts ; retourne le bonus d'accalmie solo/duo (0..600). */
    public static int onCalm(MinecraftServer server) {
        // Returns 0 without side effects when the islets are inactive or the rift level is not
        // loaded.
        if (!active()) return 0;
        ServerLevel l = server.m_129880_(RiftManager.RIFT_DIM);
        if (l == null) return 0;
        HordeConfigMultiData.RiftSettings s = rs();
        // Repousse et gardiens : en SIÈGE seulement.
        if (RiftManager.phasePublic() == RiftManager.Phase.SIEGE) {
            for (Islet i : ISLETS) {
                if (i.kind != Kind.MINE) continue;
                // The regrow chance per dead slot depends on whether a MINER role is present; with
                // pct 40 each dead vein has a 40 % chance per calm, rolled independently.
                int pct = KingdomRoles.present(KingdomRoles.Role.MINER) ? s.mineRegrowMiner : s.mineRegrow;
                int grown = 0;
                for (Slot sl : i.slots)
                    if (!sl.alive && RNG.nextInt(100) < pct) { sl.alive = true; spawnDeposit(l, i, sl); grown++; }
                if (grown > 0) EventFeedPacket.toAll(server,
                        Component.m_237113_(WSLang.t("rift.mine.regrow", grown)), "minecraft:iron_ore", 0xFFF0D860, false);
                spawnGuards(l, i);
            }
        }
        // Runs in every phase: pending hatches are cancelled and live breakers removed at each
        // calm.
        clearBreakers(l); // les brise-ponts rentrent : ils ne survivent pas à un calme
        // Hors SIÈGE : raiders de l'autel retirés ; en SIÈGE : marchand et coffre.
        if (RiftManager.phasePublic() != RiftManager.Phase.SIEGE) {
            // Outside SIEGE the altar raiders are removed; inside SIEGE they stay and the merchant
            // and chest get their calm hooks instead.
            clearRaiders(l);
        } else {
            if (get(Kind.MERCHANT) != null) VoidMerchant.onSiegeCalm(l);
            RiftChestIslet.onSiegeCalm(l);
        }
        // Bonus solo/duo selon les joueurs présents.
        int players = 0;
        // Counts players in the rift level that fail the m_5833_ check.
        for (ServerPlayer p : l.m_6907_()) if (!p.m_5833_()) players++;
        // Zero or one player gets the solo bonus, exactly two the duo bonus, three or more none;
        // the result is clamped to 0..600, so a configured 900 returns 600.
        int bonus = players <= 1 ? s.calmBonusSolo : (players == 2 ? s.calmBonusDuo : 0);
        bonus = Math.max(0, Math.min(600, bonus));
        if (bonus > 0) for (ServerPlayer p : l.m_6907_())
            p.m_5661_(Component.m_237113_(WSLang.t("rift.islet.calm_bonus", bonus)), false);
        return bonus;
    }

    /* ====================================================================
     *  Bruit de valeur lissé, déterministe par graine (la restauration
     *  redessine le même relief).
     * ==================================================================== */

    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    /** Bruit de valeur [0..1) à l'échelle {@code cell} blocs. */
    private static double noise(long sd, double x, double z, double cell) {
        // Value noise: hashes the four lattice corners around (x/cell, z/cell) and blends them
        // bilinearly with smoothstep weights. For cell 6 and x = 9, gx = 1.5, ix = 1 and fx =
        // smooth(0.5) = 0.5. The blend is a convex mix of values in [0, 1), so the result stays in
        // [0, 1).
        double gx = x / cell, gz = z / cell;
        int ix = (int) Math.floor(gx), iz = (int) Math.floor(gz);
        double fx = smooth(gx - ix), fz = smooth(gz - iz);
        double a = hash(sd, ix, iz), b = hash(sd, ix + 1, iz);
        double c = hash(sd, ix, iz + 1), d = hash(sd, ix + 1, iz + 1);
        double t = a + (b - a) * fx, u = c + (d - c) * fx;
        return t + (u - t) * fz;
    }

    private static double hash(long sd, int x, int z) {
        // Mixes the seed with both lattice coordinates through fixed multipliers and shift-xor
        // rounds, so equal (seed, x, z) always give the same value.
        long k = sd ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        k = (k ^ (k >>> 30)) * 0xBF58476D1CE4E5B9L;
        k = (k ^ (k >>> 27)) * 0x94D049BB133111EBL;
        k ^= k >>> 31;
        // Keeps the top 53 bits and scales them by 2⁻⁵³, giving a double in [0, 1).
        return (k >>> 11) * (1.0 / (1L << 53));
    }

    private static void set(ServerLevel l, BlockPos p, BlockState st) {
        // Every terrain write passes its state through RiftSwaps.sw and uses the same fixed flag
        // value 0x12.
        l.m_7731_(p, RiftSwaps.sw(st), 0x12);
    }

    /** Sommet solide d'une colonne (scan descendant), surface du sol. */
    private static int top(ServerLevel l, BlockPos col) {
        // Scans downward from 20 blocks above the rift center to 20 below and returns the first y
        // whose state fails the m_60795_ test.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(col.m_123341_(),
                RiftManager.CENTER.m_123342_() + 20, col.m_123343_());
        for (int y = RiftManager.CENTER.m_123342_() + 20; y >= RiftManager.CENTER.m_123342_() - 20; y--) {
            m.m_142448_(y);
            if (!l.m_8055_(m).m_60795_()) return y;
        }
        // Sentinel for a column with nothing in that 41-block window; every caller checks for it
        // and skips the column.
        return Integer.MIN_VALUE;
    }

    /* ====================================================================
     *  MINE : plateau bosselé, minerai sur la roche exposée, quai avec
     *  chariot-coffre, emplacements de filons.
     * ==================================================================== */

    private static void buildMine(ServerLevel l, Islet i, Random rnd) {
        // All mine heights are relative to y0, the rift center's height, not to the surface the
        // islet is built over.
        int y0 = RiftManager.CENTER.m_123342_();
        int R = i.r;
        // Three noise seeds derived from the master seed give independent layers: rim jitter and
        // shape (sA), bumps and top choice (sB), and the wide pattern that picks tuff or moss
        // (sC).
        long sA = seed + 11, sB = seed + 23, sC = seed + 37;
        BlockState deep = Blocks.f_152550_.m_49966_(), tuff = Blocks.f_152496_.m_49966_(),
                dark = Blocks.f_152551_.m_49966_(), gravel = Blocks.f_49994_.m_49966_(),
                moss = Blocks.f_152544_.m_49966_(), cobble = Blocks.f_50652_.m_49966_();
        // — croûte bosselée et dessous rocheux —
        for (int x = i.cx - R - 3; x <= i.cx + R + 3; x++)
            for (int z = i.cz - R - 3; z <= i.cz + R + 3; z++) {
                // Offsets from the islet center, measured between block centers.
                double ox = x + 0.5 - (i.cx + 0.5), oz = z + 0.5 - (i.cz + 0.5);
                // Projection onto the islet direction: positive values lie on the far side of the
                // islet from the seal, negative values face the seal.
                double u = ox * i.dx + oz * i.dz;            // + : extérieur (côté opposé au sceau)
                // The distance is jittered by up to ±1.6 so the rim is ragged; the scan box
                // reaches R + 3 so jittered cells near the edge are still visited before the rr >
                // R cut.
                double rr = Math.hypot(ox, oz) + (noise(sA, x, z, 6.0) - 0.5) * 3.2;
                if (rr > R) continue;
                double nB = noise(sB, x, z, 3.0), nC = noise(sC, x, z, 10.0);
                // bosses douces + pente qui monte vers l'extérieur
                int h = (int) Math.round(1 + 0.9 * (nB - 0.5) * 2 + 2.2 * Math.max(0, u + 2) / R + 1.2 * (1 - rr / R));
                h = Math.max(0, h);
                // Checked in order: nC > 0.62 gives tuff, then nB > 0.72 gravel, then nC < 0.25
                // moss, else deepslate.
                BlockState topSt = nC > 0.62 ? tuff : (nB > 0.72 ? gravel : (nC < 0.25 ? moss : deep));
                set(l, new BlockPos(x, y0 + h, z), topSt);
                for (int y = h - 1; y >= 0; y--) set(l, new BlockPos(x, y0 + y, z), deep);
                // profondeur du dessous, irrégulière
                int dep = (int) (3 + 19 * Math.pow(1 - rr / R, 0.9) + (nB - 0.5) * 7);
                if (rnd.nextDouble() < 0.07) dep += 3 + rnd.nextInt(5);
                for (int y = -1; y > -dep; y--) {
                    double q = rnd.nextDouble();
                    // Three quarters of the underside is deepslate; the rest splits evenly between
                    // tuff and the dark variant.
                    BlockState st = q > 0.25 ? deep : (rnd.nextBoolean() ? tuff : dark);
                    set(l, new BlockPos(x, y0 + y, z), st);
                }
            }
        // — minerai semé dans la roche exposée du dessous —
        BlockState ironOre = Blocks.f_152468_.m_49966_(), emOre = Blocks.f_152479_.m_49966_();
        // One mutable position is reused across the whole scan; blocks are written through an
        // immutable copy.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = i.cx - R - 3; x <= i.cx + R + 3; x++)
            for (int z = i.cz - R - 3; z <= i.cz + R + 3; z++)
                for (int y = y0 - 1; y > y0 - 30; y--) {
                    m.m_122178_(x, y, z);
                    // Columns are scanned 29 layers down from y0 - 1; positions whose state passes
                    // m_60795_ are skipped.
                    if (l.m_8055_(m).m_60795_()) continue;
                    // A block is exposed when one of its four horizontal neighbours or the one
                    // below passes m_60795_; the block above is not checked, so the top of the
                    // surface is not seeded from here.
                    boolean exposed = false;
                    for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.DOWN})
                        if (l.m_8055_(m.m_121945_(d)).m_60795_()) { exposed = true; break; }
                    if (!exposed) continue;
                    double q = rnd.nextDouble();
                    // Each exposed block rolls once: q < 0.06 becomes iron ore and 0.06 ≤ q <
                    // 0.085 emerald ore, about 6 % and 2.5 %.
                    if (q < 0.06) set(l, m.m_7949_(), ironOre);
                    else if (q < 0.085) set(l, m.m_7949_(), emOre);
                }
        // — col dégagé au niveau ys —
        int fu = 6;
        // The pass floor height is the surface at u = fu - 2 on the axis, falling back to y0 if
        // that column is empty.
        int ys = topAt(l, i, fu - 2, 0, y0);
        // Clears a 5 × 13 pass just inside the portal: five blocks of air above ys, three
        // deepslate layers down to ys - 2, and a random floor at ys. Cells outside R - 0.5 from
        // the center are skipped.
        for (int u = 1; u <= 5; u++) for (int v = -6; v <= 6; v++) {
            BlockPos p = i.local(u, 0, v);
            if (Math.hypot(p.m_123341_() - i.cx, p.m_123343_() - i.cz) > R - 0.5) continue;
            for (int y = ys + 1; y < ys + 6; y++) set(l, new BlockPos(p.m_123341_(), y, p.m_123343_()), Blocks.f_50016_.m_49966_());
            for (int y = ys; y > ys - 3; y--) set(l, new BlockPos(p.m_123341_(), y, p.m_123343_()), deep);
            double q = rnd.nextDouble(); // sol du col : gravier / pavés / tuf
            set(l, new BlockPos(p.m_123341_(), ys, p.m_123343_()), q < 0.35 ? gravel : (q < 0.68 ? cobble : tuff));
        }
        // — butte rocheuse derrière le col —
        long sN = seed + 51;
        // The mound behind the pass is highest on the axis and falls off sideways and toward the
        // back. At v = 0, u = fu it reaches about ys + 10; at |v| = 8 taper is about 0.125, so
        // about ys + 1. At u = fu + 7, back = 1/3, which the 0.35 floor lifts.
        for (int u = fu; u <= fu + 7; u++) for (int v = -8; v <= 8; v++) {
            double taper = 1 - Math.pow(Math.abs(v) / 8.5, 2.2), back = 1 - Math.max(0, u - (fu + 4)) / 4.5;
            BlockPos p = i.local(u, 0, v);
            int hh = ys + (int) Math.round(10 * taper * Math.max(0.35, back) + (noise(sN, p.m_123341_(), p.m_123343_(), 3.0) - 0.5) * 2.2);
            if (u == fu && rnd.nextDouble() < 0.3) hh--; // bord avant irrégulier
            // Stone is stacked from the column's current top up to hh, so the mound only adds
            // blocks and never cuts into a higher column.
            int yb = top(l, p);
            if (yb == Integer.MIN_VALUE) continue;
            for (int y = yb + 1; y <= hh; y++) {
                double q = rnd.nextDouble();
                set(l, new BlockPos(p.m_123341_(), y, p.m_123343_()),
                        q < 0.28 ? tuff : (q < 0.42 ? dark : (q < 0.47 ? ironOre : deep)));
            }
            // Only columns that actually grew can get a moss cap.
            if (hh > yb && rnd.nextDouble() < 0.35) set(l, new BlockPos(p.m_123341_(), hh, p.m_123343_()), moss);
        }
        // — entrée dégagée dans la butte —
        for (int u = fu; u <= fu + 3; u++) for (int v = -2; v <= 2; v++) {
            BlockPos p = i.local(u, 0, v);
            for (int y = ys + 1; y < ys + 5; y++) set(l, new BlockPos(p.m_123341_(), y, p.m_123343_()), Blocks.f_50016_.m_49966_());
            set(l, new BlockPos(p.m_123341_(), ys, p.m_123343_()), rnd.nextDouble() < 0.4 ? gravel : cobble);
        }
        // The back wall of the entrance, four blocks high, is filled with a single block type.
        for (int v = -2; v <= 2; v++) { // fond de l'entrée
            BlockPos p = i.local(fu + 4, 0, v);
            for (int y = ys + 1; y < ys + 5; y++) set(l, new BlockPos(p.m_123341_(), y, p.m_123343_()), Blocks.f_50505_.m_49966_());
        }
        // — portique : poteaux + poutres —
        boolean vAlongX = Math.abs(i.sz) > Math.abs(i.sx);
        BlockState post = Blocks.f_50000_.m_49966_(),
                beam = Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_,
                        vAlongX ? Direction.Axis.X : Direction.Axis.Z);
        // Two five-high posts at v = ±3 carry a 9-wide beam at ys + 6 and a 5-wide beam below it
        // at ys + 5.
        for (int v : new int[]{-3, 3}) {
            BlockPos p = i.local(fu, 0, v);
            for (int y = ys + 1; y < ys + 6; y++) set(l, new BlockPos(p.m_123341_(), y, p.m_123343_()), post);
        }
        for (int v = -4; v <= 4; v++) set(l, i.local(fu, 0, v).m_6630_(ys + 6), beam);
        for (int v = -2; v <= 2; v++) set(l, i.local(fu, 0, v).m_6630_(ys + 5), beam);
        for (int v : new int[]{-2, 2}) set(l, i.local(fu, 0, v).m_6630_(ys + 4), Blocks.f_50741_.m_49966_());
        for (int v : new int[]{-4, 4}) { // colonnes latérales devant le portique
            BlockPos p = i.local(fu - 1, 0, v);
            set(l, p.m_6630_(ys + 1), Blocks.f_50479_.m_49966_());
            set(l, p.m_6630_(ys + 2), Blocks.f_50479_.m_49966_());
            set(l, p.m_6630_(ys + 3), Blocks.f_50681_.m_49966_());
        }
        // — voie le long de l'axe (v=0), posée sur le sol —
        RailShape along = vAlongX ? RailShape.NORTH_SOUTH : RailShape.EAST_WEST;
        BlockState rail = Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, along);
        // The track runs from u = fu + 3 back through the islet to u = -(R - 2) on the seal side.
        for (int u = fu + 3; u >= -(R - 2); u--) {
            BlockPos p = i.local(u, 0, 0);
            // au niveau ys près du col (fu-5..fu+3), sinon sur le sommet de la colonne
            int y = (u >= fu - 5 && u <= fu + 3) ? ys : top(l, p);
            if (y == Integer.MIN_VALUE) continue;
            BlockPos at = new BlockPos(p.m_123341_(), y + 1, p.m_123343_());
            // A rail is placed only where the target block passes m_60795_ and the block under it
            // fails it, so the main line never floats or replaces terrain.
            if (l.m_8055_(at).m_60795_() && !l.m_8055_(at.m_7495_()).m_60795_()) // repose sur du solide
                set(l, at, rail);
        }
        // Épi de voie pour le chariot garé (v=3).
        for (int u = fu - 4; u <= fu - 2; u++)
            set(l, i.local(u, 0, 3).m_6630_(ys + 1), rail);
        // — chariot-coffre garé sur l'épi —
        BlockPos cart = i.local(fu - 3, 0, 3);
        // The cart is parked on the middle spur rail, with yaw 0 or 90 so it lines up with the
        // spur.
        MinecartChest mc = EntityType.f_20470_.m_20615_(l);
        if (mc != null) {
            mc.m_7678_(cart.m_123341_() + .5, ys + 1.1, cart.m_123343_() + .5, vAlongX ? 0 : 90, 0);
            mc.m_20331_(true); // invulnérable
            l.m_7967_(mc);
        }
        // — décor du quai —
        BlockState[] decoSt = {Blocks.f_50618_.m_49966_(), Blocks.f_50741_.m_49966_(),
                Blocks.f_152598_.m_49966_(), Blocks.f_50264_.m_49966_(), Blocks.f_50652_.m_49966_()};
        int[][] deco = {{fu - 2, -5, 0}, {fu - 3, -5, 0}, {fu - 2, -4, 1}, {fu - 4, 5, 2}, {fu - 3, 5, 3}, {fu - 4, 4, 4}};
        for (int[] d : deco) {
            BlockPos p = i.local(d[0], 0, d[1]);
            int y = Math.max(ys, top(l, p));
            set(l, new BlockPos(p.m_123341_(), y + 1, p.m_123343_()), decoSt[Math.min(decoSt.length - 1, d[2])]);
        }
        BlockPos br = i.local(fu - 2, 0, -5); // caisse empilée
        set(l, new BlockPos(br.m_123341_(), ys + 2, br.m_123343_()), Blocks.f_50618_.m_49966_());
        // — gisement d'améthyste dans un coin de l'îlot —
        for (int u = -9; u <= -3; u++) for (int v = -17; v <= -11; v++) {
            if (Math.hypot(u + 6, v + 14) > 2.6) continue;
            BlockPos p = i.local(u, 0, v);
            if (Math.hypot(p.m_123341_() - i.cx, p.m_123343_() - i.cz) > R - 1) continue;
            int y = top(l, p);
            if (y == Integer.MIN_VALUE) continue;
            set(l, new BlockPos(p.m_123341_(), y, p.m_123343_()),
                    rnd.nextBoolean() ? Blocks.f_152490_.m_49966_() : Blocks.f_152491_.m_49966_());
            if (rnd.nextDouble() < 0.4)
                set(l, new BlockPos(p.m_123341_(), y + 1, p.m_123343_()), Blocks.f_152492_.m_49966_()); // amas
        }

        // — emplacements des filons —
        i.slots.clear();
        // Eight fixed slots: four iron, two emerald, one amethyst, one essence. Their list order
        // is also the index order of the saved "veins" array, so reordering them scrambles
        // restored vein states.
        int[][] pos = {{-8, -8}, {-3, 9}, {-12, -4}, {1, 5}}; // filons de fer sur l'îlot
        for (int[] p : pos) i.slots.add(new Slot("iron", p[0], p[1]));
        i.slots.add(new Slot("emerald", -11, 6));
        i.slots.add(new Slot("emerald", -2, -11));
        i.slots.add(new Slot("amethyst", -6, -14)); // au milieu du gisement d'améthyste
        i.slots.add(new Slot("essence", -7, 12));
    }

    private static int topAt(ServerLevel l, Islet i, double u, double v, int def) {
        // Like top, but returns def instead of the empty-column sentinel.
        int y = top(l, i.local(u, 0, v));
        return y == Integer.MIN_VALUE ? def : y;
    }

    /* ---------------- Machinerie mine ---------------- */

    private static void spawnDeposit(ServerLevel l, Islet i, Slot s) {
        // Does nothing while the slot's current entity is a GisementEntity passing m_6084_, so
        // repeated calls from onSiegeStart and onCalm do not double a vein.
        if (s.entity != null && l.m_8791_(s.entity) instanceof GisementEntity old && old.m_6084_()) return;
        BlockPos p = i.local(s.u, 0, s.v);
        int y = top(l, p);
        // A slot over an empty column gets no deposit, and its alive flag stays as it was.
        if (y == Integer.MIN_VALUE) return;
        GisementEntity g = ModEntities.GISEMENT.get().m_20615_(l);
        if (g == null) return;
        ChaosEvent ev = new ChaosEvent();
        List<ChaosEvent.Drop> drops = new ArrayList<>(), hitDrops = new ArrayList<>();
        String csv; int tier; int hits; int size;
        // Sets ore blocks, tier, hit count, size and drops per vein type; any type not listed,
        // iron included, takes the default iron setup. Essence has size 0 and no drops here.
        switch (s.type) {
            case "emerald": csv = "minecraft:emerald_ore,minecraft:deepslate_emerald_ore,minecraft:deepslate";
                tier = 2; hits = 10; size = 1; drops.add(drop("minecraft:emerald", 3, 6, 100)); break;
            case "essence": csv = "minecraft:prismarine_bricks,minecraft:sea_lantern,minecraft:prismarine";
                tier = 2; hits = 12; size = 0; break;
            case "amethyst": csv = "minecraft:amethyst_block,minecraft:budding_amethyst,minecraft:amethyst_cluster";
                tier = 1; hits = 8; size = 1; drops.add(drop("minecraft:amethyst_shard", 4, 8, 100));
                hitDrops.add(drop("minecraft:amethyst_shard", 1, 1, 25)); break;
            default: csv = "minecraft:iron_ore,minecraft:deepslate_iron_ore,minecraft:raw_iron_block";
                tier = 1; hits = 8; size = 1; drops.add(drop("minecraft:raw_iron", 3, 6, 100)); break;
        }
        ev.drops = drops; ev.hitDrops = hitDrops;
        g.setTree(false); g.setStyle(0); g.setSize(size);
        g.m_7678_(p.m_123341_() + .5, y + 1, p.m_123343_() + .5, RNG.nextFloat() * 360f, 0);
        g.setup(csv, tier);
        // Health is the type's hit count times the size multiplier, rounded and at least 1; both
        // the attribute base and the current health are set to it.
        int hp = (int) Math.max(1, Math.round(hits * GisementEntity.HIT_MULT[size]));
        AttributeInstance attr = g.m_21051_(Attributes.f_22276_);
        if (attr != null) attr.m_22100_(hp);
        g.m_21153_(hp);
        g.m_20340_(true);
        // Marque persistée avec l'entité.
        g.getPersistentData().m_128379_("ws_revenant", true);
        // If the level refuses the entity, the slot keeps its old UUID and flags.
        if (!l.m_7967_(g)) return;
        s.entity = g.m_20148_();
        s.alive = true;
        // Registered with its ChaosEvent drops, the localized vein name and the loot multiplier
        // for its size.
        GisementManager.registerPermanent(g, ev, WSLang.t("rift.mine.vein." + s.type), GisementEntity.LOOT_MULT[size]);
        l.m_8767_(ParticleTypes.f_175829_, g.m_20185_(), g.m_20186_() + 1, g.m_20189_(), 20, .5, .6, .5, .1);
    }

    /**
     * Builds one drop entry with the item id, a quantity range and a chance exactly as given.
     */
    private static ChaosEvent.Drop drop(String item, int min, int max, double chance) {
        ChaosEvent.Drop d = new ChaosEvent.Drop();
        d.item = item; d.minQty = min; d.maxQty = max; d.chance = chance;
        return d;
    }

    /**
     * Removes the previous guards before spawning new ones, so each siege start and each siege
     * calm replaces the set.
     */
    private static void spawnGuards(ServerLevel l, Islet i) {
        HordeConfigMultiData.RiftSettings s = rs();
        for (UUID id : i.guards) { Entity e = l.m_8791_(id); if (e != null) e.m_146870_(); }
        i.guards.clear();
        if (!s.mineGuards || s.mineGuardMobs == null || s.mineGuardMobs.isEmpty()) return;
        // Guards per point are clamped to 0..6; per 0 or 1 gives exactly that many per point,
        // otherwise 1..per. The count is then scaled by the difficulty multiplier and rounded, so
        // 3 × 1.5 = 4.5 becomes 5.
        int per = Math.max(0, Math.min(6, s.mineGuardsPerPoint));
        int[][] pts = {{-9, -2}, {-4, 10}, {-5, -9}, {2, 3}, {0, 0}}; // sur l'îlot de mine
        int n = 0;
        for (int[] pt : pts) {
            int k = per <= 1 ? per : 1 + RNG.nextInt(per);
            k = (int) Math.round(k * HordeDifficulty.countMultiplier());
            for (int j = 0; j < k; j++) {
                // Each guard picks a random id from the config list; ids missing from the entity
                // registry are skipped and non-Mob entities are discarded.
                ResourceLocation id = ResourceLocation.m_135820_(s.mineGuardMobs.get(RNG.nextInt(s.mineGuardMobs.size())));
                if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) continue;
                Entity e = ForgeRegistries.ENTITY_TYPES.getValue(id).m_20615_(l);
                if (!(e instanceof Mob mob)) { if (e != null) e.m_146870_(); continue; }
                // Spawn spots are jittered by ±1 block around each of the five fixed points.
                BlockPos p = i.local(pt[0] + RNG.nextInt(3) - 1, 0, pt[1] + RNG.nextInt(3) - 1);
                int y = top(l, p);
                if (y == Integer.MIN_VALUE) { e.m_146870_(); continue; }
                mob.m_7678_(p.m_123341_() + .5, y + 1, p.m_123343_() + .5, RNG.nextFloat() * 360f, 0);
                mob.m_6518_(l, l.m_6436_(p), MobSpawnType.EVENT, null, null);
                HordeDifficulty.applyToUnit(mob);
                mob.m_20049_(GUARD_TAG);
                mob.m_21530_();
                mob.m_21446_(i.local(0, y, 0), i.r); // restreint au rayon de l'îlot
                // Only guards the level accepts are tracked and counted; the announcement needs at
                // least one.
                if (l.m_7967_(mob)) { i.guards.add(mob.m_20148_()); n++; }
            }
        }
        if (n > 0) EventFeedPacket.toAll(l.m_7654_(),
                Component.m_237113_(WSLang.t("rift.mine.guards")), "minecraft:iron_sword", 0xFFFF6A6A, false);
    }

    /**
     * Shared tag for mine guards, altar raiders and bridge breakers.
     */
    private static final String GUARD_TAG = "ws_islet_guard";

    /* ====================================================================
     *  AUTEL : sol dallé, socle, 4 piliers à cristaux et cristal central,
     *  cercle de capture.
     * ==================================================================== */

    private static final BlockState CRYS_OFF = Blocks.f_152498_.m_49966_();
    private static final BlockState CRYS_ON = Blocks.f_220861_.m_49966_();
    private static final int BEAM_FROM = 12, BEAM_TO = 44; // hauteurs (relatives au centre) du conduit à effacer
    /**
     * Radius of the capture circle; onRightClick uses its own literal 5.5 for the altar click
     * area, so the two are set separately.
     */
    private static final double RING = 5.5; // rayon du cercle de capture

    /**
     * The altar surface is flat at y0 + 1, and i.top records it; the capture box, raider spawning
     * and the altar sounds all use i.top.
     */
    private static void buildAltar(ServerLevel l, Islet i, Random rnd) {
        int y0 = RiftManager.CENTER.m_123342_();
        int R = i.r;
        i.top = y0 + 1;
        long sA = seed + 61, sB = seed + 73;
        BlockState deep = Blocks.f_152550_.m_49966_(), tuff = Blocks.f_152496_.m_49966_(),
                moss = Blocks.f_152544_.m_49966_(), polished = Blocks.f_152555_.m_49966_(),
                tiles = Blocks.f_152559_.m_49966_(), dark = Blocks.f_152551_.m_49966_();
        // — croûte plate (damier au centre) + dessous rocheux —
        for (int x = i.cx - R - 3; x <= i.cx + R + 3; x++)
            for (int z = i.cz - R - 3; z <= i.cz + R + 3; z++) {
                double ox = x + 0.5 - (i.cx + 0.5), oz = z + 0.5 - (i.cz + 0.5);
                double r0 = Math.hypot(ox, oz);
                double rr = r0 + (noise(sA, x, z, 6.0) - 0.5) * 2.4;
                if (rr > R) continue;
                double nB = noise(sB, x, z, 3.0), nA = noise(sA, x, z, 6.0);
                // Within 9 blocks of the center the floor is a checkerboard by parity of x + z;
                // farther out, noise picks tuff, moss or deepslate.
                BlockState top = r0 <= 9 ? (Math.floorMod(x + z, 2) == 0 ? tiles : polished)
                        : (nB > 0.6 ? tuff : (nA < 0.3 ? moss : deep));
                set(l, new BlockPos(x, y0 + 1, z), top);
                set(l, new BlockPos(x, y0, z), deep);
                // Underside depth runs from about 18 at the center to 3 at the rim, and 7 % of
                // columns get 3..7 extra blocks.
                int dep = (int) (3 + 15 * Math.pow(1 - rr / R, 0.9) + (nB - 0.5) * 6);
                if (rnd.nextDouble() < 0.07) dep += 3 + rnd.nextInt(5);
                for (int y = -1; y > -dep; y--) set(l, new BlockPos(x, y0 + y, z), rnd.nextDouble() > 0.25 ? deep : dark);
            }
        // — allée dallée côté sceau —
        path(l, i, 3, R, y0 + 1, Blocks.f_152555_.m_49966_());
        // — anneau lumineux de rayon 5 au sol —
        for (int aa = 0; aa < 360; aa += 3) {
            int x = (int) Math.round(i.cx + 5.0 * Math.cos(Math.toRadians(aa)));
            int z = (int) Math.round(i.cz + 5.0 * Math.sin(Math.toRadians(aa)));
            set(l, new BlockPos(x, y0 + 1, z), Blocks.f_220861_.m_49966_());
        }

        // — socle 5×5, bloc 3×3 et coins —
        BlockState step = Blocks.f_152555_.m_49966_(), altar = Blocks.f_50735_.m_49966_();
        // A 5 × 5 step at y0 + 2 under a 3 × 3 block at y0 + 3; gold sits on the four step corners
        // at ±2, beside the 3 × 3 block.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            set(l, new BlockPos(i.cx + dx, y0 + 2, i.cz + dz), step);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            set(l, new BlockPos(i.cx + dx, y0 + 3, i.cz + dz), altar);
        BlockState gold = Blocks.f_50074_.m_49966_();
        for (int[] c : new int[][]{{-2, -2}, {-2, 2}, {2, -2}, {2, 2}})
            set(l, new BlockPos(i.cx + c[0], y0 + 3, i.cz + c[1]), gold);
        set(l, new BlockPos(i.cx, y0 + 4, i.cz), Blocks.f_50737_.m_49966_());
        set(l, new BlockPos(i.cx, y0 + 5, i.cz), Blocks.f_50706_.m_49966_());

        // — emplacements du cristal central —
        i.crystal.clear();
        // Offsets {x, y above y0, z} of the central crystal spots: a column from 7 to 10 with a
        // cross at heights 8 and 9; they are only cleared to air, because the crystals are
        // displays.
        int[][] cr = {{0, 7, 0}, {0, 8, 0}, {0, 9, 0}, {0, 10, 0}, {1, 8, 0}, {-1, 8, 0}, {0, 8, 1}, {0, 8, -1},
                {1, 9, 0}, {-1, 9, 0}, {0, 9, 1}, {0, 9, -1}};
        for (int[] c : cr) i.crystal.add(new BlockPos(i.cx + c[0], y0 + c[1], i.cz + c[2]));

        // — 4 piliers (N, E, S, O), coiffés d'un emplacement de cristal —
        i.pillarTops.clear();
        BlockState pillar = Blocks.f_50735_.m_49966_();
        // Pillars at distance 8 in the order N, E, S, W; that order is the pillarLit index and
        // decides which pillar lights first.
        for (int[] c : new int[][]{{0, -8}, {8, 0}, {0, 8}, {-8, 0}}) {
            int x = i.cx + c[0], z = i.cz + c[1];
            for (int y = y0 + 2; y <= y0 + 6; y++) set(l, new BlockPos(x, y, z), pillar);
            set(l, new BlockPos(x, y0 + 7, z), Blocks.f_50706_.m_49966_());
            // The crystal spot is one block above each pillar's top block, which sits at y0 + 7.
            i.pillarTops.add(new BlockPos(x, y0 + 8, z));
        }

        // — emplacements vidés : les cristaux sont des displays —
        for (BlockPos p : i.crystal) set(l, p, Blocks.f_50016_.m_49966_());
        for (BlockPos p : i.pillarTops) set(l, p, Blocks.f_50016_.m_49966_());
        // Resets capture state; beamOn is true so the first altarVisual clears any old beam column
        // once.
        i.captured = false; i.bonus = null; i.progress = 0; i.lit = -1; i.beamOn = true;
        altarVisual(l, i); // 0 pilier allumé, cristaux éteints
    }

    /** Met à jour les piliers allumés selon la progression, l'état des
     *  cristaux, et efface une fois l'ancien conduit. */
    private static void altarVisual(ServerLevel l, Islet i) {
        // Lit pillars follow progress in quarters, rounded down while capturing and up once
        // captured, with a 1e-4 tolerance. Uncaptured 0.5 → floor(2.0001) = 2; uncaptured 0.3 → 1;
        // captured and being retaken at 0.3 → ceil(1.1999) = 2, so pillars go dark only at full
        // quarters.
        int n = i.captured ? (int) Math.ceil(i.progress * 4 - 1e-4) : (int) Math.floor(i.progress * 4 + 1e-4);
        n = Math.max(0, Math.min(4, n));
        if (n != i.lit) {
            for (int k = 0; k < i.pillarTops.size() && k < 4; k++) i.pillarLit[k] = k < n;
            // A pillar sound plays only when the count rises after the first update, with pitch
            // 0.7 + 0.15 n, e.g. 1.15 for the third pillar.
            if (i.lit >= 0 && n > i.lit) { // un pilier de plus : son
                l.m_5594_(null, i.pillarTops.get(Math.min(3, n - 1)), SoundEvents.f_144243_, SoundSource.BLOCKS, 2.5f, 0.7f + 0.15f * n);
            }
            i.lit = n;
        }
        boolean on = i.captured;
        i.mainLit = on;
        // State-only pass: recreates any missing display and updates lit states without moving
        // anything.
        crystals(l, i, l.m_46467_(), true);
        // Clears the old beam once per build: only blocks of that single type in the islet's
        // center column from 12 to 44 above the rift center are removed, then beamOn stays false.
        if (i.beamOn) {
            // L'ancien conduit s'efface une fois.
            for (int y = BEAM_FROM; y <= BEAM_TO; y++) {
                BlockPos p = new BlockPos(i.cx, RiftManager.CENTER.m_123342_() + y, i.cz);
                if (l.m_8055_(p).m_60713_(Blocks.f_50489_)) l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
            i.beamOn = false;
        }
    }

    /** État du bloc cristal (allumé ou non) affiché par les displays. */
    private static BlockState crystal(boolean lit) {
        // Altar crystal block with its LIT property set; all crystal displays show this state.
        return ModBlocks.ALTAR_CRYSTAL.get().m_49966_().m_61124_(AltarCrystalBlock.LIT, lit);
    }

    /** Display de cristal vivant (ou null si absent/mort). */
    private static Display.BlockDisplay display(ServerLevel l, UUID id) {
        // Returns null for a null id, an unknown entity, an entity that is not a block display, or
        // one failing m_6084_; callers treat null as "respawn or skip".
        return id != null && l.m_8791_(id) instanceof Display.BlockDisplay d && d.m_6084_() ? d : null;
    }

    /** Spawn d'un display-cristal centré. */
    private static Display.BlockDisplay spawnCrystal(ServerLevel l, double x, double y, double z, float s, boolean lit) {
        // Spawns at scale s with identity rotation, then copies the display's data into a tag,
        // sets view_range to 6 and feeds the tag back before applying the lit state.
        Display.BlockDisplay d = IceFx.spawn(l, x, y, z, crystal(lit), new Quaternionf(), s, s, s, 0f);
        if (d == null) return null;
        CompoundTag t = d.m_20240_(new CompoundTag());
        t.m_128350_("view_range", 6f); // portée d'affichage
        d.m_20258_(t);
        setLit(d, lit);
        return d;
    }

    /** Bascule un display sur l'état allumé/éteint : bloc affiché et luminosité. */
    private static void setLit(Display.BlockDisplay d, boolean lit) {
        // Rewrites block_state and brightness in the display's data: lit shows sky 15 and block
        // 15, unlit shows sky 7 and block 0.
        CompoundTag t = d.m_20240_(new CompoundTag());
        t.m_128365_("block_state", NbtUtils.m_129202_(crystal(lit)));
        CompoundTag light = new CompoundTag();
        light.m_128405_("sky", lit ? 15 : 7);
        light.m_128405_("block", lit ? 15 : 0);
        t.m_128365_("brightness", light);
        d.m_20258_(t);
    }

    /** Oriente un display (rotation Y), centré en XZ, décalé de (ox, lift, oz),
     *  avec interpolation sur {@code dur} ticks. */
    private static void spin(Display.BlockDisplay d, float angleDeg, float s, float ox, float lift, float oz, int dur) {
        // The translation (-s/2, 0, -s/2) is rotated with the block so the model spins around its
        // own vertical center line; then (ox, lift, oz) is added. With s = 3 at angle 0 the
        // translation is (-1.5, lift, -1.5).
        Quaternionf q = new Quaternionf().rotationY((float) Math.toRadians(angleDeg));
        Vector3f tr = q.transform(new Vector3f(-s / 2, 0, -s / 2)).add(ox, lift, oz);
        CompoundTag tag = d.m_20240_(new CompoundTag());
        CompoundTag tf = new CompoundTag();
        tf.m_128365_("translation", floats3(tr.x, tr.y, tr.z));
        ListTag lr = new ListTag();
        for (float f : new float[]{q.x, q.y, q.z, q.w}) lr.add(FloatTag.m_128566_(f));
        tf.m_128365_("left_rotation", lr);
        tf.m_128365_("scale", floats3(s, s, s));
        ListTag rr = new ListTag();
        for (float f : new float[]{0, 0, 0, 1}) rr.add(FloatTag.m_128566_(f));
        tf.m_128365_("right_rotation", rr);
        tag.m_128365_("transformation", tf);
        // The new transformation is interpolated over dur ticks starting now, so the 1 Hz updates
        // with dur 20 give continuous motion.
        tag.m_128405_("interpolation_duration", Math.max(0, dur));
        tag.m_128405_("start_interpolation", 0);
        d.m_20258_(tag);
    }

    /**
     * Three-float list in the form the display transformation keys take.
     */
    private static ListTag floats3(float a, float b, float c) {
        ListTag l = new ListTag();
        l.add(FloatTag.m_128566_(a)); l.add(FloatTag.m_128566_(b)); l.add(FloatTag.m_128566_(c));
        return l;
    }

    /** Crée au besoin les displays des cristaux et met à jour leur état ;
     *  hors {@code stateOnly}, les anime (rotation, ondulation, orbite). */
    private static void crystals(ServerLevel l, Islet i, long now, boolean stateOnly) {
        // All crystal motion is computed from absolute game time, so each 1 Hz call continues
        // where the previous one left off.
        double cx = i.cx + 0.5, cz = i.cz + 0.5, cy = RiftManager.CENTER.m_123342_() + 7.0;
        float t = now; // temps d'animation
        // — cristal central —
        Display.BlockDisplay m = display(l, i.crystalMain);
        if (m == null) {
            // A missing main crystal is spawned with the current lit state; an existing one is
            // only restyled in state-only passes.
            m = spawnCrystal(l, cx, cy, cz, 3f, i.mainLit);
            if (m != null) i.crystalMain = m.m_20148_();
        } else if (stateOnly) setLit(m, i.mainLit);
        // Turns 1.2° per tick and bobs ±0.15 blocks; at t = 100 the angle is 120° and the lift is
        // 0.15 × sin(5).
        if (m != null && !stateOnly) spin(m, t * 1.2f, 3f, 0, Mth.m_14031_(t * 0.05f) * 0.15f, 0, 20);
        // — cristaux des piliers —
        for (int k = 0; k < 4 && k < i.pillarTops.size(); k++) {
            BlockPos p = i.pillarTops.get(k);
            Display.BlockDisplay d = display(l, i.crystalPillar[k]);
            if (d == null) {
                d = spawnCrystal(l, p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 1f, i.pillarLit[k]);
                if (d != null) i.crystalPillar[k] = d.m_20148_();
            } else if (stateOnly) setLit(d, i.pillarLit[k]);
            // Lit pillar crystals turn at 2.4° per tick, unlit ones at 0.6°, each offset by 30°
            // per pillar and bobbing ±0.08.
            if (d != null && !stateOnly) spin(d, t * (i.pillarLit[k] ? 2.4f : 0.6f) + k * 30f, 1f, 0, Mth.m_14031_(t * 0.07f + k) * 0.08f, 0, 20);
        }
        // — éclats en orbite (capturé seulement) —
        if (i.mainLit) {
            // oublie les displays disparus avant d'en recréer
            i.orbit.removeIf(id -> display(l, id) == null);
            while (i.orbit.size() < 4) {
                Display.BlockDisplay d = spawnCrystal(l, cx, cy, cz, 0.7f, true);
                if (d == null) break;
                i.orbit.add(d.m_20148_());
            }
            if (!stateOnly) for (int k = 0; k < i.orbit.size(); k++) {
                Display.BlockDisplay d = display(l, i.orbit.get(k));
                if (d == null) continue;
                // deux rayons alternés, hauteur qui ondule
                double a = Math.toRadians(t * 1.6f + k * 90f);
                float r = 3.2f + (k % 2) * 0.5f;
                spin(d, -t * 2f + k * 40f, 0.7f, (float) Math.cos(a) * r,
                        0.6f + Mth.m_14031_(t * 0.07f + k) * 0.6f, (float) Math.sin(a) * r, 20);
            }
        } else {
            // An uncaptured altar keeps no orbit: any shards are removed and the list emptied.
            for (UUID id : i.orbit) { Display.BlockDisplay d = display(l, id); if (d != null) IceFx.remove(d); }
            i.orbit.clear();
        }
    }

    /** Retire les displays de cristaux de l'autel. */
    private static void removeCrystals(ServerLevel l, Islet i) {
        // Removes the main, pillar and orbit displays; only the orbit list is emptied, and the
        // main and pillar UUID fields keep their values.
        Display.BlockDisplay m = display(l, i.crystalMain);
        if (m != null) IceFx.remove(m);
        for (UUID id : i.crystalPillar) { Display.BlockDisplay d = display(l, id); if (d != null) IceFx.remove(d); }
        for (UUID id : i.orbit) { Display.BlockDisplay d = display(l, id); if (d != null) IceFx.remove(d); }
        i.orbit.clear();
    }

    /** Durée de capture : base (config) ÷ (1 + (présents−1) / 3). */
    private static float captureSeconds(int players) {
        // Clamps the configured time to 5..600 s and divides by 1 + (players - 1) / 3: 60 s with
        // one player, 30 s with four; zero players counts as one.
        float base = Math.max(5, Math.min(600, rs().altarCaptureSeconds));
        return base / (1f + (Math.max(1, players) - 1) / 3f);
    }

    /**
     * Called every 10 ticks, which is why dt is 0.5 s.
     */
    private static void altarTick(ServerLevel l, long now) {
        Islet a = get(Kind.ALTAR);
        if (a == null) return;
        RiftManager.Phase ph = RiftManager.phasePublic();
        boolean siege = ph == RiftManager.Phase.SIEGE;
        // Capture possible en SIÈGE, contre-attaque ou Titan.
        boolean open = siege || ph == RiftManager.Phase.COUNTER || ph == RiftManager.Phase.TITAN;
        double cx = a.cx + 0.5, cz = a.cz + 0.5;
        // Candidates are first picked by a box from top - 1 to top + 7 around the circle, then
        // filtered by horizontal distance ≤ RING.
        AABB box = new AABB(cx - RING, a.top - 1, cz - RING, cx + RING, a.top + 7, cz + RING);
        List<ServerPlayer> in = new ArrayList<>();
        for (ServerPlayer p : l.m_6907_()) {
            // Players failing the m_5833_ check, passing m_6084_ and inside the box are then
            // tested against the circle.
            if (p.m_5833_() || !p.m_6084_() || !box.m_82390_(p.m_20182_())) continue;
            if (Math.hypot(p.m_20185_() - cx, p.m_20189_() - cz) <= RING) in.add(p);
        }
        int mobs = 0;
        // Counts live Enemy mobs in the circle, leaving out GisementEntity so mine deposits never
        // block capture.
        for (var m : l.m_6443_(Mob.class, box, e ->
                e.m_6084_() && e instanceof Enemy && !(e instanceof GisementEntity)))
            if (Math.hypot(m.m_20185_() - cx, m.m_20189_() - cz) <= RING) mobs++;
        float dt = 0.5f; // 10 ticks

        if (open) {
            if (!a.captured) {
                // La capture n'avance qu'avec un joueur et sans ennemi dans le cercle.
                if (!in.isEmpty() && mobs == 0) {
                    // With base 60 s and one player, each altar tick adds 0.5 / 60 ≈ 0.0083,
                    // reaching 1 after 120 calls (60 s). Progress is kept, not reset, when players
                    // leave an uncaptured altar.
                    a.progress = Math.min(1f, a.progress + dt / captureSeconds(in.size()));
                    if (a.progress >= 1f) capture(l, a);
                }
                if (!(a.captured)) {
                    // Players in the circle see "frozen" while any enemy is inside, otherwise the
                    // percentage.
                    for (ServerPlayer p : in) p.m_5661_(Component.m_237113_(mobs > 0
                            ? WSLang.t("rift.altar.frozen")
                            : WSLang.t("rift.altar.capturing", Math.round(a.progress * 100))), true);
                }
            } else if (siege && in.isEmpty() && mobs > 0) {
                // Reprise : ennemis seuls dans le cercle → la progression redescend.
                float ret = Math.max(5, Math.min(600, rs().altarRetakeSeconds));
                // Retake time is clamped to 5..600 s; with 30 s a full altar drains from 1 to 0 in
                // 60 altar ticks.
                a.progress = Math.max(0f, a.progress - dt / ret);
                if (!a.retakeWarned) {
                    a.retakeWarned = true;
                    EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("rift.altar.retaking")),
                            "minecraft:amethyst_shard", 0xFFFF6A6A, true);
                }
                // At zero the capture is lost and the chosen bonus cleared.
                if (a.progress <= 0f) lose(l, a);
            } else if (a.progress < 1f && !in.isEmpty() && mobs == 0) {
                // Maintien : les joueurs remontent une progression entamée.
                a.progress = Math.min(1f, a.progress + dt / captureSeconds(in.size()));
                // Refilling to 1 re-arms the retake announcement for the next attempt.
                if (a.progress >= 1f) a.retakeWarned = false; // reprise repoussée : nouvelle annonce possible
                for (ServerPlayer p : in) p.m_5661_(Component.m_237113_(
                        WSLang.t("rift.altar.capturing", Math.round(a.progress * 100))), true);
            }
        }

        // Runs on every altar tick even when capture is closed, so pillar and crystal states
        // always follow progress.
        altarVisual(l, a);                 // mise à jour de l'affichage (toutes les 0,5 s)
        // altarTick only runs on multiples of 10, so this branch fires on every second call.
        if (now % 20 == 0) crystals(l, a, now, false); // animation des cristaux à 1 Hz
        if (a.captured && now % 20 == 0)
            l.m_8767_(ParticleTypes.f_123810_, cx, a.top + 7.5, cz, 3, 1.2, 1.2, 1.2, 0.01);

        // Choix du bonus proposé à chaque entrée dans le cercle tant qu'aucun n'est pris.
        Set<UUID> nowIn = new HashSet<>();
        for (ServerPlayer p : in) {
            nowIn.add(p.m_20148_());
            if (a.captured && a.bonus == null && !a.inCircle.contains(p.m_20148_())) sendChoice(p);
        }
        a.inCircle.clear();
        a.inCircle.addAll(nowIn);

        // REMPART : soin périodique du monolithe.
        if (siege && a.captured && a.bonus == Bonus.RAMPART && now % 200 == 0 && AltarDefense.isActive()) {
            float pct = Math.max(0, Math.min(20, rs().altarRampartPct)) / 100f;
            AltarDefense.healMonolith(AltarDefense.monolithMaxHp() * pct);
        }
        // Every 20 ticks dead or missing raiders are dropped; a raider with no live target within
        // 24 blocks and more than 2.5 blocks from the center is sent back to a random spot within
        // ±2 of it.
        if (now % 20 == 0 && !a.raiders.isEmpty()) {
            a.raiders.removeIf(id -> !(l.m_8791_(id) instanceof Mob m) || !m.m_6084_());
            // raiders sans cible proche et loin du centre : retour vers l'autel
            for (UUID id : a.raiders) if (l.m_8791_(id) instanceof Mob m &&
                    ((m.m_5448_() == null || !m.m_5448_().m_6084_() || !(m.m_20280_(m.m_5448_()) < 24 * 24))
                            && Math.hypot(m.m_20185_() - cx, m.m_20189_() - cz) > 2.5))
                m.m_21573_().m_26519_(cx + RNG.nextInt(5) - 2, a.top + 1, cz + RNG.nextInt(5) - 2, 1.0);
        }
    }

    /**
     * Each capture clears the bonus, so it must be chosen again.
     */
    private static void capture(ServerLevel l, Islet a) {
        a.captured = true;
        a.bonus = null;
        // Setting progress to exactly 1 before altarVisual lights all four pillars and the main
        // crystal.
        a.progress = 1f;
        a.retakeWarned = false;
        altarVisual(l, a);
        BlockPos at = new BlockPos(a.cx, a.top + 8, a.cz);
        l.m_5594_(null, at, SoundEvents.f_11739_, SoundSource.BLOCKS, 4f, 0.8f);
        l.m_5594_(null, at, SoundEvents.f_276532_, SoundSource.BLOCKS, 4f, 1f);
        l.m_8767_(ParticleTypes.f_123810_, a.cx + 0.5, a.top + 8.5, a.cz + 0.5, 80, 1.5, 1.5, 1.5, 0.15);
        EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("rift.altar.captured")),
                "minecraft:amethyst_cluster", 0xFF6FE08A, true);
        // Lien de chat pour rouvrir le choix.
        MutableComponent link = Component.m_237113_("§d✦ " + WSLang.t("rift.altar.reopen_hint") + " ")
                .m_7220_(Component.m_237113_("§e§l[" + WSLang.t("rift.altar.reopen_btn") + "]")
                        .m_130938_(st -> st.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/torlavel riftaltar"))));
        for (ServerPlayer p : l.m_6907_()) p.m_213846_(link);
        // Choix proposé aux joueurs proches de l'autel.
        double cx = a.cx + 0.5, cz = a.cz + 0.5;
        // The choice opens at once for players failing m_5833_ within RING + 1 horizontally and
        // less than 8 blocks above or below the altar floor.
        for (ServerPlayer p : l.m_6907_())
            if (!p.m_5833_() && Math.hypot(p.m_20185_() - cx, p.m_20189_() - cz) <= RING + 1
                    && Math.abs(p.m_20186_() - a.top) < 8) sendChoice(p);
    }

    private static void lose(ServerLevel l, Islet a) {
        // Kept before clearing so the loss message can name it, or "—" if none was chosen.
        Bonus old = a.bonus;                      // pour l'annonce
        a.captured = false;
        a.bonus = null;
        a.progress = 0;
        a.retakeWarned = false;
        altarVisual(l, a);
        l.m_5594_(null, new BlockPos(a.cx, a.top + 8, a.cz), SoundEvents.f_11738_, SoundSource.BLOCKS, 4f, 0.7f);
        EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("rift.altar.lost",
                old == null ? "—" : old.label())), "minecraft:tinted_glass", 0xFFFF6A6A, true);
    }

    private static void sendChoice(ServerPlayer p) {
        HordeConfigMultiData.RiftSettings s = rs();
        // Sends the choice screen to this player only, with the three configured bonus
        // percentages.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new AltarBonusPackets.Open(s.altarRampartPct, s.altarArsenalPct, s.altarProsperityPct));
    }

    /** Choix du bonus en chat cliquable. */
    private static void sendChoiceChat(ServerPlayer p) {
        MutableComponent line = Component.m_237113_("§d✦ " + WSLang.t("rift.altar.choose") + " ");
        HordeConfigMultiData.RiftSettings s = rs();
        int[] vals = {s.altarRampartPct, s.altarArsenalPct, s.altarProsperityPct};
        for (Bonus b : Bonus.values()) {
            String cmd = "/torlavel riftaltar " + b.ordinal();
            Component tip = Component.m_237113_(WSLang.t("rift.altar.bonus." + b.id + ".desc", vals[b.ordinal()]));
            line.m_7220_(Component.m_237113_("§e§l[" + b.label() + "]  ")
                    .m_130938_(st -> st.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, tip))));
        }
        p.m_213846_(line);
    }

    /** Rouvre le choix de bonus (commande {@code /torlavel riftaltar}) tant qu'aucun
     *  n'est verrouillé ; sinon, message au joueur. */
    public static void reopenChoice(ServerPlayer p) {
        // Answers with the "not captured" or "already chosen" message instead of sending the
        // choice screen.
        Islet a = get(Kind.ALTAR);
        if (a == null || !a.captured) { p.m_5661_(Component.m_237113_(WSLang.t("rift.altar.not_captured")), true); return; }
        if (a.bonus != null) { p.m_5661_(Component.m_237113_(WSLang.t("rift.altar.already", a.bonus.label())), true); return; }
        sendChoice(p);
    }

    /** Verrouille le bonus {@code idx} (ordre {@link Bonus#values()}) ; re-vérifie capture,
     *  non-verrouillé et présence dans la faille. */
    public static void chooseBonus(ServerPlayer p, int idx) {
        // Checks run in order: altar captured, no bonus locked yet, then a valid index and the
        // player being in the rift dimension. The last two fail silently.
        Islet a = get(Kind.ALTAR);
        if (a == null || !a.captured) { p.m_5661_(Component.m_237113_(WSLang.t("rift.altar.not_captured")), true); return; }
        if (a.bonus != null) { p.m_5661_(Component.m_237113_(WSLang.t("rift.altar.already", a.bonus.label())), true); return; }
        if (idx < 0 || idx >= Bonus.values().length || p.m_9236_().m_46472_() != RiftManager.RIFT_DIM) return;
        // The first valid choice locks the bonus for everyone until the altar is lost.
        a.bonus = Bonus.values()[idx];
        if (p.m_9236_() instanceof ServerLevel l) {
            EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("rift.altar.chosen",
                    p.m_7755_().getString(), a.bonus.label())), a.bonus.icon, 0xFF6FE08A, true);
            l.m_5594_(null, new BlockPos(a.cx, a.top + 8, a.cz), SoundEvents.f_11736_, SoundSource.BLOCKS, 4f, 1.2f);
        }
    }

    /** Assaut : coffre de bout de pont, brise-ponts et raid sur l'autel en SIÈGE. */
    public static void onAssault(MinecraftServer server) {
        // The chest assault runs in any phase while islets are active; breakers and the altar raid
        // happen only in SIEGE.
        ServerLevel cl = server.m_129880_(RiftManager.RIFT_DIM);
        if (cl != null && active()) RiftChestIslet.onAssault(cl);
        if (cl != null && active() && RiftManager.phasePublic() == RiftManager.Phase.SIEGE)
            spawnBreakers(cl, server.m_129921_()); // brise-ponts : aléa de SIÈGE
        Islet a = get(Kind.ALTAR);
        if (a == null || RiftManager.phasePublic() != RiftManager.Phase.SIEGE) return;
        ServerLevel l = server.m_129880_(RiftManager.RIFT_DIM);
        HordeConfigMultiData.RiftSettings s = rs();
        if (l == null || s.altarRaidSize <= 0 || s.altarRaidMobs == null || s.altarRaidMobs.isEmpty()) return;
        // Earlier raiders are removed, so raids replace each other instead of piling up.
        clearRaiders(l);
        // At most 24 raiders however large the configured size.
        int total = Math.min(24, s.altarRaidSize);
        int[] vs = {-6, -2, 2, 6}; // décalages latéraux d'arrivée
        for (int k = 0; k < total; k++) {
            ResourceLocation id = ResourceLocation.m_135820_(s.altarRaidMobs.get(RNG.nextInt(s.altarRaidMobs.size())));
            if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) continue;
            Entity e = ForgeRegistries.ENTITY_TYPES.getValue(id).m_20615_(l);
            if (!(e instanceof Mob mob)) { if (e != null) e.m_146870_(); continue; }
            // Apparition au bord extérieur de l'îlot.
            BlockPos p = a.local(a.r - 3, 0, vs[k % 4] + RNG.nextInt(3) - 1);
            int y = top(l, p);
            if (y == Integer.MIN_VALUE) { e.m_146870_(); continue; }
            mob.m_7678_(p.m_123341_() + .5, y + 1, p.m_123343_() + .5, RNG.nextFloat() * 360f, 0);
            mob.m_6518_(l, l.m_6436_(p), MobSpawnType.EVENT, null, null);
            mob.m_20049_(GUARD_TAG);
            mob.m_21530_();
            // Each raider is restricted to 4 blocks around the altar center.
            mob.m_21446_(new BlockPos(a.cx, a.top + 1, a.cz), 4);
            if (l.m_7967_(mob)) {
                a.raiders.add(mob.m_20148_());
                l.m_8767_(ParticleTypes.f_123760_, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(), 30, .4, .8, .4, .3);
            }
        }
        // Announced only when this raid added at least one raider.
        if (!a.raiders.isEmpty()) EventFeedPacket.toAll(server,
                Component.m_237113_(WSLang.t("rift.altar.raid")), "minecraft:iron_sword", 0xFFFF6A6A, true);
    }

    /**
     * Removes every tracked raider that still resolves and empties the list.
     */
    private static void clearRaiders(ServerLevel l) {
        Islet a = get(Kind.ALTAR);
        if (a == null) return;
        for (UUID id : a.raiders) { Entity e = l.m_8791_(id); if (e != null) e.m_146870_(); }
        a.raiders.clear();
    }

    /* ---- Suppléments (autel capturé, bonus verrouillé) ---- */

    private static Bonus activeBonus() {
        // Null unless the altar exists and is captured; a captured altar with no choice yet also
        // gives null.
        Islet a = get(Kind.ALTAR);
        return a != null && a.captured ? a.bonus : null;
    }
    /** ARSENAL : multiplicateur de dégâts (1 hors du bonus). */
    public static float arsenalMul() {
        // The percent is clamped to 0..200, so 50 gives 1.5 and anything above 200 gives 3.
        return activeBonus() == Bonus.ARSENAL ? 1f + Math.max(0, Math.min(200, rs().altarArsenalPct)) / 100f : 1f;
    }
    /** PROSPÉRITÉ : gain multiplié, arrondi probabiliste pour valoir aussi sur
     *  les petits gains. Inchangé hors du bonus. */
    public static int prosper(int n) {
        // Zero, negative gains and gains without PROSPERITY pass through. With n = 3 and 50 %, v =
        // 4.5: the result is 4 or 5 with even odds, averaging 4.5.
        if (n <= 0 || activeBonus() != Bonus.PROSPERITY) return n;
        double v = n * (1 + Math.max(0, Math.min(200, rs().altarProsperityPct)) / 100.0);
        int base = (int) Math.floor(v);
        return base + (RNG.nextDouble() < (v - base) ? 1 : 0);
    }

    /* ====================================================================
     *  MARCHAND : stand couvert, étals, cristal suspendu et marchand du vide.
     * ==================================================================== */

    private static void buildMerchant(ServerLevel l, Islet i, Random rnd) {
        // Flat merchant surface at y0 + 1; i.top records it.
        int y0 = RiftManager.CENTER.m_123342_();
        int R = i.r;
        i.top = y0 + 1;
        long sA = seed + 81, sB = seed + 93;
        // — croûte + dessous rocheux —
        BlockState deep = Blocks.f_152550_.m_49966_(), tuff = Blocks.f_152496_.m_49966_(),
                moss = Blocks.f_152544_.m_49966_(), dark = Blocks.f_152551_.m_49966_();
        for (int x = i.cx - R - 3; x <= i.cx + R + 3; x++)
            for (int z = i.cz - R - 3; z <= i.cz + R + 3; z++) {
                double ox = x + 0.5 - (i.cx + 0.5), oz = z + 0.5 - (i.cz + 0.5);
                double rr = Math.hypot(ox, oz) + (noise(sA, x, z, 6.0) - 0.5) * 2.4;
                if (rr > R) continue;
                double nA = noise(sA, x, z, 6.0), nB = noise(sB, x, z, 3.0);
                BlockState top = nA < 0.32 ? moss : (nB > 0.62 ? tuff : deep);
                set(l, new BlockPos(x, y0 + 1, z), top);
                set(l, new BlockPos(x, y0, z), deep);
                // Underside depth runs from about 16 at the center to 3 at the rim, and 8 % of
                // columns get 3..6 extra blocks.
                int dep = (int) (3 + 13 * Math.pow(1 - rr / R, 0.9) + (nB - 0.5) * 5);
                if (rnd.nextDouble() < 0.08) dep += 3 + rnd.nextInt(4);
                for (int y = -1; y > -dep; y--)
                    set(l, new BlockPos(x, y0 + y, z), rnd.nextDouble() > 0.25 ? deep : dark);
            }
        // — repère local du stand (x inversé le long de l'axe) —
        BiFunction<Integer, Integer, BlockPos> at = (lx, lz) ->
                i.local(-lx, 0, lz);
        // Each call takes {lx, height above y0, lz, state}.
        Consumer<Object[]> put = o -> {
            BlockPos c = at.apply((int) o[0], (int) o[2]);
            set(l, new BlockPos(c.m_123341_(), y0 + (int) o[1], c.m_123343_()), (BlockState) o[3]);
        };
        BlockState carpet = Blocks.f_50104_.m_49966_(), carpetD = Blocks.f_50109_.m_49966_(),
                canvas = Blocks.f_50104_.m_49966_(), canvasD = Blocks.f_50096_.m_49966_(),
                post = Blocks.f_50004_.m_49966_(), plank = Blocks.f_50745_.m_49966_(),
                cluster = Blocks.f_152492_.m_49966_(), chest = Blocks.f_50618_.m_49966_(),
                essence = Blocks.f_50386_.m_49966_(), gold = Blocks.f_50074_.m_49966_(),
                amethyst = Blocks.f_152490_.m_49966_(), lamp = Blocks.f_220861_.m_49966_();
        // plancher en damier devant le stand
        for (int px = 0; px < 6; px++) for (int pz = -2; pz <= 2; pz++)
            put.accept(new Object[]{px, 1, pz, Math.floorMod(px + pz, 2) == 1 ? carpet : carpetD});
        // montants + toit de toile
        int sx0 = -6, sx1 = -2, sz0 = -3, sz1 = 3;
        // Four corner posts from y0 + 2 to y0 + 6.
        for (int[] c : new int[][]{{sx0, sz0}, {sx0, sz1}, {sx1, sz0}, {sx1, sz1}})
            for (int y = 2; y <= 6; y++) put.accept(new Object[]{c[0], y, c[1], post});
        // The canvas roof sits at height 8 except over its two front columns (lx -3 and -2), which
        // drop to 7; a striped band hangs at height 6 one column in front.
        for (int pz = sz0 - 1; pz <= sz1 + 1; pz++) {
            for (int px = sx0 - 1; px <= sx1; px++)
                put.accept(new Object[]{px, px >= sx1 - 1 ? 7 : 8, pz, Math.floorMod(pz, 2) == 0 ? canvas : canvasD});
            // bandeau au bord avant du toit (y=6)
            put.accept(new Object[]{sx1 + 1, 6, pz, Math.floorMod(pz, 2) == 1 ? canvasD : canvas});
        }
        // étagères du fond du stand
        for (int pz = sz0 + 1; pz < sz1; pz++) {
            put.accept(new Object[]{sx0, 2, pz, plank});
            put.accept(new Object[]{sx0, 4, pz, plank});
            put.accept(new Object[]{sx0, 3, pz, Math.floorMod(pz, 2) == 1 ? cluster : chest});
            put.accept(new Object[]{sx0, 5, pz, pz == 0 ? essence : gold});
        }
        // — le marchand, à l'avant du stand —
        BlockPos m = at.apply(sx1 + 1, 0);
        // Yaw from the islet's cardinal axis: a north islet (sx 0, sz -1) gives 0°, a west or
        // northwest one (sx -1) gives -90°.
        float facing = (float) Math.toDegrees(Math.atan2(i.sx, -i.sz));
        // The merchant stands one block above the surface, just in front of the stand at lx = -1.
        VoidMerchant.place(new BlockPos(m.m_123341_(), y0 + 2, m.m_123343_()), facing);
        // — comptoir —
        int cxp = sx1 + 3;
        for (int pz = -2; pz <= 2; pz++) put.accept(new Object[]{cxp, 2, pz, plank});
        put.accept(new Object[]{cxp, 3, -2, cluster});
        put.accept(new Object[]{cxp, 3, -1, gold});
        put.accept(new Object[]{cxp, 3, 1, chest});
        put.accept(new Object[]{cxp, 3, 2, essence});
        // — cristal suspendu au-dessus du stand —
        for (int[] c : new int[][]{{0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}})
            put.accept(new Object[]{-4 + c[0], 11 + c[1], c[2], amethyst});
        put.accept(new Object[]{-4, 12, 0, lamp});
        put.accept(new Object[]{-4, 10, 0, lamp});
        put.accept(new Object[]{-4, 13, 0, amethyst});
        // décor autour du comptoir
        for (int[] c : new int[][]{{cxp + 1, -4, 0}, {cxp + 2, -4, 1}, {cxp + 1, -5, 0},
                {cxp + 1, 4, 0}, {cxp + 2, 5, 2}})
            put.accept(new Object[]{c[0], 2, c[1], c[2] == 1 ? plank : (c[2] == 2 ? amethyst : chest)});
        // lanternes flottantes
        for (int[] c : new int[][]{{3, -6, 5}, {-2, -7, 6}, {6, 5, 4}, {-6, 6, 6}, {1, 7, 5}, {-8, 0, 7}})
            put.accept(new Object[]{c[0], c[2], c[1], lamp});
        // allée dallée côté sceau (3 blocs de large)
        path(l, i, 5, R, y0 + 1, Blocks.f_152555_.m_49966_());
    }

    /* ---- Trousse de réparation ---- */

    /** Trousse-Pont : répare un segment effondré dont un bloc est à 8 blocs ou moins. */
    public static boolean kitRepair(ServerPlayer p) {
        // Repairs the first collapsed segment that has a planned block within 8 blocks; any
        // failure shows the same "none" message and returns false.
        if (active() && p.m_9236_().m_46472_() == RiftManager.RIFT_DIM) {
            int[] hit = brokenNear(p, 8.0);
            if (hit != null && repairSegment(p.m_284548_(), Kind.values()[hit[0]], hit[1])) {
                p.m_5661_(Component.m_237113_(WSLang.t("rift.bridge.repaired")), true);
                p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11671_, SoundSource.BLOCKS, 0.8f, 1.2f);
                return true;
            }
        }
        p.m_5661_(Component.m_237113_(WSLang.t("item.kit_pont.none")), true);
        return false;
    }

    /* ====================================================================
     *  BRISE-PONTS — aléa de SIÈGE : ils grimpent sous un pont acheté et
     *  rongent ses segments ; renvoyés au calme.
     * ==================================================================== */

    private record Pending(Islet islet, int seg, BlockPos deck, long when) {}
    /**
     * Hatches planned by spawnBreakers or debugBreaker, each with the server tick when it should
     * spawn; breakerTick consumes them and clearBreakers cancels them.
     */
    private static final List<Pending> PENDING = new ArrayList<>(); // éclosions imminentes
    /**
     * UUIDs of live breakers; breakerTick prunes dead ones, and claimBridge adds breakers that
     * pick a bridge on their own.
     */
    private static final List<UUID> BREAKERS = new ArrayList<>();
    /** Poussière violette des éclosions. */
    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.69f, 0.30f, 1f), 1.6f);

    /** Dalle centrale du tablier d'un segment, ou null. */
    private static BlockPos deckCenter(Islet i, int seg) {
        // The middle tile of the segment's deck list, which was built in along-axis order, so it
        // lies near the segment's middle; null when the segment has no axis tiles.
        List<BlockPos> d = i.deck.get(seg);
        return d.isEmpty() ? null : d.get(d.size() / 2);
    }

    /** Prochain segment intact (vers l'îlot d'abord, sinon vers le sceau), ou -1. */
    private static int nextIntact(Islet i, int seg) {
        // Higher indexes lie farther along the bridge toward the islet. With down = {F, F, T, T,
        // F}, from segment 2 it returns 4; from 4 it returns 1; all down gives -1.
        for (int s = seg + 1; s < RiftIslets.SEGMENTS; s++) if (!i.down[s]) return s;
        for (int s = seg - 1; s >= 0; s--) if (!i.down[s]) return s;
        return -1;
    }

    /** Planifie des éclosions sur des segments intacts des ponts achetés,
     *  dans la limite de {@code breakerMax} brise-ponts. */
    private static void spawnBreakers(ServerLevel l, long now) {
        // Does nothing unless breakers are enabled in the config.
        HordeConfigMultiData.RiftSettings s = rs();
        if (!s.breakerEnabled) return;
        BREAKERS.removeIf(id -> !(l.m_8791_(id) instanceof BrisePont b) || !b.m_6084_());
        // Room is the configured maximum minus live breakers and pending hatches; it is shared
        // across islets in ISLETS order, so earlier islets can take all of it.
        int room = Math.max(0, s.breakerMax) - BREAKERS.size() - PENDING.size();
        for (Islet i : ISLETS) {
            if (!i.bought || room <= 0) continue;
            List<Integer> intact = new ArrayList<>();
            for (int k = 0; k < RiftIslets.SEGMENTS; k++) if (!i.down[k] && deckCenter(i, k) != null) intact.add(k);
            if (intact.isEmpty()) continue; // pont entièrement tombé : rien à démolir
            // Draws n in [max(0, min), max(min, per)] and caps it by room; with min 1, per 3 and
            // room 2, n is min(2, 1..3).
            int lo = Math.max(0, s.breakerMin), hi = Math.max(lo, s.breakerPer);
            int n = Math.min(room, lo + RNG.nextInt(hi - lo + 1));
            for (int k = 0; k < n; k++) {
                int seg = intact.get(RNG.nextInt(intact.size()));
                // Hatches are staggered: the first 60 ticks after the assault, then one every 40
                // ticks, each targeting a random intact segment.
                PENDING.add(new Pending(i, seg, deckCenter(i, seg), now + 60 + k * 40L));
                room--;
            }
        }
    }

    /** Départ 5 blocs sous la dalle, à 3,5 blocs d'un côté du pont. */
    private static Vec3 below(Islet i, BlockPos deck) {
        // Starts 5 blocks under the deck tile, offset 3.5 blocks along the perpendicular (-dz,
        // dx); for a north islet that is ±3.5 on x.
        double side = RNG.nextBoolean() ? 3.5 : -3.5;
        return new Vec3(deck.m_123341_() + .5 - i.dz * side, deck.m_123342_() - 5,
                deck.m_123343_() + .5 + i.dx * side);
    }

    /**
     * Runs every tick: pending hatches give particles every 5 ticks and a sound every 15 until
     * their tick arrives.
     */
    private static void breakerTick(ServerLevel l, long now) {
        // — éclosions planifiées : annonce visuelle et sonore, puis apparition sous le pont —
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending pd = it.next();
            BlockPos d = pd.deck();
            if (now % 5 == 0) {
                l.m_8767_(VIOLET, d.m_123341_() + .5, d.m_123342_() - 2, d.m_123343_() + .5, 12, 1.2, 1.5, 1.2, .02);
                l.m_8767_(ParticleTypes.f_123789_, d.m_123341_() + .5, d.m_123342_() - 3, d.m_123343_() + .5,
                        6, 1.0, 1.0, 1.0, .05);
            }
            if (now % 15 == 0) l.m_5594_(null, d, SoundEvents.f_11998_, SoundSource.HOSTILE, 1.2f, 0.5f);
            if (now < pd.when()) continue;
            it.remove();
            // A hatch is dropped if its bridge is no longer bought or its segment fell meanwhile.
            if (!pd.islet().bought || pd.islet().down[pd.seg()]) continue; // pont perdu entre-temps
            BrisePont b = ModEntities.BRISE_PONT.get().m_20615_(l);
            if (b == null) continue;
            Vec3 from = below(pd.islet(), d);
            AttributeInstance a = b.m_21051_(Attributes.f_22276_);
            // Breaker HP is clamped to 4..2000 and the breaker starts at full health.
            if (a != null) { a.m_22100_(Math.max(4, Math.min(2000, rs().breakerHp))); b.m_21153_(b.m_21233_()); }
            // tourné vers la dalle visée
            float yaw = (float) Math.toDegrees(Math.atan2(
                    -(d.m_123341_() + .5 - from.f_82479_), d.m_123343_() + .5 - from.f_82481_));
            b.m_7678_(from.f_82479_, from.f_82480_, from.f_82481_, yaw, 0);
            // The islet kind ordinal and segment are stored on the entity so the gnaw loop can
            // find its bridge again.
            b.isletKind = pd.islet().kind.ordinal();
            b.segment = pd.seg();
            b.m_20049_(GUARD_TAG);
            // The climb runs from the spawn point to one block above the deck tile.
            b.startClimb(from, new Vec3(d.m_123341_() + .5, d.m_123342_() + 1, d.m_123343_() + .5), d.m_123342_());
            if (l.m_7967_(b)) {
                BREAKERS.add(b.m_20148_());
                EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("rift.breaker.climb",
                        pd.islet().name())), "minecraft:cracked_deepslate_bricks", 0xFFFF6A6A, true);
            }
        }
        // — rongement : chaque seconde, dégâts au segment le plus proche —
        if (now % 20 == 0 && !BREAKERS.isEmpty()) {
            // Each gnawing breaker removes segmentHp / gnawSeconds per second, with gnawSeconds
            // clamped to 3..120: 400 HP over 20 s is 20 per second, so one breaker fells a full
            // segment in 20 s.
            float dps = segmentHp() / Math.max(3, Math.min(120, rs().breakerGnawSeconds));
            Iterator<UUID> bit = BREAKERS.iterator();
            while (bit.hasNext()) {
                Entity e = l.m_8791_(bit.next());
                if (!(e instanceof BrisePont b) || !b.m_6084_()) { bit.remove(); continue; }
                if (b.climbing() || !b.gnawing()) continue; // en montée ou en saut : rien à ronger
                // An out-of-range kind or an islet whose bridge is not bought makes the breaker
                // let go and stop being tracked.
                Islet i = b.isletKind >= 0 && b.isletKind < Kind.values().length ? get(Kind.values()[b.isletKind]) : null;
                if (i == null || !i.bought) { b.releaseBridge(); bit.remove(); continue; }
                int seg = b.segment;
                // re-repère : le segment le plus proche (à moins de 3 blocs)
                double best = 9;
                for (int k = 0; k < SEGMENTS; k++) for (BlockPos p : i.deck.get(k)) {
                    double dd = p.m_203198_(b.m_20185_(), p.m_123342_() + 0.5, b.m_20189_());
                    if (dd < best) { best = dd; seg = k; }
                }
                // If the segment under the breaker has already fallen, it hops to the next intact
                // one or lets go when none is left.
                if (seg < 0 || i.down[seg]) {
                    int nx = seg < 0 ? -1 : nextIntact(i, seg);
                    if (nx < 0) { b.releaseBridge(); bit.remove(); continue; }
                    b.segment = nx; b.hopTo(Vec3.m_82539_(deckCenter(i, nx).m_7494_())); continue;
                }
                b.segment = seg;
                crack(l, i, seg);                                   // craquelures visuelles
                // When this bite will bring the segment to zero, the breaker hops to the next
                // intact segment first; the damage below then collapses the one it left.
                if (i.hp[seg] - dps <= 0f) {                        // segment condamné : saut vers le prochain intact
                    int nx = nextIntact(i, seg);
                    if (nx >= 0) { b.segment = nx; b.hopTo(Vec3.m_82539_(deckCenter(i, nx).m_7494_())); }
                    else { b.releaseBridge(); bit.remove(); }
                }
                damageSegment(l, i.kind, seg, dps);
            }
        }
    }

    /** Assigne à un brise-pont la dalle intacte la plus proche (32 blocs au plus)
     *  d'un pont acheté. No-op hors faille. */
    public static void claimBridge(BrisePont b) {
        // Only in the rift dimension while islets are active; searches intact segments of bought
        // bridges within 32 blocks (1024 squared) of one block above each deck center.
        if (!active() || !(b.m_9236_() instanceof ServerLevel l) || l.m_46472_() != RiftManager.RIFT_DIM) return;
        Islet best = null; int bestSeg = -1; BlockPos bestPos = null; double bd = 32 * 32;
        for (Islet i : ISLETS) {
            if (!i.bought) continue;
            for (int k = 0; k < SEGMENTS; k++) {
                if (i.down[k]) continue;
                BlockPos p = deckCenter(i, k); if (p == null) continue;
                double d = b.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 1, p.m_123343_() + 0.5);
                if (d < bd) { bd = d; best = i; bestSeg = k; bestPos = p; }
            }
        }
        if (best == null) return;
        b.assignBridge(best.kind.ordinal(), bestSeg, bestPos);
        // Adds the breaker to BREAKERS if it is not already there, so the gnaw loop picks it up.
        if (!BREAKERS.contains(b.m_20148_())) BREAKERS.add(b.m_20148_()); // suivi par le tick
    }

    /** Craquelures visuelles autour d'un segment rongé : quelques dalles se fissurent. */
    private static void crack(ServerLevel l, Islet i, int seg) {
        // Picks two random deck tiles and each tile's two neighbours across the bridge; on a
        // diagonal the offsets round to (±1, ∓1), e.g. (1, -1) for northwest.
        List<BlockPos> d = i.deck.get(seg);
        if (d.isEmpty()) return;
        for (int k = 0; k < 2; k++) {
            BlockPos p = d.get(RNG.nextInt(d.size()));
            for (int o = -1; o <= 1; o++) {
                BlockPos q = p.m_7918_((int) Math.round(-i.dz * o), 0, (int) Math.round(i.dx * o));
                BlockState st = l.m_8055_(q);
                // dalles du tablier → fissurées une fois sur trois
                if (st.m_60713_(Blocks.f_152589_) || st.m_60713_(Blocks.f_152555_)) {
                    // Only the two deck block types change, each with a one-in-three chance of
                    // turning cracked; other blocks are left alone.
                    if (RNG.nextInt(3) == 0) l.m_7731_(q, Blocks.f_152594_.m_49966_(), 0x3);
                    l.m_8767_(ParticleTypes.f_123756_, q.m_123341_() + .5, q.m_123342_() + 1, q.m_123343_() + .5, 1, .3, 0, .3, 0);
                }
            }
        }
    }

    /** Retrait d'un brise-pont : particules puis suppression. */
    private static void retreat(ServerLevel l, Entity e) {
        // Particles at the breaker, then removal.
        l.m_8767_(ParticleTypes.f_123789_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 30, .5, .5, .5, .2);
        e.m_146870_();
    }

    /** Nettoyage au calme : brise-ponts retirés, éclosions annulées. */
    private static void clearBreakers(ServerLevel l) {
        // Pending hatches are cancelled before tracked breakers are removed.
        PENDING.clear();
        for (UUID id : BREAKERS) { Entity e = l.m_8791_(id); if (e != null) retreat(l, e); }
        BREAKERS.clear();
    }

    /* ====================================================================
     *  PONT — plan, pose progressive, dégâts et réparation par segment.
     * ==================================================================== */

    static final int SEGMENTS = 5;

    /** HP par segment (config, bornés 20..20000). */
    private static float segmentHp() { return Math.max(20, Math.min(20000, rs().bridgeSegmentHp)); }

    /**
     * All pieces sit at the seal's height, and the span is at least 4 even if bEnd is close to
     * bStart.
     */
    private static void planBridge(Islet i) {
        i.pieces.clear();
        i.deck.clear();
        for (int k = 0; k < SEGMENTS; k++) i.deck.add(new ArrayList<>());
        BlockPos c = RiftManager.CENTER;
        int y = c.m_123342_();                     // hauteur du sceau
        int L = Math.max(4, i.bEnd - i.bStart);    // longueur du pont sur l'axe
        BlockState deck = Blocks.f_152589_.m_49966_(),   // tablier
                deckB = Blocks.f_152555_.m_49966_(),     // tablier (alternance)
                edge = Blocks.f_152559_.m_49966_(),      // bordure
                wall = Blocks.f_152562_.m_49966_(),      // muret
                postSt = Blocks.f_50711_.m_49966_(),     // poteau de lanterne
                lamp = Blocks.f_220861_.m_49966_(),      // lanterne
                chain = Blocks.f_50184_.m_49966_(),      // chaîne de lanterne suspendue
                under = Blocks.f_152555_.m_49966_();     // dessous de l'axe central
        // Cellules de la bande du pont, triées le long de l'axe.
        List<double[]> cells = new ArrayList<>(strip(i.dx, i.dz, i.bStart, i.bStart + L, 2.6));
        // Sorting by distance along the axis makes the queue lay the bridge from the seal outward
        // and keeps each deck list in order.
        cells.sort(Comparator.comparingDouble(cell -> cell[2]));
        Set<Long> posts = new HashSet<>();
        Set<Long> chains = new HashSet<>();
        for (double[] q : cells) {
            int bx = (int) q[0], bz = (int) q[1];
            // a is the whole-block distance from bStart, clamped to 0..L.
            int a = (int) Math.max(0, Math.min(L, Math.round(q[2] - i.bStart)));
            double side = q[3], as = Math.abs(side);
            // Splits the span into five near-equal parts: with L = 27, a = 0..5 is segment 0, a =
            // 6 is segment 1 (30 / 28) and a = 27 is segment 4 (135 / 28).
            int seg = Math.min(SEGMENTS - 1, a * SEGMENTS / (L + 1));
            // Lantern rows fall at a = 4, 12, 20 and so on.
            boolean lantern = (a % 8 == 4);
            if (as <= 1.5) {                       // chaussée : 3 de large
                i.pieces.add(new Piece(new BlockPos(bx, y, bz),
                        ((a + (int) Math.round(side)) % 3 == 0 ? deckB : deck), seg));
                // On a cardinal axis only side 0 qualifies. On a diagonal, cell sides are
                // multiples of about 0.707, so 0 and ±0.707 count as the axis, ±1.414 as roadway
                // and ±2.12 as edge.
                if (as <= 0.72) {                  // axe central
                    i.pieces.add(new Piece(new BlockPos(bx, y - 1, bz), under, seg));
                    i.deck.get(seg).add(new BlockPos(bx, y, bz));   // dalle ciblable par les brise-ponts
                    // The set keyed by a allows one hanging lantern per lantern row even when
                    // several axis cells share that a.
                    if (lantern && chains.add((long) a)) {          // lanterne suspendue sous l'axe
                        for (int k = 2; k <= 4; k++) i.pieces.add(new Piece(new BlockPos(bx, y - k, bz), chain, seg));
                        i.pieces.add(new Piece(new BlockPos(bx, y - 5, bz), lamp, seg));
                    }
                }
            } else {                               // bords : bordure + poteau à lanterne ou muret
                i.pieces.add(new Piece(new BlockPos(bx, y, bz), edge, seg));
                // The key a × 2 plus a side bit allows one post per side per lantern row; other
                // edge cells get a low wall.
                if (lantern && posts.add((long) a * 2 + (side > 0 ? 1 : 0))) {
                    for (int k = 1; k <= 3; k++)
                        i.pieces.add(new Piece(new BlockPos(bx, y + k, bz), postSt, seg));
                    i.pieces.add(new Piece(new BlockPos(bx, y + 4, bz), lamp, seg));
                } else
                    i.pieces.add(new Piece(new BlockPos(bx, y + 1, bz), wall, seg));
            }
        }
    }

    /** Cellules (x, z, along, side) d'une bande droite partant du centre dans la
     *  direction (dx, dz), sur [from..to] le long de l'axe et de demi-largeur
     *  {@code half}. */
    static List<double[]> strip(double dx, double dz, double from, double to, double half) {
        // Builds a bounding box from the strip's four corners padded by 1 block, then keeps the
        // cells whose centers project into [from - 0.5, to + 0.5] along the axis and within half
        // to the side.
        BlockPos c = RiftManager.CENTER;
        double ox = c.m_123341_() + 0.5, oz = c.m_123343_() + 0.5;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE,
                minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double al : new double[]{from - 1, to + 1})
            for (double sd : new double[]{-half - 1, half + 1}) {
                double x = ox + dx * al - dz * sd, z = oz + dz * al + dx * sd;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            }
        List<double[]> out = new ArrayList<>(); // x, z, along, side
        for (int x = (int) Math.floor(minX); x <= (int) Math.ceil(maxX); x++)
            for (int z = (int) Math.floor(minZ); z <= (int) Math.ceil(maxZ); z++) {
                double px = x + 0.5 - ox, pz = z + 0.5 - oz;
                // For north (0, -1), along = -pz and side = px; both are whole numbers because the
                // origin is the center block's middle.
                double along = px * dx + pz * dz, side = -px * dz + pz * dx;
                if (along < from - 0.5 || along > to + 0.5 || Math.abs(side) > half) continue;
                out.add(new double[]{x, z, along, side});
            }
        return out;
    }

    /** Repave la bande [from..to] (distances depuis le centre de l'îlot, côté sceau),
     *  sans combler le vide. */
    private static void path(ServerLevel l, Islet i, double from, double to, int y, BlockState st) {
        // base is the islet center's distance along the axis; the strip from base - to to base -
        // from covers the islet's seal-facing side, e.g. 3..12 blocks off center for the altar.
        double cx = i.cx + 0.5 - (RiftManager.CENTER.m_123341_() + 0.5);
        double cz = i.cz + 0.5 - (RiftManager.CENTER.m_123343_() + 0.5);
        double base = cx * i.dx + cz * i.dz;
        for (double[] q : strip(i.dx, i.dz, base - to, base - from, 1.5)) {
            BlockPos p = new BlockPos((int) q[0], y, (int) q[1]);
            // Only positions whose state fails m_60795_ are repaved, so the walk never bridges
            // gaps over the void.
            if (!l.m_8055_(p).m_60795_()) set(l, p, st);
        }
    }

    /** Achat du pont d'un îlot (trésor du royaume, gratuit en créatif) : la pose progressive commence. */
    public static void buyBridge(ServerPlayer p, int index) {
        // index is a Kind ordinal; out-of-range values and kinds that were not built give the "no
        // islet" message.
        if (!RiftManager.isActive() || !active()) { p.m_5661_(Component.m_237113_(WSLang.t("rift.bridge.no_islet")), true); return; }
        Kind k = index >= 0 && index < Kind.values().length ? Kind.values()[index] : null;
        Islet i = k == null ? null : get(k);
        if (i == null) { p.m_5661_(Component.m_237113_(WSLang.t("rift.bridge.no_islet")), true); return; }
        if (i.bought) { p.m_5661_(Component.m_237113_(WSLang.t("rift.bridge.already")), true); return; }
        HordeConfigMultiData.RiftSettings s = rs();
        int wood = Math.max(0, s.bridgeWood), stone = Math.max(0, s.bridgeStone);
        if (!p.m_7500_()) {
            // Both resources are checked before either is spent, so a shortage costs nothing;
            // players passing m_7500_ skip payment.
            if (!KingdomTreasury.has(KingdomTreasury.Res.WOOD, wood) || !KingdomTreasury.has(KingdomTreasury.Res.STONE, stone)) {
                p.m_5661_(Component.m_237113_(WSLang.t("rift.bridge.need", wood, stone)), true); return;
            }
            KingdomTreasury.spend(KingdomTreasury.Res.WOOD, wood);
            KingdomTreasury.spend(KingdomTreasury.Res.STONE, stone);
        }
        i.bought = true;
        // Resets all five segments to full and queues the whole plan, so the bridge is laid fresh
        // even over segments that fell before.
        Arrays.fill(i.hp, segmentHp());
        Arrays.fill(i.down, false);
        i.queue.clear();
        i.queue.addAll(i.pieces);
        if (p.m_9236_() instanceof ServerLevel l) {
            EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("rift.bridge.bought", i.name())),
                    "minecraft:deepslate_bricks", 0xFF6FE08A, false);
            l.m_5594_(null, RiftManager.CENTER, SoundEvents.f_11736_, SoundSource.BLOCKS, 2f, 1.4f);
        }
    }

    /** Tick de faille : autel (toutes les 0,5 s), brise-ponts, marchand, coffre et pose progressive des ponts. */
    static void tick(ServerLevel l, long now) {
        // Entry point on every rift tick; does nothing while islets are inactive.
        if (!active()) return;
        if (now % 10 == 0) altarTick(l, now);
        breakerTick(l, now);
        if (get(Kind.MERCHANT) != null) VoidMerchant.tick(l, now);
        RiftChestIslet.tick(l, now);
        for (Islet i : ISLETS) {
            if (i.queue.isEmpty()) continue;
            // Drains about 200 ticks' worth per bridge: 1450 pieces give 8 per tick and finish in
            // 182 ticks.
            int per = Math.max(1, (int) Math.ceil(i.pieces.size() / 200.0)); // ~10 s par pont
            for (int k = 0; k < per && !i.queue.isEmpty(); k++)
                flyIn(l, i, i.queue.remove(0), i.queue.isEmpty());
        }
    }

    /** Un bloc du plan apparaît en display lumineux, puis se pose 8 ticks plus tard. */
    private static void flyIn(ServerLevel l, Islet i, Piece pc, boolean last) {
        // Shows the piece as a glowing display that animates for 7 ticks, then places the real
        // block 8 ticks later.
        BlockPos p = pc.pos();
        Display.BlockDisplay d = IceFx.spawn(l, p.m_123341_() + .5, p.m_123342_(), p.m_123343_() + .5,
                pc.state(), new Quaternionf(), 1f, 1f, 1f, 2.5f);
        if (d != null) {
            CompoundTag t = d.m_20240_(new CompoundTag());
            t.m_128405_("glow_color_override", 0x55E8FF);
            d.m_20258_(t);
            d.m_146915_(true); // contour lumineux
            IceFx.animate(d, new Quaternionf(), 1f, 1f, 1f, 0f, 7); // animation d'arrivée
        }
        l.m_8767_(ParticleTypes.f_175827_, p.m_123341_() + .5, p.m_123342_() + 3, p.m_123343_() + .5, 2, 0.2, 0.2, 0.2, 0.01);
        // The delayed step removes the display, skips pieces whose segment fell in the meantime,
        // and otherwise writes the swapped state reshaped to fit its neighbours.
        RiftManager.later(l.m_7654_(), 8, () -> {
            IceFx.remove(d);
            if (i.down[pc.seg()]) return;           // le segment s'est effondré entre-temps : on ne recolle rien
            BlockState st = Block.m_49931_(RiftSwaps.sw(pc.state()), l, pc.pos()); // forme ajustée aux voisins
            l.m_7731_(p, st, 0x3);
            l.m_8767_(ParticleTypes.f_175830_, p.m_123341_() + .5, p.m_123342_() + 1, p.m_123343_() + .5, 3, 0.3, 0.1, 0.3, 0.05);
            if (RNG.nextInt(6) == 0) l.m_5594_(null, p, SoundEvents.f_144106_, SoundSource.BLOCKS, 0.8f, 1.1f);
            // If the last piece's segment collapsed before landing, the early return means no
            // "built" message is posted.
            if (last) {
                EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("rift.bridge.built", i.name())),
                        "minecraft:deepslate_bricks", 0xFF6FE08A, false);
                l.m_5594_(null, p, SoundEvents.f_144243_, SoundSource.BLOCKS, 3f, 0.8f);
            }
        });
    }

    /* ---- Combat & réparation ---- */

    /** Applique des dégâts à un segment : 0 HP ⇒ effondrement. True si destruction. */
    static boolean damageSegment(ServerLevel l, Kind k, int seg, float dmg) {
        // Ignores unknown kinds, unbought bridges, out-of-range segments and segments already
        // down, returning false for all of them.
        Islet i = get(k);
        if (i == null || !i.bought || seg < 0 || seg >= SEGMENTS || i.down[seg]) return false;
        i.hp[seg] = Math.max(0f, i.hp[seg] - dmg);
        if (i.hp[seg] > 0f) return false;
        collapse(l, i, seg);
        return true;
    }

    /**
     * Marks the segment down at zero HP and drops its queued pieces, so nothing from it gets laid.
     */
    private static void collapse(ServerLevel l, Islet i, int seg) {
        i.down[seg] = true;
        i.hp[seg] = 0f;
        i.queue.removeIf(pc -> pc.seg() == seg); // un fly-in en cours ne recolle rien
        int falling = 0;
        for (Piece pc : i.pieces) {
            if (pc.seg() != seg) continue;
            BlockPos p = pc.pos();
            BlockState st = l.m_8055_(p);
            if (st.m_60795_()) continue;
            // Up to 60 blocks per collapse become falling blocks, each with a one-in-three chance;
            // the rest are removed outright, and every fifth block on average gives break
            // particles.
            if (falling < 60 && RNG.nextInt(3) == 0) { // au plus 60 blocs qui tombent
                FallingBlockEntity fb = FallingBlockEntity.m_201971_(l, p, st);
                fb.m_272001_();
                fb.f_31943_ = false;
                falling++;
            } else l.m_7731_(p, Blocks.f_50016_.m_49966_(), 0x3);      // ou disparition pure
            if (RNG.nextInt(5) == 0)
                l.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                        p.m_123341_() + .5, p.m_123342_() + .5, p.m_123343_() + .5, 6, .3, .3, .3, .05);
        }
        // The sound plays at the middle piece of the segment's plan.
        Piece mid = midPiece(i, seg);
        if (mid != null) l.m_5594_(null, mid.pos(), SoundEvents.f_11913_, SoundSource.BLOCKS, 2f, 0.6f);
        EventFeedPacket.toAll(l.m_7654_(), Component.m_237113_(WSLang.t("rift.bridge.collapse", i.name())),
                "minecraft:cracked_deepslate_bricks", 0xFFFF6A6A, true);
    }

    /**
     * Middle entry of the segment's pieces in plan order, or null if the segment has none.
     */
    private static Piece midPiece(Islet i, int seg) {
        List<Piece> list = new ArrayList<>();
        for (Piece pc : i.pieces) if (pc.seg() == seg) list.add(pc);
        return list.isEmpty() ? null : list.get(list.size() / 2);
    }

    /** Premier segment effondré (îlot, segment) dont un bloc est à portée du joueur, ou null. */
    private static int[] brokenNear(ServerPlayer p, double reach) {
        for (Islet i : ISLETS) {
            if (!i.bought) continue;
            for (Piece pc : i.pieces) {
                if (!i.down[pc.seg()]) continue;
                if (p.m_20275_(pc.pos().m_123341_() + .5, pc.pos().m_123342_() + .5, pc.pos().m_123343_() + .5) > reach * reach) continue;
                return new int[]{i.kind.ordinal(), pc.seg()};
            }
        }
        return null;
    }

    /**
     * Marks the segment standing with full HP at once and queues its pieces; breakers can target
     * it again before its blocks have landed.
     */
    static boolean repairSegment(ServerLevel l, Kind k, int seg) {
        Islet i = get(k);
        if (i == null || !i.bought || seg < 0 || seg >= SEGMENTS || !i.down[seg]) return false;
        i.down[seg] = false;
        i.hp[seg] = segmentHp();
        for (Piece pc : i.pieces) if (pc.seg() == seg) i.queue.add(pc); // ré-assemblage par les fly-ins
        return true;
    }

    /** Objets de pierre acceptés pour réparer un segment. */
    private static boolean isStone(ItemStack st) {
        // Seven item kinds count as stone for repairs.
        return st.m_150930_(Items.f_42594_) || st.m_150930_(Items.f_41905_) || st.m_150930_(Items.f_151035_)
                || st.m_150930_(Items.f_151034_) || st.m_150930_(Items.f_42755_) || st.m_150930_(Items.f_42018_)
                || st.m_150930_(Items.f_151020_);
    }

    /** Zone de construction des îlots : autour de chaque îlot et le long de son pont. */
    static boolean inBuildZone(BlockPos p) {
        // A position counts if it is within radius + 4 of an islet center horizontally, at any
        // height, or inside the bridge band: along bStart - 4 to bEnd + 2, at most 8 blocks to the
        // side and within 24 blocks of the seal's height.
        if (!active()) return false;
        BlockPos c = RiftManager.CENTER;
        for (Islet i : ISLETS) {
            if (Math.hypot(p.m_123341_() - i.cx, p.m_123343_() - i.cz) <= i.r + 4) return true; // autour de l'îlot
            double ox = p.m_123341_() + .5 - (c.m_123341_() + .5), oz = p.m_123343_() + .5 - (c.m_123343_() + .5);
            double along = ox * i.dx + oz * i.dz, side = -ox * i.dz + oz * i.dx;
            // bande du pont
            if (along >= i.bStart - 4 && along <= i.bEnd + 2
                    && Math.abs(side) <= 8 && Math.abs(p.m_123342_() - c.m_123342_()) <= 24) return true;
        }
        return false;
    }

    /* ====================================================================
     *  Sauvegarde
     * ==================================================================== */

    static CompoundTag save() {
        // Returns an empty tag when nothing was placed; restore then builds fresh with a new seed.
        CompoundTag t = new CompoundTag();
        if (!placed) return t;
        t.m_128379_("placed", true);
        t.m_128365_("chest", RiftChestIslet.save()); // état du coffre de bout de pont
        t.m_128356_("seed", seed);
        ListTag list = new ListTag();
        for (Islet i : ISLETS) {
            CompoundTag o = new CompoundTag();
            o.m_128359_("kind", i.kind.id);
            o.m_128359_("side", i.side == null ? "" : i.side);
            o.m_128379_("bought", i.bought);
            // Segment HP is rounded to whole numbers on save, and collapsed flags are stored as
            // bytes, five each.
            int[] hp = new int[5];
            byte[] down = new byte[5];
            for (int s = 0; s < 5; s++) { hp[s] = Math.round(i.hp[s]); down[s] = (byte) (i.down[s] ? 1 : 0); }
            o.m_128385_("hp", hp);
            o.m_128382_("down", down);
            // One byte per vein slot, in slot list order; restore reads them back by the same
            // index.
            byte[] alive = new byte[i.slots.size()];
            for (int s = 0; s < alive.length; s++) alive[s] = (byte) (i.slots.get(s).alive ? 1 : 0);
            o.m_128382_("veins", alive);
            // Only the capture flag and bonus id are saved for the altar; progress is not, so
            // restore sets it to 1 for a captured altar and leaves 0 otherwise.
            if (i.kind == Kind.ALTAR) {
                o.m_128379_("captured", i.captured);
                o.m_128359_("bonus", i.bonus == null ? "" : i.bonus.id);
            }
            if (i.kind == Kind.MERCHANT) o.m_128365_("merchant", VoidMerchant.save());
            list.add(o);
        }
        t.m_128365_("islets", list);
        return t;
    }

    /** Restaure depuis la sauvegarde (géographie reconstruite à l'identique via la seed). */
    static void restore(ServerLevel l, CompoundTag t, int siegeFinal) {
        // Clears everything first, so the entities and displays of the previous state are gone
        // before the rebuild.
        clear(l);
        if (t == null || !t.m_128471_("placed")) {
            onGrowthDone(l, siegeFinal); // pas d'îlots sauvegardés : construction neuve
            return;
        }
        // The seed is set before build so the terrain, bridge plan and vein slots come out
        // identical.
        seed = t.m_128454_("seed");
        build(l, siegeFinal);
        RiftChestIslet.restore(l, t.m_128469_("chest"));
        Map<String, CompoundTag> byKind = new HashMap<>();
        // Saved islets are matched by kind id, so a kind missing from the save keeps its freshly
        // built state.
        for (Tag e : t.m_128437_("islets", 10)) { CompoundTag o = (CompoundTag) e; byKind.put(o.m_128461_("kind"), o); }
        for (Islet i : ISLETS) {
            CompoundTag o = byKind.get(i.kind.id);
            if (o == null) continue;
            int[] hp = o.m_128465_("hp");
            byte[] down = o.m_128463_("down");
            for (int s = 0; s < 5; s++) {
                // Missing entries keep the full HP and standing state from build.
                if (s < hp.length) i.hp[s] = hp[s];
                if (s < down.length) i.down[s] = down[s] != 0;
            }
            byte[] alive = o.m_128463_("veins");
            // Slots beyond the saved array count as alive, as do all slots when the array is
            // missing.
            for (int s = 0; s < i.slots.size(); s++) i.slots.get(s).alive = s >= alive.length || alive[s] != 0;
            if (i.kind == Kind.ALTAR && o.m_128471_("captured")) {
                i.captured = true;
                i.progress = 1f;
                // An unknown or empty bonus id leaves the bonus null, i.e. still to be chosen.
                for (Bonus b : Bonus.values()) if (b.id.equals(o.m_128461_("bonus"))) i.bonus = b;
                altarVisual(l, i); // affichage de l'autel capturé
            }
            if (i.kind == Kind.MERCHANT) VoidMerchant.restore(l, o.m_128469_("merchant"));
            // Pont acheté : les blocs des segments debout sont reposés.
            i.bought = o.m_128471_("bought");
            if (i.bought) for (Piece pc : i.pieces) if (!i.down[pc.seg()])
                l.m_7731_(pc.pos(), Block.m_49931_(RiftSwaps.sw(pc.state()), l, pc.pos()), 0x3);
        }
    }

    /**
     * Level-bound removals run only with a level; the static lists are emptied and placed reset
     * either way.
     */
    static void clear(ServerLevel l) {
        if (l != null) {
            for (Islet i : ISLETS) {
                for (Slot s : i.slots) {
                    Entity e = s.entity == null ? null : l.m_8791_(s.entity);
                    if (e != null) e.m_146870_();
                }
                for (UUID id : i.guards) { Entity e = l.m_8791_(id); if (e != null) e.m_146870_(); }
            }
            clearRaiders(l);
            clearBreakers(l);
            Islet al = get(Kind.ALTAR);
            if (al != null) removeCrystals(l, al); // cristaux retirés avec l'îlot
        }
        PENDING.clear();
        BREAKERS.clear();
        VoidMerchant.clear(l);
        RiftChestIslet.clear(l);
        ISLETS.clear();
        placed = false;
    }

    /* ====================================================================
     *  Commandes de vérification terrain (test)
     * ==================================================================== */

    static String status() {
        // Builds one colour-coded line per islet (position, bridge HP per segment, veins,
        // merchant, altar state) plus the chest line, then trims the trailing newline.
        if (!active()) return WSLang.t("rift.islet.cmd_none");
        StringBuilder sb = new StringBuilder();
        for (Islet i : ISLETS) {
            sb.append("§d").append(i.name()).append(" §7(").append(i.side).append(", ").append(i.cx).append(" ").append(i.cz).append(") ");
            sb.append(i.bought ? "§a" : "§8").append(WSLang.t(i.bought ? "rift.islet.cmd_bridge" : "rift.islet.cmd_nobridge"));
            if (i.bought) {
                sb.append(" §7[");
                for (int s = 0; s < SEGMENTS; s++) sb.append(i.down[s] ? "§c✖" : "§a" + Math.round(i.hp[s]))
                        .append(s < SEGMENTS - 1 ? "§7 " : "");
                sb.append("§7]");
            }
            int alive = 0;
            for (Slot s : i.slots) if (s.alive) alive++;
            if (i.kind == Kind.MINE) sb.append(" §e⛏ ").append(alive).append("/").append(i.slots.size());
            if (i.kind == Kind.MERCHANT) sb.append(VoidMerchant.status());
            if (i.kind == Kind.ALTAR) sb.append(i.captured ? " §b✦ " + (i.bonus == null ? "?" : i.bonus.label())
                    : " §8✦ " + Math.round(i.progress * 100) + "%");
            sb.append("\n");
        }
        String ch = RiftChestIslet.status();       // coffre de bout de pont
        if (!ch.isEmpty()) sb.append(ch).append("\n");
        return sb.toString().trim();
    }

    /** DEV : pose les îlots maintenant. */
    static boolean forcePlace(ServerLevel l, int siegeFinal) {
        // Returns false when islets already exist; otherwise builds them and spawns deposits as a
        // new, not resumed, siege.
        if (placed) return false;
        onGrowthDone(l, siegeFinal);
        onSiegeStart(l, false); // pose les filons (et gardiens en SIÈGE) de la mine
        return true;
    }

    /** DEV : planifie une éclosion de brise-pont sur le premier pont acheté. */
    static boolean debugBreaker(ServerLevel l) {
        // Looks only at the first bought bridge; if all its segments are down it returns false
        // without trying the others.
        for (Islet i : ISLETS) {
            if (!i.bought) continue;
            List<Integer> intact = new ArrayList<>();
            for (int k = 0; k < SEGMENTS; k++) if (!i.down[k] && deckCenter(i, k) != null) intact.add(k);
            if (intact.isEmpty()) return false;
            int seg = intact.get(RNG.nextInt(intact.size()));
            PENDING.add(new Pending(i, seg, deckCenter(i, seg), l.m_7654_().m_129921_() + 60));
            return true;
        }
        return false;
    }

    /** DEV : capture l'autel immédiatement. */
    static boolean debugCapture(ServerLevel l) {
        // Captures at once unless the altar is missing or already captured.
        Islet a = get(Kind.ALTAR);
        if (a == null || a.captured) return false;
        capture(l, a);
        return true;
    }

    /** DEV : effondre (ou répare) un segment du premier pont acheté. */
    static boolean debugSegment(ServerLevel l, int seg, boolean repair) {
        // Acts on the first bought bridge only; 1e9 damage exceeds any HP the clamp allows (at
        // most 20000), so the segment always falls.
        for (Islet i : ISLETS) {
            if (!i.bought) continue;
            return repair ? repairSegment(l, i.kind, seg) : damageSegment(l, i.kind, seg, 1e9f);
        }
        return false;
    }

    /* ====================================================================
     *  Événements
     * ==================================================================== */

    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        /**
         * Forge event handlers feeding vein deaths and right-clicks back into the islet state.
         */
        private Events() {}

        /** Filon détruit : emplacement libéré (repousse possible au calme). */
        @SubscribeEvent
        public static void onVeinDeath(LivingDeathEvent e) {
            // When a deposit dies, the matching slot is freed; a destroyed essence vein also
            // rewards 6 essence when the kingdom treasury is active.
            if (!(e.getEntity() instanceof GisementEntity g) || !active()) return;
            for (Islet i : ISLETS) for (Slot s : i.slots) {
                if (!g.m_20148_().equals(s.entity)) continue;
                s.alive = false;
                s.entity = null;
                // Filon d'Essence détruit → +6 essence au royaume.
                if ("essence".equals(s.type) && KingdomTreasury.active())
                    KingdomTreasury.reward(KingdomTreasury.Res.ESSENCE, 6, "rift.mine.reason_essence");
                return;
            }
        }

        /** Clic droit : rouvre le choix de bonus à l'autel capturé, ou répare un
         *  segment de pont effondré avec de la pierre. */
        @SubscribeEvent
        public static void onRightClick(PlayerInteractEvent.RightClickBlock e) {
            // Only server players in the rift dimension while islets are active are handled.
            if (!(e.getEntity() instanceof ServerPlayer p) || !active() || p.m_9236_().m_46472_() != RiftManager.RIFT_DIM) return;
            Islet a = get(Kind.ALTAR);
            // Autel capturé sans bonus choisi : clic = rouvrir le choix.
            boolean onAltar = a != null && a.captured && a.bonus == null
                    && Math.hypot(e.getPos().m_123341_() - a.cx, e.getPos().m_123343_() - a.cz) <= 5.5
                    && e.getPos().m_123342_() >= a.top && e.getPos().m_123342_() <= a.top + 8;
            if (onAltar) {
                // The choice is sent for the main hand only, but the event is cancelled for both
                // hands so the off-hand does nothing there.
                if (e.getHand() == InteractionHand.MAIN_HAND) sendChoice(p);
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
            ItemStack st = p.m_21120_(e.getHand());
            if (!isStone(st)) return;
            // Hand repairs reach 5 blocks, shorter than the kit's 8.
            int[] hit = brokenNear(p, 5.0);
            if (hit == null) return;
            // At least one stone is always required; players passing m_7500_ neither need nor use
            // any.
            int need = Math.max(1, rs().bridgeRepairStone);
            if (!p.m_7500_() && st.m_41613_() < need) {
                p.m_5661_(Component.m_237113_(WSLang.t("rift.bridge.repair_need", need)), true);
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.FAIL);
                return;
            }
            // Stone is consumed only after a successful repair; once a broken segment is in reach,
            // the click is cancelled whether or not the repair happened.
            if (repairSegment((ServerLevel) p.m_9236_(), RiftIslets.Kind.values()[hit[0]], hit[1])) {
                if (!p.m_7500_()) st.m_41774_(need);
                p.m_5661_(Component.m_237113_(WSLang.t("rift.bridge.repaired")), true);
                p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11671_, SoundSource.BLOCKS, 0.8f, 1.2f);
            }
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}

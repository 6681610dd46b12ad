package com.torlavel.vestige;

import com.torlavel.arena.ArenaPiece;
import com.torlavel.config.RulesConfig;
import com.torlavel.shrine.SeraphShrinePiece;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Finds the mod's structures around a player by loading each potential
 * placement chunk up to the structure-starts status and reading its
 * structure start.
 *
 * Candidates are computed ONCE, ordered by distance, then inspected over several
 * ticks under a time budget so the server never stalls on a big scan.
 */
final class VestigeScanner {
    private VestigeScanner() { }

    /**
     * One potential structure-start chunk. dist is the squared distance in chunks from the
     * player's chunk, and it is used only for ordering.
     */
    private record Cand(Holder<Structure> structure, int cx, int cz, long dist) { }

    /** Chunks already examined (per dimension / structure), so the background tick
        skips them cheaply. */
    private static final Set<String> DONE = ConcurrentHashMap.newKeySet();
    /** Server the examined chunks and queues belong to; a new one resets them. */
    private static WeakReference<Object> server = new WeakReference<>(null);
    /** Per-player prepared queue (closest first), rebuilt when the player has
        moved more than 256 blocks from where it was built. */
    private static final Map<UUID, List<Cand>> QUEUE = new HashMap<>();
    /**
     * Block position where each player's queue was built. It is compared with the player's current
     * position to decide when to rebuild.
     */
    private static final Map<UUID, BlockPos> ORIGIN = new HashMap<>();
    /** Time budget per tick (~4 ms) so the server never stalls on a big scan. */
    private static final long BUDGET = 4_000_000L;

    /** True while the player still has structures to inspect. */
    static boolean busy(ServerPlayer p) {
        List<Cand> q = QUEUE.get(p.m_20148_());
        return q != null && !q.isEmpty();
    }

    /** Forget a player's progress, so the queue is rebuilt on the next tick. */
    static void forget(UUID id) {
        QUEUE.remove(id);
        ORIGIN.remove(id);
    }

    private static void sync(ServerLevel level) {
        Object s = level.m_7654_();
        if (server.get() != s) {
            DONE.clear();
            QUEUE.clear();
            ORIGIN.clear();
            server = new WeakReference<>(s);
        }
    }

    static void tick(ServerPlayer p) {
        if (!(p.m_9236_() instanceof ServerLevel level)) return;
        sync(level);
        BlockPos origin = ORIGIN.get(p.m_20148_());
        List<Cand> q = QUEUE.get(p.m_20148_());
        // Rebuild when no queue exists yet or when the player is more than 256 blocks from the
        // build origin (squared: 65,536). A rebuilt queue already leaves out examined chunks, so
        // moving back and forth does not repeat work.
        if (q == null || origin == null
                || origin.m_123331_(p.m_20183_()) > 256.0 * 256.0) {
            q = build(level, p, false);
            QUEUE.put(p.m_20148_(), q);
            ORIGIN.put(p.m_20148_(), p.m_20183_());
        }
        if (q.isEmpty()) return;
        // The deadline is tested before each candidate, so the candidate in progress always
        // finishes and the rest wait for the next tick.
        long end = System.nanoTime() + BUDGET;
        String dim = level.m_46472_().m_135782_().toString();
        while (!q.isEmpty() && System.nanoTime() < end) {
            // Closest-first order means nearby structures are registered before distant ones.
            Cand c = q.remove(0);
            Structure st = c.structure.m_203334_();
            // Key format dim|structure id|cx|cz must match the one used in build and report, or
            // examined chunks would be queued again.
            String key = dim + "|" + c.structure.m_203543_()
                    .map(k -> k.m_135782_().toString()).orElse("?") + "|" + c.cx + "|" + c.cz;
            // Marked before the chunk is loaded. DONE is shared by all players, so a chunk is
            // examined at most once, by whoever reaches it first.
            if (!DONE.add(key)) continue;
            ChunkAccess chunk = level.m_46819_(c.cx, c.cz, ChunkStatus.f_62315_);
            StructureStart start = chunk.m_213652_(st);
            // Only a valid start with at least one piece counts. The class of its first piece
            // decides how it is recorded.
            if (start == null || !start.m_73603_() || start.m_73602_().isEmpty()) continue;
            StructurePiece first = start.m_73602_().get(0);
            BlockPos center = start.m_73601_().m_162394_();
            if (first instanceof ArenaPiece ap) {
                VestigeRegistry.recordArena(level, ap.arena(), center);
            } else if (first instanceof SeraphShrinePiece) {
                VestigeRegistry.record(level, 1, "seraph_shrine", center);
            }
        }
    }

    /** Every potential chunk position of a {@code torlavel:*} structure start
        (random-spread placements) within the scan radius, ordered closest-first.
        Unless ignoreDone, chunks already examined are left out. */
    private static List<Cand> build(ServerLevel level, ServerPlayer p, boolean ignoreDone) {
        List<Cand> out = new ArrayList<>();
        ChunkGeneratorStructureState state = level.m_7726_().m_255415_();
        Registry<Structure> reg = level.m_9598_().m_175515_(Registries.f_256944_);
        // Radius in chunks, clamped to 1..220. Example: a 1000-block radius gives 1000/16 + 1 = 63
        // chunks.
        int r = Math.min(220, Math.max(1, RulesConfig.vestigeRadius() / 16 + 1));
        int px = p.m_20183_().m_123341_() >> 4;
        int pz = p.m_20183_().m_123343_() >> 4;
        String dim = level.m_46472_().m_135782_().toString();
        for (ResourceLocation id : reg.m_6566_()) {
            // Only structures in this mod's namespace are scanned.
            if (!id.m_135827_().equals("torlavel")) continue;
            Holder<Structure> h = reg.m_246971_(ResourceKey.m_135785_(Registries.f_256944_, id));
            for (StructurePlacement pl : state.m_255260_(h)) {
                // Only random-spread placements give one computable potential chunk per region;
                // other placement types are skipped.
                if (!(pl instanceof RandomSpreadStructurePlacement rs)) continue;
                // At least 1, so the region division below never divides by zero.
                int sp = Math.max(1, rs.m_205003_());
                // floorDiv rounds toward negative infinity, so regions on negative coordinates are
                // covered. Example: spacing 32 and px - r = -10 give region -1.
                for (int rx = Math.floorDiv(px - r, sp); rx <= Math.floorDiv(px + r, sp); rx++) {
                    for (int rz = Math.floorDiv(pz - r, sp); rz <= Math.floorDiv(pz + r, sp); rz++) {
                        // One potential chunk per region, derived from the region corner and the
                        // structure seed; it may still hold no structure.
                        ChunkPos cp = rs.m_227008_(
                                state.m_254887_(), rx * sp, rz * sp);
                        long dx = cp.f_45578_ - px, dz = cp.f_45579_ - pz, d = dx * dx + dz * dz;
                        // Circular cut in chunk units, so the corners of the square region range
                        // are dropped.
                        if (d > (long) r * r) continue;
                        if (ignoreDone || !DONE.contains(dim + "|" + id + "|" + cp.f_45578_ + "|" + cp.f_45579_))
                            out.add(new Cand(h, cp.f_45578_, cp.f_45579_, d));
                    }
                }
            }
        }
        out.sort(Comparator.comparingLong(Cand::dist));
        return out;
    }

    /**
     * Diagnostic report: the placements of each mod structure (count and type),
     * the number of candidate positions inside the scan radius and, when scanAll,
     * what was REALLY found at each of them (structure + block), registering it.
     */
    static List<String> report(ServerPlayer p, boolean scanAll) {
        List<String> out = new ArrayList<>();
        if (!(p.m_9236_() instanceof ServerLevel level)) return out;
        sync(level);
        ChunkGeneratorStructureState state = level.m_7726_().m_255415_();
        Registry<Structure> reg = level.m_9598_().m_175515_(Registries.f_256944_);
        int n = 0;
        for (ResourceLocation id : reg.m_6566_()) {
            if (!id.m_135827_().equals("torlavel")) continue;
            Holder<Structure> h = reg.m_246971_(ResourceKey.m_135785_(Registries.f_256944_, id));
            List<StructurePlacement> pls = state.m_255260_(h);
            out.add("§7" + id.m_135815_() + " : " + pls.size() + " placement(s)"
                    + (pls.isEmpty() ? "" : " " + pls.get(0).getClass().getSimpleName()));
            n += pls.size();
        }
        // ignoreDone is true here, so the report counts every candidate whether examined or not.
        List<Cand> all = build(level, p, true);
        out.add("§eRayon " + RulesConfig.vestigeRadius() + " blocs : " + all.size()
                + " emplacement(s) possible(s), " + n + " placement(s) au total, "
                + DONE.size() + " déjà examiné(s), file d'attente "
                + (QUEUE.containsKey(p.m_20148_()) ? QUEUE.get(p.m_20148_()).size() : -1));
        int found = 0, nulls = 0;
        if (scanAll) {
            for (Cand c : all) {
                ChunkAccess chunk = level.m_46819_(c.cx, c.cz, ChunkStatus.f_62315_);
                StructureStart start = chunk.m_213652_(c.structure.m_203334_());
                String sid = c.structure.m_203543_()
                        .map(k -> k.m_135782_().m_135815_()).orElse("?");
                // also mark them as examined, consistently with the background tick
                DONE.add(level.m_46472_().m_135782_() + "|"
                        + c.structure.m_203543_().map(k -> k.m_135782_().toString()).orElse("?")
                        + "|" + c.cx + "|" + c.cz);
                if (start == null || !start.m_73603_() || start.m_73602_().isEmpty()) {
                    nulls++;
                    continue;
                }
                found++;
                StructurePiece first = start.m_73602_().get(0);
                BlockPos center = start.m_73601_().m_162394_();
                String kind = first.getClass().getSimpleName();
                if (first instanceof ArenaPiece ap) {
                    VestigeRegistry.recordArena(level, ap.arena(), center);
                } else if (first instanceof SeraphShrinePiece) {
                    VestigeRegistry.record(level, 1, "seraph_shrine", center);
                }
                out.add("§a" + sid + " (" + kind + ") en "
                        + center.m_123341_() + " " + center.m_123343_() + " : "
                        + Math.round(Math.sqrt(center.m_123331_(p.m_20183_()))) + " blocs");
            }
            out.add("§eExamen terminé : " + found + " structure(s) trouvée(s), "
                    + nulls + " emplacement(s) sans structure.");
        }
        return out;
    }
}

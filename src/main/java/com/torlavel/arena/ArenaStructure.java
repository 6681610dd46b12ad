/*
 * Decides during world generation whether an arena blueprint may be placed in a chunk, and at what
 * height. The generation hook checks that generation is enabled and the arena is not disabled,
 * loads the blueprint, tests the biome and, for forced square arenas, looks for other surface
 * structures nearby; plan then samples the terrain under the rotated footprint and returns a stub
 * that adds one ArenaPiece. Neighbour results are cached per seed and chunk in a shared map, and
 * the registry scan is kept in a volatile snapshot whose rebuild clears that map. Three static
 * counters feed the log summaries.
 */
package com.torlavel.arena;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.torlavel.TorlaVelMod;
import com.torlavel.registry.ModStructures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * L'arène comme structure ordinaire du monde.
 *
 * Elle se pose via la génération native : refus hors des biomes prévus,
 * refus sur un relief trop accidenté et, pour les arènes carrées à pose
 * forcée, refus près d'une autre structure de surface.
 */
public class ArenaStructure extends Structure {

    /**
     * Combines the standard structure settings with a string field "arena"; the decoded values are
     * passed to the constructor in that order.
     */
    public static final Codec<ArenaStructure> CODEC = RecordCodecBuilder.<ArenaStructure>mapCodec(i -> i.group(
            m_226567_(i),
            Codec.STRING.fieldOf("arena").forGetter(a -> a.arena)
    ).apply(i, ArenaStructure::new)).codec();

    /**
     * Blueprint id passed to ArenaBlueprint.load, ArenaSettings.isDisabled and each ArenaPiece
     * this structure creates.
     */
    private final String arena;

    public ArenaStructure(Structure.StructureSettings settings, String arena) {
        super(settings);
        this.arena = arena;
    }

    /**
     * Checks run from cheapest to costliest: configuration, blueprint, biome, neighbours, then
     * terrain sampling in plan; each refusal returns empty so nothing starts in this chunk.
     */
    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext ctx) {
        if (!ArenaSettings.enabled() || ArenaSettings.isDisabled(arena)) return Optional.empty();
        ArenaBlueprint bp = ArenaBlueprint.load(arena);
        if (bp == null || !bp.available()) return Optional.empty();

        // The biome is sampled at a single column (mx0, mz0) at its WORLD_SURFACE_WG height,
        // converted to quart coordinates (4 blocks per unit).
        ChunkPos c0 = ctx.f_226628_();
        int mx0 = c0.m_151390_(), mz0 = c0.m_151393_();
        int my0 = ctx.f_226622_().m_223235_(mx0, mz0,
                Heightmap.Types.WORLD_SURFACE_WG, ctx.f_226629_(), ctx.f_226624_());
        Holder<Biome> biome =
                ctx.f_226623_().m_203407_(QuartPos.m_175400_(mx0),
                        QuartPos.m_175400_(my0), QuartPos.m_175400_(mz0),
                        ctx.f_226624_().m_224579_());
        if (!ctx.f_226630_().test(biome)) { REFUS_BIOME.incrementAndGet(); return Optional.empty(); }

        // Arène carrée à pose forcée : refusée près d'une autre structure de surface.
        if (bp.square() && bp.maxSlope() < 0 && ArenaSettings.avoidNeighbors()) {
            // Forced arenas (square, negative blueprint maxSlope) skip the slope and fluid checks
            // in plan, so this neighbour test is their only terrain-independent refusal.
            String voisine = nearOtherStructure(ctx, c0);
            if (voisine != null) {
                int n = REFUS_VOISINE.incrementAndGet();
                TorlaVelMod.LOGGER.debug("[Arènes] {} refusée en chunk {} : trop près de {}",
                        new Object[]{arena, c0, voisine});
                // n is the value after increment, so a summary is logged at info on the 500th,
                // 1000th and later refusals, while each refusal is logged at debug.
                if (n % 500 == 0) {
                    TorlaVelMod.LOGGER.info("[Arènes] bilan {} : biome refusé "
                                    + "{}, voisine refusée {}, posée {}",
                            new Object[]{arena, REFUS_BIOME.get(), n, POSEES.get()});
                }
                return Optional.empty();
            }
        }

        // The rotation is chosen before plan runs because it swaps the footprint dimensions that
        // plan samples.
        Rotation rot = ArenaSettings.randomRotation()
                ? Rotation.m_221990_(ctx.f_226626_()) : Rotation.NONE;
        // An empty result here means plan refused the terrain: a fluid top, too steep a slope, a
        // seabed out of range, or no sample inside the radius.
        Optional<GenerationStub> r = plan(ctx, bp, arena, rot);
        if (r.isPresent()) {
            POSEES.incrementAndGet();
            TorlaVelMod.LOGGER.info("[Arènes] {} posée en chunk {} "
                    + "(bilan : biome refusé {}, voisine refusée {}, posée {})",
                    new Object[]{arena, c0, REFUS_BIOME.get(), REFUS_VOISINE.get(), POSEES.get()});
        } else {
            TorlaVelMod.LOGGER.debug("[Arènes] {} refusée en chunk {} par le relief", arena, c0);
        }
        return r;
    }

    /**
     * These counters are static and shared by every arena, so the totals in each log line cover
     * all arenas, not only the one named.
     */
    private static final AtomicInteger REFUS_BIOME = new AtomicInteger();
    private static final AtomicInteger REFUS_VOISINE = new AtomicInteger();
    private static final AtomicInteger POSEES = new AtomicInteger();

    // -- Voisinage : structures de surface natives à tenir à distance --
    // Rayon de recherche en chunks : demi-étendue + écart, plus la taille de la voisine.
    private static final int HALF_CHUNKS = 7;
    /**
     * Search range = 7 + 4 + neighbour size; for a village (size 3) that is 14 chunks each way.
     */
    private static final int GAP_CHUNKS = 4;

    /**
     * Matched on the set's path only, in any namespace.
     */
    private static final Set<String> IGNORED = Set.of(
            "mineshafts", "buried_treasures", "ocean_ruins", "shipwrecks",
            "ancient_cities", "nether_complexes", "nether_fossils",
            "bastion_remnants", "end_cities", "ocean_monuments", "strongholds",
            "trail_ruins");

    /**
     * Three generation steps count as surface; a set is kept only if at least one of its
     * structures passes.
     */
    private static boolean enSurface(Structure st) {
        GenerationStep.Decoration step = st.m_226619_();
        return step == GenerationStep.Decoration.SURFACE_STRUCTURES
                || step == GenerationStep.Decoration.RAW_GENERATION
                || step == GenerationStep.Decoration.TOP_LAYER_MODIFICATION;
    }

    /**
     * One registry structure set: its id, an extra search distance in chunks, its random-spread
     * placement and its surface structures.
     */
    private record Cand(ResourceLocation id, int size,
                        RandomSpreadStructurePlacement rs,
                        List<Structure> structures) {}

    /**
     * The registry object is compared by identity to decide whether the list is still valid.
     */
    private record Snapshot(Object registry, List<Cand> list) {}

    private static volatile Snapshot snapshot = null;

    /**
     * The seed is part of the key, so worlds with different seeds never share cached answers.
     */
    private record Key(long seed, int x, int z) {}
    private static final ConcurrentHashMap<Key, String> NEAR
            = new ConcurrentHashMap<>();

    /**
     * The list is rebuilt only when the registry object differs from the snapshot's. Sets without
     * a RandomSpreadStructurePlacement are skipped. The list is made unmodifiable before it is
     * published. Clearing NEAR after a rebuild drops answers computed from the previous registry.
     */
    private static List<Cand> candidates(GenerationContext ctx) {
        var reg = ctx.f_226621_().m_175515_(Registries.f_256998_);
        Snapshot sn = snapshot;
        if (sn != null && sn.registry() == reg) return sn.list();
        List<Cand> out = new ArrayList<>();
        for (var e : reg.m_6579_()) {
            ResourceLocation id = e.getKey().m_135782_();
            String ns = id.m_135827_(), path = id.m_135815_();
            // Only these two arenas are excluded. Other torlavel arena_ sets count as
            // neighbours of size 4.
            if (ns.equals("torlavel") && (path.equals("arena_val")
                    || path.equals("arena_oasis"))) continue;
            if (IGNORED.contains(path)) continue;
            if (!(e.getValue().f_210004_() instanceof RandomSpreadStructurePlacement rs)) continue;
            List<Structure> surface = new ArrayList<>();
            for (var sel : e.getValue().f_210003_()) {
                if (enSurface(sel.f_210026_().m_203334_())) surface.add(sel.f_210026_().m_203334_());
            }
            if (surface.isEmpty()) continue;
            // Extra search distance in chunks; unlisted sets get 2.
            int size = switch (path) {
                case "villages" -> 3;
                case "woodland_mansions" -> 4;
                case "igloos", "swamp_huts", "ruined_portals" -> 1;
                default -> (ns.equals("torlavel") && path.startsWith("arena_")) ? 4 : 2;
            };
            out.add(new Cand(id, size, rs, List.copyOf(surface)));
        }
        out = List.copyOf(out);
        snapshot = new Snapshot(reg, out);
        NEAR.clear();
        return out;
    }

    /**
     * An empty string in the cache means "no neighbour", which differs from a missing key (null).
     * For each candidate, the placement grid cells covering the range are walked, and the chunk
     * the placement gives for each cell is kept only within range on both axes. The first set
     * whose surface structure accepts the biome there ends every loop through the label. Only a
     * candidate location and its biome are tested.
     */
    private static String nearOtherStructure(GenerationContext ctx, ChunkPos c) {
        Key key = new Key(ctx.f_226627_(), c.f_45578_, c.f_45579_);
        String known = NEAR.get(key);
        if (known != null) return known.isEmpty() ? null : known;
        String found = "";
        search:
        for (Cand cd : candidates(ctx)) {
            int range = HALF_CHUNKS + GAP_CHUNKS + cd.size();
            // Cells are spacing-sized. Example: chunk x 100, range 14, spacing 32 gives
            // floorDiv(86, 32) = 2 up to floorDiv(114, 32) = 3, so cells 2 and 3 (chunk x 64 and
            // 96) are queried.
            int sp = cd.rs().m_205003_();
            for (int cx = Math.floorDiv(c.f_45578_ - range, sp);
                 cx <= Math.floorDiv(c.f_45578_ + range, sp); cx++) {
                for (int cz = Math.floorDiv(c.f_45579_ - range, sp);
                     cz <= Math.floorDiv(c.f_45579_ + range, sp); cz++) {
                    ChunkPos p = cd.rs().m_227008_(ctx.f_226627_(), cx * sp, cz * sp);
                    if (Math.abs(p.f_45578_ - c.f_45578_) > range || Math.abs(p.f_45579_ - c.f_45579_) > range) continue;
                    // The biome is read at a fixed Y of 70, not at the surface height.
                    Holder<Biome> b = ctx.f_226623_().m_203407_(
                            QuartPos.m_175400_(p.m_151390_()), QuartPos.m_175400_(70),
                            QuartPos.m_175400_(p.m_151393_()), ctx.f_226624_().m_224579_());
                    for (Structure st : cd.structures()) {
                        if (st.m_226559_().m_203333_(b)) {
                            found = cd.id() + " (chunk " + p + ")";
                            break search;
                        }
                    }
                }
            }
        }
        // The cache is bounded by clearing it completely once it holds more than 50000 entries.
        if (NEAR.size() > 50000) NEAR.clear();
        NEAR.put(key, found);
        return found.isEmpty() ? null : found;
    }

    /**
     * Décide si et où l'arène se pose dans ce chunk : mesure le relief sous
     * le gabarit, puis choisit la hauteur du socle selon le type d'arène.
     */
    public static Optional<GenerationStub> plan(GenerationContext ctx, ArenaBlueprint bp, String arena, Rotation rot) {
        // d is the rotated width and depth. The footprint is centred on (cx, cz). Example: d =
        // {41, 41} and cx = 8 give ox = -12 and mx = 20.0, so the radius test for round arenas is
        // measured from the middle sample.
        int[] d = bp.size(rot);
        ChunkPos cp = ctx.f_226628_();
        int cx = cp.m_151390_(), cz = cp.m_151393_();
        int ox = cx - d[0] / 2, oz = cz - d[1] / 2;
        double mx = (d[0] - 1) / 2.0, mz = (d[1] - 1) / 2.0;
        double radius = bp.radius();
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, count = 0;
        long sum = 0;
        List<Integer> tops = new ArrayList<>();
        boolean forced = bp.square() && bp.maxSlope() < 0;
        // Sample spacing in blocks. Example: a forced 41-wide arena samples x and z at 0, 12, 24
        // and 36, which gives 16 columns.
        int step = forced ? 12 : bp.square() ? 4 : 3;
        for (int x = 0; x < d[0]; x += step) {
            for (int z = 0; z < d[1]; z += step) {
                if (!bp.square() && Math.hypot(x - mx, z - mz) > radius) continue;
                int wx = ox + x, wz = oz + z;
                // Aquatic arenas only track min and max, because their height comes from sea
                // level, not from sum or tops.
                if (bp.aquatic()) {
                    // Aquatique : on mesure le fond marin.
                    int floor = ctx.f_226622_().m_223235_(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG,
                            ctx.f_226629_(), ctx.f_226624_()) - 1;
                    min = Math.min(min, floor);
                    max = Math.max(max, floor);
                    count++;
                    continue;
                }
                // The heightmap value minus one is the Y of the topmost block.
                int top = ctx.f_226622_().m_223235_(wx, wz, Heightmap.Types.WORLD_SURFACE_WG,
                        ctx.f_226629_(), ctx.f_226624_()) - 1;
                if (!bp.floating() && !forced) {
                    // Refuse un sommet occupé par un fluide (eau, lave).
                    NoiseColumn col = ctx.f_226622_()
                            .m_214184_(wx, wz, ctx.f_226629_(), ctx.f_226624_());
                    // A single fluid-topped column refuses the whole placement.
                    if (!col.m_183556_(top).m_60819_().m_76178_()) return Optional.empty();
                }
                min = Math.min(min, top);
                max = Math.max(max, top);
                sum += top;
                count++;
                tops.add(top);
            }
        }
        // Zero samples can only happen for a round arena whose radius excludes every sampled
        // point.
        if (count == 0) return Optional.empty();
        int y0;
        // Example: floatY 100, highest top 80 and planGroundY 5 give max(100, 88) = 100.
        if (bp.floating()) {
            // Flottante : au-dessus du relief le plus haut, jamais sous floatY.
            y0 = Math.max(bp.floatY(), max + bp.planGroundY() + 3);
        } else if (bp.aquatic()) {
            // Aquatique : calée sur le niveau de la mer ; refuse un fond trop profond ou trop haut.
            y0 = ctx.f_226622_().m_6337_() - 1;
            // Example: sea level 63 gives y0 = 62. A lowest floor of 50 (62 - 50 = 12 > 8) or a
            // highest floor of 70 (> 68) refuses the placement.
            if (y0 - min > 8) return Optional.empty();
            if (max > y0 + 6) return Optional.empty();
        } else {
            // The blueprint's own limit is used when it is zero or more; otherwise the configured
            // global limit applies. Forced arenas never use it.
            int slope = bp.maxSlope() >= 0 ? bp.maxSlope() : ArenaSettings.maxSlope();
            if (forced) {
                Collections.sort(tops);
                // With an even count this takes the upper middle value, e.g. index 8 of 16
                // samples.
                y0 = tops.get(tops.size() / 2);  // médiane des hauteurs mesurées
            } else {
                // Example: tops from 64 to 69 with slope 4 give 5 > 4, which refuses; otherwise y0
                // is the rounded mean.
                if (max - min > slope) return Optional.empty();
                y0 = (int) Math.round((double) sum / count);
            }
        }
        BlockPos center = new BlockPos(cx, y0, cz);
        // The piece receives the footprint origin, base height and size, plus planGroundY + 3
        // (floating) or + 48 (otherwise), and the blend width widened by 10 for square arenas.
        return Optional.of(new GenerationStub(center, b -> b.m_142679_(
                new ArenaPiece(arena, rot, ox, oz, y0, d[0], d[1], bp.clearHeight(), bp.floating() ? (bp.planGroundY() + 3) : (bp.planGroundY() + 48), bp.blendWidth() + (bp.square() ? 10 : 0)))));
    }

    /**
     * Ties this structure to the arena type registered in ModStructures.
     */
    @Override
    public StructureType<?> m_213658_() {
        return ModStructures.ARENA.get();
    }
}

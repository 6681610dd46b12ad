package com.torlavel.horde.conquest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.TorlaVelMod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * <h2>Pose une arène Conquête à la demande.</h2>
 *
 * <p>La pose est découpée <b>chunk par chunk, étalée sur plusieurs ticks</b> : d'abord
 * l'effacement de la zone, puis la pose, puis l'intégration (coffres vidés, spawners
 * retirés, fondation).</p>
 *
 * <p>{@link #prepareGame} prépare l'arène de la partie ; {@link #test} en pose une pour
 * essai devant un joueur.</p>
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestArenas {

    /** Emplacement de l'arène de la partie, loin de tout. */
    public static final int SLOT_X = 2_000_000;
    public static final int SLOT_Z = 0;
    public static final int SLOT_Y = 64;

    private ConquestArenas() {
    }

    // =====================================================================
    //  CATALOGUE
    // =====================================================================

    public static List<JsonObject> all() {
        // Entries that are not objects or have no "id" are dropped, so callers can read "id"
        // without checking. A null list gives an empty result.
        List<JsonObject> out = new ArrayList<>();
        JsonArray a = ConquestRules.cfg().arenas;
        if (a != null) {
            for (JsonElement e : a) {
                if (e.isJsonObject() && e.getAsJsonObject().has("id")) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    public static JsonObject find(String id) {
        if (id == null || id.isBlank()) return null;
        // Case and surrounding spaces of the query are ignored; with duplicate ids the first one
        // wins.
        for (JsonObject o : all()) if (o.get("id").getAsString().equalsIgnoreCase(id.trim())) return o;
        return null;
    }

    /** {@code true} si l'arène ne dépend d'aucun mod, ou que ce mod est bien chargé. */
    public static boolean usable(JsonObject a) {
        if (a == null) return false;
        // A missing or blank requiresMod counts as usable.
        String mod = a.has("requiresMod") ? a.get("requiresMod").getAsString().trim() : "";
        return mod.isEmpty() || ModList.get().isLoaded(mod);
    }

    // =====================================================================
    //  TÂCHE DE PLACEMENT
    // =====================================================================

    /** Une pose en cours. Tout est lu et écrit sur le thread serveur. */
    public static final class Job {
        final ServerLevel level;
        final JsonObject cfg;
        final String id;

        // Ce qu'on pose : une structure de Minecraft…
        StructureStart start;
        // …ou des gabarits.
        final List<Object[]> templates = new ArrayList<>();   // {StructureTemplate, BlockPos, StructurePlaceSettings}

        /** La zone occupée par l'arène. */
        public BoundingBox box;
        /** Zone effacée d'abord : un peu plus large que {@link #box}. */
        BoundingBox clearBox;
        /** Ancienne zone à vider. */
        BoundingBox oldBox;

        /**
         * The three queues are drained in this order: clear, place, finish. forced records exactly
         * the chunks this job forced, so unforce releases only those.
         */
        final ArrayDeque<ChunkPos> clear = new ArrayDeque<>();
        final ArrayDeque<ChunkPos> place = new ArrayDeque<>();
        final ArrayDeque<ChunkPos> finish = new ArrayDeque<>();
        final Set<ChunkPos> forced = new LinkedHashSet<>();

        /** Où spawner le joueur quand la pose est finie. */
        public BlockPos playerSpawn;
        public BlockPos bossSpawn;

        public boolean done;
        public boolean failed;
        public String error;
        final Consumer<Job> onDone;

        // Réglages d'intégration.
        final Set<net.minecraft.world.level.block.Block> stripBlocks = new HashSet<>();
        boolean stripContainers;
        boolean stripSpawners;
        boolean stripEntities;
        BlockState foundation;
        /**
         * Zero means the templates are not yet placed.
         */
        int templatesPlaced;

        Job(ServerLevel level, JsonObject cfg, Consumer<Job> onDone) {
            this.level = level;
            this.cfg = cfg;
            // The cfg must have an "id". It is read here, outside start's try, so a missing id
            // throws to the caller instead of producing a failed job.
            this.id = cfg.get("id").getAsString();
            this.onDone = onDone;
        }

        public boolean ready() {
            return done && !failed;
        }

        /** {@code true} si la position est bien dans la zone de l'arène. */
        public boolean contains(double x, double y, double z, int margin) {
            if (box == null) return false;
            return x >= box.m_162395_() - margin && x <= box.m_162399_() + 1 + margin
                    && y >= box.m_162396_() - margin && y <= box.m_162400_() + 1 + margin
                    && z >= box.m_162398_() - margin && z <= box.m_162401_() + 1 + margin;
        }
    }

    private static final List<Job> JOBS = new ArrayList<>();

    /** L'arène de la partie, en cours de pose ou posée. {@code null} hors partie. */
    private static Job game;

    /** Où l'arène est, pour effacer la bonne zone à la prochaine préparation. */
    private static BoundingBox lastGameBox;

    public static Job game() {
        return game;
    }

    /**
     * Prépare la partie d'après UNE arène : libère l'ancienne, puis lance la pose de la
     * nouvelle, en effaçant aussi la zone de la précédente.
     */
    public static Job prepareGame(ServerLevel conquestLevel, JsonObject cfg) {
        // The old game job must be dropped and its chunks unforced before the new job forces its
        // own. Both use the same slot, so their chunks overlap; unforcing afterwards would release
        // chunks the new job has just forced.
        releaseGame();
        // The previous arena's box is passed as the old box, so that area is cleared as well as
        // the new one.
        game = start(conquestLevel, cfg, new BlockPos(SLOT_X, SLOT_Y, SLOT_Z), lastGameBox, j -> {
            if (j.failed) TorlaVelMod.LOGGER.warn("[Conquête] Arène « {} » impossible : {}", j.id, j.error);
        });
        // The box is kept only when start produced one, merged with the previous box. A job that
        // failed before computing a box leaves the previous box in place, so the next preparation
        // still clears it.
        if (game != null && game.box != null) lastGameBox = lastGameBox == null ? game.box
                : BoundingBox.m_162388_(List.of(lastGameBox, game.box)).orElse(game.box);
        return game;
    }

    /** Libère les chunks forcés par l'arène de la partie et oublie l'arène. */
    public static void releaseGame() {
        if (game != null) {
            // The job leaves JOBS before unforcing, so no later tick steps a released job.
            JOBS.remove(game);
            unforce(game);
        }
        game = null;
    }

    /**
     * Lance la pose d'une arène. Retourne tout de suite ; {@link Job#ready()} passe à
     * {@code true} une fois tout posé. Si la configuration est invalide, la tâche rendue
     * est déjà en échec.
     */
    public static Job start(ServerLevel level, JsonObject cfg, BlockPos origin, BoundingBox oldBox, Consumer<Job> onDone) {
        Job j = new Job(level, cfg, onDone);

        try {
            JsonObject src = cfg.has("source") && cfg.get("source").isJsonObject()
                    ? cfg.getAsJsonObject("source") : new JsonObject();
            // A missing type means "structure". Any unknown type also takes the structure path and
            // then needs a source "id".
            String type = src.has("type") ? src.get("type").getAsString() : "structure";

            switch (type) {
                case "template" -> addTemplate(j, src, origin);
                case "templates" -> {
                    // A "templates" source without parts leaves the box null, and the job fails
                    // with "source vide".
                    if (src.has("parts")) for (JsonElement e : src.getAsJsonArray("parts"))
                        addTemplate(j, e.getAsJsonObject(), origin);
                }
                default -> {
                    ResourceLocation rl = new ResourceLocation(src.get("id").getAsString());
                    Structure s = level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(rl);
                    if (s == null) throw new IllegalStateException("structure inconnue " + rl);
                    ChunkGenerator gen = level.m_7726_().m_8481_();
                    StructureStart st = s.m_226596_(level.m_9598_(), gen, gen.m_62218_(),
                            level.m_7726_().m_214994_(), level.m_215082_(), level.m_7328_(),
                            new ChunkPos(origin), 0, level, b -> true);
                    if (!st.m_73603_()) throw new IllegalStateException("la structure " + rl + " n'a pas pu être générée ici");
                    j.start = st;
                    j.box = st.m_73601_();
                }
            }
            // The box is still null only if no template or structure contributed one.
            if (j.box == null) throw new IllegalStateException("source vide");

            // Réglages d'intégration.
            JsonObject strip = cfg.has("strip") && cfg.get("strip").isJsonObject()
                    ? cfg.getAsJsonObject("strip") : new JsonObject();
            // Each strip flag defaults to true; only an explicit false turns it off.
            j.stripContainers = !strip.has("containers") || strip.get("containers").getAsBoolean();
            j.stripSpawners = !strip.has("spawners") || strip.get("spawners").getAsBoolean();
            j.stripEntities = !strip.has("entities") || strip.get("entities").getAsBoolean();
            // Entries that fail to parse or are not in the registry are skipped without an error.
            if (strip.has("blocks")) for (JsonElement e : strip.getAsJsonArray("blocks")) {
                ResourceLocation rl = ResourceLocation.m_135820_(e.getAsString());
                if (rl != null && BuiltInRegistries.f_256975_.m_7804_(rl))
                    j.stripBlocks.add(BuiltInRegistries.f_256975_.m_7745_(rl));
            }
            // A blank or unresolved foundation means no foundation is laid.
            if (cfg.has("foundation") && !cfg.get("foundation").getAsString().isBlank()) {
                ResourceLocation rl = ResourceLocation.m_135820_(cfg.get("foundation").getAsString());
                if (rl != null && BuiltInRegistries.f_256975_.m_7804_(rl))
                    j.foundation = BuiltInRegistries.f_256975_.m_7745_(rl).m_49966_();
            }

            // Zone effacée : un peu plus large, et quatre blocs plus bas.
            BoundingBox b = j.box;
            j.clearBox = new BoundingBox(b.m_162395_() - 1, b.m_162396_() - 4, b.m_162398_() - 1,
                    b.m_162399_() + 1, b.m_162400_() + 1, b.m_162401_() + 1);

            // Chunks à traiter et à garder chargés pendant toute la pose.
            Set<ChunkPos> clearChunks = chunks(j.clearBox);
            // Old-box chunks join the clear set; the set keeps one entry per chunk, so a shared
            // chunk is cleared once.
            if (oldBox != null) clearChunks.addAll(chunks(oldBox));
            j.clear.addAll(clearChunks);
            // Placing and finishing cover only the box's chunks, not the wider clear area.
            j.place.addAll(chunks(j.box));
            j.finish.addAll(chunks(j.box));
            // Every chunk that is cleared or placed stays forced for the whole job.
            for (ChunkPos cp : clearChunks) force(j, cp);
            for (ChunkPos cp : chunks(j.box)) force(j, cp);
            j.oldBox = oldBox;
        } catch (Throwable t) {
            // Any configuration error becomes a failed job: missing keys, wrong JSON types or
            // unknown ids. Chunks forced so far are released. onDone runs before start returns,
            // and the job never joins JOBS.
            j.failed = true;
            j.done = true;
            j.error = t.getMessage() == null ? t.toString() : t.getMessage();
            unforce(j);
            if (onDone != null) onDone.accept(j);
            return j;
        }

        JOBS.add(j);
        return j;
    }

    private static void addTemplate(Job j, JsonObject o, BlockPos origin) {
        ResourceLocation rl = new ResourceLocation(o.get("id").getAsString());
        StructureTemplate t = j.level.m_215082_().m_230407_(rl)
                .orElseThrow(() -> new IllegalStateException("gabarit inconnu " + rl));
        Rotation rot = Rotation.NONE;
        // An unknown rotation name falls back to NONE without an error.
        if (o.has("rotation")) try {
            rot = Rotation.valueOf(o.get("rotation").getAsString().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
        }
        int[] off = vec(o, "offset");
        BlockPos at = origin.m_7918_(off[0], off[1], off[2]);
        StructurePlaceSettings set = new StructurePlaceSettings()
                .m_74379_(rot)
                .m_74392_(true);
        BoundingBox bb = t.m_74633_(set, at);
        j.templates.add(new Object[]{t, at, set});
        // The box grows to enclose every template placed so far.
        j.box = j.box == null ? bb : BoundingBox.m_162388_(List.of(j.box, bb)).orElse(bb);
    }

    private static int[] vec(JsonObject o, String k) {
        // A value that is missing, not an array or shorter than 3 gives zeros; extra elements are
        // ignored. Non-numeric elements throw.
        if (o == null || !o.has(k) || !o.get(k).isJsonArray() || o.getAsJsonArray(k).size() < 3) return new int[]{0, 0, 0};
        JsonArray a = o.getAsJsonArray(k);
        return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
    }

    private static Set<ChunkPos> chunks(BoundingBox b) {
        Set<ChunkPos> out = new LinkedHashSet<>();
        // Shifting right by 4 is floor division by 16, also for negatives: block 17 is in chunk 1,
        // and block -1 is in chunk -1, not 0.
        for (int cx = b.m_162395_() >> 4; cx <= b.m_162399_() >> 4; cx++)
            for (int cz = b.m_162398_() >> 4; cz <= b.m_162401_() >> 4; cz++)
                out.add(new ChunkPos(cx, cz));
        return out;
    }

    private static void force(Job j, ChunkPos cp) {
        // The level is called only the first time a chunk is added, so each chunk is forced once
        // per job.
        if (j.forced.add(cp)) j.level.m_8602_(cp.f_45578_, cp.f_45579_, true);
    }

    private static void unforce(Job j) {
        // The set is emptied, so a second unforce of the same job does nothing.
        for (ChunkPos cp : j.forced) j.level.m_8602_(cp.f_45578_, cp.f_45579_, false);
        j.forced.clear();
    }

    // =====================================================================
    //  LE DÉROULEMENT, étalé sur les ticks
    // =====================================================================

    /** Chunks traités par tick et par tâche. */
    private static final int CHUNKS_PER_TICK = 2;

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // This works only in the END phase, so each tick does one pass.
        if (e.phase != TickEvent.Phase.END || JOBS.isEmpty()) return;
        // The loop runs on a copy because onDone callbacks may start or release jobs, which
        // changes JOBS.
        for (Job j : new ArrayList<>(JOBS)) {
            try {
                step(j);
            } catch (Throwable t) {
                j.failed = true;
                j.done = true;
                j.error = t.toString();
                TorlaVelMod.LOGGER.error("[Conquête] Pose de l'arène « {} » interrompue", j.id, t);
            }
            if (j.done) {
                JOBS.remove(j);
                // The game arena keeps its chunks forced until releaseGame runs, even when
                // placement failed.
                if (j != game) unforce(j);   // l'arène de la partie garde ses chunks ; une autre est finie
                if (j.onDone != null) j.onDone.accept(j);
            }
        }
    }

    /** Un tick de travail pour cette tâche. Borné à {@link #CHUNKS_PER_TICK} chunks. */
    private static void step(Job j) {
        // Each tick does at most CHUNKS_PER_TICK units of work per job, and one tick may span two
        // phases. With a 4×4 clear area and a 3×3 box there are 16 + 9 + 9 = 34 units: 17 ticks,
        // then an 18th tick that only runs the final step.
        for (int n = 0; n < CHUNKS_PER_TICK; n++) {
            if (!j.clear.isEmpty()) {
                clearChunk(j, j.clear.poll());
            } else if (!j.place.isEmpty()) {
                ChunkPos cp = j.place.poll();
                // A structure is placed one chunk at a time, limited to a box built around this
                // chunk.
                if (j.start != null) {
                    BoundingBox cb = new BoundingBox(cp.m_45604_(), j.level.m_141937_(), cp.m_45605_(),
                            cp.m_45608_(), j.level.m_151558_(), cp.m_45609_());
                    j.start.m_226850_(j.level, j.level.m_215010_(), j.level.m_7726_().m_8481_(),
                            j.level.m_213780_(), cb, cp);
                } else if (j.templatesPlaced == 0) {
                    // Les gabarits sont posés d'un coup, au premier chunk.
                    for (Object[] t : j.templates)
                        ((StructureTemplate) t[0]).m_230328_(j.level, (BlockPos) t[1], (BlockPos) t[1],
                                (StructurePlaceSettings) t[2], j.level.m_213780_(), 2);
                    // Templates are placed all at once on the first place chunk. This count is
                    // nonzero afterwards, so the remaining place chunks do nothing.
                    j.templatesPlaced = j.templates.size();
                }
            } else if (!j.finish.isEmpty()) {
                finishChunk(j, j.finish.poll());
            } else {
                // tout est posé
                if (j.stripEntities) {
                    // Only mobs and item entities are removed; players and other entities stay.
                    AABB box = AABB.m_82321_(j.box).m_82400_(4.0);
                    for (Entity en : j.level.m_6443_(Entity.class, box, x -> x instanceof Mob || x instanceof ItemEntity))
                        en.m_146870_();
                }
                // Spawn points are computed after clearing, placing and finishing, so they see the
                // final blocks.
                j.playerSpawn = spawnPoint(j, "playerSpawn", true);
                j.bossSpawn = spawnPoint(j, "bossSpawn", false);
                j.done = true;
                return;
            }
        }
    }

    /** Vide la zone d'un chunk : air partout, coffres vidés. */
    private static void clearChunk(Job j, ChunkPos cp) {
        // Each box is clipped to this chunk; a box that does not reach the chunk is skipped.
        // The old box is extended three blocks down to reach its foundation.
        for (BoundingBox b : j.oldBox != null ? List.of(j.clearBox, new BoundingBox(j.oldBox.m_162395_(),
                j.oldBox.m_162396_() - 3, j.oldBox.m_162398_(), j.oldBox.m_162399_(), j.oldBox.m_162400_(),
                j.oldBox.m_162401_())) : List.of(j.clearBox)) {
            int x0 = Math.max(b.m_162395_(), cp.m_45604_()), x1 = Math.min(b.m_162399_(), cp.m_45608_());
            int z0 = Math.max(b.m_162398_(), cp.m_45605_()), z1 = Math.min(b.m_162401_(), cp.m_45609_());
            if (x0 > x1 || z0 > z1) continue;
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
                for (int y = Math.max(b.m_162396_(), j.level.m_141937_()); y <= Math.min(b.m_162400_(), j.level.m_151558_() - 1); y++) {
                    m.m_122178_(x, y, z);
                    // Positions that are already empty are skipped, so only changed blocks are
                    // written.
                    if (!j.level.m_8055_(m).m_60795_()) {
                        BlockEntity be = j.level.m_7702_(m);
                        // The container is emptied before its block is replaced, so its contents
                        // are not left in the world as dropped items.
                        if (be instanceof net.minecraft.world.Container c) c.m_6211_();
                        j.level.m_7731_(m, Blocks.f_50016_.m_49966_(), 50);
                    }
                }
        }
    }

    /**
     * Intègre un chunk du décor posé : vide les coffres, retire spawners et blocs exclus
     * dans la boîte, et comble le dessous d'une fondation.
     */
    private static void finishChunk(Job j, ChunkPos cp) {
        BoundingBox b = j.box;
        LevelChunk ch = j.level.m_6325_(cp.f_45578_, cp.f_45579_);

        // Coffres / spawners présents dans la zone.
        for (BlockEntity be : new ArrayList<>(ch.m_62954_().values())) {
            BlockPos p = be.m_58899_();
            // The chunk can extend past the arena box; block entities outside the box are left
            // alone.
            if (!b.m_71051_(p)) continue;
            if (j.stripSpawners && be instanceof SpawnerBlockEntity) {
                j.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 50);
            } else if (j.stripContainers && be instanceof net.minecraft.world.Container c) {
                c.m_6211_();
                // This marks the emptied container as changed so the empty state is saved.
                be.m_6596_();
            }
        }

        // Fondation : sous chaque colonne, l'air est comblé jusqu'à trois blocs sous l'arène.
        int x0 = Math.max(b.m_162395_(), cp.m_45604_()), x1 = Math.min(b.m_162399_(), cp.m_45608_());
        int z0 = Math.max(b.m_162398_(), cp.m_45605_()), z1 = Math.min(b.m_162401_(), cp.m_45609_());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            int lowest = Integer.MAX_VALUE;
            for (int y = b.m_162396_(); y <= b.m_162400_(); y++) {
                m.m_122178_(x, y, z);
                BlockState s = j.level.m_8055_(m);
                if (s.m_60795_()) continue;
                // Removed blocks never count as the lowest block. A column where nothing qualifies
                // keeps MAX_VALUE and gets no foundation.
                if (!j.stripBlocks.isEmpty() && j.stripBlocks.contains(s.m_60734_())
                        || (j.stripSpawners && s.m_60713_(Blocks.f_50085_))) {
                    j.level.m_7731_(m, Blocks.f_50016_.m_49966_(), 50);
                } else if (lowest == Integer.MAX_VALUE && s.m_60819_().m_76178_()) {
                    lowest = y;
                }
            }
            if (j.foundation == null || lowest == Integer.MAX_VALUE) continue;
            // This fills only air, from just below the lowest kept block down to three below the
            // box bottom. With the bottom at 64 and the lowest block at 66, it fills 65 down to 61
            // where there is air.
            for (int y = lowest - 1; y >= b.m_162396_() - 3; y--) {
                m.m_122178_(x, y, z);
                if (j.level.m_8055_(m).m_60795_()) j.level.m_7731_(m, j.foundation, 18);
            }
        }
    }

    /**
     * Point d'apparition : celui de la config (relatif au coin de l'arène), sinon la
     * première case où tenir debout, en cherchant autour du centre.
     */
    private static BlockPos spawnPoint(Job j, String key, boolean player) {
        BoundingBox b = j.box;
        if (j.cfg.has(key) && j.cfg.get(key).isJsonArray()) {
            int[] v = vec(j.cfg, key);
            // The config point is relative to the box corner: [5, 1, 3] from corner (100, 64, 200)
            // gives (105, 65, 203).
            return new BlockPos(b.m_162395_() + v[0], b.m_162396_() + v[1], b.m_162398_() + v[2]);
        }
        int cx = (b.m_162395_() + b.m_162399_()) / 2;
        int cz = (b.m_162398_() + b.m_162401_()) / 2;

        // Pour le joueur, d'abord du bord sud vers le centre.
        if (player) for (int z = b.m_162401_() - 2; z >= cz; z--) {
            BlockPos p = stand(j, cx, z);
            if (p != null) return p;
        }
        // Sinon à partir du centre, l'anneau le plus serré d'abord.
        for (int r = 0; r <= 10; r++)
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Only cells on ring r pass. That is 8r cells, or 1 at r = 0, and at most 441
                // columns up to r = 10.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                BlockPos p = stand(j, cx + dx, cz + dz);
                if (p != null) return p;
            }
        // Dernier recours : au-dessus du centre de l'arène.
        return new BlockPos(cx, b.m_162400_() + 1, cz);
    }

    /** Première case debout sur une colonne, en partant du bas. {@code null} si aucune. */
    private static BlockPos stand(Job j, int x, int z) {
        BoundingBox b = j.box;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // This returns the position just above the first ground block, from the bottom up, whose
        // two positions above it pass the shape test.
        for (int y = b.m_162396_(); y < b.m_162400_(); y++) {
            BlockState ground = j.level.m_8055_(m.m_122178_(x, y, z));
            if (ground.m_60795_() || !ground.m_60819_().m_76178_()
                    || !ground.m_60838_(j.level, m)) continue;
            BlockState a1 = j.level.m_8055_(m.m_122178_(x, y + 1, z));
            BlockState a2 = j.level.m_8055_(m.m_122178_(x, y + 2, z));
            if (a1.m_60812_(j.level, m.m_122178_(x, y + 1, z)).m_83281_()
                    && a2.m_60812_(j.level, m.m_122178_(x, y + 2, z)).m_83281_())
                return new BlockPos(x, y + 1, z);
        }
        return null;
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        // Pending jobs are released without running their onDone callbacks.
        releaseGame();
        for (Job j : new ArrayList<>(JOBS)) unforce(j);
        JOBS.clear();
    }

    // =====================================================================
    //  COMMANDES D'ADMIN
    // =====================================================================

    /** Pose l'arène {@code id} à 24 blocs devant le joueur, pour essai. */
    public static int test(ServerPlayer p, String id) {
        JsonObject a = find(id);
        if (a == null) {
            p.m_213846_(com.torlavel.i18n.WSLang.c("conquest.arena.unknown", id));
            return 0;
        }
        if (!usable(a)) {
            p.m_213846_(com.torlavel.i18n.WSLang.c("conquest.arena.missing_mod", a.get("requiresMod").getAsString()));
            return 0;
        }

        // Devant le joueur, dans la direction du regard.
        Vec3 look = p.m_20154_();
        BlockPos at = p.m_20183_().m_7918_((int) Math.round(look.f_82479_ * 24), 0,
                (int) Math.round(look.f_82481_ * 24));

        p.m_213846_(com.torlavel.i18n.WSLang.c("conquest.arena.test_start", id));
        // With no old box, only the job's own area is cleared. This job is not the game job, so
        // its chunks are released when it ends.
        Job j = start(p.m_284548_(), a, at, null, job -> {
            if (job.failed) {
                p.m_213846_(com.torlavel.i18n.WSLang.c("conquest.arena.test_fail", id, job.error));
                return;
            }
            BoundingBox b = job.box;
            p.m_213846_(com.torlavel.i18n.WSLang.c("conquest.arena.test_done", id,
                    b.m_71056_(), b.m_71057_(), b.m_71058_(), b.m_162395_() + " " + b.m_162396_() + " " + b.m_162398_(),
                    str(job.playerSpawn), str(job.bossSpawn)));
        });
        // 1 means the placement started; the result arrives later through the callback.
        return j.failed ? 0 : 1;
    }

    private static String str(BlockPos p) {
        return p == null ? "?" : p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    public static List<String> ids() {
        List<String> out = new ArrayList<>();
        for (JsonObject o : all()) out.add(o.get("id").getAsString());
        return out;
    }
}

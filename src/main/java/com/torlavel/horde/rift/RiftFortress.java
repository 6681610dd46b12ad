/*
 * Builds a fortress from a JSON plan next to the rift island, can play a timed cinematic of its
 * construction, draws and enforces a particle shield, and manages end-crystal targets with health
 * and chains. A plan is loaded and cached by select, and startBuild arms a build. buildTick is
 * then called every tick and places blocks either in budgeted slices or through the timed phases
 * of cineTick. Every world position comes from w, which combines plan coordinates,
 * RiftManager.CENTER and the offset sr, so positions only line up while the same sr is used. All
 * state is static and shared: the selected form, the build cursors and cell lists, and the three
 * target maps keyed by entity UUID.
 */
package com.torlavel.horde.rift;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RelicEffects;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.ShakePacket;
import com.torlavel.network.TitanCinePackets;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Forteresse pilotée par données JSON : plan de blocs (palette + couches texte), taille et
 * marqueurs lus dans le fichier. Construction par tranches ou en cinématique, bouclier et
 * cibles (catalyseurs, cristaux de titan).
 * Formes livrées : citadelle/ruche/bastion/ziggurat + aléatoire.
 */
final class RiftFortress {

    // Formes intégrées (le tirage aléatoire s'en sert)
    static final String[] FORM_IDS = {"citadelle", "ruche", "bastion", "ziggurat"};
    /**
     * Shared by random form selection and by the cinematic's particle scatter, lightning offsets
     * and sound positions.
     */
    private static final Random RNG = new Random();

    /**
     * Violet dust used for construction sparks, hit feedback, chain breaks and alternating shield
     * particles.
     */
    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(new Vector3f(0.65F, 0.2F, 0.95F), 1.3F);
    /**
     * Teal dust that alternates with VIOLET in the shield rings and shows when a catalyst
     * regenerates.
     */
    private static final DustParticleOptions TEAL =
            new DustParticleOptions(new Vector3f(0.10F, 0.95F, 0.85F), 1.3F);

    /** Cibles : uuid → {hpActuel, hpMax} ; suivi libellé + chaînes des catalyseurs */
    static final Map<UUID, float[]> TARGETS = new HashMap<>();
    /**
     * Label text placed in front of each target's name by refreshName. Entries are added and
     * removed together with TARGETS, whose float[] values are changed in place by damage and
     * regeneration.
     */
    static final Map<UUID, String> LABELS = new HashMap<>();
    // uuid → nombre de chaînes brisées 0..3 (catalyseurs seulement)
    private static final Map<UUID, Integer> CHAINS = new HashMap<>();

    private RiftFortress() {}

    // ==== Plan de forteresse (chargé depuis JSON) ====
    private static final class Form {
        /**
         * Plan id as chosen by select; it is the CACHE key and forms the title key
         * rift.fortress.<id>.
         */
        String id;
        /**
         * Declared footprint read from size; bounds uses sx and sz, but building walks the layer
         * strings themselves, so the rows decide what is actually placed.
         */
        int sx, sy, sz;
        /**
         * Maps single characters to parsed block states; characters missing here are skipped when
         * building, and air entries leave existing blocks untouched.
         */
        final Map<Character, BlockState> pal = new HashMap<>();
        String[][] layers;          // [y][z] → lignes de X
        /**
         * Marker coordinates in plan space, each {x,y,z}. bStart anchors the plan on CENTER in X
         * and Z, and center[1] anchors it in Y (see w). bastion stays null when bridge_bastion is
         * absent.
         */
        int[] center, gate, siegeGate, portal, heart, bastion, bStart, bEnd, shieldC;
        /**
         * These defaults are overwritten by load, since the shield radius and the bridge width and
         * length come from required markers.
         */
        int shieldR = 42, bWidth = 15, bLength = 72;
        /**
         * catalysts become crystal targets through catalystPositions; spawns feed spawnPoint,
         * which needs at least one entry.
         */
        final List<int[]> catalysts = new ArrayList<>(), spawns = new ArrayList<>();
    }
    /**
     * Holds only plans that parsed; a failure is never stored, so a broken file is read again on
     * every request.
     */
    private static final Map<String, Form> CACHE = new HashMap<>();
    /**
     * Selected plan; it is null before the first select, after reset, or when even the default
     * plan failed to load.
     */
    private static Form current;

    /**
     * Reads the first three integers of a JSON array as {x,y,z}. Extra elements are ignored, and a
     * shorter array throws, which load turns into a null result.
     */
    private static int[] arr(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
    }

    /**
     * Parses the named plan once and caches it. Any exception is logged and yields null, such as a
     * missing stream, a missing required key or a bad block string. Layers are stored as given:
     * the outer array is Y from the bottom, each inner array is one Z row, and each character is
     * one X cell.
     */
    private static Form load(String id) {
        Form cached = CACHE.get(id);
        if (cached != null) return cached;
        Form f = new Form();
        f.id = id;
        // RiftSwaps.open is told whether the id names a built-in form. A null stream is turned
        // into an exception so it takes the same logging path.
        try (InputStream in = RiftSwaps.open("fortress_" + id + ".json", builtin(id))) {
            if (in == null) throw new IllegalStateException("plan de forteresse introuvable : " + id);
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("palette").entrySet()) {
                // Multi-character keys can never match a character in the layer strings, so they
                // are dropped.
                if (e.getKey().length() != 1) continue;
                // Each palette value is a block-state string parsed against the block registry;
                // one parse failure rejects the whole plan.
                f.pal.put(e.getKey().charAt(0), BlockStateParser.m_245437_(
                        BuiltInRegistries.f_256975_.m_255303_(),
                        e.getValue().getAsString(), false).f_234748_());
            }
            JsonObject sz = o.getAsJsonObject("size");
            f.sx = sz.get("x").getAsInt(); f.sy = sz.get("y").getAsInt(); f.sz = sz.get("z").getAsInt();
            JsonObject mk = o.getAsJsonObject("markers");
            // Every marker read below is required except bridge_bastion; a missing one throws and
            // the plan is rejected.
            f.center = arr(mk.get("fortress_center")); f.gate = arr(mk.get("gate"));
            f.siegeGate = arr(mk.get("siege_gate")); f.portal = arr(mk.get("enemy_portal"));
            f.heart = arr(mk.get("heart"));
            for (JsonElement c : mk.getAsJsonArray("catalysts")) f.catalysts.add(arr(c));
            for (JsonElement c : mk.getAsJsonArray("spawn_points")) f.spawns.add(arr(c));
            JsonObject sh = mk.getAsJsonObject("shield");
            f.shieldC = arr(sh.get("center")); f.shieldR = sh.get("radius").getAsInt();
            JsonObject br = mk.getAsJsonObject("bridge");
            f.bStart = arr(br.get("start")); f.bEnd = arr(br.get("end"));
            f.bWidth = br.get("width").getAsInt(); f.bLength = br.get("length").getAsInt();
            if (mk.has("bridge_bastion")) f.bastion = arr(mk.get("bridge_bastion"));
            JsonArray ly = o.getAsJsonArray("layers");
            f.layers = new String[ly.size()][];
            // Nothing ties the number of layers or the row lengths to size, so a plan may be
            // smaller or larger than its declared footprint.
            for (int y = 0; y < ly.size(); y++) {
                JsonArray rows = ly.get(y).getAsJsonArray();
                f.layers[y] = new String[rows.size()];
                for (int z = 0; z < rows.size(); z++) f.layers[y][z] = rows.get(z).getAsString();
            }
        } catch (Exception ex) {
            TorlaVelMod.LOGGER.error("[Faille] Plan de forteresse '{}' illisible : {}", id, ex.getMessage());
            return null; // plan illisible : rien n'est mis en cache
        }
        // Only reached on success, so the cache never holds a half-filled Form.
        CACHE.put(id, f);
        return f;
    }

    /** Forme intégrée au mod ? */
    static boolean builtin(String id) {
        // Case-insensitive match against FORM_IDS only.
        for (String s : FORM_IDS) if (s.equalsIgnoreCase(id)) return true;
        return false;
    }

    /** Sélection par id, ou "random" ; repli sur la forme par défaut. */
    static void select(String choice) {
        // Defaults to the first built-in form when choice is null or blank. Example: "RUCHE"
        // becomes "ruche" both through lowercasing and through the canonical-name loop. An unknown
        // "tour" stays "tour" and is looked up as fortress_tour.json.
        String id = FORM_IDS[0];
        // Uniform pick among the four built-in forms.
        if ("random".equalsIgnoreCase(choice)) id = FORM_IDS[RNG.nextInt(FORM_IDS.length)];
        else if (choice != null && !choice.isBlank()) {
            id = choice.trim().toLowerCase(Locale.ROOT);
            for (String s : FORM_IDS) if (s.equalsIgnoreCase(choice)) id = s;
        }
        Form f = load(id);
        // The warning is only logged when a non-default plan failed. The default is then tried,
        // and current can still end up null if that plan is unreadable too.
        if (f == null && !id.equals(FORM_IDS[0])) {
            TorlaVelMod.LOGGER.warn("[Faille] Forteresse « {} » introuvable : plan par défaut.", id);
        }
        current = f != null ? f : load(FORM_IDS[0]);
        TorlaVelMod.LOGGER.info("[Faille] Forteresse : {}",
                current != null ? current.id : "aucune (plan illisible)");
    }

    /**
     * Returns the default id while nothing is loaded, so callers get a form name even before
     * select runs.
     */
    static String currentId() {
        return current != null ? current.id : FORM_IDS[0];
    }

    /**
     * Selects the default plan lazily on first use; it can still return null when no plan loads.
     */
    private static Form form() {
        if (current == null) select(null);
        return current;
    }

    // ==== Géométrie (plan → monde, à partir de RiftManager.CENTER) ====
    private static BlockPos w(int sr, int[] p) {
        // Maps plan coordinates to the world: bStart's X lands at CENTER.x + sr, bStart's Z at
        // CENTER.z, and the center marker's Y at CENTER.y. Example: sr 40, bStart (2, _, 39),
        // center Y 18 and point (10, 5, 39) give CENTER + (48, -13, 0).
        Form f = form();
        BlockPos c = RiftManager.CENTER;
        return new BlockPos(c.m_123341_() + sr - f.bStart[0] + p[0], c.m_123342_() - f.center[1] + p[1],
                c.m_123343_() - f.bStart[2] + p[2]);
    }

    /** Emprise {minX,maxX,minZ,maxZ}, relative à CENTER. */
    static int[] bounds(int sr) {
        Form f = form();
        // Example: sr 40, bStart X 2 and Z 39, with size 140 by 79, give {38, 177, -39, 39}.
        int x0 = sr - f.bStart[0], z0 = -f.bStart[2];
        return new int[]{x0, x0 + f.sx - 1, z0, z0 + f.sz - 1};
    }

    /**
     * World position of the plan's center marker at CENTER's height; the cinematic uses it as its
     * focus and as the origin of its effects.
     */
    static BlockPos center(int sr) { BlockPos p = w(sr, form().center); return new BlockPos(p.m_123341_(), RiftManager.CENTER.m_123342_(), p.m_123343_()); }
    /** Point d'apparition le plus proche de l'axe du pont (en Z). */
    static BlockPos spawnPoint(int sr) {
        // Picks the spawn marker whose Z is closest to the bridge axis bStart[2]. On a tie the
        // earlier entry wins, and an empty spawn list makes get(0) throw.
        Form f = form();
        int[] best = f.spawns.get(0);
        for (int[] s : f.spawns)
            if (Math.abs(s[2] - f.bStart[2]) < Math.abs(best[2] - f.bStart[2])) best = s;
        return w(sr, best);
    }
    /**
     * Lands 6 blocks outside the shield radius on the bridge axis, but never closer than 4 blocks
     * to the bridge start. Example: shield center X 100 and radius 42 give plan X 52; with bStart
     * X 60 the result is 64 instead.
     */
    static BlockPos bridgeHead(int sr) { Form f = form(); int x = f.shieldC[0] - f.shieldR - 6; return w(sr, new int[]{Math.max(f.bStart[0] + 4, x), f.bStart[1], f.bStart[2]}); }
    static BlockPos bridgePoint(int sr, int fromIsland) {
        // fromIsland is an offset along the bridge from bStart, clamped to 2..bLength-4. With
        // length 72, 0 becomes 2 and 100 becomes 68.
        Form f = form();
        return w(sr, new int[]{f.bStart[0] + Math.max(2, Math.min(f.bLength - 4, fromIsland)), f.bStart[1], f.bStart[2]});
    }

    /**
     * One world position per catalyst marker, in file order.
     */
    static List<BlockPos> catalystPositions(int sr) {
        List<BlockPos> out = new ArrayList<>();
        for (int[] c : form().catalysts) out.add(w(sr, c));
        return out;
    }

    static BlockPos heart(int sr) { return w(sr, form().heart); }

    // ==== Île flottante ====

    /** Anneau de dallage/pierre, profondeur 3 à 9 blocs selon la distance au centre. */
    static void islandRing(ServerLevel l, int from, int to) {
        // Fills a ring around CENTER that covers distances above from-2 and up to to+0.5, digging
        // downward from CENTER's Y.
        BlockState tileA = Blocks.f_152555_.m_49966_();
        BlockState tileB = Blocks.f_152559_.m_49966_();
        BlockState rock = Blocks.f_152550_.m_49966_();
        BlockState edge = Blocks.f_50080_.m_49966_();
        BlockPos c = RiftManager.CENTER; BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -to; dx <= to; dx++) for (int dz = -to; dz <= to; dz++) {
            double d = Math.hypot(dx, dz);
            if (d <= from - 2 || d > to + 0.5) continue;
            // Depth shrinks from 9 at the center to 3 at the rim. With to 30, a cell at distance
            // 15 gets 3 + round(0.5 * 6) = 6 layers.
            int depth = 3 + (int) Math.round((1.0 - d / to) * 6);
            for (int k = 0; k < depth; k++) {
                // Only the top layer is decorative: the outer 1.5 blocks get the edge state, and
                // the rest alternate between two tiles by the parity of dx + dz. Deeper layers are
                // rock, and every state goes through RiftSwaps.sw before it is placed.
                BlockState st = k == 0 ? (d > to - 1.5 ? edge : (((dx + dz) & 1) == 0 ? tileA : tileB)) : rock;
                l.m_7731_(m.m_122178_(c.m_123341_() + dx, c.m_123342_() - k, c.m_123343_() + dz), RiftSwaps.sw(st), 2);
            }
        }
    }

    // ==== Construction (par tranches, budget de blocs par tick) ====
    private static boolean job, pendingCine;
    /**
     * Slice cursor: the next layer, the next row within it, and the sr from which every position
     * of this build is computed, the cinematic's included.
     */
    private static int jobY, jobZ, jobSr;
    /**
     * Positions of wall, iron bar and chain blocks placed during a build. Their states are
     * recomputed after everything is placed, once all their neighbours exist.
     */
    private static final List<BlockPos> FIXUPS = new ArrayList<>();

    static void startBuild(int sr, boolean allowCine) {
        // Makes sure a plan is selected before arming; without one, job stays false and nothing is
        // built.
        form();
        job = current != null;
        jobY = 0; jobZ = 0; jobSr = sr; FIXUPS.clear(); cine = false;
        // The cinematic is armed only when the caller allows it and fortressCine is enabled. While
        // pendingCine is set, buildTick waits until beginCine is called.
        pendingCine = job && allowCine && RiftManager.settingsPublic().fortressCine;
    }

    /**
     * True only when no slice job, no running cinematic and no pending cinematic remain.
     */
    static boolean built() { return !job && !cine && !pendingCine; }
    static boolean pendingCine() { return pendingCine; }

    // ==== Montée cinématique : cellules classées en 5 phases, chacune posée dans sa fenêtre de temps ====
    private static final int SOCLE = 0;
    /**
     * Phase values double as indexes into CELLSIO and PTR, and cineTick opens their windows in
     * numeric order.
     */
    private static final int PONT = 1;
    private static final int MURS = 2;
    private static final int SOMMETS = 3;
    private static final int FIN = 4; // chaînes, bannières, lanternes, portail

    /**
     * One non-air plan cell with its swapped state and its precomputed world position; x, y and z
     * stay in plan space for sorting.
     */
    private static final class Cell {
        final int x, y, z, cls;
        final BlockState st;
        final BlockPos pos;

        Cell(int x, int y, int z, BlockState st, int cls, BlockPos pos) {
            this.x = x; this.y = y; this.z = z; this.st = st; this.cls = cls; this.pos = pos;
        }
    }

    /**
     * One list per phase, filled and sorted by beginCine and emptied when the cinematic ends or
     * reset runs.
     */
    private static final List<List<Cell>> CELLSIO = new ArrayList<>();
    /**
     * Index of the next cell to place in each phase, so place resumes where the previous tick
     * stopped.
     */
    private static final int[] PTR = new int[5];
    /**
     * cineTitled, cinePortal and cineShieldDone make the title, the portal burst and the shield
     * sound fire once per cinematic.
     */
    private static boolean cine; private static boolean cineTitled, cinePortal, cineShieldDone;
    /**
     * Tick at which the cinematic began; cineTick works only from the elapsed t = now - cineStart.
     */
    private static long cineStart;
    /**
     * Time scale: every phase boundary is a fixed tick count multiplied by this.
     */
    private static double cineF;
    /**
     * Players who skipped; they are not sent the closing camera packet a second time.
     */
    private static final Set<UUID> cineSkipped = new HashSet<>();
    /**
     * Set while a test build is driven through testTick.
     */
    private static boolean testing;

    /**
     * Sorts a cell into a phase. The bridge band is checked first, so its cells count as PONT even
     * below the center marker's Y. With bWidth 15 the band covers |z - bStart[2]| <= 8, 17 rows,
     * for x below bEnd[0] - 1. Otherwise, cells below center Y are SOCLE; chains, banners,
     * lanterns and rift_portal are FIN. Cells 15 or more above center Y, and stairs or slabs 8 or
     * more above, are SOMMETS; everything else is MURS.
     */
    private static int classify(Form f, int x, int y, int z, BlockState st) {
        String n = BuiltInRegistries.f_256975_.m_7981_(st.m_60734_()).m_135815_();
        boolean bridgeBand = x < f.bEnd[0] - 1 && Math.abs(z - f.bStart[2]) <= f.bWidth / 2 + 1;
        if (bridgeBand) return PONT;
        if (y < f.center[1]) return SOCLE;
        if (n.equals("chain") || n.endsWith("_banner") || n.contains("lantern") || n.equals("rift_portal"))
            return FIN;
        if (y >= f.center[1] + 15 || (n.endsWith("_stairs") || n.endsWith("_slab")) && y >= f.center[1] + 8)
            return SOMMETS;
        return MURS;
    }

    /** Prépare les cellules et lance la cinématique. */
    static void beginCine(ServerLevel l, long now) {
        // Clearing pendingCine first means that, once cine is set, buildTick sends every later
        // tick to cineTick.
        pendingCine = false;
        Form f = form();
        if (f == null) { cine = false; return; }
        CELLSIO.clear();
        for (int i = 0; i < 5; i++) { CELLSIO.add(new ArrayList<>()); PTR[i] = 0; }
        // Positions come from jobSr, so startBuild must have run with the same sr before this.
        for (int y = 0; y < f.layers.length; y++) {
            String[] rows = f.layers[y];
            for (int z = 0; z < rows.length; z++) {
                String row = rows[z];
                for (int x = 0; x < row.length(); x++) {
                    BlockState st = f.pal.get(row.charAt(x));
                    // Unknown characters and air are skipped, as in the slice builder, so gaps
                    // keep whatever is already there.
                    if (st == null || st.m_60795_()) continue;
                    CELLSIO.get(classify(f, x, y, z, st)).add(new Cell(x, y, z,
                            RiftSwaps.sw(st), 0, w(jobSr, new int[]{x, y, z})));
                }
            }
        }
        // Bottom-up order: by layer, then row, then column.
        Comparator<Cell> byY = Comparator
                .comparingInt((Cell c) -> c.y).thenComparingInt(c -> c.z).thenComparingInt(c -> c.x);
        // Only the bridge is sorted by descending X, so it is laid from the far end of the plan
        // back toward bStart's side.
        for (int i = 0; i < 5; i++) CELLSIO.get(i).sort(i == PONT
                ? Comparator.comparingInt((Cell c) -> -c.x)
                        .thenComparingInt(c -> c.y).thenComparingInt(c -> c.z)
                : byY);
        HordeConfigMultiData.RiftSettings rs = RiftManager.settingsPublic();
        // durée bornée à 8..60 s
        cineF = Math.max(8, Math.min(60, rs.fortressCineSeconds)) / 20.0;
        cineStart = now; cine = true; cineShieldDone = false; cinePortal = false; cineTitled = false; cineSkipped.clear();
        // Total length in ticks: 20 s gives cineF 1.0 and 400 ticks, and 8 s gives 0.4 and 160
        // ticks. The effects last 20 ticks longer, so they do not run out before cineTick removes
        // them at tEnd.
        int dur = (int) (400 * cineF);
        BlockPos fc = center(jobSr);
        for (ServerPlayer p : l.m_6907_()) { // hors spectateurs : immobilisés pendant la cinématique
            if (p.m_5833_()) continue;
            p.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, dur + 20, 9, false, false));
            p.m_7292_(new MobEffectInstance(
                    MobEffects.f_19603_, dur + 20, 128, false, false));
            p.m_7292_(new MobEffectInstance(
                    MobEffects.f_19606_, dur + 20, 4, false, false));
            // The packet carries the duration, a camera focus 12 blocks above the fortress center
            // and whether skipping is allowed.
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> p),
                    new TitanCinePackets.Cine(true, dur,
                            fc.m_123341_() + 0.5, fc.m_123342_() + 12, fc.m_123343_() + 0.5, rs.fortressCineSkippable));
        }
    }

    static void cineSkip(ServerPlayer p) { // le joueur passe la cinématique : effets levés, caméra rendue
        // Set.add returns false for a repeat, so a second skip from the same player, or any skip
        // outside a cinematic, does nothing.
        if (!cine || !cineSkipped.add(p.m_20148_())) return;
        p.m_21195_(MobEffects.f_19597_);
        p.m_21195_(MobEffects.f_19603_);
        p.m_21195_(MobEffects.f_19606_);
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> p),
                new TitanCinePackets.Cine(false, 0, 0, 0, 0, false));
    }

    /**
     * A null player in the sound call means every nearby listener hears it, in the BLOCKS
     * category.
     */
    private static void snd(ServerLevel l, BlockPos at, SoundEvent ev, float vol, float pitch) {
        l.m_5594_(null, at, ev, SoundSource.BLOCKS, vol, pitch);
    }

    /**
     * Places up to n cells of one phase and returns how many were placed, 0 once the list is used
     * up. PTR advances so later calls continue through the same list.
     */
    private static int place(ServerLevel l, int cls, int n, long t) {
        List<Cell> list = CELLSIO.get(cls);
        int placed = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (PTR[cls] < list.size() && placed < n) {
            Cell c = list.get(PTR[cls]++);
            l.m_7731_(m.m_122190_(c.pos), c.st, 2);
            placed++;
            String name = BuiltInRegistries.f_256975_.m_7981_(c.st.m_60734_()).m_135815_();
            // Connecting blocks are queued for the neighbour-shape pass at tEnd.
            if (name.endsWith("_wall") || name.equals("iron_bars") || name.equals("chain")) FIXUPS.add(c.pos);
            // Only the first two cells of a call can trigger this, so each call plays at most two
            // lantern sounds.
            if (name.contains("lantern") && placed < 3) snd(l, c.pos, SoundEvents.f_12028_, 1.5F, 1.0F);
            // One violet spark every 12 cells, and none for the bridge.
            if (placed % 12 == 0 && cls != PONT)
                l.m_8767_(VIOLET, c.pos.m_123341_() + 0.5, c.pos.m_123342_() + 0.8,
                        c.pos.m_123343_() + 0.5, 1, 0.2, 0.2, 0.2, 0.01);
        }
        return placed;
    }

    /**
     * Drives the cinematic from elapsed ticks alone, so a late call still lands in the right
     * phase, and catch-up placement clears any backlog.
     */
    private static void cineTick(ServerLevel l, long now) {
        long t = now - cineStart;
        double f = cineF;
        Form fm = current;
        BlockPos fc = center(jobSr);
        HordeConfigMultiData.RiftSettings rs = RiftManager.settingsPublic();
        // rs.fortressCineSpeed = pose minimale par tick ; le rattrapage finit chaque phase à l'heure
        int speed = Math.max(20, rs.fortressCineSpeed); // plancher de pose par tick
        // With cineF 1.0: rumble 0-60, SOCLE 60-140, PONT 140-200, MURS 200-300, SOMMETS 300-340,
        // FIN 340-360, then shield and title 360-400.
        long t1 = (long) (60 * f), t2 = (long) (140 * f), t3 = (long) (200 * f), t4 = (long) (300 * f), t5 = (long) (340 * f), t6 = (long) (360 * f), tEnd = (long) (400 * f);
        // Rumble phase, where nothing is placed yet. As p goes from 0 toward 1, the particle
        // column grows from 6 toward 66 blocks high and its count from 6 toward 22 per tick.
        if (t < t1) {
            double p = (double) t / Math.max(1, t1);
            // The opening sounds play only if a tick with t exactly 0 is processed.
            if (t == 0) { snd(l, fc, SoundEvents.f_12090_, 6, 0.6F); snd(l, fc, SoundEvents.f_12288_, 5, 0.7F); }
            int h = (int) (6 + 60 * p); // grondement : la colonne de particules monte au fil du temps
            for (int i = 0; i < 6 + (int) (16 * p); i++) {
                double y = fc.m_123342_() - 5 + RNG.nextDouble() * h;
                l.m_8767_(ParticleTypes.f_123789_,
                        fc.m_123341_() + 0.5 + (RNG.nextDouble() - 0.5) * 3,
                        y, fc.m_123343_() + 0.5 + (RNG.nextDouble() - 0.5) * 3, 1, 0.1, 0.3, 0.1, 0.05);
                l.m_8767_(VIOLET, fc.m_123341_() + 0.5, y, fc.m_123343_() + 0.5, 1, 0.3, 0.2, 0.3, 0.0);
            }
            if (t % 14 == 7) { // foudre visuelle autour du centre pendant le grondement
                LightningBolt bolt = EntityType.f_20465_.m_20615_(l);
                // Each bolt is placed up to 25 blocks from the center in X and Z.
                if (bolt != null) { bolt.m_6027_(fc.m_123341_() + 0.5 + (RNG.nextDouble() - 0.5) * 50, fc.m_123342_(), fc.m_123343_() + 0.5 + (RNG.nextDouble() - 0.5) * 50); bolt.m_20874_(true); l.m_7967_(bolt); }
            }
            // Shake strength rises from 0.2 toward 0.7 with the rumble's progress.
            if (t % 10 == 0) for (ServerPlayer pl : l.m_6907_()) ShakePacket.send(pl, 10, (float) (0.2 + 0.5 * p));
            return;
        }
        // A phase starts when its window opens. Earlier phases keep placing after their window
        // closes until their list is empty.
        long[][] win = {{t1, t2}, {t2, t3}, {t3, t4}, {t4, t5}, {t5, t6}};
        int[] cls = {SOCLE, PONT, MURS, SOMMETS, FIN};
        for (int i = 0; i < 5 && t >= win[i][0]; i++) {
            int left = CELLSIO.get(cls[i]).size() - PTR[cls[i]];
            if (left > 0) {
                long ticksLeft = Math.max(1, win[i][1] - t);
                // The per-tick rate is the larger of the speed floor and the amount that clears
                // the backlog on time; once the window has closed, it is everything left. Example:
                // 1000 cells with 20 ticks left need 50 per tick, while with 200 cells the floor
                // of 20 wins.
                int rate = t >= win[i][1] ? left : Math.max(speed, (int) Math.ceil((double) left / ticksLeft));
                if (t < win[i][1] || left > 0) place(l, cls[i], rate, t);
            }
        }
        if (t >= t1 && t < t2 && t % 10 == 0) snd(l, fc, SoundEvents.f_144108_, 5, 0.5F);
        // During MURS a sound plays every third tick, scattered up to 20 blocks around the center
        // and 5 blocks above it.
        if (t >= t3 && t < t4 && t % 3 == 0)
            snd(l, fc.m_7918_((int) ((RNG.nextDouble() - 0.5) * 40), 5, (int) ((RNG.nextDouble() - 0.5) * 40)),
                    SoundEvents.f_12447_, 3, 0.7F + RNG.nextFloat() * 0.4F);
        // From the first build phase on, a steady shake is sent every 12 ticks.
        if (t >= t1 && t % 12 == 0) for (ServerPlayer pl : l.m_6907_()) ShakePacket.send(pl, 12, 0.35F);
        // Fires once, six ticks before FIN ends, at the enemy portal marker.
        if (!cinePortal && t >= t6 - 6 && fm != null) {
            cinePortal = true;
            BlockPos pp = w(jobSr, fm.portal);
            snd(l, pp, SoundEvents.f_11860_, 6, 1.0F);
            l.m_8767_(ParticleTypes.f_123789_, pp.m_123341_() + 0.5, pp.m_123342_() + 1.5, pp.m_123343_() + 0.5, 80, 1.5, 2, 1.5, 0.3);
        }
        if (t >= t6 && fm != null) {
            // dernière phase : le bouclier se dessine anneau par anneau, puis le titre s'affiche
            double p = Math.min(1.0, (double) (t - t6) / Math.max(1, tEnd - t6));
            BlockPos sc = w(jobSr, fm.shieldC);
            double R = fm.shieldR;
            // p runs from 0 to 1 over the final window, so rings grows to 8 and the base ring
            // makes nine in all.
            int rings = (int) Math.ceil(p * 8); // la coque se referme rang par rang vers le sommet
            if (t % 3 == 0) {
                for (int ring = 0; ring <= rings; ring++) {
                    // The radius follows a dome with a floor. With R 42, ring 4 gets 42 *
                    // sqrt(0.75) ≈ 36.4 and ring 8 gets 42 * sqrt(0.05) ≈ 9.4. Rings rise by R/8
                    // each, starting 0.15 R below the shield center.
                    double rr = R * Math.sqrt(Math.max(0.05, 1.0 - sq(ring / 8.0)));
                    double y = sc.m_123342_() + ring * (R / 8.0) - R * 0.15;
                    for (int i = 0; i < 48; i++) {
                        double a = i / 48.0 * Math.PI * 2;
                        l.m_8767_(((i + ring) & 1) == 0 ? TEAL : VIOLET,
                                sc.m_123341_() + 0.5 + Math.cos(a) * rr, y,
                                sc.m_123343_() + 0.5 + Math.sin(a) * rr, 1, 0, 0, 0, 0);
                    }
                }
            }
            if (!cineShieldDone) { cineShieldDone = true; snd(l, sc, SoundEvents.f_11736_, 8, 0.6F); }
            if (!cineTitled) {
                cineTitled = true;
                String key = "rift.fortress." + fm.id;
                // titre configuré s'il est défini, sinon clé localisée
                String title = (rs.fortressCineTitle != null && !rs.fortressCineTitle.isBlank())
                        ? rs.fortressCineTitle : WSLang.t(key);
                for (ServerPlayer pl : l.m_6907_()) {
                    // The title stays for the window length minus 10 ticks, with a minimum of 20:
                    // 30 ticks when cineF is 1.0.
                    pl.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(
                            10, Math.max(20, (int) (tEnd - t6) - 10), 10));
                    pl.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                            Component.m_237113_("§7" + WSLang.t("rift.fortress.sub"))));
                    pl.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                            Component.m_237113_("§5§l" + title)));
                }
            }
        }
        if (t >= tEnd) { // fin : pose du reste, fixups, levée des effets
            // Force-places whatever is still queued in every phase before the connecting blocks
            // are updated.
            for (int i = 0; i < 5; i++) place(l, i, Integer.MAX_VALUE, t);
            // Each queued position goes through Block.m_49931_ with its surroundings and is
            // rewritten only when the resulting state differs.
            for (BlockPos p : FIXUPS) {
                BlockState s = l.m_8055_(p), u = Block.m_49931_(s, l, p);
                if (u != s) l.m_7731_(p, u, 18);
            }
            // Clearing cine and job, with pendingCine already false, makes built() true.
            FIXUPS.clear(); cine = false; job = false;
            for (ServerPlayer pl : l.m_6907_()) {
                pl.m_21195_(MobEffects.f_19597_);
                pl.m_21195_(MobEffects.f_19603_);
                pl.m_21195_(MobEffects.f_19606_);
                // Players who skipped already got the closing packet in cineSkip.
                if (!cineSkipped.contains(pl.m_20148_()))
                    NetworkHandler.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> pl),
                            new TitanCinePackets.Cine(false, 0, 0, 0, 0, false));
            }
            CELLSIO.clear(); // le cache retient la forme : on relâche les listes de cellules
            TorlaVelMod.LOGGER.info("[Faille] Forteresse '{}' construite (cinématique).", fm != null ? fm.id : "?");
        }
    }

    /** Pose par tranches (budget de blocs par tick), ou tick de la cinématique. */
    static void buildTick(ServerLevel l, long now) {
        // While cine is set, every tick goes to cineTick; a pending cinematic blocks slice
        // placement until beginCine runs.
        if (cine) { cineTick(l, now); return; }
        if (!job || pendingCine) return;
        Form f = current;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Counts only non-air placements. A row, once started, is always finished, so one tick can
        // go past 20000 by up to one row's width.
        int budget = 20000;
        while (jobY < f.layers.length && budget > 0) {
            String[] rows = f.layers[jobY];
            while (jobZ < rows.length && budget > 0) {
                String row = rows[jobZ];
                for (int x = 0; x < row.length(); x++) {
                    BlockState st = f.pal.get(row.charAt(x));
                    if (st == null || st.m_60795_()) continue; // case vide : l'existant est conservé
                    st = RiftSwaps.sw(st);
                    BlockPos p = w(jobSr, new int[]{x, jobY, jobZ});
                    l.m_7731_(m.m_122190_(p), st, 2);
                    budget--;
                    String n = BuiltInRegistries.f_256975_
                            .m_7981_(st.m_60734_()).m_135815_();
                    if (n.endsWith("_wall") || n.equals("iron_bars") || n.equals("chain")) FIXUPS.add(p);
                }
                jobZ++;
            }
            // The layer advances only when all its rows are done; if the budget ran out mid-layer,
            // jobZ keeps the next row for the next tick.
            if (jobZ >= rows.length) { jobY++; jobZ = 0; }
        }
        // Fixups run once, after the last layer, when every neighbour of a wall, bar or chain is
        // in place.
        if (jobY >= f.layers.length) {
            for (BlockPos p : FIXUPS) {
                BlockState s = l.m_8055_(p), u = Block.m_49931_(s, l, p);
                if (u != s) l.m_7731_(p, u, 18);
            }
            FIXUPS.clear(); job = false;
            TorlaVelMod.LOGGER.info("[Faille] Forteresse '{}' posée.", f.id);
        }
    }

    /** Ouverture de la herse de siège. */
    static void openPortcullis(ServerLevel l, int sr) {
        Form f = form();
        // The siege gate marker is the base of a slice 13 blocks high in the Y-Z plane at its X;
        // with bWidth 15 it spans dz -8..8, 17 blocks.
        BlockPos g = w(sr, f.siegeGate);
        int removed = 0;
        for (int dy = 0; dy <= 12; dy++) for (int dz = -(f.bWidth / 2 + 1); dz <= f.bWidth / 2 + 1; dz++) {
            BlockPos p = g.m_7918_(0, dy, dz);
            // Only blocks matching Blocks.f_50183_ become air. Sounds and particles play only if
            // at least one was removed, so repeated calls are silent.
            if (l.m_8055_(p).m_60713_(Blocks.f_50183_)) {
                l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                removed++;
            }
        }
        if (removed > 0) {
            l.m_5594_(null, g, SoundEvents.f_12056_, SoundSource.BLOCKS, 4, 0.5F);
            l.m_5594_(null, g, SoundEvents.f_11794_, SoundSource.BLOCKS, 4, 0.6F);
            l.m_8767_(ParticleTypes.f_123797_, g.m_123341_() + 0.5,
                    g.m_123342_() + 3, g.m_123343_() + 0.5, 40, 0.5, 2, 6, 0.05);
        }
    }

    // ==== Tests admin ====
    static boolean testing() { return testing; }

    /** Forme intégrée connue ? */
    static boolean known(String id) {
        // Same test as builtin; it gates testBuild before anything is cleared.
        for (String s : FORM_IDS) if (s.equalsIgnoreCase(id)) return true;
        return false;
    }

    /** Pose de test : purge de la zone, sélection, construction (cinématique optionnelle). */
    static boolean testBuild(ServerLevel l, String id, int sr, boolean withCine) {
        if (!known(id)) return false; // vérifié AVANT la purge
        clearTargets(l);
        clearArea(l, sr);
        // reset drops current, so select runs again instead of keeping the previous form.
        reset();
        select(id);
        // Rejects a fallback: select may have loaded the default plan instead of the requested
        // one.
        if (current == null || !current.id.equalsIgnoreCase(id)) return false;
        // startBuild is told no cinematic, so the fortressCine setting is ignored and withCine
        // alone decides; beginCine then starts it immediately.
        startBuild(sr, false);
        pendingCine = withCine;
        if (withCine) beginCine(l, l.m_7654_().m_129921_());
        testing = true;
        return true;
    }

    static void testTick(ServerLevel l, long now) {
        // Drives the test build each tick and clears testing once built() reports completion.
        if (!testing) return;
        buildTick(l, now);
        if (built()) testing = false;
    }

    /** Vide la zone de la forteresse : 150 blocs devant l'île, ±39 en Z. */
    private static void clearArea(ServerLevel l, int sr) {
        BlockPos c = RiftManager.CENTER; BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.f_50016_.m_49966_();
        // Covers X from sr + 1 to sr + 150 past CENTER and Y from 18 below to 80 above; only
        // non-air blocks are rewritten.
        for (int x = c.m_123341_() + sr + 1; x <= c.m_123341_() + sr + 150; x++)
            for (int z = c.m_123343_() - 39; z <= c.m_123343_() + 39; z++)
                for (int y = c.m_123342_() - 18; y <= c.m_123342_() + 80; y++)
                    if (!l.m_8055_(m.m_122178_(x, y, z)).m_60795_())
                        l.m_7731_(m, air, 18);
    }

    /** Fait apparaître les catalyseurs comme cibles. */
    static int testCatalysts(ServerLevel l, int sr, float hp) {
        // Each catalyst marker gets a chained crystal with the given health; the return value is
        // how many were spawned.
        int n = 0;
        for (BlockPos p : catalystPositions(sr)) {
            spawnTarget(l, p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, hp,
                    WSLang.t("rift.catalyst"), true);
            n++;
        }
        return n;
    }

    /**
     * Returns the build state to idle and forgets the selected form; CACHE and the target maps are
     * left as they are.
     */
    static void reset() { cine = false; pendingCine = false; CELLSIO.clear(); job = false; FIXUPS.clear(); current = null; }

    // ==== Bouclier ====
    static void shield(ServerLevel l, int sr, long time) {
        // The shield is neither drawn nor enforced while a build or cinematic is pending or
        // running.
        if (pendingCine || cine || job) return;
        Form f = form();
        BlockPos sc = w(sr, f.shieldC);
        double cx = sc.m_123341_() + 0.5, cz = sc.m_123343_() + 0.5, R = f.shieldR;
        // Rings start at the shield center's Y and sit R/7 apart, with a radius of R * sqrt(1 -
        // (ring/7)^2). The angle drifts by 0.01 radians per unit of time, so the rings turn.
        if (time % 10 == 0) { // coque dessinée en 7 anneaux de particules
            for (int ring = 0; ring < 7; ring++) {
                double y = sc.m_123342_() + ring * (R / 7.0);
                double rr = R * Math.sqrt(Math.max(0.05, 1.0 - sq(ring / 7.0)));
                for (int i = 0; i < 56; i++) {
                    double a = i / 56.0 * Math.PI * 2 + time * 0.01;
                    l.m_8767_(((i + ring) & 1) == 0 ? TEAL : VIOLET,
                            cx + Math.cos(a) * rr, y, cz + Math.sin(a) * rr, 1, 0, 0, 0, 0);
                }
            }
        }
        // Enforcement runs only on every fourth value of time.
        if (time % 4 != 0) return;
        for (ServerPlayer p : l.m_6907_()) { // joueurs au contact ou à l'intérieur de la coque
            // Players more than 60 blocks above or below the shield center are ignored; past that
            // check only horizontal distance counts.
            if (p.m_5833_() || Math.abs(p.m_20186_() - sc.m_123342_()) > 60) continue;
            double dx = p.m_20185_() - cx, dz = p.m_20189_() - cz;
            double d = Math.hypot(dx, dz);
            // With R 42, a player at 43.5 or farther is left alone. Below 40 the player is moved
            // one block above the bridge head and p.f_19789_ is zeroed. Between the two, a motion
            // of 0.9 outward along the radial direction and 0.25 upward is set, and p.f_19864_ is
            // raised.
            if (d >= R + 1.5) continue;
            if (d < R - 2.0) { // à l'intérieur : renvoyé à la tête de pont
                BlockPos bh = bridgeHead(sr);
                p.m_6021_(bh.m_123341_() + 0.5, bh.m_123342_() + 1, bh.m_123343_() + 0.5);
                p.f_19789_ = 0.0F;
            } else { // au contact : poussée horizontale avec un léger saut
                p.m_20334_(dx / d * 0.9, 0.25, dz / d * 0.9);
                p.f_19864_ = true;
            }
            l.m_5594_(null, p.m_20183_(), SoundEvents.f_11738_,
                    SoundSource.PLAYERS, 0.4F, 1.6F);
        }
    }

    private static double sq(double v) { return v * v; }

    // ==== Cibles ====
    static UUID spawnTarget(ServerLevel l, double x, double y, double z, float hp, String label, boolean catalyst) {
        // Spawns an end crystal registered as a target at full health hp; a catalyst also starts
        // with 0 broken chains. The name is built before the entity enters the world, and the
        // returned UUID is the key in all three maps.
        EndCrystal e = new EndCrystal(l, x, y, z);
        e.m_31056_(false);
        e.m_20331_(true);
        e.m_20340_(true);
        e.getPersistentData().m_128379_("ws_rift_target", true);
        // Current and max health start equal; damageTarget and catalystRegen change index 0 in
        // place.
        TARGETS.put(e.m_20148_(), new float[]{hp, hp});
        LABELS.put(e.m_20148_(), label);
        if (catalyst) CHAINS.put(e.m_20148_(), 0);
        e.m_146915_(true);
        refreshName(e);
        l.m_7967_(e);
        l.m_8767_(ParticleTypes.f_123789_, x, y, z, 40, 0.6, 0.8, 0.6, 0.2);
        l.m_5594_(null, BlockPos.m_274561_(x, y, z), SoundEvents.f_11860_,
                SoundSource.HOSTILE, 1.2F, 1.4F);
        return e.m_20148_();
    }

    /**
     * Cristal de titan : une cible ordinaire marquée ws_titan_crystal ; sa destruction
     * est signalée à RiftManager.titanCrystalDown.
     */
    static UUID spawnTitanCrystal(ServerLevel l, double x, double y, double z, float hp, String label) {
        // The entity is looked up again by UUID to add the titan tag, which damageTarget reads
        // when the crystal is destroyed.
        UUID id = spawnTarget(l, x, y, z, hp, label, false);
        Entity e = l.m_8791_(id);
        if (e != null) e.getPersistentData().m_128379_("ws_titan_crystal", true);
        if (e instanceof EndCrystal ec) ec.m_31052_(null); // sans faisceau
        return id;
    }

    private static void refreshName(Entity e) {
        // Example: label L, health 150.4 of 300 and one chain broken give "L §c❤ 150/300 §5⛓2". A
        // target with no CHAINS entry gets no chain suffix.
        float[] t = TARGETS.get(e.m_20148_());
        if (t == null) return;
        Integer ch = CHAINS.get(e.m_20148_());
        String chains = ch == null ? "" : " §5⛓" + (3 - ch); // chaînes restantes
        e.m_6593_(Component.m_237113_(LABELS.getOrDefault(e.m_20148_(), "") + " §c❤ "
                + Math.max(0, Math.round(t[0])) + "/" + Math.round(t[1]) + chains));
    }

    static boolean isTarget(Entity e) {
        return e instanceof EndCrystal && TARGETS.containsKey(e.m_20148_());
    }

    /**
     * Damage without a source player: no relic multiplier applies, and catalystClosed receives
     * null.
     */
    static void damageTarget(Entity e, float amount) { damageTarget(e, amount, null); }

    static boolean isCatalyst(Entity e) {
        return e != null && CHAINS.containsKey(e.m_20148_());
    }

    /** Dégâts à une cible ; sur un catalyseur, le multiplicateur de relique du joueur s'applique. */
    static void damageTarget(Entity e, float amount, ServerPlayer by) {
        float[] t = TARGETS.get(e.m_20148_());
        // Ignored for entities that are not targets or are not in a server level.
        if (t == null || !(e.m_9236_() instanceof ServerLevel l)) return;
        boolean catalyst = CHAINS.containsKey(e.m_20148_());
        // Only catalysts hit by a known player are scaled by RelicEffects.catalystDamageMult.
        if (catalyst && by != null) amount *= RelicEffects.catalystDamageMult(by);
        t[0] -= amount;
        l.m_8767_(VIOLET, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 12, 0.5, 0.5, 0.5, 0.05);
        l.m_5594_(null, e.m_20183_(), SoundEvents.f_144242_,
                SoundSource.HOSTILE, 1.5F, 0.7F);
        // Chaînes : une colonne brisée à chaque tiers de PV perdu
        Integer broken = CHAINS.get(e.m_20148_());
        if (broken != null) {
            float frac = Math.max(0.0F, t[0] / t[1]);
            // The count of broken chains follows the health lost in thirds: at most 2/3 left gives
            // 1, at most 1/3 gives 2, and 0 or less gives 3. The loop catches up when one hit
            // crosses several thresholds. With max 300, a hit of 250 from full leaves 50 (1/6) and
            // breaks chains 1 and 2 in order.
            int should = frac <= 0.0F ? 3 : frac <= 0.33333334F ? 2 : frac <= 0.6666667F ? 1 : 0;
            while (broken < should) { CHAINS.put(e.m_20148_(), ++broken); breakChain(l, e, broken); }
        }
        if (t[0] <= 0.0F) {
            l.m_8767_(ParticleTypes.f_123812_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 1, 0, 0, 0, 0);
            l.m_8767_(ParticleTypes.f_123810_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 60, 1.2, 1.2, 1.2, 0.25);
            l.m_5594_(null, e.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 3.0F, 0.8F);
            // Map entries are removed first, and the titan tag is read before the entity is
            // discarded.
            TARGETS.remove(e.m_20148_());
            LABELS.remove(e.m_20148_());
            CHAINS.remove(e.m_20148_());
            boolean titanCrystal = e.getPersistentData().m_128471_("ws_titan_crystal");
            e.m_146870_();
            if (catalyst) RiftManager.catalystClosed(l, by);
            if (titanCrystal) RiftManager.titanCrystalDown(l);
        } else {
            refreshName(e);
        }
    }

    /**
     * Brise la n-ième colonne de chaînes autour d'un catalyseur et appelle des gardiens.
     */
    private static void breakChain(ServerLevel l, Entity crystal, int n) {
        // Collects blocks matching Blocks.f_50184_ within 4 blocks of the crystal in X and Z and
        // from 3 below to 8 above. These blocks are then grouped into columns by their bearing
        // from the crystal.
        BlockPos c = crystal.m_20183_();
        List<BlockPos> found = new ArrayList<>();
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            for (int dy = -3; dy <= 8; dy++) {
                BlockPos p = c.m_7918_(dx, dy, dz);
                if (l.m_8055_(p).m_60713_(Blocks.f_50184_)) found.add(p);
            }
        // Regroupement angulaire : secteurs à >40° d'écart = chaînes distinctes
        found.sort((a, b) -> Double.compare(
                Math.atan2(a.m_123343_() - c.m_123343_(), a.m_123341_() - c.m_123341_()),
                Math.atan2(b.m_123343_() - c.m_123343_(), b.m_123341_() - c.m_123341_())));
        List<List<BlockPos>> list = new ArrayList<>();
        double prev = 0;
        for (BlockPos p : found) {
            double ang = Math.toDegrees(Math.atan2(p.m_123343_() - c.m_123343_(), p.m_123341_() - c.m_123341_()));
            // A new group starts when the bearing jumps more than 40 degrees from the previous
            // block's; after sorting, bearings run from -180 to 180.
            if (list.isEmpty() || ang - prev > 40) list.add(new ArrayList<>());
            list.get(list.size() - 1).add(p);
            prev = ang;
        }
        if (list.size() > 1) { // un secteur coupé par le passage à ±180° : réunir les deux bouts
            BlockPos first = list.get(0).get(0), last = list.get(list.size() - 1)
                    .get(list.get(list.size() - 1).size() - 1);
            double a0 = Math.toDegrees(Math.atan2(first.m_123343_() - c.m_123343_(),
                    first.m_123341_() - c.m_123341_())) + 360;
            double a1 = Math.toDegrees(Math.atan2(last.m_123343_() - c.m_123343_(),
                    last.m_123341_() - c.m_123341_()));
            // Example: a first group starting at -175 degrees and a last group ending at 170 give
            // a0 = 185 and a1 = 170; 15 is at most 40, so the last group joins the first.
            if (a0 - a1 <= 40) list.get(0).addAll(list.remove(list.size() - 1));
        }
        if (!list.isEmpty()) {
            // Chain n removes group n - 1, or the last group when fewer were found. With no blocks
            // found, nothing is removed, but the effects and guards still happen.
            List<BlockPos> col = list.get(Math.min(n - 1, list.size() - 1));
            for (BlockPos p : col) {
                l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                l.m_8767_(VIOLET, p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5, 14, 0.3, 0.3, 0.3, 0.1);
            }
        }
        l.m_8767_(ParticleTypes.f_123810_, crystal.m_20185_(), crystal.m_20186_() + 1, crystal.m_20189_(), 40, 1, 1, 1, 0.2);
        l.m_8767_(VIOLET, crystal.m_20185_(), crystal.m_20186_() + 1, crystal.m_20189_(), 40, 1.2, 1.2, 1.2, 0.1);
        l.m_5594_(null, c, SoundEvents.f_11794_,
                SoundSource.HOSTILE, 4.0F, 0.7F);
        l.m_5594_(null, c, SoundEvents.f_144050_,
                SoundSource.HOSTILE, 4.0F, 0.5F);
        // Guards are called with a 0-based index, from 0 to 2.
        RiftManager.catalystGuards(l, c, n - 1);
    }

    /**
     * Régénère de pct % de leurs PV max les catalyseurs blessés sans joueur vivant
     * (hors spectateurs) dans le rayon donné.
     */
    static void catalystRegen(ServerLevel l, double radius, double pct) {
        // A zero or negative percentage does nothing.
        if (pct <= 0) return;
        // Iterates a copy of the catalyst ids; only catalysts below max health that are still
        // found in the level are healed.
        for (UUID id : new ArrayList<>(CHAINS.keySet())) {
            Entity e = l.m_8791_(id);
            float[] t = TARGETS.get(id);
            if (e == null || t == null || t[0] >= t[1]) continue;
            boolean near = false;
            for (ServerPlayer p : l.m_6907_())
                if (!p.m_5833_() && p.m_6084_() && p.m_20280_(e) <= radius * radius) { near = true; break; }
            if (near) continue;
            // Example: max 300 and pct 5 add 15 per call, never going past 300.
            t[0] = (float) Math.min(t[1], t[0] + t[1] * pct / 100.0);
            l.m_8767_(TEAL, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 6, 0.4, 0.6, 0.4, 0.02);
            refreshName(e);
        }
    }

    static int aliveTargets(ServerLevel l) {
        int n = 0;
        // Iterates a copy because entries are removed. Entries whose entity can no longer be
        // found, or for which m_213877_ is true, are pruned from all three maps, and the rest are
        // counted.
        for (UUID id : new ArrayList<>(TARGETS.keySet())) {
            Entity e = l.m_8791_(id);
            if (e == null || e.m_213877_()) { TARGETS.remove(id); LABELS.remove(id); CHAINS.remove(id); }
            else n++;
        }
        return n;
    }

    static void clearTargets(ServerLevel l) {
        // Discards every target entity still found in this level, then empties all three maps,
        // dropping entries for entities it could not find.
        for (UUID id : new ArrayList<>(TARGETS.keySet())) {
            Entity e = l.m_8791_(id);
            if (e != null) e.m_146870_();
        }
        TARGETS.clear();
        LABELS.clear();
        CHAINS.clear();
    }
}

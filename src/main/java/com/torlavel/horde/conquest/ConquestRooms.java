/*
 * Provides an in-world editor for fortress room variants and the picker that feeds those variants
 * to the fortress generator. Saved variants are read lazily from per-kind config folders, then
 * from defaults bundled in the jar, into one shared cache that reload() invalidates. install()
 * hands pick and the configured layout to FortressGen. Editing commands build a single generated
 * room in front of the player and keep a per-player session that backs up every position they
 * overwrite. save writes the room and its border differences to a .nbt file, then restores the
 * backup; cancel only restores.
 */
package com.torlavel.horde.conquest;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.conquest.gen.FortressGen;
import com.torlavel.horde.conquest.gen.FortressTheme;
import com.torlavel.horde.conquest.gen.RoomVariant;
import com.torlavel.i18n.WSLang;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * <b>Éditeur de salles</b>. Matière première = les salles forgées par {@link FortressGen} ; bâtisseur =
 * tes mains. Le jeu sait ensuite orienter ces variantes (rotation) lors du tirage.
 *
 * <p>Parcours : {@code edit <kind>} → déblaie et pose UNE salle devant le joueur → tu construis/démolis →
 * {@code save <nom>} capture l'intérieur et les changements de la bordure, écrit le .nbt, et RESTAURE
 * l'original (blocs, blocs-entités, objets au sol supprimés).
 *
 * <p>Stockage : {@code config/torlavel/conquest_rooms/&lt;type&gt;/&lt;nom&gt;.nbt} (détail dans
 * {@link RoomVariant}).
 */
public final class ConquestRooms {

    private ConquestRooms() {}

    /* ───────────────────────── chargement ───────────────────────── */

    private static final Map<FortressGen.Kind, List<RoomVariant>> CACHE = new EnumMap<>(FortressGen.Kind.class);
    /**
     * False means the next variants() call rebuilds CACHE. It is set before any file is read, so a
     * partial load is not retried until reload() is called.
     */
    private static boolean loaded;

    public static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("conquest_rooms");
    }

    /**
     * Lower-case enum name, used as folder name, config key, command argument and translation key
     * suffix.
     */
    private static String kindId(FortressGen.Kind k) { return k.name().toLowerCase(Locale.ROOT); }

    /**
     * Case-insensitive. An unknown id gives null, which kindArg turns into a command error and the
     * name suggester turns into no suggestions.
     */
    private static FortressGen.Kind kindOf(String id) {
        for (var k : FortressGen.Kind.values()) if (kindId(k).equalsIgnoreCase(id)) return k;
        return null;
    }

    /**
     * Local files are loaded first and bundled defaults after them. Each kind's list therefore
     * starts with local variants in path order, followed by bundled ones in index order. find and
     * pick rely on that order.
     */
    public static synchronized Map<FortressGen.Kind, List<RoomVariant>> variants() {
        if (loaded) return CACHE;
        loaded = true;
        CACHE.clear();
        for (var k : FortressGen.Kind.values()) {
            var d = dir().resolve(kindId(k));
            // A missing folder simply means no local variants for this kind; a listing failure is
            // swallowed by the outer catch.
            if (!Files.isDirectory(d)) continue;
            try (Stream<Path> s = Files.list(d)) {
                // Sorting makes the order independent of how the file system lists entries, which
                // keeps the family order in pick deterministic.
                for (var f : s.filter(p -> p.toString().endsWith(".nbt")).sorted().toList()) {
                    String name = f.getFileName().toString();
                    // Strips the four characters of ".nbt", e.g. "hall.cave.nbt" becomes
                    // "hall.cave".
                    name = name.substring(0, name.length() - 4);
                    try {
                        var v = RoomVariant.load(NbtIo.m_128937_(f.toFile()), name);
                        // A file whose stored kind differs from its folder is rejected and logged,
                        // the same as an unreadable one.
                        if (v != null && v.kind == k) CACHE.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                        else TorlaVelMod.LOGGER.warn("[Conquête] Variant de salle illisible : {}", f);
                    } catch (IOException e) {
                        // One bad file is logged and skipped; the rest of the folder still loads.
                        TorlaVelMod.LOGGER.warn("[Conquête] Variant de salle illisible : {} ({})", f, e.toString());
                    }
                }
            } catch (IOException ignored) {}
        }
        // + variants EMBARQUÉS (defaults/ du jar) : familles que tu n'as pas surchargées localement.
        try (var idx = ConquestRooms.class.getResourceAsStream("/defaults/torlavel/conquest_rooms/index.txt")) {
            // Without an index resource there are no bundled defaults, and only local files count.
            if (idx != null) {
                // Splits on any line-break sequence, so the index may use either Unix or Windows
                // line endings.
                for (String line : new String(idx.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    line = line.trim();
                    // Entries have the form kind/name. Blank lines, lines starting with '#' and
                    // lines without a slash are ignored.
                    if (line.isEmpty() || line.startsWith("#") || !line.contains("/")) continue;
                    // Splits at the first slash, e.g. "combat/hall.cave" gives kind "combat" and
                    // name "hall.cave".
                    String kid = line.substring(0, line.indexOf('/')), name = line.substring(line.indexOf('/') + 1);
                    FortressGen.Kind k = null;
                    // Exact lower-case match here, unlike kindOf; an unknown kind skips the entry.
                    for (var x : FortressGen.Kind.values()) if (kindId(x).equals(kid)) k = x;
                    if (k == null) continue;
                    boolean mine = false;
                    // A local variant with the same name, compared case-insensitively, hides the
                    // bundled one.
                    for (var local : CACHE.getOrDefault(k, List.of())) if (local.name.equalsIgnoreCase(name)) { mine = true; break; }
                    if (mine) continue; // tes fichiers locaux PRIMENT
                    try (var in = ConquestRooms.class.getResourceAsStream("/defaults/torlavel/conquest_rooms/" + kid + "/" + name + ".nbt")) {
                        // An index entry with no matching resource is skipped silently.
                        if (in == null) continue;
                        var v = RoomVariant.load(NbtIo.m_128939_(in), name);
                        if (v != null && v.kind == k) CACHE.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                    } catch (IOException e) {
                        TorlaVelMod.LOGGER.warn("[Conquête] Variant de salle illisible : {} ({})", line, e.toString());
                    }
                }
            }
        } catch (IOException e) {
            // Failing to read the index keeps whatever local variants were already loaded.
            TorlaVelMod.LOGGER.warn("[Conquête] Variants livrés illisibles : {}", e.toString());
        }
        return CACHE;
    }

    /** Poids « tirage pur » par défaut ({@code builtin} du json) : 0 pour enchant/entrance/stairs/warforge,
     *  100 pour les autres salles. */
    public static int defaultBuiltin(FortressGen.Kind k) {
        // Used by pick as the built-in generator's share when rooms.<kind>.builtin is absent. With
        // 0, a fitting variant is always chosen whenever one exists.
        return switch (k) {
            case ENCHANT, ENTRANCE, STAIRS, WARFORGE -> 0;
            default -> 100;
        };
    }

    /** Force la relecture des variants au prochain accès. */
    public static synchronized void reload() { loaded = false; }

    /* ──────────── intégration au générateur ──────────── */

    /** Branche le tirage des variants et la disposition lue dans la config sur {@link FortressGen}. */
    public static void install() {
        // The layout is read from the config once, here, so a later config change reaches
        // FortressGen only when install() runs again.
        FortressGen.picker = ConquestRooms::pick;
        FortressGen.layout = layout();
    }

    /**
     * Lecture du bloc {@code layout} de la config :
     * {@code "layout": {"treasureChance":35, "secretChance":10, "utilityChance":55, "utilityCount":2,
     * "utility": {"enchant":3, "chapel_grace":6, "chapel_taint":2, "warforge":2}}}.
     * Tous les champs sont optionnels (manquant = défaut du jeu).
     */
    private static FortressGen.Layout layout() {
        // With no layout block, the game's defaults are used unchanged.
        JsonObject o = ConquestRules.cfg().layout;
        if (o == null) return FortressGen.Layout.DEFAULT;
        var d = FortressGen.Layout.DEFAULT;
        JsonObject u = sub(o, "utility");
        String[] keys = {"enchant", "chapel_grace", "chapel_taint", "warforge"};
        // Cloned so that the DEFAULT array is never modified. Its slots follow the keys array
        // order, and negative configured weights are raised to 0.
        int[] w = d.utilWeights().clone();
        for (int i = 0; i < keys.length; i++)
            if (u != null && u.has(keys[i])) w[i] = Math.max(0, u.get(keys[i]).getAsInt());
        // The three chances are passed through unclamped, while utilityCount is clamped to 0..4,
        // e.g. 7 becomes 4 and -1 becomes 0.
        return new FortressGen.Layout(
            num(o, "treasureChance", d.treasure()),
            num(o, "secretChance", d.secret()),
            num(o, "utilityChance", d.utility()),
            Math.max(0, Math.min(4, num(o, "utilityCount", d.utilityCount()))),
            w);
    }

    /**
     * Missing object or missing key gives the default.
     */
    private static int num(JsonObject o, String k, int def) {
        return (o != null && o.has(k)) ? o.get(k).getAsInt() : def;
    }

    /* ── part de MONSTRES par type de salle (layout.monsters.*) ── */

    /**
     * Part de monstres d'un type de salle : valeur de {@code layout.monsters.<type>} (au moins 0), sinon
     * 1 pour combat/gallery/stairs et 0 pour les autres.
     */
    public static double monsterShare(FortressGen.Kind k) {
        // sub returns null for a missing layout or monsters block, so the built-in shares apply.
        JsonObject m = sub(ConquestRules.cfg().layout, "monsters");
        String id = kindId(k);
        // A configured value is clamped at 0, e.g. -0.5 becomes 0.
        if (m != null && m.has(id)) return Math.max(0, m.get(id).getAsDouble());
        return (k == FortressGen.Kind.COMBAT || k == FortressGen.Kind.GALLERY
                || k == FortressGen.Kind.STAIRS) ? 1.0 : 0.0;
    }

    /** Types de salle listés pour la part de monstres. */
    public static final FortressGen.Kind[] MONSTER_KINDS = {
        FortressGen.Kind.COMBAT, FortressGen.Kind.GALLERY, FortressGen.Kind.STAIRS,
        FortressGen.Kind.ENTRANCE, FortressGen.Kind.CHEST, FortressGen.Kind.SECRET,
        FortressGen.Kind.ENCHANT, FortressGen.Kind.WARFORGE,
        FortressGen.Kind.CHAPEL_GRACE, FortressGen.Kind.CHAPEL_TAINT };

    /**
     * Returns null unless the key holds a JSON object. Callers can nest calls and treat any other
     * type as absent.
     */
    private static JsonObject sub(JsonObject o, String k) {
        return (o != null && o.has(k) && o.get(k).isJsonObject()) ? o.getAsJsonObject(k) : null;
    }

    /** Bloc JSON {@code rooms.<kind>} de la config (ou null). */
    public static JsonObject kindCfg(FortressGen.Kind k) { return sub(ConquestRules.cfg().rooms, kindId(k)); }

    /** Famille d'un nom de variant : « chapel.cave » → « chapel » (le suffixe = thème). */
    public static String baseOf(String name) { int i = name.indexOf('.'); return i < 0 ? name : name.substring(0, i); }

    /** L'id du thème d'un nom de variant, ou null (base pure). */
    public static String themeOf(String name) { int i = name.indexOf('.'); return i < 0 ? null : name.substring(i + 1); }

    /** Tirage d'un variant pour une salle de type {@code kind} et d'empreinte sx×sz ; null = le générateur
     *  dessine la salle lui-même. */
    private static FortressGen.Placement pick(FortressGen.Kind kind, int sx, int sz, String theme, Random rng) {
        // No variant of this kind means the generator always draws the room itself.
        List<RoomVariant> all = variants().get(kind);
        if (all == null || all.isEmpty()) return null;
        JsonObject kc = kindCfg(kind), vs = sub(kc, "variants");
        // Weight of the built-in generator in the draw, taken from rooms.<kind>.builtin and
        // clamped at 0.
        int builtin = (kc != null && kc.has("builtin")) ? Math.max(0, kc.get("builtin").getAsInt()) : defaultBuiltin(kind);
        // Familles : la base (sans point) ; la variante au thème courant la remplace quand elle existe.
        Map<String, RoomVariant> base = new LinkedHashMap<>(), themed = new HashMap<>();
        // Groups variants by family. Plain names are stored as the base, and a variant for the
        // current theme is stored under its family. Variants for other themes only register the
        // family key with a null base; a later plain entry overwrites that null. With theme null,
        // every themed variant counts as another theme.
        for (RoomVariant v : all) {
            String t = themeOf(v.name);
            if (t == null) base.put(v.name, v);
            else if (t.equals(theme)) themed.put(baseOf(v.name), v);
            else base.putIfAbsent(baseOf(v.name), null); // famille connue, sans base pour l'instant
        }
        // Parallel lists: the same index refers to one candidate, its weight and its rotation
        // permission.
        List<RoomVariant> cand = new ArrayList<>(); List<Integer> weights = new ArrayList<>();
        List<Boolean> rotate = new ArrayList<>();
        // The built-in share occupies the bottom of the draw range, before any candidate.
        int total = builtin;
        for (var fam : base.keySet()) { // ordre d'insertion = ordre déterministe
            JsonObject vo = sub(vs, fam);
            // Family weight defaults to 100; zero or negative removes the family from the draw.
            int w = (vo != null && vo.has("weight")) ? vo.get("weight").getAsInt() : 100;
            if (w <= 0) continue;
            RoomVariant v = themed.get(fam);
            if (v == null) { // pas de variante au thème : la base
                v = base.get(fam);
                boolean everywhere = vo == null || !vo.has("baseEverywhere") || vo.get("baseEverywhere").getAsBoolean();
                // ancien réglage "themes" : la base n'est prise que pour ces thèmes
                boolean legacyOk = vo == null || !vo.has("themes") || !vo.get("themes").isJsonArray()
                        || vo.getAsJsonArray("themes").isEmpty() || theme == null
                        || vo.getAsJsonArray("themes").contains(new JsonPrimitive(theme));
                // A base is used only if it exists, baseEverywhere is not false, and any legacy
                // themes list allows the theme. For example, themes ["cave"] rejects theme
                // "forest"; a null theme or an empty list accepts.
                if (v == null || !everywhere || !legacyOk) continue;
            }
            // rotate:false = « cette salle a un sens d'entrée » : on la pose comme elle a été dessinée
            if ((v.sx == sx && v.sz == sz) || (v.sx == sz && v.sz == sx)) {
                cand.add(v); weights.add(w); total += w;
                rotate.add(vo == null || !vo.has("rotate") || vo.get("rotate").getAsBoolean());
            }
        }
        // With no fitting candidate the generator draws the room, even when builtin is 0.
        if (cand.isEmpty() || total <= 0) return null;
        // Example: builtin 100, candidates weighted 100 and 50, total 250. r 0..99 returns null.
        // r=180 becomes 80, then 80-100 is negative, giving the first candidate. r=230 becomes
        // 130, then 30, then -20, giving the second.
        int r = rng.nextInt(total);
        if (r < builtin) return null; // le générateur intégré s'en charge
        r -= builtin;
        for (int i = 0; i < cand.size(); i++) {
            r -= weights.get(i);
            if (r >= 0) continue;
            RoomVariant v = cand.get(i);
            boolean rot = rotate.get(i); // carré = quart de tour libre ; rectangle = 0/180° ou 90/270° selon le sens
            // Quarter turns: a square variant takes any of 0..3, or 0 when rotation is off. A
            // rectangle already matching the slot takes 0 or 2, keeping its dimensions. A swapped
            // one must take 1 or 3, so even rotate:false turns it one quarter.
            int q = v.sx == v.sz ? (rot ? rng.nextInt(4) : 0)
                  : (v.sx == sx ? (rot && rng.nextBoolean() ? 2 : 0) : (rot && rng.nextBoolean() ? 3 : 1));
            return new FortressGen.Placement(v, q);
        }
        return null;
    }

    /* ───────────────────────── session d'édition ───────────────────────── */

    /** Empreinte standard d'un type de salle ({@code edit} sans taille). */
    public static int[] sizeOf(FortressGen.Kind k, int size) {
        // The size argument matters only for kinds in the default branch: 9 or 17 is kept,
        // anything else becomes 13. Combat with 21 gives 13×13, and gallery is always 21×9.
        return switch (k) {
            case ENTRANCE, STAIRS, ENCHANT, WARFORGE, CHAPEL_GRACE, CHAPEL_TAINT -> new int[]{13, 13};
            case CHEST, SECRET -> new int[]{9, 9};
            case GALLERY -> new int[]{21, 9};
            case PRISONER, TRAP, ELITE, ALTAR -> new int[]{17, 17};
            default -> { int s = (size == 9 || size == 17) ? size : 13; yield new int[]{s, s}; }
        };
    }

    /** Session en cours d'un joueur : la sauvegarde se fait sans repasser le type/la taille. */
    private record Session(FortressGen.Kind kind, int sx, int sz, BlockPos min, String name,
                           long seed, String theme, ResourceKey<Level> dim,
                           LinkedHashMap<BlockPos, BlockState> backup, Map<BlockPos, CompoundTag> backupBE) {}

    /**
     * At most one session per player, keyed by UUID; starting a new edit replaces the previous
     * one.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static int edit(ServerPlayer p, FortressGen.Kind kind, int size, String themeId, RoomVariant preset) {
        // A preset's own footprint and name take priority over sizeOf and the size argument.
        return edit(p, kind, preset != null ? new int[]{preset.sx, preset.sz} : sizeOf(kind, size),
                themeId, preset, preset != null ? preset.name : null);
    }

    /** Chantier commun : déblaie, pose la salle (variant chargé OU forge), pose les blocs attachés. */
    private static int edit(ServerPlayer p, FortressGen.Kind kind, int[] s, String themeId, RoomVariant preset, String sessionName) {
        // An unknown or absent theme id falls back to the first registered theme.
        FortressTheme theme = themeId != null ? FortressTheme.byId(themeId) : null;
        if (theme == null) theme = FortressTheme.all().get(0);
        // Kept in the session so save can rebuild the identical canonical room to compare the
        // border against.
        long seed = p.m_217043_().m_188505_();
        FortressGen g = FortressGen.single(kind, s[0], s[1], theme, seed, preset);
        // A single-room generator holds exactly the one room being edited.
        FortressGen.Room rm = g.rooms.get(0);

        Session old = SESSIONS.remove(p.m_20148_());
        // The old site is restored before the new backup is taken. If the two sites overlap, the
        // new backup records the original terrain, not the previous edit.
        if (old != null) restore(p, old); // une session précédente est d'abord annulée

        ServerLevel level = p.m_284548_();
        var backup = new LinkedHashMap<BlockPos, BlockState>();
        var backupBE = new HashMap<BlockPos, CompoundTag>();
        // chantier à 16 blocs devant le joueur, sol de la salle sous ses pieds
        Direction dir = p.m_6350_();
        BlockPos center = p.m_20183_().m_5484_(dir, 16);
        // Generator y 40 maps to the block below the player's feet. For a player at y 64, the
        // origin y is 23, so y 40 lands on 63. The room's centre lands 16 blocks ahead in the
        // facing direction.
        BlockPos origin = new BlockPos(center.m_123341_() - rm.cx,
                p.m_20183_().m_123342_() - 1 - 40, center.m_123343_() - rm.cz);

        // The scanned generator window is x and z 26..49 and y 40..49, ten layers.
        final int fp0 = 26, fp1 = 49, y0 = 40;
        int flags = 18; // clients prévenus, sans mise à jour des formes voisines
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int x = fp0; x <= fp1; x++) for (int z = fp0; z <= fp1; z++)
            for (int y = y0; y <= y0 + 8 + 1; y++) {
                BlockState st = g.get(x, y, z);
                // Below y0+8, empty generator cells become air, clearing the site. In the top two
                // layers, only cells the generator fills are written.
                if (st == null && y >= y0 + 8) continue; // au-dessus de la coque : intouché
                BlockPos q = origin.m_7918_(x, y, z);
                // Recorded before the write, so the backup always holds the pre-edit state.
                remember(level, q, backup, backupBE);
                level.m_7731_(q, st == null ? air : st, flags);
            }
        // Placed after the hull pass, so attached blocks win at any shared position.
        for (var a : g.attach) { // blocs attachés de la salle
            BlockPos q = origin.m_7918_(a.x(), a.y(), a.z());
            remember(level, q, backup, backupBE);
            level.m_7731_(q, a.state(), flags);
        }
        // Runs after every placement, so each shape is recomputed against final neighbours; a
        // block is rewritten only if its shape changes.
        for (int[] c : g.connectables) { // blocs à raccorder : forme recalculée selon les voisins
            BlockPos q = origin.m_7918_(c[0], c[1], c[2]);
            BlockState st = level.m_8055_(q);
            BlockState up = Block.m_49931_(st, level, q);
            if (up != st) level.m_7731_(q, up, flags);
        }

        // World corner of the room interior; save reads the interior at offsets from it.
        BlockPos min = origin.m_7918_(rm.a0(), rm.y0, rm.b0());
        // Stores the resolved theme's id rather than the raw argument, so save rebuilds with the
        // theme actually used.
        SESSIONS.put(p.m_20148_(), new Session(kind, s[0], s[1], min, sessionName,
                seed, theme.id, level.m_46472_(), backup, backupBE));
        p.m_213846_(WSLang.c("conquest.room.placed", WSLang.t("conquest.room.kind." + kindId(kind)),
                s[0], s[1], min.m_123341_(), min.m_123342_(), min.m_123343_()));
        // When the session has no name, the message shows a placeholder in place of the name to
        // type.
        p.m_213846_(WSLang.c("conquest.room.howto", sessionName != null ? sessionName : "<nom>"));
        p.m_213846_(saveButton(sessionName, theme.id));
        return 1;
    }

    /** Boutons cliquables : sauver (vert) ou annuler (rouge). */
    private static Component saveButton(String name, String themeId) {
        // With a name, clicking runs save at once. Without one, the command is only suggested,
        // with a trailing space, for the player to complete.
        MutableComponent b = Component.m_237113_(name != null
                ? WSLang.t("conquest.room.save_btn", name) : WSLang.t("conquest.room.save_btn_new"));
        String cmd = "/ws conquest room save " + (name != null ? name : "");
        b.m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131162_(true)
                .m_131142_(new ClickEvent(
                        name != null ? ClickEvent.Action.RUN_COMMAND
                                     : ClickEvent.Action.SUGGEST_COMMAND, cmd))
                .m_131144_(new HoverEvent(
                        HoverEvent.Action.f_130831_,
                        Component.m_237113_(cmd))));
        // annuler : le terrain d'origine est restauré
        String ccmd = "/ws conquest room cancel";
        MutableComponent c = Component.m_237113_(WSLang.t("conquest.room.cancel_btn"));
        c.m_130938_(s -> s.m_131140_(ChatFormatting.RED).m_131162_(true)
                .m_131142_(new ClickEvent(
                        ClickEvent.Action.RUN_COMMAND, ccmd))
                .m_131144_(new HoverEvent(
                        HoverEvent.Action.f_130831_,
                        Component.m_237113_(WSLang.t("conquest.room.cancel_tip")))));
        return Component.m_237113_("§6⚑ ").m_7220_(b).m_7220_(Component.m_237113_("   ")).m_7220_(c);
    }

    private static void remember(ServerLevel level, BlockPos q,
                                 LinkedHashMap<BlockPos, BlockState> backup,
                                 Map<BlockPos, CompoundTag> backupBE) {
        q = q.m_7949_();
        // The first recording wins, so later writes to the same position keep the true original.
        if (backup.containsKey(q)) return;
        backup.put(q, level.m_8055_(q));
        BlockEntity be = level.m_7702_(q);
        if (be != null) {
            // The tag is taken before clearing, so it still holds the contents that restore writes
            // back.
            backupBE.put(q, be.m_187482_());
            if (be instanceof Clearable cl) cl.m_6211_(); // contenu vidé : pas de drops
        }
    }

    /**
     * If the server or dimension is gone, nothing is restored. Callers have already removed the
     * session by then, so that backup is lost.
     */
    private static void restore(ServerPlayer p, Session s) {
        if (p.m_20194_() == null) return;
        ServerLevel level = p.m_20194_().m_129880_(s.dim());
        if (level == null) return;
        int flags = 18;
        // 1) intérieur vidé (BE d'abord : pas de drops quand la pierre saute)
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        // Containers are emptied and the bounding box of all backed-up positions is computed in
        // the same pass.
        for (BlockPos q : s.backup().keySet()) {
            BlockEntity be = level.m_7702_(q);
            if (be instanceof Clearable cl) cl.m_6211_();
            x0 = Math.min(x0, q.m_123341_()); y0 = Math.min(y0, q.m_123342_()); z0 = Math.min(z0, q.m_123343_());
            x1 = Math.max(x1, q.m_123341_()); y1 = Math.max(y1, q.m_123342_()); z1 = Math.max(z1, q.m_123343_());
        }
        // 2) tout le chantier, par Y croissant (le dessous revient avant le dessus)
        var order = new ArrayList<>(s.backup().entrySet());
        order.sort(Comparator.comparingInt(e -> e.getKey().m_123342_()));
        // The backup map keeps scan order, so it is re-sorted by Y before writing.
        for (var e : order) level.m_7731_(e.getKey(), e.getValue(), flags);
        // Block-entity data is re-applied after all blocks, and only where a block entity exists
        // again at that position.
        for (var e : s.backupBE().entrySet()) {
            BlockEntity be = level.m_7702_(e.getKey());
            if (be != null) {
                be.m_142466_(e.getValue());
                be.m_6596_();
            }
        }
        // 3) les objets au sol autour du chantier sont supprimés
        if (x0 <= x1) {
            // Block x1 spans up to x1+1, so +2 gives one block of margin on the high side; y
            // extends two blocks above the top layer.
            AABB box = new AABB(x0 - 1, y0 - 1, z0 - 1, x1 + 2, y1 + 3, z1 + 2);
            for (Entity it : level.m_45976_(ItemEntity.class, box)) it.m_146870_();
        }
    }

    private static int cancel(ServerPlayer p) {
        // Removed before restoring, so a second cancel reports that no session exists.
        Session s = SESSIONS.remove(p.m_20148_());
        if (s == null) { p.m_213846_(WSLang.c("conquest.room.no_session")); return 0; }
        restore(p, s);
        p.m_213846_(WSLang.c("conquest.room.cancelled"));
        return 1;
    }

    /** Édite la variante {@code Famille.thème} : existante → rechargée ; sinon salle neuve à la taille de la base. */
    private static int editTheme(ServerPlayer p, FortressGen.Kind kind, String baseName, String themeId) {
        // E.g. family "hall" with theme "cave" gives variant name "hall.cave".
        String vname = baseName + "." + themeId;
        RoomVariant v = find(kind, vname);
        if (v != null) return edit(p, kind, new int[]{v.sx, v.sz}, themeId, v, vname);
        RoomVariant base = find(kind, baseName);
        // A new themed variant copies the base's footprint. If there is no base, sizeOf applies,
        // which gives 13×13 or the kind's fixed size.
        int[] s = base != null ? new int[]{base.sx, base.sz} : sizeOf(kind, 13);
        return edit(p, kind, s, themeId, null, vname); // sauver créera le variant
    }

    private static int save(ServerPlayer p, String rawName) {
        // The session is only read here; it stays open if the write below fails, so the player can
        // retry.
        Session s = SESSIONS.get(p.m_20148_());
        if (s == null) { p.m_213846_(WSLang.c("conquest.room.no_session")); return 0; }
        // Lower-cased, with every character outside a-z, 0-9, '_', '.' and '-' replaced by '_',
        // e.g. "My Room!" becomes "my_room_".
        String name = rawName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        if (name.isBlank()) return 0;
        ServerLevel level = p.m_20194_().m_129880_(s.dim());
        if (level == null) return 0;
        // Capture : intérieur absolu (Y 0-6), puis bordure (anneau autour + couche Y 7) comparée au canon.
        RoomVariant v = new RoomVariant(s.kind(), name, s.sx(), s.sz());
        // Interior capture covers seven layers, y 0..6, over the full footprint relative to min.
        for (int x = 0; x < s.sx(); x++) for (int y = 0; y < 7; y++) for (int z = 0; z < s.sz(); z++)
            v.set(x, y, z, level.m_8055_(s.min().m_7918_(x, y, z)));
        // Le canon = la salle rebâtie au thème et à la graine de la session ; est « bordure » ce qui en diffère.
        FortressTheme th = FortressTheme.byId(s.theme());
        FortressGen base = FortressGen.single(s.kind(), s.sx(), s.sz(),
                th != null ? th : FortressTheme.all().get(0), s.seed(), null);
        FortressGen.Room br = base.rooms.get(0);
        int changed = 0;
        // Checks a one-block ring at y 0..7 plus the interior's y 7 layer. For 13×13 that is 56
        // ring columns × 8 layers plus 169 top cells, 617 positions. Only blocks that differ from
        // the canonical room are kept.
        for (int x = -1; x <= s.sx(); x++) for (int z = -1; z <= s.sz(); z++) for (int y = 0; y <= 7; y++) {
            boolean ring = x < 0 || z < 0 || x >= s.sx() || z >= s.sz();
            if (!ring && y < 7) continue; // intérieur : déjà capturé
            BlockState now = level.m_8055_(s.min().m_7918_(x, y, z));
            BlockState was = base.get(br.a0() + x, br.y0 + y, br.b0() + z);
            // An empty canonical cell expects air; otherwise only the block type is compared and
            // state properties are ignored.
            boolean same = was == null ? now.m_60795_() : now.m_60713_(was.m_60734_());
            if (!same) { v.borderPos.add(new int[]{x, y, z}); v.borderState.add(now); changed++; }
        }

        // Saving under an existing name overwrites that file.
        Path f = dir().resolve(kindId(s.kind())).resolve(name + ".nbt");
        try {
            Files.createDirectories(f.getParent());
            NbtIo.m_128944_(v.save(), f.toFile());
        } catch (IOException e) {
            p.m_213846_(WSLang.c("conquest.room.save_fail", e.toString()));
            return 0;
        }
        // Invalidates the cache so the new or changed variant is seen by the next draw or lookup.
        reload();
        // restaure le terrain d'origine (blocs, blocs-entités)
        SESSIONS.remove(p.m_20148_());
        restore(p, s);
        p.m_213846_(WSLang.c("conquest.room.saved", WSLang.t("conquest.room.kind." + kindId(s.kind())), name));
        // The border count is reported only when something around the room was changed.
        if (changed > 0) p.m_213846_(WSLang.c("conquest.room.saved_walls", changed));
        p.m_213846_(WSLang.c("conquest.room.removed"));
        return 1;
    }

    private static int list(CommandSourceStack src) {
        int n = 0;
        // The command result is the number of variants listed.
        for (var e : variants().entrySet()) for (RoomVariant v : e.getValue()) {
            RoomVariant fv = v;
            src.m_288197_(() -> WSLang.c("conquest.room.list_line",
                    WSLang.t("conquest.room.kind." + kindId(fv.kind)), fv.name, fv.sx, fv.sz), false);
            n++;
        }
        if (n == 0) src.m_288197_(() -> WSLang.c("conquest.room.list_none"), false);
        return n;
    }

    private static int delete(CommandSourceStack src, FortressGen.Kind kind, String name) {
        // Only the local file is removed. A bundled default with the same name comes back after
        // reload, because it is no longer hidden.
        Path f = dir().resolve(kindId(kind)).resolve(name + ".nbt");
        try {
            if (!Files.deleteIfExists(f)) { src.m_81352_(WSLang.c("conquest.room.unknown", name)); return 0; }
        } catch (IOException e) {
            src.m_81352_(WSLang.c("conquest.room.save_fail", e.toString())); return 0;
        }
        reload();
        src.m_288197_(() -> WSLang.c("conquest.room.deleted", name), true);
        return 1;
    }

    /** Le variant d'un nom donné (ou null). */
    private static RoomVariant find(FortressGen.Kind k, String name) {
        // First case-insensitive match wins, and local variants come first in each list.
        for (RoomVariant v : variants().getOrDefault(k, List.of()))
            if (v.name.equalsIgnoreCase(name)) return v;
        return null;
    }

    /** Inventaire : {type, nom, sx, sz} par variant chargé. */
    public static List<String[]> listing() {
        // One row per loaded variant, in CACHE iteration order.
        List<String[]> out = new ArrayList<>();
        for (var e : variants().entrySet()) for (RoomVariant v : e.getValue())
            out.add(new String[]{kindId(v.kind), v.name, String.valueOf(v.sx), String.valueOf(v.sz)});
        return out;
    }

    /* ───────────────────────── brigadier ───────────────────────── */

    private static FortressGen.Kind kindArg(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Turns an unknown kind into a command syntax error instead of a null.
        FortressGen.Kind k = kindOf(StringArgumentType.getString(c, "kind"));
        if (k == null) throw new SimpleCommandExceptionType(WSLang.c("conquest.room.bad_kind")).create();
        return k;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        SuggestionProvider<CommandSourceStack> kinds = (c, b) ->
                SharedSuggestionProvider.m_82981_(Arrays.stream(FortressGen.Kind.values()).map(ConquestRooms::kindId), b);
        SuggestionProvider<CommandSourceStack> themes = (c, b) ->
                SharedSuggestionProvider.m_82981_(FortressTheme.all().stream().map(t -> t.id).distinct(), b);
        // Names are suggested from the kind argument typed earlier on the same command line.
        SuggestionProvider<CommandSourceStack> names = (c, b) -> {
            FortressGen.Kind k = kindOf(StringArgumentType.getString(c, "kind"));
            return SharedSuggestionProvider.m_82981_(k == null ? Stream.<String>empty()
                    : variants().getOrDefault(k, List.of()).stream().map(v -> v.name), b);
        };
        // Subcommands: edit, load, theme, save, cancel, list and delete. edit without a size
        // passes 0, which gives sizeOf's default; the size argument only accepts 9..21.
        return Commands.m_82127_("room")
            .then(Commands.m_82127_("edit")
                .then(Commands.m_82129_("kind", StringArgumentType.word()).suggests(kinds)
                    .executes(c -> edit(c.getSource().m_81375_(), kindArg(c), 0, null, null))
                    .then(Commands.m_82129_("size", IntegerArgumentType.integer(9, 21))
                        .executes(c -> edit(c.getSource().m_81375_(), kindArg(c),
                                IntegerArgumentType.getInteger(c, "size"), null, null))
                        .then(Commands.m_82129_("theme", StringArgumentType.word()).suggests(themes)
                            .executes(c -> edit(c.getSource().m_81375_(), kindArg(c),
                                    IntegerArgumentType.getInteger(c, "size"),
                                    StringArgumentType.getString(c, "theme"), null))))))
            .then(Commands.m_82127_("load")
                .then(Commands.m_82129_("kind", StringArgumentType.word()).suggests(kinds)
                    .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(names)
                        .executes(c -> {
                            // load reopens a saved variant with its own theme suffix as theme and
                            // its name as session name, so the save button overwrites it.
                            FortressGen.Kind k = kindArg(c);
                            RoomVariant v = find(k, StringArgumentType.getString(c, "name"));
                            if (v == null) { c.getSource().m_81352_(WSLang.c("conquest.room.unknown",
                                    StringArgumentType.getString(c, "name"))); return 0; }
                            return edit(c.getSource().m_81375_(), k,
                                    new int[]{v.sx, v.sz}, themeOf(v.name), v, v.name);
                        }))))
            // reprendre une capture à un autre thème : Famille.thème (existante → rechargée / neuve)
            .then(Commands.m_82127_("theme")
                .then(Commands.m_82129_("kind", StringArgumentType.word()).suggests(kinds)
                    .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(names)
                        .then(Commands.m_82129_("theme", StringArgumentType.word()).suggests(themes)
                            .executes(c -> editTheme(c.getSource().m_81375_(),
                                    kindArg(c), baseOf(StringArgumentType.getString(c, "name")),
                                    StringArgumentType.getString(c, "theme")))))))
            .then(Commands.m_82127_("save")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(c -> save(c.getSource().m_81375_(),
                            StringArgumentType.getString(c, "name")))))
            .then(Commands.m_82127_("cancel").executes(c -> cancel(c.getSource().m_81375_())))
            .then(Commands.m_82127_("list").executes(c -> list(c.getSource())))
            .then(Commands.m_82127_("delete")
                .then(Commands.m_82129_("kind", StringArgumentType.word()).suggests(kinds)
                    .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(names)
                        .executes(c -> delete(c.getSource(), kindArg(c),
                                StringArgumentType.getString(c, "name"))))));
    }
}

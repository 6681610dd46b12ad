/*
 * Supplies block palettes for fortress generation: each theme maps role names such as wall or roof
 * to a block id string, and block turns a role into a BlockState. all builds the weighted
 * selection pool from conquest_themes.json in the config directory, writing that file from the six
 * built-in themes when it is absent, and then applies per-theme overrides from ConquestRules.
 * Weight is expressed by repeating the same theme object in the returned list, so a uniform pick
 * over the list favours heavier themes. Unresolvable roles fall back to the stone theme, then to a
 * fixed block.
 */
package com.torlavel.horde.conquest.gen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.conquest.ConquestRules;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.fml.loading.FMLPaths;

public final class FortressTheme {

    public final String id;
    public final String nameKey;
    /**
     * Insertion-ordered, so the generated JSON file lists roles in the order the constructor
     * received them.
     */
    public final Map<String, String> roles = new LinkedHashMap<>();

    /**
     * kv is read as alternating role/value pairs: an odd trailing element is ignored, a repeated
     * role keeps the later value, and with only an id the map starts empty.
     */
    private FortressTheme(String id, String... kv) {
        this.id = id;
        this.nameKey = "conquest.theme." + id;
        for (int i = 0; i + 1 < kv.length; i += 2) roles.put(kv[i], kv[i + 1]);
    }

    /** Rôles d'un thème. */
    public static final String[] ROLES = {"wall", "wall2", "cracked", "floor", "floor2", "pillar",
            "trim", "wood", "fence", "roof", "carpet", "banner", "torch", "campfire", "rune"};

    /**
     * Builds new objects on every call, so each gets its own empty cache; the first entry, stone,
     * is the fallback used by fromFile and block.
     */
    private static List<FortressTheme> defaults() {
        List<FortressTheme> l = new ArrayList<>();
        l.add(new FortressTheme("stone",
                "wall", "minecraft:stone_bricks", "wall2", "minecraft:mossy_stone_bricks",
                "cracked", "minecraft:cracked_stone_bricks", "floor", "minecraft:polished_andesite",
                "floor2", "minecraft:andesite", "pillar", "minecraft:smooth_stone",
                "trim", "minecraft:dark_oak_planks", "wood", "minecraft:oak_planks",
                "fence", "minecraft:dark_oak_fence", "roof", "minecraft:deepslate_tiles",
                "carpet", "minecraft:red_carpet", "banner", "red",
                "torch", "minecraft:torch", "campfire", "minecraft:campfire",
                "rune", "minecraft:sea_lantern"));
        l.add(new FortressTheme("nether",
                "wall", "minecraft:nether_bricks", "wall2", "minecraft:red_nether_bricks",
                "cracked", "minecraft:cracked_nether_bricks", "floor", "minecraft:polished_blackstone",
                "floor2", "minecraft:blackstone", "pillar", "minecraft:polished_basalt",
                "trim", "minecraft:gold_block", "wood", "minecraft:crimson_planks",
                "fence", "minecraft:nether_brick_fence", "roof", "minecraft:nether_wart_block",
                "carpet", "minecraft:black_carpet", "banner", "orange",
                "torch", "minecraft:torch", "campfire", "minecraft:campfire",
                "rune", "minecraft:shroomlight"));
        l.add(new FortressTheme("frost",
                "wall", "minecraft:polished_diorite", "wall2", "minecraft:packed_ice",
                "cracked", "minecraft:diorite", "floor", "minecraft:snow_block",
                "floor2", "minecraft:polished_andesite", "pillar", "minecraft:quartz_pillar",
                "trim", "minecraft:spruce_planks", "wood", "minecraft:spruce_planks",
                "fence", "minecraft:spruce_fence", "roof", "minecraft:blue_terracotta",
                "carpet", "minecraft:blue_carpet", "banner", "blue",
                "torch", "minecraft:soul_torch", "campfire", "minecraft:soul_campfire",
                "rune", "minecraft:sea_lantern"));
        l.add(new FortressTheme("desert",
                "wall", "minecraft:cut_sandstone", "wall2", "minecraft:smooth_sandstone",
                "cracked", "minecraft:sandstone", "floor", "minecraft:smooth_sandstone",
                "floor2", "minecraft:terracotta", "pillar", "minecraft:chiseled_sandstone",
                "trim", "minecraft:gold_block", "wood", "minecraft:acacia_planks",
                "fence", "minecraft:acacia_fence", "roof", "minecraft:red_terracotta",
                "carpet", "minecraft:cyan_carpet", "banner", "cyan",
                "torch", "minecraft:torch", "campfire", "minecraft:campfire",
                "rune", "minecraft:sea_lantern"));
        l.add(new FortressTheme("rift",
                "wall", "minecraft:polished_blackstone_bricks", "wall2", "minecraft:crying_obsidian",
                "cracked", "minecraft:cracked_polished_blackstone_bricks", "floor", "minecraft:obsidian",
                "floor2", "minecraft:purpur_block", "pillar", "minecraft:purpur_pillar",
                "trim", "minecraft:prismarine_bricks", "wood", "minecraft:dark_oak_planks",
                "fence", "minecraft:dark_oak_fence", "roof", "minecraft:purple_terracotta",
                "carpet", "minecraft:purple_carpet", "banner", "purple",
                "torch", "minecraft:soul_torch", "campfire", "minecraft:soul_campfire",
                "rune", "minecraft:pearlescent_froglight"));
        l.add(new FortressTheme("ruins",
                "wall", "minecraft:mossy_stone_bricks", "wall2", "minecraft:mossy_cobblestone",
                "cracked", "minecraft:cracked_stone_bricks", "floor", "minecraft:stone_bricks",
                "floor2", "minecraft:coarse_dirt", "pillar", "minecraft:andesite",
                "trim", "minecraft:jungle_planks", "wood", "minecraft:jungle_planks",
                "fence", "minecraft:jungle_fence", "roof", "minecraft:oak_leaves",
                "carpet", "minecraft:green_carpet", "banner", "yellow",
                "torch", "minecraft:torch", "campfire", "minecraft:campfire",
                "rune", "minecraft:verdant_froglight"));
        return l;
    }

    // ---------- Résolution (fichier de config + surcharges) ----------

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Resolves to torlavel/conquest_themes.json under the Forge config directory.
     */
    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("conquest_themes.json");
    }

    /** Thèmes intégrés (défauts en mémoire). */
    public static List<FortressTheme> builtIn() { return defaults(); }

    /**
     * Tous les thèmes effectifs : ceux du fichier conquest_themes.json (créé
     * avec les défauts s'il n'existe pas), puis surcharges des règles de
     * conquête ({@code "weight"}, {@code "enabled"} et rôles). Un thème est
     * répliqué autant de fois que son poids dans le pool de sélection.
     */
    public static List<FortressTheme> all() {
        // Base : thèmes du fichier ; s'y ajoutent les thèmes intégrés absents
        // du fichier mais cités dans les surcharges (poids 0 par défaut).
        List<FortressTheme> base = fromFile();
        JsonObject ov = ConquestRules.cfg().themes;
        // Without overrides, the file pool is returned with its file weighting untouched.
        if (ov == null || ov.size() == 0) return base;
        Map<String, FortressTheme> uniq = new LinkedHashMap<>();
        Map<String, Integer> weight = new LinkedHashMap<>();
        // Recovers file weights by counting repeats: an entry written with weight 3 appears three
        // times in base and starts at 3 here, and the roles of the first occurrence are kept.
        for (FortressTheme t : base) { uniq.putIfAbsent(t.id, t); weight.merge(t.id, 1, Integer::sum); }
        // Built-in themes missing from the file join only when the overrides name them, and they
        // start at weight 0.
        for (FortressTheme t : defaults()) if (!uniq.containsKey(t.id) && ov.has(t.id)) {
            uniq.put(t.id, t); weight.put(t.id, 0);
        }
        List<FortressTheme> out = new ArrayList<>();
        for (Map.Entry<String, FortressTheme> en : uniq.entrySet()) {
            JsonObject o = ov.has(en.getKey()) && ov.get(en.getKey()).isJsonObject()
                    ? ov.getAsJsonObject(en.getKey()) : null;
            int w = weight.get(en.getKey());
            // Rules apply in order: weight replaces the count (negatives become 0), enabled false
            // forces 0, and enabled true raises 0 to 1 only when no weight is given.
            // {"enabled":true} on an absent built-in gives weight 1, while
            // {"enabled":true,"weight":0} stays at 0.
            if (o != null && o.has("weight")) w = Math.max(0, o.get("weight").getAsInt());
            if (o != null && o.has("enabled") && !o.get("enabled").getAsBoolean()) w = 0;
            if (o != null && o.has("enabled") && o.get("enabled").getAsBoolean() && w == 0 && !o.has("weight")) w = 1;
            if (w <= 0) continue;
            // A new object receives the roles, so overrides never change the file theme; override
            // entries that are not JSON objects are ignored, blank role values are skipped and the
            // others are trimmed.
            FortressTheme t = new FortressTheme(en.getKey());
            t.roles.putAll(en.getValue().roles);
            if (o != null) for (String r : ROLES)
                if (o.has(r) && !o.get(r).getAsString().isBlank()) t.roles.put(r, o.get(r).getAsString().trim());
            for (int i = 0; i < w; i++) out.add(t);
        }
        // When every weight ends at zero, the unmodified file pool is returned instead of an empty
        // list.
        return out.isEmpty() ? base : out;
    }

    private static List<FortressTheme> fromFile() {
        List<FortressTheme> def = defaults();
        Path f = file();
        try {
            // A missing file is written with every built-in theme enabled at weight 1, and the
            // defaults are returned without reading it back.
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                JsonObject root = new JsonObject();
                JsonArray arr = new JsonArray();
                for (FortressTheme t : def) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", t.id);
                    o.addProperty("enabled", true);
                    o.addProperty("weight", 1);
                    for (Map.Entry<String, String> e : t.roles.entrySet()) o.addProperty(e.getKey(), e.getValue());
                    arr.add(o);
                }
                root.add("themes", arr);
                Files.writeString(f, GSON.toJson(root), StandardCharsets.UTF_8);
                return def;
            }
            // Any read, syntax or type error, including a missing themes array, reaches the catch
            // below and yields the defaults.
            JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            List<FortressTheme> out = new ArrayList<>();
            for (JsonElement el : root.getAsJsonArray("themes")) {
                JsonObject o = el.getAsJsonObject();
                // Disabled entries are dropped outright rather than being kept at weight 0.
                if (o.has("enabled") && !o.get("enabled").getAsBoolean()) continue;
                String id = o.has("id") ? o.get("id").getAsString() : "custom";
                // An entry without an id becomes custom, and an id that matches no built-in
                // inherits the stone theme's roles; role values in the JSON then overwrite those
                // roles as written, with no trim or blank check.
                FortressTheme base = def.stream().filter(t -> t.id.equals(id)).findFirst().orElse(def.get(0));
                FortressTheme t = new FortressTheme(id);
                t.roles.putAll(base.roles); // garantit tous les rôles
                for (String r : ROLES) if (o.has(r)) t.roles.put(r, o.get(r).getAsString());
                // Weight 0 keeps an entry out of the pool; if nothing remains, the defaults are
                // returned.
                int w = o.has("weight") ? Math.max(0, o.get("weight").getAsInt()) : 1;
                for (int i = 0; i < w; i++) out.add(t);
            }
            return out.isEmpty() ? def : out;
        } catch (Exception e) {
            TorlaVelMod.LOGGER.warn("[Conquête] conquest_themes.json illisible ({}) : thèmes par défaut.", e.toString());
            return def;
        }
    }

    /** Thème par id (null si inconnu). */
    public static FortressTheme byId(String id) {
        // Rebuilds the whole pool through all() on each call, reading the file again, and returns
        // the first case-insensitive match; themes that end at weight 0 cannot be found.
        for (FortressTheme t : all()) if (t.id.equalsIgnoreCase(id)) return t;
        return null;
    }

    // Cache des BlockState résolus par rôle.
    private final Map<String, BlockState> cache = new LinkedHashMap<>();

    /** BlockState du rôle thématique (repli → thème stone, puis bloc par défaut). */
    public BlockState block(String role) {
        // A missing role or unparsable id falls back to the stone theme's value for that role,
        // then to a fixed block; the result is cached, so later edits to roles do not reach a role
        // already resolved.
        return cache.computeIfAbsent(role, r -> {
            BlockState s = parse(roles.get(r));
            if (s == null) s = parse(defaults().get(0).roles.get(r));
            return s == null ? Blocks.f_50222_.m_49966_() : s;
        });
    }

    /** "minecraft:id" → BlockState (propriété de LeavesBlock forcée à true), null si invalide. */
    public static BlockState parse(String id) {
        if (id == null) return null;
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // A null location or an id absent from the block registry both give null, which lets block
        // and the banner and torch methods apply their own fallbacks.
        if (rl == null || !BuiltInRegistries.f_256975_.m_7804_(rl)) return null;
        Block b = BuiltInRegistries.f_256975_.m_7745_(rl);
        BlockState s = b.m_49966_();
        // Blocks with this leaves property have it set to true, for example the ruins theme's
        // oak_leaves roof.
        if (s.m_61138_((Property<?>) LeavesBlock.f_54419_))
            s = s.m_61124_(LeavesBlock.f_54419_, Boolean.TRUE);
        return s;
    }

    /** Couleur de bannière du thème (depuis le rôle banner, "red" si invalide). */
    public String bannerColor() {
        String c = roles.getOrDefault("banner", "red");
        // The role value must name a dye colour, so "cyan" is kept and becomes
        // minecraft:cyan_wall_banner, while an unknown name gives "red".
        return DyeColor.m_41057_(c, null) == null ? "red" : c;
    }

    /** Bannière murale à la couleur du thème. */
    public BlockState wallBanner() {
        // A null parse falls back to a fixed banner state.
        BlockState s = parse("minecraft:" + bannerColor() + "_wall_banner");
        return s == null ? Blocks.f_50392_.m_49966_() : s;
    }

    /** Bannière au sol à la couleur du thème. */
    public BlockState standingBanner() {
        BlockState s = parse("minecraft:" + bannerColor() + "_banner");
        return s == null ? Blocks.f_50428_.m_49966_() : s;
    }

    /** Torche murale selon le rôle torch (âme ou redstone selon l'id). */
    public BlockState wallTorch() {
        String t = roles.getOrDefault("torch", "minecraft:torch");
        // Only substrings are tested, with soul checked first: minecraft:soul_torch gives the soul
        // wall torch, and any other id that contains neither word gives the plain wall torch.
        BlockState s = parse(t.contains("soul") ? "minecraft:soul_wall_torch"
                : t.contains("redstone") ? "minecraft:redstone_wall_torch" : "minecraft:wall_torch");
        return s == null ? Blocks.f_50082_.m_49966_() : s;
    }

}

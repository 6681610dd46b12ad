/*
 * Loads the crafting settings by reading a bundled default JSON from the classpath, overlaying a
 * user copy from the config directory through Patch.apply, and caching the merged object in a
 * static field. Every accessor goes through r(), which triggers the first load lazily. Lookups
 * descend through sub(), which turns missing or non-object sections into empty objects, so any
 * absent key falls back to the default given to the HordeJson helper, usually clamped with
 * Math.max. crafts() builds the shrine recipes from the shrineCrafts array and then appends
 * upgrade recipes generated from RiftArmor costs.
 */
package com.torlavel.craft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.Patch;
import com.torlavel.horde.editor.HordeJson;
import com.torlavel.item.RiftArmor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Réglages du craft/alignement issus de {@code crafting_fragments.json} :
 * bienfaits des plats, résultats et coûts des crafts, etc.
 */
public final class CraftConfig {

    /** Un effet de potion, éventuellement différé. */
    public record FoodEffect(ResourceLocation effect, int amplifier, int seconds, int delay) {}

    /** Bienfaits d'un plat, depuis la section {@code food} du JSON. */
    public record Food(int nutrition, float saturation, int cleanse, List<FoodEffect> effects,
                       int damageBonusPercent, int maxHealthLoss, boolean noRegen, int buffSeconds) {
        /** Un buff temporaire est-il défini ? */
        public boolean hasBuff() { return damageBonusPercent != 0 || maxHealthLoss > 0 || noRegen; }
    }

    /**
     * Written only inside the synchronized load() and read without a lock by r(); volatile makes a
     * newly assigned object visible to other threads. Null means nothing has been loaded yet.
     */
    private static volatile JsonObject root = null;

    private CraftConfig() {}

    private static JsonObject base() {
        // Any exception, including a top-level value that is not an object, is logged and yields
        // an empty object, and so does a missing resource (without a log). Every lookup then uses
        // the defaults written in code.
        try (InputStream in = CraftConfig.class.getResourceAsStream(
                "/defaults/torlavel/crafting_fragments.json")) {
            if (in != null) return JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Artisanat] Lecture de la base impossible : {}", e.getMessage());
        }
        return new JsonObject();
    }

    /** (Re)charge les réglages depuis le JSON modifiable (config/). */
    public static synchronized void load() {
        JsonObject r = base();
        Path file = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("crafting_fragments.json");
        // A missing user file is not an error; the bundled defaults are used alone.
        if (Files.exists(file)) {
            try {
                // If the user file fails to parse, r still holds the unpatched base, so a broken
                // edit falls back to the bundled values rather than to an empty config.
                r = Patch.apply(r, JsonParser.parseString(
                        Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Artisanat] {} illisible : {}", file.getFileName(), e.getMessage());
            }
        }
        // Assigned only once the merge is complete, so readers see either the old object or the
        // new one, never a half-built one.
        root = r;
        TorlaVelMod.LOGGER.info("[Artisanat] Réglages chargés.");
    }

    /**
     * Two threads can both see null here; because load() is synchronized they run one after the
     * other and the second simply reloads.
     */
    private static JsonObject r() { if (root == null) load(); return root; }

    private static JsonObject sub(JsonObject o, String key) {
        // Because this never throws, chains like sub(sub(r(), "food"), id) with an unknown id end
        // in an empty object, and every field takes its default.
        return (o.has(key) && o.get(key).isJsonObject()) ? o.getAsJsonObject(key) : new JsonObject();
    }

    // ── Plats ──────────────────────────────────────────────────────────────────

    public static Food food(String id) {
        // For an unknown id this gives nutrition 4, saturation 0.6, cleanse 0, no effects and
        // buffSeconds 60; nutrition -2 becomes 0 and buffSeconds 0 becomes 1. damageBonusPercent
        // is not clamped, so a negative value is kept and still counts as a buff in hasBuff().
        JsonObject f = sub(sub(r(), "food"), id);
        List<FoodEffect> fx = effectsOf(f);
        return new Food(
                Math.max(0, HordeJson.num(f, "nutrition", 4)),
                (float) Math.max(0.0, HordeJson.dbl(f, "saturation", 0.6)),
                Math.max(0, HordeJson.num(f, "cleanse", 0)),
                fx,
                HordeJson.num(f, "damageBonusPercent", 0),
                Math.max(0, HordeJson.num(f, "maxHealthLoss", 0)),
                HordeJson.bool(f, "noRegen", false),
                Math.max(1, HordeJson.num(f, "buffSeconds", 60)));
    }

    private static List<FoodEffect> effectsOf(JsonObject f) {
        List<FoodEffect> out = new ArrayList<>();
        if (f.has("effects") && f.get("effects").isJsonArray()) {
            for (JsonElement e : f.getAsJsonArray("effects")) {
                // Entries that are not objects are ignored, so one bad entry does not discard the
                // rest of the list.
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                ResourceLocation rl = ResourceLocation.m_135820_(HordeJson.str(o, "effect", ""));
                // Entries whose effect id parses to null are skipped.
                if (rl == null) continue;
                // The amplifier is floored at 0, the duration at 1 second (default 10) and the
                // delay at 0; for example "seconds": 0 gives a 1-second effect, while a missing
                // "seconds" gives 10.
                out.add(new FoodEffect(rl, Math.max(0, HordeJson.num(o, "amplifier", 0)),
                        Math.max(1, HordeJson.num(o, "seconds", 10)),
                        Math.max(0, HordeJson.num(o, "delay", 0))));
            }
        }
        return out;
    }

    public static List<FoodEffect> feastEffects() {
        return effectsOf(sub(r(), "feast"));
    }

    /**
     * The feast values follow the same rule: defaults of 8 nutrition, 0.8 saturation and 8.0 heal,
     * with negative values raised to 0.
     */
    public static int feastNutrition() { return Math.max(0, HordeJson.num(sub(r(), "feast"), "nutrition", 8)); }
    public static float feastSaturation() { return (float) Math.max(0.0, HordeJson.dbl(sub(r(), "feast"), "saturation", 0.8)); }
    public static float feastHeal() { return (float) Math.max(0.0, HordeJson.dbl(sub(r(), "feast"), "heal", 8.0)); }

    // ── Blocs / équipement (valeurs numériques) ────────────────────────────────

    public static double blockNum(String block, String key, double def) {
        // Unlike the food values, block and equipment numbers are not clamped, so the caller's
        // default and range checks are all that apply.
        return HordeJson.dbl(sub(sub(r(), "blocks"), block), key, def);
    }
    /** Section entière d'un bloc (objet vide si absente). */
    public static JsonObject block(String block) {
        return sub(sub(r(), "blocks"), block);
    }
    public static double equipNum(String item, String key, double def) {
        return HordeJson.dbl(sub(sub(r(), "equipment"), item), key, def);
    }
    /** Section entière d'une pièce d'équipement (objet vide si absente). */
    public static JsonObject equip(String item) {
        return sub(sub(r(), "equipment"), item);
    }
    /** Section racine entière (objet vide si absente). */
    public static JsonObject section(String key) { return sub(r(), key); }
    /** Liste de chaînes de la section équipement, en minuscules. */
    public static List<String> equipStrings(String key) {
        List<String> out = new ArrayList<>();
        JsonObject eq = sub(r(), "equipment");
        if (eq.has(key) && eq.get(key).isJsonArray()) {
            // Non-primitive entries are skipped; lowercasing with Locale.ROOT keeps comparisons
            // independent of the system locale.
            for (JsonElement e : eq.getAsJsonArray(key)) if (e.isJsonPrimitive()) out.add(e.getAsString().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    // ── Crafts ─────────────────────────────────────────────────────────────────

    /** Un ingrédient : un id d'item ("minecraft:apple"), ou une TAG ("#c:raw_beef"). */
    public record Cost(String item, int count) {}

    /**
     * Un craft lu dans le JSON. {@code result} est un id d'item, OU une TAG
     * ("#c:…"). {@code cost} est la liste des ingrédients, tous requis.
     */
    public record Craft(String id, String result, int count, String align, List<Cost> cost,
                        String kind, String branch, int level) {
        /** Constructeur "craft" classique. */
        public Craft(String id, String result, int count, String align, List<Cost> cost) {
            // A kind of "craft", an empty branch and level 0 make upgrade() false for every recipe
            // built this way.
            this(id, result, count, align, cost, "craft", "", 0);
        }
        /** Vrai pour un craft qui AMÉLIORE une rift_chestplate existante. */
        public boolean upgrade() { return "upgrade".equals(kind); }
    }

    /** Tous les crafts de l'autel. */
    public static List<Craft> crafts() {
        // The list is rebuilt on every call, so a reload through load() shows up on the next call.
        List<Craft> out = new ArrayList<>();
        // A local snapshot of the config, so a concurrent reload cannot mix two versions within
        // one build.
        JsonObject root = r();
        if (!root.has("shrineCrafts") || !root.get("shrineCrafts").isJsonArray()) return out;
        for (JsonElement e : root.getAsJsonArray("shrineCrafts")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String id = HordeJson.str(o, "id", "");
            String result = HordeJson.str(o, "result", "");
            // A recipe with no id or no result is dropped, but one whose cost ends up empty is
            // kept; CraftRecipes.canAfford returns false for an empty cost, so such a recipe can
            // never be crafted.
            if (id.isEmpty() || result.isEmpty()) continue;
            List<Cost> cost = new ArrayList<>();
            if (o.has("cost") && o.get("cost").isJsonArray()) {
                for (JsonElement c : o.getAsJsonArray("cost")) {
                    if (!c.isJsonObject()) continue;
                    String item = HordeJson.str(c.getAsJsonObject(), "item", "");
                    if (!item.isEmpty()) cost.add(new Cost(item, Math.max(1, HordeJson.num(c.getAsJsonObject(), "count", 1))));
                }
            }
            // A missing count becomes 1 and a missing align becomes "consecrated". JSON recipes
            // come before the generated upgrades in the returned list.
            out.add(new Craft(id, result,
                    Math.max(1, HordeJson.num(o, "count", 1)),
                    HordeJson.str(o, "align", "consecrated"), cost));
        }
        // Crafts d'AMÉLIORATION de la rift_chestplate, générés depuis les coûts de RiftArmor
        // pour les branches blessed/corrupted, niveaux 1 à 3.
        for (String branch : new String[]{"blessed", "corrupted"}) {
            // Up to six upgrades, with ids such as rift_blessed_2 or rift_corrupted_3; blessed
            // maps to "consecrated" and corrupted to "profaned", and any level whose RiftArmor
            // cost is empty is left out.
            for (int level = 1; level <= 3; level++) {
                List<Cost> cost = RiftArmor.branchCost(RiftArmor.Branch.of(branch), level);
                if (cost.isEmpty()) continue;
                out.add(new Craft("rift_" + branch + "_" + level, "torlavel:rift_chestplate", 1,
                        branch.equals("blessed") ? "consecrated" : "profaned",
                        cost, "upgrade", branch, level));
            }
        }
        return out;
    }
}

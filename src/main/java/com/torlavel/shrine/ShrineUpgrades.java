package com.torlavel.shrine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.Patch;
import com.torlavel.horde.editor.HordeJson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Moteur des améliorations du Sanctuaire : définitions des améliorations (alignement, slots, effets par palier),
 * nombre et coût des slots, cap des effets ({@link #cap}) et paramètres du matériel. Chargé depuis
 * {@code shrine_upgrades.json} (valeurs par défaut embarquées, patchées par le fichier de configuration).
 */
public final class ShrineUpgrades {

    private ShrineUpgrades() {}

    /** Une magnitude d'effet par palier (index = palier - 1, borné au tableau). */
    public record Fx(String key, double[] tiers, boolean bad) {
        /**
         * Tier is clamped into the array. With 3 values, tier 0 reads index 0 and tier 7 reads
         * index 2. An empty array yields 0.0.
         */
        public double at(int tier) {
            return tiers.length == 0 ? 0.0 : tiers[Math.max(0, Math.min(tiers.length - 1, tier - 1))];
        }
    }

    /** Une amélioration — son alignement, ses slots et ses effets. */
    public record Def(String id, String align, Set<String> slots, List<Fx> effects) {}

    private static volatile JsonObject root = null;
    /**
     * The map is replaced whole by load rather than changed in place, so a reader sees either the
     * old map or the new one.
     */
    private static volatile Map<String, Def> defs = new LinkedHashMap<>();

    private static JsonObject base() {
        try (InputStream in = ShrineUpgrades.class.getResourceAsStream("/defaults/torlavel/shrine_upgrades.json")) {
            if (in != null) return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Sanctuaire] Lecture des améliorations impossible : {}", e.getMessage());
        }
        // A missing or unreadable resource yields an empty object, so every getter falls back to
        // its default.
        return new JsonObject();
    }

    public static synchronized void load() {
        JsonObject r = base();
        Path f = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("shrine_upgrades.json");
        if (Files.exists(f)) {
            try {
                // The config file is applied as a patch over the embedded defaults. If it fails to
                // read or parse, the defaults are kept unchanged.
                r = Patch.apply(r, JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Sanctuaire] {} illisible : {}", f.getFileName(), e.getMessage());
            }
        }

        Map<String, Def> map = new LinkedHashMap<>();
        if (r.has("upgrades") && r.get("upgrades").isJsonArray()) {
            for (JsonElement e : r.getAsJsonArray("upgrades")) {
                if (!e.isJsonObject()) continue;
                try {
                JsonObject o = e.getAsJsonObject();
                String id = HordeJson.str(o, "id", "");
                String align = HordeJson.str(o, "align", "");
                // Entries with no id, or with an alignment other than consecrated or profaned, are
                // dropped without a log line.
                if (id.isBlank() || (!align.equals("consecrated") && !align.equals("profaned"))) continue;
                Set<String> slots = new HashSet<>();
                if (o.has("slots") && o.get("slots").isJsonArray()) for (JsonElement s : o.getAsJsonArray("slots")) slots.add(s.getAsString());
                List<Fx> fx = new ArrayList<>();
                if (o.has("effects") && o.get("effects").isJsonArray()) {
                    for (JsonElement fe : o.getAsJsonArray("effects")) {
                        if (!fe.isJsonObject()) continue;
                        JsonObject fo = fe.getAsJsonObject();
                        JsonArray t = fo.has("tiers") && fo.get("tiers").isJsonArray() ? fo.getAsJsonArray("tiers") : new JsonArray();
                        double[] tiers = new double[t.size()];
                        // Array order is tier 1, tier 2 and so on, and every element must be
                        // numeric.
                        for (int i = 0; i < tiers.length; i++) tiers[i] = t.get(i).getAsDouble();
                        fx.add(new Fx(HordeJson.str(fo, "key", ""), tiers, HordeJson.bool(fo, "bad", false)));
                    }
                }
                // A definition with no slots or no effects is not registered. A repeated id
                // replaces the earlier definition but keeps its first position in the map.
                if (!slots.isEmpty() && !fx.isEmpty()) map.put(id, new Def(id, align, slots, fx));
                } catch (Exception ex) {
                    TorlaVelMod.LOGGER.error("[Sanctuaire] Amélioration ignorée : {}", ex.getMessage());
                }
            }
        }
        // defs is set before root. Since cfg() only tests root, once root is non-null defs already
        // holds the new map.
        defs = map;
        root = r;
        TorlaVelMod.LOGGER.info("[Sanctuaire] {} améliorations chargées.", map.size());
    }

    private static JsonObject cfg() {
        if (root == null) load();
        return root;
    }

    public static Def get(String id) { cfg(); return defs.get(id); }
    public static Collection<Def> all() { cfg(); return defs.values(); }

    // ----- Slots -----

    /** Nombre maximal de slots d'amélioration. */
    public static int maxSlots() { return Math.max(1, HordeJson.num(cfg(), "maxSlots", 3)); }

    /** Coût du n-ème slot (0-basé) : la n-ème valeur de {@code slotCosts}, repliée sur la dernière ; sinon n + 1. */
    public static int slotCost(int n) {
        JsonObject c = cfg();
        if (c.has("slotCosts") && c.get("slotCosts").isJsonArray() && c.getAsJsonArray("slotCosts").size() > 0) {
            JsonArray a = c.getAsJsonArray("slotCosts");
            // An n past the end reuses the last cost, so costs [2, 4] give 2, 4, 4, 4. Each cost
            // is at least 1.
            return Math.max(1, a.get(Math.min(n, a.size() - 1)).getAsInt());
        }
        // Without slotCosts, slot n costs n + 1, giving 1, 2, 3.
        return n + 1;
    }

    /** Coût de retrait d'une amélioration. */
    public static int removeCost() { return Math.max(1, HordeJson.num(cfg(), "removeCost", 1)); }

    // ----- Cap -----

    /** Cap (fraction) sur les effets cappés. */
    public static double cap() { return HordeJson.dbl(cfg(), "cap", 0.30); }

    /**
     * L'effet est-il cappé à {@link #cap} ? Vrai seulement si sa clé figure dans {@code cappedKeys}.
     */
    public static boolean isCapped(String key) {
        JsonObject c = cfg();
        // A missing or non-array cappedKeys means no effect is capped.
        if (!c.has("cappedKeys") || !c.get("cappedKeys").isJsonArray()) return false;
        // Matching is exact and case-sensitive, with a linear scan on each call.
        for (JsonElement e : c.getAsJsonArray("cappedKeys")) if (e.getAsString().equals(key)) return true;
        return false;
    }

    // ----- Paramètres du matériel (section {@code gear}) -----

    private static JsonObject gear() {
        JsonObject c = cfg();
        // A missing gear section gives an empty object, so each gear getter uses its own default.
        return c.has("gear") && c.get("gear").isJsonObject() ? c.getAsJsonObject("gear") : new JsonObject();
    }

    /** Intervalle en ticks entre deux tics de régénération pour le palier {@code tier}. Plus bas = régénère plus vite. */
    public static int regenInterval(int tier) {
        JsonObject g = gear();
        if (g.has("regenIntervalTicks") && g.get("regenIntervalTicks").isJsonArray() && g.getAsJsonArray("regenIntervalTicks").size() > 0) {
            JsonArray a = g.getAsJsonArray("regenIntervalTicks");
            // Tier is clamped as in Fx.at, and the result is at least 10 ticks: [80, 40, 5] gives
            // 80, 40, 10.
            return Math.max(10, a.get(Math.max(0, Math.min(a.size() - 1, tier - 1))).getAsInt());
        }
        // 60 ticks for every tier when no array is configured.
        return 60;
    }

    /** Délai sans combat en ticks. */
    public static int outOfCombatTicks() { return Math.max(20, HordeJson.num(gear(), "outOfCombatTicks", 200)); }

    /** Seuil (fraction) de déclenchement de l'exécution. */
    public static double executionThreshold() { return HordeJson.dbl(gear(), "executionThreshold", 0.30); }
}

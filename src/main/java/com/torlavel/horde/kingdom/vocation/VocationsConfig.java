/*
 * Builds the vocation configuration as JSON, either as the bundled defaults patched by an optional
 * file in the config folder or as a string sent by the server. It parses that JSON into per-role
 * trees of branches, talents and ultimates. The trees are replaced in one assignment together with
 * the effective root. Every accessor goes through cfg(), which loads on first use, then reads its
 * setting from the root with a default and usually a clamp. The XP curve, level lookup and branch
 * tiers are derived from those settings on every call.
 */
package com.torlavel.horde.kingdom.vocation;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Configuration des arbres de métiers.
 * - Base lue depuis la ressource {@code /defaults/torlavel/vocations.json}.
 * - Surcharge locale : fichier {@code config/torlavel/vocations.json}, appliqué
 *   comme patch sur la base.
 */
public final class VocationsConfig {
    private VocationsConfig() {}

    /**
     * Un talent. {@code effect} = clé lue par Vocations.has/total ;
     * {@code value} = valeur <em>par rang</em> dans l'unité {@code unit}.
     */
    public record Talent(String id, String effect, int ranks, double value,
                         String unit, String sign, boolean wip) {}

    public record Branch(String id, List<Talent> talents) {}

    public record Ultimate(String id, String effect, double value, String unit, boolean wip) {}

    public record RoleTree(String roleId, JsonObject base, List<Branch> branches,
                           List<Ultimate> ultimates) {
        /**
         * Matches either the talent id or its effect key, returning the first hit in branch order.
         */
        public Talent talent(String id) {
            for (Branch b : branches) {
                for (Talent t : b.talents()) {
                    if (t.id().equals(id) || t.effect().equals(id)) return t;
                }
            }
            return null;
        }

        public Branch branchOf(String talentId) {
            for (Branch b : branches) {
                for (Talent t : b.talents()) if (t.id().equals(talentId)) return b;
            }
            return null;
        }

        public Ultimate ultimate(String id) {
            for (Ultimate u : ultimates) if (u.id().equals(id)) return u;
            return null;
        }
    }

    /**
     * Null means not loaded yet; cfg() uses it as the lazy-load trigger.
     */
    private static volatile JsonObject root = null;
    /**
     * Replaced wholesale by build, never mutated, so readers see either the old map or the new
     * one.
     */
    private static volatile Map<String, RoleTree> trees = new LinkedHashMap<>();

    private static JsonObject base() {
        try (InputStream in = VocationsConfig.class.getResourceAsStream(
                "/defaults/torlavel/vocations.json")) {
            if (in != null) {
                return JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Vocations] Lecture de la base impossible : {}", e.getMessage());
        }
        // A missing or unreadable resource yields an empty object, which builds zero trees.
        return new JsonObject();
    }

    /** Charge la base puis la surcouche locale. */
    public static synchronized void load() {
        JsonObject b = base();
        Path f = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("vocations.json");
        JsonObject r = b;
        if (Files.exists(f)) {
            try {
                JsonObject over = JsonParser.parseString(
                        Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                // If the local file fails to parse, r stays as the unpatched base, so defaults
                // still load.
                r = Patch.apply(b, over);
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Vocations] {} illisible : {}", f.getFileName(), e.getMessage());
            }
        }
        build(r);
    }

    /** Applique une configuration reçue du serveur. */
    public static synchronized void loadFromJson(String json) {
        try {
            // On a parse failure the previously built trees and root are left unchanged.
            build(JsonParser.parseString(json).getAsJsonObject());
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Vocations] Configuration reçue illisible : {}", e.getMessage());
        }
    }

    /** JSON effectif. */
    public static String json() {
        return cfg().toString();
    }

    private static void build(JsonObject r) {
        Map<String, RoleTree> map = new LinkedHashMap<>();
        JsonObject roles = r.has("roles") && r.get("roles").isJsonObject()
                ? r.getAsJsonObject("roles") : new JsonObject();
        for (var e : roles.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject o = e.getValue().getAsJsonObject();
            List<Branch> branches = new ArrayList<>();
            if (o.has("branches") && o.get("branches").isJsonArray()) {
                for (JsonElement be : o.getAsJsonArray("branches")) {
                    if (!be.isJsonObject()) continue;
                    JsonObject bo = be.getAsJsonObject();
                    List<Talent> ts = new ArrayList<>();
                    if (bo.has("talents") && bo.get("talents").isJsonArray()) {
                        for (JsonElement te : bo.getAsJsonArray("talents")) {
                            if (!te.isJsonObject()) continue;
                            JsonObject to = te.getAsJsonObject();
                            String id = HordeJson.str(to, "id", "");
                            if (id.isBlank()) continue;
                            // The default effect key is role.branch.talent, ranks are forced to at
                            // least 1, and value defaults to 1 per rank.
                            ts.add(new Talent(id, HordeJson.str(to, "effect",
                                    e.getKey() + "." + HordeJson.str(bo, "id", "") + "." + id),
                                    Math.max(1, HordeJson.num(to, "ranks", 1)),
                                    HordeJson.dbl(to, "value", 1), HordeJson.str(to, "unit", "flat"),
                                    HordeJson.str(to, "sign", "+"), HordeJson.bool(to, "wip", false)));
                        }
                    }
                    String bid = HordeJson.str(bo, "id", "");
                    // Branches with a blank id or no valid talents are dropped.
                    if (!bid.isBlank() && !ts.isEmpty()) branches.add(new Branch(bid, ts));
                }
            }
            List<Ultimate> ults = new ArrayList<>();
            if (o.has("ultimates") && o.get("ultimates").isJsonArray()) {
                for (JsonElement ue : o.getAsJsonArray("ultimates")) {
                    if (!ue.isJsonObject()) continue;
                    JsonObject uo = ue.getAsJsonObject();
                    String id = HordeJson.str(uo, "id", "");
                    if (id.isBlank()) continue;
                    // Ultimates default to effect key role.ult.id with a "bool" unit and value 1.
                    ults.add(new Ultimate(id, HordeJson.str(uo, "effect", e.getKey() + ".ult." + id),
                            HordeJson.dbl(uo, "value", 1), HordeJson.str(uo, "unit", "bool"),
                            HordeJson.bool(uo, "wip", false)));
                }
            }
            JsonObject b = o.has("base") && o.get("base").isJsonObject() ? o.getAsJsonObject("base") : new JsonObject();
            map.put(e.getKey(), new RoleTree(e.getKey(), b, branches, ults));
        }
        // The trees are assigned before root, so by the time cfg() sees a non-null root, trees is
        // already the map built with it.
        trees = map;
        root = r;
        TorlaVelMod.LOGGER.info("[Vocations] {} arbres chargés.", map.size());
    }

    private static JsonObject cfg() {
        // Lazy load on first access; load itself is synchronized.
        if (root == null) load();
        return root;
    }

    public static RoleTree tree(String roleId) {
        cfg();
        return trees.get(roleId);
    }

    /**
     * Defaults to 20 and is never below 1, so levelForXp always tests at least one level.
     */
    public static int maxLevel() { return Math.max(1, HordeJson.num(cfg(), "maxLevel", 20)); }
    public static int pointsPerLevel() { return Math.max(0, HordeJson.num(cfg(), "pointsPerLevel", 1)); }

    public static int xpForLevel(int n) {
        JsonObject c = cfg().has("xpCurve") && cfg().get("xpCurve").isJsonObject()
                ? cfg().getAsJsonObject("xpCurve") : new JsonObject();
        // The curve is linear: base + step × (n−1), and at least 1. With the defaults, levels 1, 2
        // and 3 cost 100, 150 and 200.
        return Math.max(1, HordeJson.num(c, "base", 100) + HordeJson.num(c, "step", 50) * Math.max(0, n - 1));
    }

    public static long xpToReach(int n) {
        long s = 0;
        // Cumulative cost, with 0 for n ≤ 0. With the defaults, xpToReach(3) is 450 and
        // xpToReach(20) is 11500.
        for (int i = 1; i <= n; i++) s += xpForLevel(i);
        return s;
    }

    /** Niveau correspondant à une XP cumulée. */
    public static int levelForXp(long xp) {
        int lvl = 0;
        long acc = 0;
        final int max = maxLevel();
        // Walks the curve until the next cumulative threshold exceeds xp. For 260 XP: 260≥100
        // gives level 1, 260≥250 gives level 2, and 260<450 stops at 2. The result is capped at
        // maxLevel.
        while (lvl < max) {
            acc += xpForLevel(lvl + 1);
            if (xp < acc) break;
            lvl++;
        }
        return lvl;
    }

    public static int branchTier(int index) {
        JsonObject c = cfg();
        if (!c.has("branchTiers") || !c.get("branchTiers").isJsonArray()
                || c.getAsJsonArray("branchTiers").size() <= 0) return new int[]{0, 2, 5, 8}[Math.max(0, Math.min(3, index))];
        JsonArray a = c.getAsJsonArray("branchTiers");
        // Indices past the array reuse its last entry, and negative tiers are raised to 0.
        return Math.max(0, a.get(Math.min(Math.max(0, index), a.size() - 1)).getAsInt());
    }

    private static JsonObject ult() {
        return cfg().has("ultimate") && cfg().get("ultimate").isJsonObject()
                ? cfg().getAsJsonObject("ultimate") : new JsonObject();
    }

    /**
     * The ultimate needs 15 spent points by default and costs 150 Renaissance Points, clamped at
     * 0.
     */
    public static int ultimatePoints() { return Math.max(0, HordeJson.num(ult(), "pointsRequired", 15)); }
    public static int ultimateCostPR() { return Math.max(0, HordeJson.num(ult(), "costPR", 150)); }
    /** Coût de réinitialisation d'un arbre investi, en Renaissance Points. */
    public static int resetCostPR() { return Math.max(0, HordeJson.num(cfg(), "resetCostPR", 50)); }

    private static JsonObject xp() {
        return cfg().has("xp") && cfg().get("xp").isJsonObject()
                ? cfg().getAsJsonObject("xp") : new JsonObject();
    }

    public static int xpPerWave() { return Math.max(0, HordeJson.num(xp(), "perWave", 10)); }
    public static double victoryMult() { return HordeJson.dbl(xp(), "victoryMult", 2.0); }
    /**
     * Neither multiplier is clamped, so a zero or negative value makes finish credit nothing.
     */
    public static double defeatMult() { return HordeJson.dbl(xp(), "defeatMult", 0.5); }

    public static double xpAction(String roleId, String action) {
        JsonObject a = xp().has("actions") && xp().get("actions").isJsonObject()
                ? xp().getAsJsonObject("actions") : new JsonObject();
        JsonObject r = a.has(roleId) && a.get(roleId).isJsonObject()
                ? a.getAsJsonObject(roleId) : new JsonObject();
        // Unknown roles or actions give 0, which VocationXp.add then ignores.
        return HordeJson.dbl(r, action, 0);
    }

    /** Valeur "de base" d'un métier, lue dans son bloc {@code base}. */
    public static double baseValue(String roleId, String key, double def) {
        RoleTree t = tree(roleId);
        // Falls back to def both when the role has no tree and when the key is absent from its
        // base block.
        return t == null ? def : HordeJson.dbl(t.base(), key, def);
    }
}

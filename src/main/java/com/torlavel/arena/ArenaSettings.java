package com.torlavel.arena;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.editor.HordeJson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Réglages des arènes lus depuis {@code config/torlavel/arenas.json}.
 * Un fichier absent ou illisible laisse les valeurs par défaut.
 */
public final class ArenaSettings {

    private ArenaSettings() {}

    private static volatile JsonObject gen = null;
    private static volatile JsonObject affinity = null;
    private static volatile JsonObject graft = null;

    /** Relit le fichier commun des arènes et vide le cache des gabarits. */
    public static synchronized void load() {
        JsonObject g = new JsonObject(), a = new JsonObject(), gr = new JsonObject();
        Path f = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("arenas.json");
        if (Files.exists(f)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                if (root.has("generation") && root.get("generation").isJsonObject()) g = root.getAsJsonObject("generation");
                if (root.has("affinity") && root.get("affinity").isJsonObject()) a = root.getAsJsonObject("affinity");
                if (root.has("graft") && root.get("graft").isJsonObject()) gr = root.getAsJsonObject("graft");
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Arènes] {} illisible : {}", f.getFileName(), e.getMessage());
            }
        }
        // The three sections are assigned only after parsing ends. A missing file or a read or
        // parse error leaves all three empty, so every getter returns its default.
        gen = g;
        affinity = a;
        graft = gr;
        // Cleared last, once the new sections are in place.
        ArenaBlueprint.clearCache();
    }

    private static JsonObject g() {
        // Lazy first load. load is synchronized, but this check is not, so two threads starting
        // together may each reload. Both read the same file, so the result is the same.
        if (gen == null) load();
        return gen;
    }

    // --- generation ---
    /** Génération des arènes activée. */
    public static boolean enabled() { return HordeJson.bool(g(), "enabled", true); }
    /** Pente max (blocs) sous le gabarit avant de refuser la pose. */
    public static int maxSlope() { return Math.max(0, HordeJson.num(g(), "maxSlope", 4)); }
    /** Rotation aléatoire des arènes. */
    public static boolean randomRotation() { return HordeJson.bool(g(), "randomRotation", true); }
    /** Garde les arènes à distance des structures voisines. */
    public static boolean avoidNeighbors() { return HordeJson.bool(g(), "avoidNeighbors", true); }

    // --- affinity ---
    private static JsonObject aff() {
        // Tests gen rather than affinity: load always sets all three sections together, so a
        // non-null gen means affinity was set too.
        if (gen == null) load();
        return affinity == null ? new JsonObject() : affinity;
    }

    public static int cryptWeight() { return Math.max(0, HordeJson.num(aff(), "cryptWeight", 5)); }
    public static int graveWeight() { return Math.max(0, HordeJson.num(aff(), "graveWeight", 4)); }
    public static int entranceWeight() { return Math.max(0, HordeJson.num(aff(), "entranceWeight", 1)); }
    public static boolean gateOpens() { return HordeJson.bool(aff(), "gateOpens", true); }
    public static boolean braziersFade() { return HordeJson.bool(aff(), "braziersFade", true); }
    public static boolean rewardChest() { return HordeJson.bool(aff(), "rewardChest", true); }

    /** Nom du coffre de récompense pour une arène donnée (clé rewardChests[arena] → rewardChestName global → défaut thématique). */
    public static String rewardChestName(String arena) {
        // 1. Nom propre à l'arène
        JsonObject per = aff().has("rewardChests") && aff().get("rewardChests").isJsonObject()
                ? aff().getAsJsonObject("rewardChests") : new JsonObject();
        // Whether the key is present decides this branch, not its value. A per-arena entry wins
        // over the global rewardChestName.
        if (per.has(arena)) return HordeJson.str(per, arena, "Reliquaire du Boss");
        // 2. Nom global
        if (aff().has("rewardChestName")) return HordeJson.str(aff(), "rewardChestName", "Reliquaire du Boss");
        // 3. Nom par défaut thématique
        return switch (arena) {
            case "breche_infernale"   -> "Reliquaire du Nether";
            case "ilot_du_neant"      -> "Reliquaire de l'End";
            case "temple_de_re"       -> "Reliquaire des Trésors";
            case "bastion_de_givre"   -> "Reliquaire des Trésors";
            case "recif_englouti"     -> "Reliquaire des Abysses";
            case "cercle_des_arcanes" -> "Reliquaire Arcanique";
            default                   -> "Reliquaire du Boss";
        };
    }
    public static boolean firesRekindle() { return HordeJson.bool(aff(), "firesRekindle", true); }
    public static boolean magmaCools() { return HordeJson.bool(aff(), "magmaCools", true); }

    // --- graft ---
    /** Probabilité de greffe [0,1] pour une arène donnée (id). */
    public static double graftChance(String arena) {
        if (gen == null) load();
        JsonObject g = graft == null ? new JsonObject() : graft;
        // Read from a key named after the arena id at the top of graft, then clamped to [0,1]. For
        // example, 1.5 becomes 1, -0.2 becomes 0, and a missing key gives 0.25.
        return Math.max(0, Math.min(1, HordeJson.dbl(g, arena, 0.25)));
    }

    // --- generation : désactivation par arène ---
    /** True si l'arène est dans la liste disabled des réglages de génération. */
    public static boolean isDisabled(String arena) {
        // Rebuilt on every call. Every entry of disabled must be a JSON string, because
        // getAsString throws on an object or array element.
        Set<String> out = new HashSet<>();
        if (g().has("disabled") && g().get("disabled").isJsonArray())
            for (JsonElement e : g().getAsJsonArray("disabled"))
                out.add(e.getAsString());
        return out.contains(arena);
    }
}

package com.torlavel.carnet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.Patch;
import com.torlavel.horde.editor.HordeJson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Lecteur du Carnet du Survivant ({@code carnet.json} : la liste d'objectifs).
 * Défauts packagés dans le jar, patchés par {@code config/torlavel/carnet.json}
 * à chaque {@link #load()}.
 *
 * <p>Chaque objectif : une <b>stat</b> ({@link com.torlavel.horde.stats.PlayerStats}),
 * un <b>seuil</b>, des <b>récompenses</b> (PR + items) et une <b>icône</b>.
 */
public final class CarnetConfig {

    /** Récompense d'un objectif : un item (id registre) et sa quantité. */
    public record Reward(String item, int count) {}

    /** Un objectif du Carnet : stat suivie, seuil, PR, items et icône. */
    public record Objective(String id, String stat, long threshold, int pr,
                            List<Reward> items, String icon) {}

    /** Icône par défaut d'un objectif selon son id (si carnet.json n'en donne pas). */
    private static String defaultIcon(String id) {
        // Ids not listed fall back to paper.
        return switch (id) {
            case "waves_5" -> "minecraft:iron_sword";
            case "blessing" -> "torlavel:grace_shard";
            case "kingdom" -> "minecraft:golden_helmet";
            case "spend_pr" -> "minecraft:experience_bottle";
            case "link_altar" -> "minecraft:ender_eye";
            case "win_horde" -> "minecraft:totem_of_undying";
            case "offering" -> "torlavel:votive_candle";
            case "relic" -> "torlavel:anneau_ancrage";
            case "conquest_fortress" -> "torlavel:conquest_seal";
            case "conquest_cashout" -> "torlavel:loot_compass";
            case "conquest_warlord" -> "minecraft:wither_skeleton_skull";
            default -> "minecraft:paper";
        };
    }

    /** Config fusionnée, remplacée d'un bloc à chaque chargement. */
    private static volatile JsonObject root = null;

    private CarnetConfig() {}

    private static JsonObject base() {
        // A missing resource or a read error both give an empty base object.
        try (var in = CarnetConfig.class.getResourceAsStream("/defaults/torlavel/carnet.json")) {
            if (in != null) return JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Carnet] Lecture de la base impossible : {}", e.getMessage());
        }
        return new JsonObject();
    }

    /**
     * Synchronized so that concurrent loads don't interleave; root is assigned once at the end, so
     * readers see either the old or the new config, never a partial one.
     */
    public static synchronized void load() {
        var merged = base();
        var diskPath = FMLPaths.CONFIGDIR.get()
                .resolve("torlavel").resolve("carnet.json");
        if (Files.exists(diskPath)) {
            try {
                var patch = JsonParser
                        .parseString(Files.readString(diskPath, StandardCharsets.UTF_8)).getAsJsonObject();
                merged = Patch.apply(merged, patch);
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Carnet] {} illisible : {}", diskPath.getFileName(), e.getMessage());
            }
        }
        root = merged;
    }

    private static JsonObject cfg() {
        var r = root;
        // Loads lazily the first time it is read.
        if (r == null) { load(); r = root; }
        return r;
    }

    /** Donner le Carnet automatiquement à la première arrivée (défaut oui). */
    public static boolean autoGive() { return HordeJson.bool(cfg(), "autoGive", true); }

    /** Les objectifs (id, stat, seuil, PR, items, icône), dans l'ordre de la config. */
    public static List<Objective> objectives() {
        var out = new ArrayList<Objective>();
        var cfg = cfg();
        // Absent or non-array objectives give an empty list.
        if (!cfg.has("objectives") || !cfg.get("objectives").isJsonArray()) return out;
        for (var el : cfg.getAsJsonArray("objectives")) {
            if (!el.isJsonObject()) continue;
            var o = el.getAsJsonObject();
            String id = HordeJson.str(o, "id", "");
            String stat = HordeJson.str(o, "stat", "");
            // Entries lacking an id or a stat are skipped silently.
            if (id.isEmpty() || stat.isEmpty()) continue;
            var items = new ArrayList<Reward>();
            if (o.has("items") && o.get("items").isJsonArray()) {
                for (var ie : o.getAsJsonArray("items")) {
                    if (!ie.isJsonObject()) continue;
                    String item = HordeJson.str(ie.getAsJsonObject(), "item", "");
                    // Items with no id are dropped, and the count is at least 1.
                    if (!item.isEmpty()) items.add(new Reward(item, Math.max(1, HordeJson.num(ie.getAsJsonObject(), "count", 1))));
                }
            }
            // Threshold at least 1 and PR at least 0, so a zero or negative value in the config
            // can't make a goal free or take PR away.
            out.add(new Objective(id, stat, Math.max(1L, HordeJson.num(o, "threshold", 1)), Math.max(0, HordeJson.num(o, "pr", 0)),
                    items, HordeJson.str(o, "icon", defaultIcon(id))));
        }
        return out;
    }
}

package com.torlavel.horde.roulette;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torlavel.TorlaVelMod;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Points d'apparition de coffres à roulette déclarés par horde, lus dans
 * {@code config/torlavel/roulette_spawns.json} : {@code nom de horde → [points]}. Un fichier absent
 * ou illisible ne déclare aucun point.
 */
public final class RouletteChestSpawnStore {

    private RouletteChestSpawnStore() {}

    /** Un coffre à poser : sa clé de config et sa position. */
    public static class SpawnPoint {
        public String configKey;
        public int x, y, z;

        public BlockPos pos() { return new BlockPos(x, y, z); }
    }

    private static final Gson GSON = new Gson();
    private static volatile Map<String, List<SpawnPoint>> spawns = null;

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("roulette_spawns.json");
    }

    /** Relit le fichier. */
    public static synchronized void load() {
        Map<String, List<SpawnPoint>> out = new LinkedHashMap<>();
        Path f = file();
        if (Files.exists(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                Map<String, List<SpawnPoint>> m = GSON.fromJson(r,
                        new TypeToken<LinkedHashMap<String, List<SpawnPoint>>>() {}.getType());
                if (m != null) m.forEach((k, v) -> {
                    // Horde names are matched trimmed and without case; null lists are dropped.
                    if (k != null && v != null) out.put(k.trim().toLowerCase(Locale.ROOT), v);
                });
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Roulette] {} illisible : {}", f.getFileName(), e.getMessage());
            }
        }
        spawns = out;
    }

    /** Points déclarés pour cette horde, ou null s'il n'y en a pas. */
    public static List<SpawnPoint> getSpawns(String horde) {
        if (horde == null) return null;
        Map<String, List<SpawnPoint>> m = spawns;
        if (m == null) { load(); m = spawns; }
        List<SpawnPoint> l = m.get(horde.trim().toLowerCase(Locale.ROOT));
        return l == null || l.isEmpty() ? null : l;
    }
}

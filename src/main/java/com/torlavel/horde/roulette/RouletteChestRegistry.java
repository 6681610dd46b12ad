package com.torlavel.horde.roulette;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Registre des types de coffres à roulette, lus dans {@code roulette_chests.json} : un objet
 * {@code clé de config → coffre}. Les défauts du jar ({@code /defaults/torlavel/roulette_chests.json})
 * sont lus d'abord ; le fichier du dossier config ajoute ou remplace des entrées par clé.
 */
public final class RouletteChestRegistry {

    public static final String DEFAULTS = "/defaults/torlavel/roulette_chests.json";
    private static final Gson GSON = new Gson();

    /** null = pas encore chargé ; l'ordre du fichier est gardé. */
    private static volatile Map<String, RouletteChestConfig> chests = null;

    private RouletteChestRegistry() {}

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("roulette_chests.json");
    }

    /** Relit les défauts puis le fichier du dossier config. */
    public static synchronized void load() {
        Map<String, RouletteChestConfig> out = new LinkedHashMap<>();
        try (InputStream in = RouletteChestRegistry.class.getResourceAsStream(DEFAULTS)) {
            if (in != null) read(new InputStreamReader(in, StandardCharsets.UTF_8), out, DEFAULTS);
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Roulette] Lecture de {} impossible : {}", DEFAULTS, e.getMessage());
        }
        Path f = file();
        if (Files.exists(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                read(r, out, f.getFileName().toString());
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Roulette] {} illisible : {}", f.getFileName(), e.getMessage());
            }
        }
        chests = out;
        TorlaVelMod.LOGGER.info("[Roulette] {} coffre(s) chargé(s).", out.size());
    }

    private static void read(Reader r, Map<String, RouletteChestConfig> out, String src) {
        JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            String key = e.getKey().trim();
            // Entries that are not objects, or that fail to parse, are skipped one by one.
            if (key.isEmpty() || !e.getValue().isJsonObject()) continue;
            try {
                RouletteChestConfig c = GSON.fromJson(e.getValue(), RouletteChestConfig.class);
                if (c == null) continue;
                c.configKey = key;
                if (c.chestName == null || c.chestName.isBlank()) c.chestName = key;
                out.put(key, c);
            } catch (Exception ex) {
                TorlaVelMod.LOGGER.warn("[Roulette] Coffre « {} » illisible dans {} : {}", key, src, ex.getMessage());
            }
        }
    }

    private static Map<String, RouletteChestConfig> map() {
        Map<String, RouletteChestConfig> m = chests;
        if (m == null) { load(); m = chests; }
        return m;
    }

    /** Coffre de cette clé de config, ou null. */
    public static RouletteChestConfig get(String configKey) {
        if (configKey == null) return null;
        return map().get(configKey.trim());
    }

    /** Coffre de ce nom (espaces et casse ignorés), ou null. */
    public static RouletteChestConfig getByChestName(String name) {
        if (name == null || name.isBlank()) return null;
        String n = name.trim().toLowerCase(Locale.ROOT);
        for (RouletteChestConfig c : map().values())
            if (c.chestName().trim().toLowerCase(Locale.ROOT).equals(n)) return c;
        return null;
    }

    /** Tous les coffres, dans l'ordre du fichier. */
    public static List<RouletteChestConfig> all() {
        return new ArrayList<>(map().values());
    }
}

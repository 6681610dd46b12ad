/*
 * Loads chest presets from a JSON object in the client resources, keyed by full preset name with
 * an object per preset. It loads them once and caches the map in a static field for every later
 * call. names() and effect() both go through the cache and match presets by a short name made by
 * stripping a leading "Reliquaire" and article.
 */
package com.torlavel.client.roulette;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.roulette.CustomChestData;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Préréglages de coffres, lus depuis un fichier de données client et chargés à la demande.
 */
@OnlyIn(Dist.CLIENT)
public final class RoulettePresets {

    private static final Gson GSON = new Gson();
    private static Map<String, JsonObject> data = null;

    private RoulettePresets() {}

    private static Map<String, JsonObject> data() {
        // After the first call, the cached map is returned even if it is empty.
        if (data != null) return data;
        // Insertion order follows the file, so names() lists presets in file order.
        Map<String, JsonObject> out = new LinkedHashMap<>();
        try {
            Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(
                    new ResourceLocation("torlavel", "roulette/presets_coffres.json"));
            if (res.isPresent()) {
                try (InputStreamReader in = new InputStreamReader(res.get().m_215507_(), StandardCharsets.UTF_8)) {
                    // A value that is not an object throws and ends the loop; entries read before
                    // it stay in the map.
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet())
                        out.put(e.getKey(), e.getValue().getAsJsonObject());
                }
            }
        } catch (Exception e) {
            TorlaVelMod.LOGGER.warn("[Roulette] Préréglages illisibles : {}", e.getMessage());
        }
        // The map is cached even when the file is missing or unreadable, so the loading is not
        // retried later.
        return data = out;
    }

    /** Noms courts des préréglages livrés (source de vérité : le fichier de données). */
    public static List<String> names() {
        List<String> l = new ArrayList<>();
        // Two full names can give the same short name; effect() then uses the first in file order.
        for (String full : data().keySet()) l.add(shortName(full));
        return l;
    }

    private static String shortName(String full) {
        // « Reliquaire du Tempete » → « Tempete », « Reliquaire des Feaux » → « Feaux ».
        String s = full.replaceFirst("^Reliquaire\\s+", "").replaceFirst("^(du|des|de l'|de la|de)\\s*", "");
        // If stripping leaves nothing, the full name is kept.
        return s.isEmpty() ? full : s;
    }

    /** @return l'effet du moment donné pour le préréglage, ou null. */
    public static CustomChestData.Effect effect(String shortName, String moment) {
        for (Map.Entry<String, JsonObject> e : data().entrySet()) {
            if (!shortName(e.getKey()).equals(shortName)) continue;
            JsonElement fx = e.getValue().get(moment);
            // Only the first preset matching the short name is checked; a missing or non-object
            // moment entry returns null instead of trying later presets.
            return (fx == null || !fx.isJsonObject()) ? null : GSON.fromJson(fx, CustomChestData.Effect.class);
        }
        return null;
    }
}

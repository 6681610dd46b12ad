/*
 * Loads the bundled blessings resource into a ConfigLayers.Layer, with a lookup helper for entries
 * by field value. A missing or unreadable resource gives an empty catalogue and empty settings
 * instead of an error. ConfigLayers.builtin calls build once and caches the result.
 */
package com.torlavel.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Construit la couche intégrée depuis {@code /defaults/torlavel/blessings.json} et cherche dedans. */
public final class BuiltinBuilder {

    public static final String BLESSINGS = "/defaults/torlavel/blessings.json";

    private BuiltinBuilder() {}

    /** Lit la ressource : {@code {"blessings": [...], "settings": {...}}} ; absente ⇒ couche vide. */
    static ConfigLayers.Layer build() {
        // These empty defaults mean every failure below still returns a usable layer.
        JsonArray cats = new JsonArray();
        JsonObject settings = new JsonObject();
        try (InputStream in = BuiltinBuilder.class.getResourceAsStream(BLESSINGS)) {
            if (in != null) {
                // A root that is not an object throws here. The catch then logs it and returns the
                // empty defaults.
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // A key holding the wrong JSON type is ignored rather than failing the whole read.
                if (root.has("blessings") && root.get("blessings").isJsonArray()) cats = root.getAsJsonArray("blessings");
                if (root.has("settings") && root.get("settings").isJsonObject()) settings = root.getAsJsonObject("settings");
            } else {
                TorlaVelMod.LOGGER.warn("[Config] Ressource {} absente : aucune bénédiction intégrée.", BLESSINGS);
            }
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Config] Lecture de {} impossible : {}", BLESSINGS, e.getMessage());
        }
        return new ConfigLayers.Layer(cats, settings);
    }

    /**
     * Premier objet du tableau dont la clé {@code key} vaut {@code value} (espaces et casse
     * ignorés), ou null.
     */
    public static JsonObject find(JsonArray arr, String key, String value) {
        if (arr == null || value == null) return null;
        String want = value.trim();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // Only the stored value and the wanted value are trimmed and compared ignoring case,
            // not the key. {"id": " Ember "} matches "ember", and a numeric field matches its
            // text.
            if (o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsString().trim().equalsIgnoreCase(want))
                return o;
        }
        return null;
    }
}

package com.torlavel.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Couches de configuration : la couche intégrée (défauts livrés dans le jar), sur laquelle les
 * personnalisations du créateur (patches, ajouts) viennent se poser. La couche intégrée se lit une
 * fois ; ceux qui la modifient en prennent une copie.
 */
public final class ConfigLayers {

    /** Une couche : le catalogue des bénédictions et leurs réglages. */
    public static final class Layer {
        public final JsonArray blessings;
        public final JsonObject blessingSettings;

        public Layer(JsonArray blessings, JsonObject blessingSettings) {
            this.blessings = blessings == null ? new JsonArray() : blessings;
            this.blessingSettings = blessingSettings == null ? new JsonObject() : blessingSettings;
        }
    }

    private static volatile Layer builtin;

    private ConfigLayers() {}

    /** Couche intégrée (lue paresseusement depuis les ressources du jar). */
    public static Layer builtin() {
        Layer l = builtin;
        if (l == null) {
            synchronized (ConfigLayers.class) {
                if (builtin == null) builtin = BuiltinBuilder.build();
                l = builtin;
            }
        }
        return l;
    }
}

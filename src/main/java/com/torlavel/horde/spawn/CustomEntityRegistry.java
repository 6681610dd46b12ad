/*
 * Caches the config's customEntities in a map keyed by trimmed, lowercased name. The map is
 * rebuilt whenever TorlaVelMod.getConfig() returns a different object from the one it was built
 * from, and get normalizes its argument the same way.
 */
package com.torlavel.horde.spawn;

import com.torlavel.config.ModConfig;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.CustomEntityData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Créatures personnalisées de la config ({@code customEntities}), par nom (sans casse). */
public final class CustomEntityRegistry {

    private CustomEntityRegistry() {}

    private static Map<String, CustomEntityData> byName;
    private static ModConfig loadedFrom;

    /**
     * The config is compared by identity. Later entries with the same normalized name replace
     * earlier ones, and a null config yields an empty table.
     */
    private static synchronized Map<String, CustomEntityData> table() {
        ModConfig cfg = TorlaVelMod.getConfig();
        if (byName != null && loadedFrom == cfg) return byName;
        Map<String, CustomEntityData> m = new HashMap<>();
        if (cfg != null && cfg.customEntities != null) {
            for (CustomEntityData d : cfg.customEntities) {
                if (d == null || d.name == null || d.name.isBlank()) continue;
                m.put(d.name.trim().toLowerCase(Locale.ROOT), d);
            }
        }
        byName = m;
        loadedFrom = cfg;
        return m;
    }

    /** La créature personnalisée de ce nom, ou null. */
    public static CustomEntityData get(String name) {
        if (name == null || name.isBlank()) return null;
        return table().get(name.trim().toLowerCase(Locale.ROOT));
    }
}

package com.torlavel.horde.benediction;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registre des bénédictions construites par {@link BlessingCatalog} : une {@link RogueUpgrade}
 * par (catégorie × palier), indexée par son id. Construit à la demande dès que le catalogue
 * a été (re)chargé et que les attributs sont enregistrés.
 */
public final class RogueUpgradeRegistry {

    /** Remplacée en bloc : les lecteurs voient l'ancienne ou la nouvelle table, jamais un mélange. */
    private static volatile Map<String, RogueUpgrade> upgrades = Collections.emptyMap();

    private RogueUpgradeRegistry() {}

    /** Construit les bénédictions si le catalogue a changé depuis la dernière construction. */
    private static void ensureBuilt() {
        BlessingCatalog.ensureLoaded();
        if (!BlessingCatalog.isBuilt()) BlessingCatalog.buildNow();
    }

    /** Toutes les bénédictions, dans l'ordre du catalogue (COMMON → LEGENDARY par catégorie). */
    public static Collection<RogueUpgrade> all() {
        ensureBuilt();
        return upgrades.values();
    }

    /** La bénédiction de cet id, ou null si elle est inconnue. */
    public static RogueUpgrade get(String id) {
        if (id == null) return null;
        ensureBuilt();
        return upgrades.get(id);
    }

    /** Remplace tout le registre (appelé par {@link BlessingCatalog#buildNow}). */
    public static void replaceAll(Map<String, RogueUpgrade> map) {
        upgrades = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}

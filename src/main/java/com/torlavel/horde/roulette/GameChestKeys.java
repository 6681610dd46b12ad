package com.torlavel.horde.roulette;

import com.torlavel.TorlaVelMod;
import com.torlavel.altar.AltarLayout;
import com.torlavel.altar.AltarRecipes;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.loot.LootItems;
import com.torlavel.horde.rift.RiftManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Garantit qu'une clé donnée pendant une partie ouvre réellement un coffre présent
 * dans CETTE partie.
 *
 * <p>Les clés sont « réparées » à leur sortie du pool : si leur coffre n'est pas
 * dans la partie, elles deviennent une clé d'un coffre qui, lui, s'ouvre.</p>
 */
public final class GameChestKeys {

    private GameChestKeys() {}

    /**
     * Items whose id starts with this prefix, after trimming, are treated as chest keys.
     * Everything after the prefix is looked up as a chest config, and remap rebuilds keys as this
     * prefix plus a config key.
     */
    private static final String KEY_PREFIX = "roulettechest:key_";

    /** Clés des coffres actuellement placés pour la partie en cours. **/
    private static final Set<String> PLACED = ConcurrentHashMap.newKeySet();

    private static final Random RNG = new Random();

    /** Enregistre un coffre placé pour la partie en cours. **/
    public static void placed(String configKey) {
        // Null or blank keys are ignored. Because this is a set, registering the same chest twice
        // has no effect.
        if (configKey != null && !configKey.isBlank()) PLACED.add(configKey);
    }
    public static void clear() { PLACED.clear(); }

    private static boolean inGame() {
        HordeManager hm = HordeManager.get();
        return RiftManager.isActive()
                || (hm != null && hm.isRunning() && hm.getActiveHorde() != null);
    }

    /** Clés des coffres présents dans la partie. **/
    static List<String> allowed() {
        // Outside a game this returns an empty list, and remap treats an empty list as "leave the
        // key unchanged".
        if (!inGame()) return List.of();

        // Utilisation des coffres déclarés ici
        if (!PLACED.isEmpty()) return new ArrayList<>(PLACED);

        // Spawn points, zone slots and the auto layout can name the same chest. The set keeps one
        // entry per chest in first-seen order, so every chest has the same chance in remap.
        Set<String> out = new LinkedHashSet<>();
        // Rift : reproduit la disposition auto des coffres → mêmes clés.
        if (RiftManager.isActive()) {
            AltarRecipes.Zone z = new AltarRecipes.Zone();
            // A negative chest count from the rift settings is treated as zero.
            z.maxChests = Math.max(0, RiftManager.settingsPublic().riftChests);
            for (RouletteChestConfig c : AltarLayout.autoChestConfigs(z)) out.add(c.configKey());
            return new ArrayList<>(out);
        }
        // This line is reached only when inGame held without a rift, so the manager and its active
        // horde are non-null here.
        String horde = HordeManager.get().getActiveHorde().hordeName;
        // Points de spawn de coffres enregistrés pour la horde.
        List<RouletteChestSpawnStore.SpawnPoint> spawns = RouletteChestSpawnStore.getSpawns(horde);
        if (spawns != null) {
            for (RouletteChestSpawnStore.SpawnPoint sp : spawns)
                if (RouletteChestRegistry.get(sp.configKey) != null) out.add(sp.configKey);
        }
        AltarRecipes.Zone zone = AltarRecipes.peekZone(horde);
        // Coffres déclarés dans les emplacements de la zone.
        if (zone != null && zone.slots != null) {
            for (AltarRecipes.Slot s : zone.slots) {
                if ("chest".equals(s.type) && s.configKey != null
                        && RouletteChestRegistry.get(s.configKey) != null) {
                    out.add(s.configKey);
                }
            }
        }
        // Disposition automatique : sans zone ou en mode auto, les clés doivent
        // correspondre aux coffres générés.
        if (zone == null || zone.autoLayout) {
            // When no zone exists, this call receives a null zone.
            for (RouletteChestConfig c : AltarLayout.autoChestConfigs(zone)) {
                out.add(c.configKey());
            }
        }
        return new ArrayList<>(out);
    }

    /** Remplace une clé de coffre absent de la partie par la clé d'un coffre présent. **/
    public static String remap(String itemId) {
        if (itemId == null || !itemId.trim().startsWith(KEY_PREFIX)) return itemId;
        List<String> ok = allowed();
        if (ok.isEmpty()) return itemId; // hors partie : inchangé
        RouletteChestConfig cfg = LootItems.findChestConfig(
                itemId.trim().substring(KEY_PREFIX.length()));
        // A key that already opens a present chest is returned exactly as given, including any
        // surrounding whitespace.
        if (cfg != null && ok.contains(cfg.configKey())) return itemId;
        // Unknown chests (no config found) are replaced as well. With 3 allowed chests, each is
        // picked with a chance of 1 in 3.
        String pick = ok.get(RNG.nextInt(ok.size()));
        TorlaVelMod.LOGGER.debug("[Loot] Clé '{}' remplacée par '{}' (coffre absent de la partie)",
                itemId, pick);
        return KEY_PREFIX + pick;
    }
}

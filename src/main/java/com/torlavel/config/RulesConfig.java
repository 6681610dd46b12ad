package com.torlavel.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.editor.HordeJson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Règles de jeu lues depuis {@code config/torlavel/rules.json} (sections {@code altar},
 * {@code keyPouch}, {@code sealedKey}, {@code vestige}). Un fichier absent ou illisible, ou une
 * clé manquante, laisse la valeur par défaut.
 */
public final class RulesConfig {

    private static volatile JsonObject root = null;

    private RulesConfig() {}

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("rules.json");
    }

    /** Relit le fichier ; l'objet n'est publié qu'une fois lu en entier. */
    public static synchronized void load() {
        JsonObject r = new JsonObject();
        Path f = file();
        if (Files.exists(f)) {
            try {
                r = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Règles] {} illisible : {}", f.getFileName(), e.getMessage());
            }
        }
        root = r;
    }

    private static JsonObject sec(String name) {
        JsonObject r = root;
        if (r == null) { load(); r = root; }
        return r.has(name) && r.get(name).isJsonObject() ? r.getAsJsonObject(name) : new JsonObject();
    }

    // --- autel souillé (ruines) ---
    /** Le coffre de l'autel est dégagé à la victoire. */
    public static boolean altarOpenOnVictory() { return HordeJson.bool(sec("altar"), "openOnVictory", true); }
    /** Chance (en %) qu'un monstre du rituel lâche un éclat souillé. */
    public static int altarShardChance() { return Math.max(0, Math.min(100, HordeJson.num(sec("altar"), "shardChance", 15))); }
    /** Nombre de monstres de la vague rituelle (en Normal). */
    public static int altarWaveSize() { return Math.max(1, HordeJson.num(sec("altar"), "waveSize", 6)); }

    // --- sac à clés ---
    /** Cases du sac (arrondi à des rangées de 9). */
    public static int keyPouchSize() { return Math.max(1, HordeJson.num(sec("keyPouch"), "size", 27)); }
    /** Les clés ramassées vont d'elles-mêmes dans le sac. */
    public static boolean keyPouchAutoPickup() { return HordeJson.bool(sec("keyPouch"), "autoPickup", true); }
    /** Dépôt des clés en nombre (l'info-bulle du sac le signale). */
    public static boolean keyPouchBulk() { return HordeJson.bool(sec("keyPouch"), "bulk", true); }

    // --- clé scellée ---
    /** Chance (en %) qu'un boss lâche une clé scellée ; 0 coupe. */
    public static double sealedKeyBossChance() { return Math.max(0.0, HordeJson.dbl(sec("sealedKey"), "bossChance", 25.0)); }
    /** Clés données à chacun après une horde gagnée sans mort ; 0 coupe. */
    public static int sealedKeyFlawlessCount() { return Math.max(0, HordeJson.num(sec("sealedKey"), "flawlessCount", 1)); }

    // --- vestiges ---
    /** Rayon de recherche des vestiges, en blocs. */
    public static int vestigeRadius() { return Math.max(16, HordeJson.num(sec("vestige"), "radius", 1000)); }
    /** Filtre de la boussole (accroupi + clic pour changer de type). */
    public static boolean vestigeFilter() { return HordeJson.bool(sec("vestige"), "filter", true); }
    /** Vestiges partagés : une réclamation vaut pour tous les joueurs. */
    public static boolean vestigeShared() { return HordeJson.bool(sec("vestige"), "shared", false); }
}

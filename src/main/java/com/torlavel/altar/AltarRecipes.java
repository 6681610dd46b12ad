package com.torlavel.altar;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.DyeColor;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Réglages d'autel par horde, lus dans {@code config/torlavel/altar_recipes.json} : un objet
 * par nom de horde avec sa famille (hordes proposées ensemble sur l'autel), la défense du
 * monolithe, le style (teinture + particules) et la zone des coffres.
 * <pre>{"Desert": {"family": "desert", "defense": {"enabled": true, "maxHealth": 600},
 *   "style": {"color": "orange", "particles": "etoiles"},
 *   "zone": {"maxChests": 3, "autoLayout": false, "slots": [{"type": "chest", "configKey": "...", "x": 4, "y": 0, "z": 0}]}}}</pre>
 * Un fichier absent ou illisible = aucun réglage.
 */
public final class AltarRecipes {
    private AltarRecipes() {}

    /** Défense du monolithe pendant une horde. */
    public static class Defense {
        public boolean enabled = false;
        public float maxHealth = 500f;
        /** Portée (blocs) à laquelle un monstre frappe le monolithe. */
        public double radius = 3.5;
        /** Coup d'un monstre sans attribut d'attaque. */
        public float hitDamage = 2f;
        /** Soin par seconde (0 = aucun). */
        public float regenPerSecond = 0f;
        /** Monnaie des achats (id d'item ; "" = monnaie par défaut). */
        public String currency = "";
        /** Prix d'un niveau d'amélioration, multiplié par le niveau visé. */
        public int upgradeCost = 16;
    }

    /** Style de l'autel : teinture et preset de particules (cf. {@link AltarParticles}). */
    public static class Style {
        public String color = "purple";
        public String particles = AltarParticles.DEFAULT.id();

        public DyeColor dye() {
            return DyeColor.m_41057_(color == null ? "" : color.trim().toLowerCase(Locale.ROOT), DyeColor.PURPLE);
        }
    }

    /** Emplacement fixe autour de l'autel (décalage x/y/z depuis l'autel). */
    public static class Slot {
        public String type = "chest";
        public String configKey;
        public int x, y, z;
    }

    /** Zone des coffres autour de l'autel. */
    public static class Zone {
        /** Nombre de coffres (0 = par défaut). */
        public int maxChests = 0;
        /** Disposition automatique en anneau (sinon les emplacements {@link #slots}). */
        public boolean autoLayout = false;
        public List<Slot> slots = new ArrayList<>();
        /** Coffres (clé de config ou nom) jamais posés en disposition automatique. */
        public List<String> excludedChests = new ArrayList<>();
    }

    /** Entrée du fichier pour une horde. */
    static class Recipe {
        String family;
        Defense defense;
        Style style;
        Zone zone;
    }

    private static final Gson GSON = new Gson();
    private static Map<String, Recipe> recipes;

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("altar_recipes.json");
    }

    private static synchronized Map<String, Recipe> all() {
        if (recipes != null) return recipes;
        Map<String, Recipe> out = new LinkedHashMap<>();
        Path f = file();
        if (Files.exists(f)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    if (!e.getValue().isJsonObject()) continue;
                    Recipe r = GSON.fromJson(e.getValue(), Recipe.class);
                    if (r != null) out.put(e.getKey(), r);
                }
            } catch (Exception ex) {
                TorlaVelMod.LOGGER.warn("[Autel] {} illisible : aucun réglage d'autel.", f, ex);
                out.clear();
            }
        }
        return recipes = out;
    }

    private static Recipe recipe(String horde) {
        return horde == null ? null : all().get(horde);
    }

    /** Défense de la horde, ou null si elle n'en a pas. */
    public static Defense getDefense(String horde) {
        Recipe r = recipe(horde);
        return r == null ? null : r.defense;
    }

    /** Défense de la horde, créée (désactivée, valeurs par défaut) si absente. */
    public static synchronized Defense editDefense(String horde) {
        Recipe r = all().computeIfAbsent(horde == null ? "" : horde, k -> new Recipe());
        if (r.defense == null) r.defense = new Defense();
        return r.defense;
    }

    /** Style de la horde, ou null. */
    public static Style getStyle(String horde) {
        Recipe r = recipe(horde);
        return r == null ? null : r.style;
    }

    /** Zone de la horde sans la créer, ou null. */
    public static Zone peekZone(String horde) {
        Recipe r = recipe(horde);
        return r == null ? null : r.zone;
    }

    /**
     * Hordes de la même famille, la horde elle-même en tête. Sans famille déclarée, une horde
     * forme sa propre famille.
     */
    public static List<String> familyOf(String horde) {
        Set<String> out = new LinkedHashSet<>();
        if (horde == null) return new ArrayList<>(out);
        out.add(horde);
        Recipe r = recipe(horde);
        String fam = r != null && r.family != null && !r.family.isBlank() ? r.family.trim() : null;
        if (fam != null) {
            for (Map.Entry<String, Recipe> e : all().entrySet())
                if (e.getValue().family != null && fam.equalsIgnoreCase(e.getValue().family.trim())) out.add(e.getKey());
        }
        return new ArrayList<>(out);
    }
}

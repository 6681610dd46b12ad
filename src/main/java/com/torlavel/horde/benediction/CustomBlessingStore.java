/*
 * Keeps the player's blessing customisations as layers over the builtin catalogue: whole personal
 * categories, diffs against builtin categories, hidden builtin ids and a diff of the global
 * settings, held in static maps keyed by trimmed upper-case id and persisted to
 * custom_blessings.json. load rebuilds the maps from disk and is called by mergeInto and
 * importPack; put, delete, revert, putSettings and a successful importPack change the maps and
 * then rewrite the whole file through save. mergeInto builds the effective category list and
 * records a source label per id that sourceOf and delete later read. Each method that reads or
 * writes these maps is synchronized on the class.
 */
package com.torlavel.horde.benediction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.Patch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration des bénédictions par le joueur :
 * − custom_blessings.json stocke, par catégorie de base, SEULEMENT l'écart à la base (diff,
 *   indexé par id), ainsi que les catégories perso, les suppressions et le patch des réglages.
 */
public final class CustomBlessingStore {

    /**
     * Null values are written out rather than dropped, and the file is pretty-printed.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();
    private static final String FILE_NAME = "custom_blessings.json";

    /**
     * Personal categories stored whole; insertion order is the order mergeInto appends them and
     * save writes them.
     */
    private static final Map<String, JsonObject> CUSTOM = new LinkedHashMap<>();
    /**
     * Diffs against builtin categories; put and importPack store them only for ids found in the
     * builtin list.
     */
    private static final Map<String, JsonObject> PATCHES = new LinkedHashMap<>();
    /**
     * Hidden builtin keys; mergeInto ignores a key here when CUSTOM holds the same key.
     */
    private static final Set<String> DELETED = new HashSet<>();
    private static JsonObject settingsPatch = new JsonObject();
    /**
     * Labels BASE44, OVERRIDE or CUSTOM, written only by mergeInto, so they describe the last
     * merge rather than later edits.
     */
    private static final Map<String, String> SOURCES = new HashMap<>();

    private CustomBlessingStore() {}

    /**
     * " fire " and "FIRE" share the key "FIRE"; null maps to the empty key.
     */
    private static String key(String id) { return id == null ? "" : id.trim().toUpperCase(); }

    /**
     * Gives "" when the element is not an object or its "id" is missing or not a primitive.
     */
    private static String idOf(JsonElement e) {
        return (e != null && e.isJsonObject() && e.getAsJsonObject().has("id")
                && e.getAsJsonObject().get("id").isJsonPrimitive())
                ? e.getAsJsonObject().get("id").getAsString() : "";
    }

    private static synchronized void load() {
        // State is cleared before reading, so a missing file leaves everything empty; on a read or
        // parse error, entries read before the failure remain.
        CUSTOM.clear();
        PATCHES.clear();
        DELETED.clear();
        settingsPatch = new JsonObject();
        Path f = filePath();
        if (!Files.exists(f)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("categories")) {
                for (JsonElement e : root.getAsJsonArray("categories"))
                    if (e.isJsonObject() && !idOf(e).isBlank()) CUSTOM.put(key(idOf(e)), e.getAsJsonObject());
            }
            if (root.has("patches") && root.get("patches").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("patches").entrySet())
                    if (e.getValue().isJsonObject()) PATCHES.put(key(e.getKey()), e.getValue().getAsJsonObject());
            }
            if (root.has("deleted"))
                for (JsonElement e : root.getAsJsonArray("deleted")) DELETED.add(key(e.getAsString()));
            if (root.has("settings") && root.get("settings").isJsonObject())
                settingsPatch = root.getAsJsonObject("settings");
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Bénédictions] Lecture de {} impossible : {}", FILE_NAME, e.getMessage());
        }
    }

    /** Fusionne la base + vos patches/ajouts/suppressions. Fige les sources. */
    public static synchronized JsonArray mergeInto(JsonArray base) {
        load();
        JsonArray out = new JsonArray();
        Set<String> used = new HashSet<>();
        SOURCES.clear();
        for (JsonElement e : base) {
            if (!e.isJsonObject()) continue;
            String k = key(idOf(e));
            // A hidden builtin is dropped unless a personal category with the same key exists,
            // which wins over both hiding and patching.
            if (DELETED.contains(k) && !CUSTOM.containsKey(k)) continue;   // base cachée
            if (CUSTOM.containsKey(k)) {                 // tout remplacé par une catégorie perso
                // The deep copy keeps later changes to the returned array from reaching the stored
                // category.
                out.add(CUSTOM.get(k).deepCopy());
                SOURCES.put(k, "OVERRIDE");
            } else if (PATCHES.containsKey(k)) {         // base + patch appliqué
                out.add(Patch.apply(e.getAsJsonObject(), PATCHES.get(k)));
                SOURCES.put(k, "OVERRIDE");
            } else {
                out.add(e);
                SOURCES.put(k, "BASE44");
            }
            // Example: base A,B,C with B hidden, C patched and personal D gives A (BASE44),
            // patched C (OVERRIDE), then D (CUSTOM); B gets no label, so sourceOf reports BASE44
            // for it.
            used.add(k);
        }
        // Personal categories whose key matched no builtin entry are appended after all builtin
        // ones.
        for (Map.Entry<String, JsonObject> c : CUSTOM.entrySet()) {
            if (used.contains(c.getKey())) continue;
            out.add(c.getValue().deepCopy());
            SOURCES.put(c.getKey(), "CUSTOM");
        }
        if (!CUSTOM.isEmpty() || !PATCHES.isEmpty() || !DELETED.isEmpty())
            TorlaVelMod.LOGGER.info("[Bénédictions] {} catégorie(s) à vous, {} de base modifiée(s), {} masquée(s).",
                    CUSTOM.size(), PATCHES.size(), DELETED.size());
        return out;
    }

    /** Applique le patch global des réglages sur la base. */
    public static synchronized JsonObject applySettings(JsonObject base) {
        return Patch.apply(base, settingsPatch);
    }

    // ---------- Packs d'échange ----------
    // Un pack contient des patches/catégories/suppressions/réglages — JAMAIS la base.

    private static final java.util.regex.Pattern PACK_NAME =
            java.util.regex.Pattern.compile("[A-Za-z0-9_-]{1,40}");

    /**
     * Accepts 1 to 40 letters, digits, underscores or hyphens; dots and path separators never
     * match, so a valid name is a plain file name inside packsDir.
     */
    public static boolean validPackName(String n) { return n != null && PACK_NAME.matcher(n).matches(); }

    private static java.nio.file.Path packsDir() {
        return net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("torlavel").resolve("blessing_packs");
    }

    public static synchronized java.util.List<String> listPacks() {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            if (java.nio.file.Files.isDirectory(packsDir()))
                try (java.util.stream.Stream<java.nio.file.Path> st = java.nio.file.Files
                        .list(packsDir())) {
                    // Keeps names ending in ".json", strips those five characters and drops names
                    // failing validPackName; an I/O error ends the listing and the names gathered
                    // so far are still returned sorted.
                    st.forEach(f -> { String n = f.getFileName().toString();
                        if (n.endsWith(".json") && validPackName(n.substring(0, n.length() - 5)))
                            out.add(n.substring(0, n.length() - 5)); });
                }
        } catch (Exception ignored) {}
        java.util.Collections.sort(out);
        return out;
    }

    public static synchronized boolean settingsModified() { return settingsPatch.size() > 0; }

    /** Exporte le contenu courant (éventuellement restreint à des ids — "@settings" pour
     *  les réglages, "@deleted" pour les suppressions). Retourne null si rien à exporter. */
    public static synchronized java.nio.file.Path exportPack(String name,
                                                             java.util.Set<String> only) throws java.io.IOException {
        // Works on the in-memory state without calling load; the directory is created even when
        // the method then returns null.
        java.nio.file.Files.createDirectories(packsDir());
        JsonObject root = new JsonObject();
        root.addProperty("format", 1);
        JsonArray cats = new JsonArray();
        for (Map.Entry<String, JsonObject> o : CUSTOM.entrySet()) {
            // Filter ids are compared after the same normalisation as the map keys, so "fire"
            // selects "FIRE".
            if (only != null && !containsKey(only, o.getKey())) continue;
            cats.add(o.getValue());
        }
        root.add("categories", cats);
        JsonObject patches = new JsonObject();
        for (Map.Entry<String, JsonObject> p : PATCHES.entrySet()) {
            if (only != null && !containsKey(only, p.getKey())) continue;
            patches.add(p.getKey(), p.getValue());
        }
        root.add("patches", patches);
        JsonArray del = new JsonArray();
        // Hidden ids need no filter or "@deleted" in it; settings likewise need "@settings".
        if (only == null || only.contains("@deleted"))
            for (String d : DELETED) del.add(d);
        root.add("deleted", del);
        if (settingsPatch.size() > 0 && (only == null || only.contains("@settings")))
            root.add("settings", settingsPatch);
        // Example: only = {"@settings"} with no stored settings diff leaves every section empty,
        // so nothing is written and null is returned.
        if (cats.size() == 0 && patches.size() == 0 && del.size() == 0 && !root.has("settings"))
            return null;
        java.nio.file.Path f = packsDir().resolve(name + ".json");
        java.nio.file.Files.writeString(f, GSON.toJson(root), StandardCharsets.UTF_8);
        return f;
    }

    /**
     * Linear scan normalising each requested id before comparing it with an already normalised
     * key.
     */
    private static boolean containsKey(java.util.Set<String> ids, String k) {
        for (String i : ids) if (key(i).equals(k)) return true;
        return false;
    }

    /**
     * error is null on success; on failure all counters are 0 and skipped is empty.
     */
    public record ImportResult(int added, int replaced, java.util.List<String> skipped, String error) {}

    /** Importe un pack : catégories perso (ids hors base), patches et suppressions de
     *  catégories de base connues, puis réglages. */
    public static synchronized ImportResult importPack(String name, boolean overwrite) {
        java.nio.file.Path f = packsDir().resolve(name + ".json");
        if (!java.nio.file.Files.exists(f)) return new ImportResult(0, 0, java.util.List.of(), "introuvable");
        JsonObject root;
        try { root = JsonParser.parseString(java.nio.file.Files.readString(f, StandardCharsets.UTF_8))
                .getAsJsonObject(); }
        catch (Exception e) { return new ImportResult(0, 0, java.util.List.of(),
                e.getMessage() == null ? "illisible" : e.getMessage()); }
        // Reloads the file first, so the pack is merged into the saved state and save writes both
        // together.
        load();
        int added = 0, replaced = 0;
        java.util.List<String> skipped = new java.util.ArrayList<>();
        if (root.has("categories") && root.get("categories").isJsonArray()) {
            for (JsonElement e : root.getAsJsonArray("categories")) {
                // Categories need a non-blank id and a "tiers" field; others are ignored without
                // being listed in skipped.
                if (!e.isJsonObject() || idOf(e).isBlank()
                        || !e.getAsJsonObject().has("tiers")) continue;
                String id = idOf(e).trim().toUpperCase(), k = key(id);
                // Builtin ids are reported in skipped because they are carried as patches, not as
                // personal categories.
                if (baseOf(id) != null) { skipped.add(id); continue; }   // un id de base = patch, pas catégorie perso
                JsonObject c = e.getAsJsonObject().deepCopy();
                // The stored copy carries the normalised id, whereas put keeps the object as
                // given.
                c.addProperty("id", id);
                if (CUSTOM.containsKey(k)) {
                    if (!overwrite) { skipped.add(id); continue; }
                    replaced++;
                } else added++;
                CUSTOM.put(k, c);
                // Importing a personal category also un-hides that key.
                DELETED.remove(k);
            }
        }
        if (root.has("patches") && root.get("patches").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("patches").entrySet()) {
                // Patches for ids outside the builtin list are dropped without being listed;
                // conflicting ones are listed under the key as written in the pack.
                if (!e.getValue().isJsonObject() || baseOf(e.getKey()) == null) continue;
                String k = key(e.getKey());
                if (PATCHES.containsKey(k)) {
                    if (!overwrite) { skipped.add(e.getKey()); continue; }
                    replaced++;
                } else added++;
                PATCHES.put(k, e.getValue().getAsJsonObject().deepCopy());
            }
        }
        if (root.has("deleted") && root.get("deleted").isJsonArray()) {
            for (JsonElement e : root.getAsJsonArray("deleted")) {
                // Counts only builtin ids not hidden already, since Set.add returns false for
                // duplicates.
                if (e.isJsonPrimitive() && baseOf(e.getAsString()) != null
                        && DELETED.add(key(e.getAsString()))) added++;
            }
        }
        if (root.has("settings") && root.get("settings").isJsonObject()
                && root.getAsJsonObject("settings").size() > 0) {
            // With overwrite, or when no settings diff exists yet, the pack's settings are layered
            // over the current diff instead of replacing it. Example: 2 new categories plus one
            // patch already present, without overwrite, give added 2, replaced 0, skipped [that
            // key].
            if (settingsPatch.size() != 0 && !overwrite) skipped.add("settings");
            else { settingsPatch = Patch.apply(settingsPatch, root.getAsJsonObject("settings")); added++; }
        }
        save();
        return new ImportResult(added, replaced, skipped, null);
    }

    /** Patch global = diff(base, état courant). Vide ⇒ aucun patch. */
    public static synchronized void putSettings(JsonObject full) {
        // null clears the settings diff; otherwise only fields differing from the builtin settings
        // are kept, and a null diff is stored as an empty object.
        if (full == null) {
            settingsPatch = new JsonObject();
        } else {
            JsonObject p = Patch.diff(
                    com.torlavel.config.ConfigLayers.builtin().blessingSettings, full);
            settingsPatch = p == null ? new JsonObject() : p;
        }
        save();
    }

    /** Source figée au dernier mergeInto (BASE44 par défaut). */
    public static synchronized String sourceOf(String id) {
        // Ids absent from the last merge, including hidden builtins and categories added since,
        // report BASE44.
        return SOURCES.getOrDefault(key(id), "BASE44");
    }

    /** Nombre de champs de l'écart à la base (0 = non modifié). */
    public static synchronized int modifiedFields(String id) {
        // Personal categories have no patch and report 0.
        JsonObject p = PATCHES.get(key(id));
        return p == null ? 0 : Patch.count(p);
    }

    /**
     * Null means the id is not in the builtin blessing list.
     */
    private static JsonObject baseOf(String id) {
        return com.torlavel.config.BuiltinBuilder.find(
                com.torlavel.config.ConfigLayers.builtin().blessings, "id", id);
    }

    /**
     * Enregistre l'état voulu d'une catégorie :
     * − un id de base ⇒ stocké en PATCH (diff) — la base reste vivante en dessous ;
     * − un id inconnu ⇒ catégorie personnelle complète.
     */
    public static synchronized void put(JsonObject cat) {
        String id = idOf(cat);
        String k = key(id);
        JsonObject base = baseOf(id);
        if (base != null) {
            CUSTOM.remove(k);
            // Any personal copy is dropped so the patch applies; a null diff removes the patch and
            // the builtin is used unchanged.
            JsonObject p = Patch.diff(base, cat);
            if (p == null) PATCHES.remove(k);
            else PATCHES.put(k, p);
        } else {
            // The object is stored as given, keyed by its normalised id.
            CUSTOM.put(k, cat);
            PATCHES.remove(k);
        }
        // Saving a category in either form un-hides it.
        DELETED.remove(k);
        save();
    }

    /**
     * Catégorie de base (modifiée ou non) : masquée. Catégorie perso : supprimée.
     */
    public static synchronized void delete(String id) {
        String k = key(id);
        // Relies on the label from the last mergeInto: only CUSTOM removes without hiding; BASE44,
        // OVERRIDE or no label also adds the key to DELETED.
        String src = sourceOf(id);
        CUSTOM.remove(k);
        PATCHES.remove(k);
        if (!"CUSTOM".equals(src)) DELETED.add(k);
        save();
    }

    /** Rétablit la base Base44 d'une catégorie (retire patch et/ou suppression). */
    public static synchronized void revert(String id) {
        // With all three layers removed, the next merge restores the builtin entry; a personal
        // category is simply gone.
        String k = key(id);
        CUSTOM.remove(k);
        PATCHES.remove(k);
        DELETED.remove(k);
        save();
    }

    /** Catégories builtin masquées par vous. */
    public static synchronized java.util.List<String> deletedBaseIds() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Hidden keys that no longer match a builtin entry are skipped, and the builtin entry's
        // own id spelling is returned rather than the normalised key.
        for (String d : DELETED) {
            JsonObject b = baseOf(d);
            // N'exclut que les masquages effectivement NETS (pas de personnalisation par-dessus)
            if (b != null && !CUSTOM.containsKey(d)) out.add(idOf(b));
        }
        return out;
    }

    /**
     * Rewrites the whole file from memory, with the settings section only when its diff is
     * non-empty; a write error is logged and memory keeps the changes, so memory and file can then
     * differ.
     */
    private static synchronized void save() {
        try {
            java.nio.file.Path dir = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("torlavel");
            if (!Files.exists(dir)) Files.createDirectories(dir);
            JsonObject root = new JsonObject();
            JsonArray cats = new JsonArray();
            for (JsonObject o : CUSTOM.values()) cats.add(o);
            root.add("categories", cats);
            JsonObject patches = new JsonObject();
            for (Map.Entry<String, JsonObject> p : PATCHES.entrySet()) patches.add(p.getKey(), p.getValue());
            root.add("patches", patches);
            JsonArray del = new JsonArray();
            for (String d : DELETED) del.add(d);
            root.add("deleted", del);
            if (settingsPatch.size() > 0) root.add("settings", settingsPatch);
            Files.writeString(filePath(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Bénédictions] Écriture de {} impossible : {}", FILE_NAME, e.getMessage());
        }
    }

    /**
     * Ids as stored inside each object, in insertion order, not the normalised keys.
     */
    public static synchronized List<String> customIds() {
        List<String> l = new ArrayList<>();
        for (JsonObject o : CUSTOM.values()) l.add(idOf(o));
        return l;
    }

    private static java.nio.file.Path filePath() {
        return net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve(FILE_NAME);
    }
}

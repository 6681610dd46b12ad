package com.torlavel.horde.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Petits accesseurs gson tolérants : une clé absente, nulle ou du mauvais type donne le défaut.
 * {@link #obj} et {@link #arr} créent (et rattachent) le sous-élément manquant, pour que les
 * éditeurs puissent y écrire directement.
 */
public final class HordeJson {

    private HordeJson() {}

    private static JsonPrimitive prim(JsonObject o, String key) {
        if (o == null || key == null || !o.has(key)) return null;
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
    }

    /** Texte de la clé (un nombre ou un booléen donne son texte), sinon {@code def}. */
    public static String str(JsonObject o, String key, String def) {
        JsonPrimitive p = prim(o, key);
        return p == null ? def : p.getAsString();
    }

    /** Entier de la clé (un décimal est tronqué, un texte numérique est lu), sinon {@code def}. */
    public static int num(JsonObject o, String key, int def) {
        JsonPrimitive p = prim(o, key);
        if (p == null) return def;
        try {
            if (p.isNumber()) return p.getAsNumber().intValue();
            if (p.isString()) return (int) Double.parseDouble(p.getAsString().trim());
        } catch (NumberFormatException ignored) {}
        return def;
    }

    /** Décimal de la clé (un texte numérique est lu), sinon {@code def}. */
    public static double dbl(JsonObject o, String key, double def) {
        JsonPrimitive p = prim(o, key);
        if (p == null) return def;
        try {
            if (p.isNumber()) return p.getAsDouble();
            if (p.isString()) return Double.parseDouble(p.getAsString().trim());
        } catch (NumberFormatException ignored) {}
        return def;
    }

    /** Booléen de la clé ({@code true}/{@code false}, aussi en texte), sinon {@code def}. */
    public static boolean bool(JsonObject o, String key, boolean def) {
        JsonPrimitive p = prim(o, key);
        if (p == null) return def;
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) {
            String s = p.getAsString().trim();
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
        }
        return def;
    }

    /** Sous-objet de la clé ; absent (ou d'un autre type), il est créé et rattaché à {@code o}. */
    public static JsonObject obj(JsonObject o, String key) {
        if (o == null) return new JsonObject();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        JsonObject n = new JsonObject();
        o.add(key, n);
        return n;
    }

    /** Tableau de la clé ; absent (ou d'un autre type), il est créé et rattaché à {@code o}. */
    public static JsonArray arr(JsonObject o, String key) {
        if (o == null) return new JsonArray();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        JsonArray n = new JsonArray();
        o.add(key, n);
        return n;
    }

    /** Objet lu depuis un texte JSON, ou null si le texte est illisible ou n'est pas un objet. */
    public static JsonObject parseObject(String json) {
        if (json == null) return null;
        try {
            JsonElement e = JsonParser.parseString(json);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }
}

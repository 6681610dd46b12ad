package com.torlavel.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Patch JSON par-dessus des défauts (façon « merge patch ») : un objet se fusionne clé par clé,
 * toute autre valeur (nombre, texte, tableau) remplace celle de la base, et {@code null} retire la
 * clé. {@link #diff} produit le patch qui mène de la base à un état voulu.
 */
public final class Patch {

    private Patch() {}

    /** Nouvelle copie de {@code base} avec {@code patch} appliqué ; ni l'un ni l'autre n'est modifié. */
    public static JsonObject apply(JsonObject base, JsonObject patch) {
        JsonObject out = base == null ? new JsonObject() : base.deepCopy();
        if (patch == null) return out;
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            if (v == null || v.isJsonNull()) {
                out.remove(k);
            } else if (v.isJsonObject() && out.has(k) && out.get(k).isJsonObject()) {
                out.add(k, apply(out.getAsJsonObject(k), v.getAsJsonObject()));
            } else if (v.isJsonObject()) {
                // Sous-objet neuf : appliqué sur du vide, pour que ses null ne restent pas.
                out.add(k, apply(new JsonObject(), v.getAsJsonObject()));
            } else {
                out.add(k, v.deepCopy());
            }
        }
        return out;
    }

    /**
     * Patch qui transforme {@code base} en {@code target} : les clés changées ou ajoutées, les
     * sous-objets par leur propre écart, une clé disparue par {@code null}. Null si rien ne diffère.
     */
    public static JsonObject diff(JsonObject base, JsonObject target) {
        if (base == null) base = new JsonObject();
        if (target == null) target = new JsonObject();
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : target.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue() == null ? JsonNull.INSTANCE : e.getValue();
            JsonElement b = base.get(k);
            if (b == null) {
                // Sous-objet neuf : seul son contenu compte (un objet vide n'est pas un écart).
                if (v.isJsonObject()) {
                    JsonObject sub = diff(new JsonObject(), v.getAsJsonObject());
                    if (sub != null) out.add(k, sub);
                } else if (!v.isJsonNull()) out.add(k, v.deepCopy());
            } else if (b.isJsonObject() && v.isJsonObject()) {
                JsonObject sub = diff(b.getAsJsonObject(), v.getAsJsonObject());
                if (sub != null) out.add(k, sub);
            } else if (!b.equals(v)) {
                out.add(k, v.deepCopy());
            }
        }
        for (String k : base.keySet())
            if (!target.has(k) && !base.get(k).isJsonNull()) out.add(k, JsonNull.INSTANCE);
        return out.size() == 0 ? null : out;
    }

    /** Nombre de champs modifiés par un patch (feuilles comptées, sous-objets parcourus). */
    public static int count(JsonObject patch) {
        if (patch == null) return 0;
        int n = 0;
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            JsonElement v = e.getValue();
            if (v != null && v.isJsonObject() && v.getAsJsonObject().size() > 0) n += count(v.getAsJsonObject());
            else n++;
        }
        return n;
    }
}

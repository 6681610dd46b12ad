package com.torlavel.i18n;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Textes du mod : une table de langue lue dans {@code /assets/torlavel/lang/<langue>.json} quand elle
 * existe. Une clé sans entrée donne la clé suivie de ses arguments.
 */
public final class WSLang {

    private static final String LANG = "fr";

    private static Map<String, String> table;

    private WSLang() {}

    /** Code de la langue des textes ({@code "fr"}). */
    public static String get() {
        return LANG;
    }

    /** Texte de la clé, ses {@code %s} (ou {@code %1$s}…) remplacés par les arguments, comme les fichiers de langue du jeu. */
    public static String t(String key, Object... args) {
        String pattern = table().get(key);
        if (pattern == null) {
            StringBuilder sb = new StringBuilder(key);
            for (Object a : args) sb.append(' ').append(a);
            return sb.toString();
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /** Même texte, en composant de chat. */
    public static Component c(String key, Object... args) {
        return Component.m_237113_(t(key, args));
    }

    private static synchronized Map<String, String> table() {
        if (table != null) return table;
        Map<String, String> out = new HashMap<>();
        try (InputStream in = WSLang.class.getResourceAsStream("/assets/torlavel/lang/" + LANG + ".json")) {
            if (in != null) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                o.entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsString()));
            }
        } catch (Exception e) {
            TorlaVelMod.LOGGER.warn("[Lang] table illisible", e);
        }
        return table = out;
    }
}

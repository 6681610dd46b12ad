// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.network.chat;

import java.util.Locale;

import com.google.gson.JsonParseException;
import net.minecraft.ChatFormatting;

/** An RGB text colour. */
public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    /** A colour of JSON text: "#RRGGBB" or the name of a chat colour ("gold"). */
    public static TextColor m_131268_(String name) {
        if (name.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(name.substring(1), 16));
            } catch (NumberFormatException e) {
                throw new JsonParseException("Invalid color " + name);
            }
        }
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.m_126665_() != null && f.name().toLowerCase(Locale.ROOT).equals(name)) return m_131266_(f.m_126665_());
        }
        throw new JsonParseException("Invalid color " + name);
    }

    /** The colour as JSON text writes it: the chat colour's name, else "#RRGGBB". */
    public String m_131274_() {
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.m_126665_() != null && f.m_126665_() == value) return f.name().toLowerCase(Locale.ROOT);
        }
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor t && t.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("#%06X", value);
    }
}

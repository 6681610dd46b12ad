// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.mojang.brigadier.Message;

import net.minecraft.util.FormattedCharSequence;

/** Chat text: its own text, a style, and appended siblings. */
public interface Component extends Message, FormattedText {
    /** The plain text, siblings included. */
    @Override
    String getString();

    Style m_7383_();

    List<Component> m_6111_();

    /** The text of this component alone, without its siblings. */
    String ownText();

    default MutableComponent m_6881_() {
        return MutableComponent.copyOf(this);
    }

    /** The text as one styled line: each part with its own style over its parent's. */
    default FormattedCharSequence m_7532_() {
        java.util.List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        MutableComponent.flatten(this, Style.f_131099_, parts);
        return FormattedCharSequence.composite(parts);
    }

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null);
    }

    /** No language table here: a key without translation renders as the key itself. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    // The same factories under their plain names, as a few files call them.
    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    /**
     * The game's JSON text: a string, an array (its first part with the others appended), or an
     * object with "text" or "translate", the style's keys and "extra" (the appended parts).
     */
    final class Serializer {
        private static final TypeAdapter<JsonElement> JSON = new Gson().getAdapter(JsonElement.class);

        private Serializer() {
        }

        /** The component of a JSON text, null for JSON null; text that is not strict JSON text throws. */
        public static MutableComponent m_130701_(String json) {
            try {
                JsonReader reader = new JsonReader(new StringReader(json));
                reader.setLenient(false);
                JsonElement element = JSON.read(reader);
                if (reader.peek() != JsonToken.END_DOCUMENT) throw new JsonParseException("Trailing text in " + json);
                return element.isJsonNull() ? null : read(element);
            } catch (IOException | IllegalStateException e) {
                throw new JsonParseException(e);
            }
        }

        public static String m_130703_(Component component) {
            return write(component).toString();
        }

        private static MutableComponent read(JsonElement element) {
            if (element.isJsonPrimitive()) return m_237113_(element.getAsString());
            if (element.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement part : element.getAsJsonArray()) {
                    if (first == null) first = read(part);
                    else first.m_7220_(read(part));
                }
                if (first == null) throw new JsonParseException("Unexpected empty array of components");
                return first;
            }
            if (!element.isJsonObject()) throw new JsonParseException("Don't know how to turn " + element + " into a Component");
            JsonObject o = element.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) c = m_237113_(o.get("text").getAsString());
            else if (o.has("translate")) c = m_237115_(o.get("translate").getAsString());
            else throw new JsonParseException("Don't know how to turn " + element + " into a Component");
            c.m_6270_(Style.Serializer.read(o));
            if (o.has("extra")) {
                JsonArray extra = o.getAsJsonArray("extra");
                if (extra.isEmpty()) throw new JsonParseException("Unexpected empty array of components");
                for (JsonElement part : extra) c.m_7220_(read(part));
            }
            return c;
        }

        private static JsonObject write(Component c) {
            JsonObject o = new JsonObject();
            String key = c instanceof MutableComponent m ? m.key() : null;
            if (key != null) o.addProperty("translate", key);
            else o.addProperty("text", c.ownText());
            Style.Serializer.write(c.m_7383_(), o);
            if (!c.m_6111_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component part : c.m_6111_()) extra.add(write(part));
                o.add("extra", extra);
            }
            return o;
        }
    }
}

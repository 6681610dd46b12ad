// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.network.chat;

import java.util.List;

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
}

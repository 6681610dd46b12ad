// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** Chat text: its own text and appended siblings. */
public interface Component extends Message {
    /** The plain text, siblings included. */
    @Override
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** No language table here: the text is the key, then its arguments. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}

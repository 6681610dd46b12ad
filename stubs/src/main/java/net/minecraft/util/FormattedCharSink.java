// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives a text one code point at a time, with its style; false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int index, Style style, int codePoint);
}

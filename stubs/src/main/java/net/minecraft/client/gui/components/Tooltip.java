// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown while the mouse rests on a widget (not drawn here). */
public class Tooltip {
    private Tooltip() {
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip();
    }
}

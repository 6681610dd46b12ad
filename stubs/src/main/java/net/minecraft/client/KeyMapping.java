// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/** A named key binding: its key, whether it is held, and the clicks not yet consumed. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this.key = type.m_84895_(code);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** A press of that key: one more click on every mapping bound to it. */
    public static void m_90835_(InputConstants.Key key) {
        synchronized (ALL) {
            for (KeyMapping m : ALL) if (m.key.equals(key)) m.clickCount++;
        }
    }

    /** The label of the bound key. */
    public Component m_90863_() {
        return key.m_84875_();
    }

    public boolean m_90857_() {
        return down;
    }

    public void m_7249_(boolean down) {
        this.down = down;
    }

    /** Takes one pending click; false when none is left. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package com.mojang.blaze3d.platform;

/** GUI item lighting setups: nothing is lit here. */
public final class Lighting {
    private Lighting() {
    }

    public static void m_166384_() {
    }

    public static void m_84931_() {
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package com.mojang.blaze3d.platform;

/** Blend factor names; nothing is drawn here. */
public final class GlStateManager {
    private GlStateManager() {
    }

    public enum SourceFactor { ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }

    public enum DestFactor { ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }
}

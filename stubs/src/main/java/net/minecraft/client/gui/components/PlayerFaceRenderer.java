// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws a player's face from their skin (nothing is drawn here). */
public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    public static void m_280354_(GuiGraphics g, ResourceLocation skin, int x, int y, int size) {
    }
}

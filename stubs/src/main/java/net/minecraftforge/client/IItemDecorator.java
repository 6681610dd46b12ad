// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Draws over an item stack in a slot; true when it changed the render state. */
@FunctionalInterface
public interface IItemDecorator {
    boolean render(GuiGraphics g, Font font, ItemStack stack, int xOffset, int yOffset);
}

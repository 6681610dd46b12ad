// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

/** The crafting grid. */
public interface CraftingContainer extends Container {
}

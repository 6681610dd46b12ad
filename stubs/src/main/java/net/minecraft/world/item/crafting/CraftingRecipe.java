// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.Container;

/** A recipe of the crafting grid (the grid is a CraftingContainer). */
public interface CraftingRecipe extends Recipe<Container> {
    CraftingBookCategory m_245232_();

    @Override
    default RecipeType<?> m_6671_() {
        return RecipeType.f_44107_;
    }
}

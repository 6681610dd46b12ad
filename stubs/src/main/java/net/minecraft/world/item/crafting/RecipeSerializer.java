// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.crafting;

/** Reads and writes one kind of recipe (filled in when a part of the mod that has one comes into the build). */
public interface RecipeSerializer<T> {
}

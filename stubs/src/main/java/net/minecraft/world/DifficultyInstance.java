// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world;

/** How hard the game is at a place; nothing reads it here. */
public class DifficultyInstance {
    public DifficultyInstance(float effective) {
    }
}

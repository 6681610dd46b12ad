// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples the climate at a place (no terrain noise here). */
    public static class Sampler {
    }
}

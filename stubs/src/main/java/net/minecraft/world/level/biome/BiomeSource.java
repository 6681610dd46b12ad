// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Which biome lies where; no biomes are generated here, so everywhere is one plain biome with no tags. */
public class BiomeSource {
    private final Holder<Biome> biome = Holder.m_205709_(new Biome());

    public Holder<Biome> m_203407_(int qx, int qy, int qz, Climate.Sampler sampler) {
        return biome;
    }
}

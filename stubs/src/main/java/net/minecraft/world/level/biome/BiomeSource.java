// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Which biome lies where; no biomes are generated here, so everywhere is the plains, with the tags data gives it. */
public class BiomeSource {
    public static final ResourceKey<Biome> PLAINS = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"));

    public Holder<Biome> m_203407_(int qx, int qy, int qz, Climate.Sampler sampler) {
        return BuiltInRegistries.byKey(Registries.f_256952_).m_246971_(PLAINS);
    }
}

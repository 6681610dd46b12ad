// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Block tags the mod names; named here by their field (their members come from data). */
public final class BlockTags {
    public static final TagKey<Block> f_13106_ = tag("f_13106_");
    public static final TagKey<Block> f_13090_ = tag("f_13090_");
    public static final TagKey<Block> f_13089_ = tag("f_13089_");
    public static final TagKey<Block> f_13028_ = tag("f_13028_");

    private BlockTags() {
    }

    private static TagKey<Block> tag(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name));
    }
}

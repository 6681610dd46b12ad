// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;

/** The tags of one registry. */
public interface ITagManager<V> {
    ITag<V> getTag(TagKey<V> key);
}

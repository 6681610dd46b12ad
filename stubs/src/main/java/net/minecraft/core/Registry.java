// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    ResourceLocation m_7981_(T value);

    T m_7745_(ResourceLocation id);

    boolean m_7804_(ResourceLocation id);

    Set<ResourceLocation> m_6566_();

    /** Every entry with its key. */
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    /** The entry of a key as a holder; throws when the key is not registered. */
    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    /** m_7981_ under its plain name, as a few files call it. */
    default ResourceLocation getKey(T value) {
        return m_7981_(value);
    }
}

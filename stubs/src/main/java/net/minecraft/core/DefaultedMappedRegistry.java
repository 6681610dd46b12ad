// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry that gives its default entry (air for blocks and items) for an unknown id. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> {
    private final ResourceLocation defaultId;

    public DefaultedMappedRegistry(String defaultId, ResourceKey<Registry<T>> key) {
        super(key);
        this.defaultId = new ResourceLocation(defaultId);
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        T value = super.m_7745_(id);
        return value != null ? value : super.m_7745_(defaultId);
    }
}

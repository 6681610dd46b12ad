// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.registries;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;
import net.minecraftforge.registries.tags.TagManager;

/** A Forge view over one of the game's registries: both share the same entries. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final MappedRegistry<V> registry;
    private final TagManager<V> tags;

    public ForgeRegistry(MappedRegistry<V> registry) {
        this.registry = registry;
        // Tags here come from class path tag files read by this stub's TagManager, not from the
        // tags the server loads with its data packs, as in Forge.
        this.tags = new TagManager<>(registry);
    }

    @Override
    public ITagManager<V> tags() {
        return tags;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return registry.m_123023_();
    }

    @Override
    public void register(ResourceLocation key, V value) {
        registry.register(key, value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return registry.m_7804_(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.m_7745_(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return registry.m_6566_();
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        return registry.m_6579_();
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }
}

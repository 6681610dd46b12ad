// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries by id, and ids by entry. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<Registry<T>> key) {
        this.key = key;
    }

    /**
     * Unlike Minecraft's registry, this stub has no frozen state, so entries can still be added at
     * any time.
     */
    public synchronized void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public ResourceKey<Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public synchronized boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Set<ResourceLocation> m_6566_() {
        // Returns a snapshot that later registrations don't change, where Minecraft hands out a
        // live read-only view.
        return Set.copyOf(byId.keySet());
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        byId.forEach((id, v) -> out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.m_135785_(key, id), v)));
        return out;
    }

    @Override
    public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> entry) {
        T value = byId.get(entry.m_135782_());
        if (value == null) throw new IllegalStateException("Missing key in " + key.m_135782_() + ": " + entry.m_135782_());
        // A new holder is built on every call, where Minecraft returns the one holder it keeps for
        // each entry.
        return new Holder.Reference<>(key, entry, value);
    }

    /** This registry as a lookup by key. */
    public HolderGetter<T> m_255303_() {
        return entry -> {
            synchronized (this) {
                T value = byId.get(entry.m_135782_());
                return value == null ? java.util.Optional.empty() : java.util.Optional.of(new Holder.Reference<>(key, entry, value));
            }
        };
    }

    public synchronized Collection<T> values() {
        return java.util.List.copyOf(byId.values());
    }

    @Override
    public Iterator<T> iterator() {
        return values().iterator();
    }
}

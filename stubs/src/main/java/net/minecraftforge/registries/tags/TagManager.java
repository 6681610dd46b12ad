// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.registries.tags;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Tags of a registry, read as a data pack gives them: {@code data/<ns>/tags/<folder>/<path>.json} on the
 * class path ({@code {"values": ["ns:id", "#ns:other_tag"]}}). A tag with no file is empty.
 */
public final class TagManager<V> implements ITagManager<V> {
    private final MappedRegistry<V> registry;
    private final Map<TagKey<V>, ITag<V>> tags = new ConcurrentHashMap<>();

    public TagManager(MappedRegistry<V> registry) {
        this.registry = registry;
    }

    @Override
    public ITag<V> getTag(TagKey<V> key) {
        return tags.computeIfAbsent(key, k -> new Tag<>(resolve(k.location(), new LinkedHashSet<>())));
    }

    private Set<V> resolve(ResourceLocation id, Set<ResourceLocation> seen) {
        Set<V> out = new LinkedHashSet<>();
        if (!seen.add(id)) return out;
        String path = "/data/" + id.m_135827_() + "/tags/" + folder() + "/" + id.m_135815_() + ".json";
        // Only the first copy of the file on the class path is read, and no data pack is; vanilla
        // merges every pack's copy unless one sets replace.
        try (InputStream in = TagManager.class.getResourceAsStream(path)) {
            if (in == null) return out;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray values = o.has("values") ? o.getAsJsonArray("values") : new JsonArray();
            for (JsonElement e : values) {
                String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                if (v.startsWith("#")) {
                    out.addAll(resolve(new ResourceLocation(v.substring(1)), seen));
                } else {
                    V value = registry.m_7745_(new ResourceLocation(v));
                    // An unknown id is silently skipped, where vanilla refuses to load a tag that
                    // has a missing required entry.
                    if (value != null) out.add(value);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable tag file " + path, e);
        }
        return out;
    }

    /** The folder under tags/: the registry's name, plural for the oldest registries. */
    private String folder() {
        String name = registry.m_123023_().m_135782_().m_135815_();
        return switch (name) {
            case "block", "item", "fluid", "entity_type", "game_event" -> name + "s";
            default -> name;
        };
    }

    private record Tag<V>(Set<V> values) implements ITag<V> {
        @Override
        public boolean contains(V value) {
            return values.contains(value);
        }

        @Override
        public Stream<V> stream() {
            return values.stream();
        }

        @Override
        public Iterator<V> iterator() {
            return values.iterator();
        }
    }
}

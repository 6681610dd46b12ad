// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

/** The loaded recipes, by id. */
public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<T> m_44013_(RecipeType<T> type) {
        List<T> out = new ArrayList<>();
        for (Recipe<?> r : recipes.values()) if (r.m_6671_() == type) out.add((T) r);
        return out;
    }

    /** The first recipe of the type that matches the container. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (Recipe<?> r : recipes.values()) {
            if (r.m_6671_() == type && ((T) r).m_5818_(container, level)) return Optional.of((T) r);
        }
        return Optional.empty();
    }

    /** Reads the recipes of the loaded mods' data (data/<mod>/recipes/<name>.json), each by the serializer its "type" names. */
    public void load() {
        recipes.clear();
        ResourceManager data = ResourceManager.classpath("data");
        ModList.get().forEachModContainer((modId, container) -> {
            for (String name : MinecraftServer.dataFiles(modId, "recipes")) {
                ResourceLocation id = new ResourceLocation(modId, name);
                // A file that fails to read or names an unknown type stops the whole load here,
                // while Minecraft logs such a recipe and skips it.
                try (Reader in = data.m_215597_(new ResourceLocation(modId, "recipes/" + name + ".json"))) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    RecipeSerializer<?> serializer = BuiltInRegistries.f_256769_.m_7745_(new ResourceLocation(json.get("type").getAsString()));
                    if (serializer == null) throw new IllegalStateException("Unknown recipe type in " + id + ": " + json.get("type"));
                    recipes.put(id, (Recipe<?>) serializer.m_6729_(id, json));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }
}

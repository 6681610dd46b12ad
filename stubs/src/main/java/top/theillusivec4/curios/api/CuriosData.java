// Stand-in for the Curios API (not served here): only what the torlavel mod calls.
package top.theillusivec4.curios.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Curios' data, read as the server loads its data: slot types ({@code data/<ns>/curios/slots/<slot>.json},
 * {@code {"size": 2}}), the slots of entity types ({@code data/<ns>/curios/entities/<name>.json},
 * {@code {"entities": ["minecraft:player"], "slots": ["ring"]}}) and the items of each slot (tag
 * {@code data/curios/tags/items/<slot>.json}, {@code {"values": ["ns:id"]}}), from the loaded mods (class path)
 * then from the data packs of the world folder ({@code world/datapacks/<pack>/data/...}). Files of one slot add
 * up: the larger size, all the entities' slots, all the items.
 */
final class CuriosData {
    final Map<String, Integer> sizes = new LinkedHashMap<>();
    final Map<ResourceLocation, Set<String>> entities = new HashMap<>();
    final Map<String, Set<Item>> items = new HashMap<>();

    /** The mods' data, and the data packs of the server's world (none without a server). */
    CuriosData(MinecraftServer server) {
        List<String> mods = new ArrayList<>();
        ModList.get().forEachModContainer((id, mod) -> mods.add(id));
        for (String ns : mods) {
            classpath(ns, "curios/slots", this::slot);
            classpath(ns, "curios/entities", this::entity);
        }
        classpath("curios", "tags/items", this::tag);
        if (server == null) return;
        for (Path pack : folders(server.m_129843_(LevelResource.f_78182_).resolve("datapacks"))) {
            for (Path ns : folders(pack.resolve("data"))) {
                packFolder(ns.resolve("curios/slots"), this::slot);
                packFolder(ns.resolve("curios/entities"), this::entity);
            }
            packFolder(pack.resolve("data/curios/tags/items"), this::tag);
        }
    }

    private void slot(String name, JsonObject o) {
        sizes.merge(name, o.has("size") ? o.get("size").getAsInt() : 1, Math::max);
    }

    private void entity(String name, JsonObject o) {
        for (JsonElement e : o.getAsJsonArray("entities")) {
            Set<String> slots = entities.computeIfAbsent(new ResourceLocation(e.getAsString()), k -> new LinkedHashSet<>());
            for (JsonElement s : o.getAsJsonArray("slots")) slots.add(s.getAsString());
        }
    }

    private void tag(String slot, JsonObject o) {
        Set<Item> in = items.computeIfAbsent(slot, k -> new LinkedHashSet<>());
        for (JsonElement e : o.getAsJsonArray("values")) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(e.getAsString()));
            if (item != null) in.add(item);
        }
    }

    /** Every copy on the class path of each file data/<ns>/<folder>/<name>.json. */
    private static void classpath(String ns, String folder, BiConsumer<String, JsonObject> action) {
        for (String name : new LinkedHashSet<>(MinecraftServer.dataFiles(ns, folder))) {
            try {
                Enumeration<URL> copies = CuriosData.class.getClassLoader().getResources("data/" + ns + "/" + folder + "/" + name + ".json");
                while (copies.hasMoreElements()) {
                    try (Reader in = new InputStreamReader(copies.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        action.accept(name, JsonParser.parseReader(in).getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The JSON files of one folder of a data pack, by name. */
    private static void packFolder(Path dir, BiConsumer<String, JsonObject> action) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                try (Reader in = Files.newBufferedReader(f)) {
                    String name = f.getFileName().toString();
                    action.accept(name.substring(0, name.length() - 5), JsonParser.parseReader(in).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<Path> folders(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> in = Files.list(dir)) {
            return in.filter(Files::isDirectory).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

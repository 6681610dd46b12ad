// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.structures.RuinedPortalStructure;
import net.minecraftforge.fml.ModList;

/**
 * Fills the registries a world reads from data: the game's own plains and ruined portal, then each loaded
 * mod's structures ({@code data/<mod>/worldgen/structure/<id>.json}, read by the codec of their "type") and
 * structure sets ({@code worldgen/structure_set}, random-spread placements).
 */
public final class RegistryDataLoader {
    private RegistryDataLoader() {
    }

    public static void loadWorldgen() {
        MappedRegistry<Structure> structures = BuiltInRegistries.byKey(Registries.f_256944_);
        MappedRegistry<StructureSet> sets = BuiltInRegistries.byKey(Registries.f_256998_);
        // The only vanilla entries are one plains biome and a ruined portal decoded from an empty
        // map, whereas the game loads all of its own worldgen data.
        BuiltInRegistries.byKey(Registries.f_256952_).register(BiomeSource.PLAINS.m_135782_(), new Biome());
        structures.register(new ResourceLocation("ruined_portal"), RuinedPortalStructure.CODEC.decode(Map.of()));
        List<String> mods = new ArrayList<>();
        ModList.get().forEachModContainer((modId, container) -> mods.add(modId));
        for (String mod : mods) {
            for (String name : MinecraftServer.dataFiles(mod, "worldgen/structure")) {
                Map<?, ?> json = read(mod, "worldgen/structure", name);
                StructureType<?> type = BuiltInRegistries.byKey(Registries.f_256938_).m_7745_(new ResourceLocation((String) json.get("type")));
                if (type == null) throw new IllegalStateException("Unknown structure type " + json.get("type") + " in " + mod + ":" + name);
                structures.register(new ResourceLocation(mod, name), type.m_213663_().decode(json));
            }
        }
        for (String mod : mods) {
            for (String name : MinecraftServer.dataFiles(mod, "worldgen/structure_set")) {
                Map<?, ?> json = read(mod, "worldgen/structure_set", name);
                List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
                for (Object e : (List<?>) json.get("structures")) {
                    // Each entry's weight is ignored here, while the game's selection entries keep
                    // the weight given in the JSON.
                    ResourceLocation id = new ResourceLocation((String) ((Map<?, ?>) e).get("structure"));
                    entries.add(new StructureSet.StructureSelectionEntry(structures.m_246971_(ResourceKey.m_135785_(Registries.f_256944_, id))));
                }
                Map<?, ?> placement = (Map<?, ?>) json.get("placement");
                // Only random_spread placements are read, and only their spacing, separation and
                // salt; the game also accepts concentric_rings.
                if (!"minecraft:random_spread".equals(placement.get("type"))) {
                    throw new IllegalStateException("Unknown placement " + placement.get("type") + " in " + mod + ":" + name);
                }
                sets.register(new ResourceLocation(mod, name), new StructureSet(entries, new RandomSpreadStructurePlacement(
                        ((Number) placement.get("spacing")).intValue(), ((Number) placement.get("separation")).intValue(),
                        ((Number) placement.get("salt")).intValue())));
            }
        }
    }

    private static Map<?, ?> read(String mod, String folder, String name) {
        String path = "data/" + mod + "/" + folder + "/" + name + ".json";
        try (InputStream in = RegistryDataLoader.class.getClassLoader().getResourceAsStream(path)) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable " + path, e);
        }
    }
}

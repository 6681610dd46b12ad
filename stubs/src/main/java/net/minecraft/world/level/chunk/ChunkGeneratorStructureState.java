// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Where structures may start: the placements of the structure sets (from data) that hold each structure. */
public class ChunkGeneratorStructureState {
    public List<StructurePlacement> m_255260_(Holder<Structure> structure) {
        List<StructurePlacement> out = new ArrayList<>();
        for (StructureSet set : BuiltInRegistries.byKey(Registries.f_256998_).values()) {
            for (StructureSet.StructureSelectionEntry e : set.f_210003_()) {
                if (e.f_210026_().m_203334_() == structure.m_203334_()) {
                    out.add(set.f_210004_());
                    break;
                }
            }
        }
        return out;
    }

    public long m_254887_() {
        return 0L;
    }
}

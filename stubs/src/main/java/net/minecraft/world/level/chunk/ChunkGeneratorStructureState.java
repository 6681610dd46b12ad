// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Where structures may start; no structure sets are loaded here, so no placement is known. */
public class ChunkGeneratorStructureState {
    public List<StructurePlacement> m_255260_(Holder<Structure> structure) {
        return List.of();
    }

    public long m_254887_() {
        return 0L;
    }
}

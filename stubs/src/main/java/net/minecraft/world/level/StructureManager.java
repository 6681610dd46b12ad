// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structure starts a level knows of; none are generated here, so it holds those added to it. */
public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();

    public StructureManager(Level level) {
    }

    public void addStart(StructureStart start) {
        if (start.m_73603_() && !starts.contains(start)) starts.add(start);
    }

    /** The starts whose box covers the chunk, of structures that pass the filter. */
    public List<StructureStart> m_220477_(ChunkPos chunk, Predicate<Structure> filter) {
        List<StructureStart> out = new ArrayList<>();
        for (StructureStart s : starts) {
            var b = s.m_73601_();
            if (filter.test(s.m_226861_()) && b.m_162395_() <= chunk.m_45608_() && b.m_162399_() >= chunk.m_45604_()
                    && b.m_162398_() <= chunk.m_45609_() && b.m_162401_() >= chunk.m_45605_()) out.add(s);
        }
        return out;
    }

    /** A start of the structure whose box holds the position, or an invalid start. */
    public StructureStart m_220494_(BlockPos pos, Structure structure) {
        for (StructureStart s : starts) {
            if (s.m_226861_() == structure && s.m_73601_().m_71051_(pos)) return s;
        }
        return StructureStart.f_73561_;
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A placed structure: its pieces and the box around them. */
public final class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private BoundingBox box;

    /**
     * This stub drops the references count; the game keeps it.
     */
    public StructureStart(Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public boolean m_73603_() {
        return !pieces.isEmpty();
    }

    public List<StructurePiece> m_73602_() {
        return pieces;
    }

    public Structure m_226861_() {
        return structure;
    }

    public ChunkPos m_163625_() {
        return chunkPos;
    }

    public BoundingBox m_73601_() {
        if (box == null) {
            // The game adjusts this box by the structure and throws when there are no pieces; this
            // stub does neither.
            box = BoundingBox.m_162388_(pieces.stream().map(StructurePiece::m_73547_).toList())
                    .orElse(new BoundingBox(0, 0, 0, 0, 0, 0));
        }
        return box;
    }

    /** Places the pieces that reach into the chunk box. */
    public void m_226850_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                          BoundingBox chunkBox, ChunkPos chunk) {
        if (pieces.isEmpty()) return;
        var first = pieces.get(0).m_73547_();
        var pivot = new net.minecraft.core.BlockPos(first.m_162394_().m_123341_(), first.m_162396_(), first.m_162394_().m_123343_());
        // The game then also runs the structure's after-place step, but this stub does not.
        for (StructurePiece p : pieces) {
            if (p.m_73547_().m_71049_(chunkBox)) p.m_213694_(level, structures, generator, random, chunkBox, chunk, pivot);
        }
    }
}

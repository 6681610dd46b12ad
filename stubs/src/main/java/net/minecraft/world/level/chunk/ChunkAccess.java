// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A chunk: a 16-wide column of sections. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_;

    protected ChunkAccess(ChunkPos pos) {
        this.f_187604_ = pos;
    }

    public ChunkPos m_7697_() {
        return f_187604_;
    }

    public int m_151560_() {
        return m_141937_() >> 4;
    }

    public int m_151559_() {
        return m_141928_() >> 4;
    }

    public abstract LevelChunkSection m_183278_(int index);

    public abstract Map<BlockPos, BlockEntity> m_62954_();

    /** The start of the structure recorded in this chunk, or null. */
    public abstract StructureStart m_213652_(Structure structure);
}

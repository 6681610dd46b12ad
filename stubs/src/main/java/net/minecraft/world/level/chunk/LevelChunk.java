// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A loaded chunk: a view over the level's blocks in one column. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    @Override
    public int m_151558_() {
        return level.m_151558_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Reads the level at the exact position, so a position outside this chunk gives that
        // block; Minecraft's chunk masks x and z with 15 and reads only its own sections.
        return level.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return level.m_7702_(pos);
    }

    @Override
    public LevelChunkSection m_183278_(int index) {
        return new LevelChunkSection(level, f_187604_.f_45578_, m_151560_() + index, f_187604_.f_45579_);
    }

    @Override
    public Map<BlockPos, BlockEntity> m_62954_() {
        return level.blockEntitiesIn(f_187604_.f_45578_, f_187604_.f_45579_);
    }

    @Override
    public StructureStart m_213652_(Structure structure) {
        if (!(level instanceof ServerLevel sl)) return null;
        for (StructureStart s : sl.m_215010_().m_220477_(f_187604_, st -> st == structure)) {
            if (s.m_163625_().equals(f_187604_)) return s;
        }
        return null;
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** A saved block layout: states at positions relative to its corner, within a size. */
public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state) {}

    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private int sizeX;
    private int sizeY;
    private int sizeZ;

    private BlockPos place(BlockPos rel, StructurePlaceSettings s, BlockPos at) {
        int x = rel.m_123341_(), z = rel.m_123343_();
        switch (s.m_74401_()) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> { }
        }
        int rx = x, rz = z;
        switch (s.m_74404_()) {
            case CLOCKWISE_90 -> { rx = -z; rz = x; }
            case CLOCKWISE_180 -> { rx = -x; rz = -z; }
            case COUNTERCLOCKWISE_90 -> { rx = z; rz = -x; }
            default -> { }
        }
        return at.m_7918_(rx, rel.m_123342_(), rz);
    }

    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos at) {
        BlockPos a = place(BlockPos.f_121853_, settings, at);
        BlockPos b = place(new BlockPos(Math.max(0, sizeX - 1), Math.max(0, sizeY - 1), Math.max(0, sizeZ - 1)), settings, at);
        return BoundingBox.m_162375_(a, b);
    }

    /** Sets every block of the template, rotated and mirrored; false when it holds none. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos at, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        // This stub ignores pivot and random, and places only the listed states, without the
        // game's processors, box limit, block entities or entities.
        for (StructureBlockInfo info : blocks) {
            BlockState st = info.state().m_60715_(settings.m_74401_()).m_60717_(settings.m_74404_());
            level.m_7731_(place(info.pos(), settings, at), st, flags);
        }
        return true;
    }
}

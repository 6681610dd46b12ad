// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);

    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    default BlockEntity m_7702_(BlockPos pos) {
        return null;
    }

    /** Lowest block height of the world. */
    @Override
    default int m_141937_() {
        return -64;
    }

    /** One above the highest block height of the world. */
    default int m_151558_() {
        return 320;
    }

    @Override
    default int m_141928_() {
        return m_151558_() - m_141937_();
    }

    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }
}

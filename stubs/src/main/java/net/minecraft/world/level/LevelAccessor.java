// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends LevelReader {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_46961_(BlockPos pos, boolean drop);

    void m_46796_(int event, BlockPos pos, int data);

    void m_186469_(BlockPos pos, Fluid fluid, int delay);

    /** Asks for a tick of the block at pos after delay ticks. */
    void m_186460_(BlockPos pos, Block block, int delay);

    default MinecraftServer m_7654_() {
        return null;
    }

    RandomSource m_213780_();
}

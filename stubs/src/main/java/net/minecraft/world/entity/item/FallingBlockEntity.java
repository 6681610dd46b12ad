// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block on its way down; nothing falls here, so after 600 ticks it drops as an item (unless told not to). */
public class FallingBlockEntity extends Entity {
    public boolean f_31943_ = true;
    private BlockState blockState = Blocks.f_50069_.m_49966_();
    private boolean cancelDrop;
    private int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Takes a block out of the level and makes it a falling one, at its place. */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(EntityType.f_20450_, level);
        e.blockState = state;
        e.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(e);
        return e;
    }

    public void m_272001_() {
        cancelDrop = true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (++time > 600) {
            if (f_31943_ && !cancelDrop) m_19983_(new ItemStack(blockState.m_60734_()));
            m_146870_();
        }
    }
}

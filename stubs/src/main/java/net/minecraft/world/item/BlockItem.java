// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The item of a block: using it on a block places the block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        f_41373_.put(block, this);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        return m_40576_(new BlockPlaceContext(ctx));
    }

    /** Places the block where the context says, if it can go there; one item is used up. */
    public InteractionResult m_40576_(BlockPlaceContext ctx) {
        if (!ctx.m_7059_()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(ctx);
        Level level = ctx.m_43725_();
        if (state == null || !state.m_60710_(level, ctx.m_8083_())) return InteractionResult.FAIL;
        if (!level.m_7731_(ctx.m_8083_(), state, 11)) return InteractionResult.FAIL;
        BlockState placed = level.m_8055_(ctx.m_8083_());
        Player player = ctx.m_43723_();
        ItemStack stack = ctx.m_43722_();
        // The item's BlockEntityTag is merged into the new block entity, before the block is told who placed it.
        CompoundTag beTag = stack.m_41737_("BlockEntityTag");
        BlockEntity be = beTag == null || level.f_46443_ ? null : level.m_7702_(ctx.m_8083_());
        if (be != null) {
            be.m_142466_(be.m_187482_().m_128391_(beTag));
            be.m_6596_();
        }
        if (placed.m_60713_(block)) block.m_6402_(level, ctx.m_8083_(), placed, player, stack);
        if (player == null || !player.m_7500_()) stack.m_41774_(1);
        return level.f_46443_ ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    public String m_5524_() {
        return block.m_7705_();
    }
}

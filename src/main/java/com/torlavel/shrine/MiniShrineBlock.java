/*
 * Mini shrine block with a horizontal facing, a fixed hit shape and a block entity that draws it.
 * A right-click on the server opens the reduced shrine menu. Its camp depends on which registered
 * block instance it is, and that value goes both to the server-side menu and into the buffer sent
 * to the client.
 */
package com.torlavel.shrine;

import com.torlavel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

/**
 * Petit Sanctuaire, consacré (grâce) ou profané (souillure) selon le bloc enregistré
 * ({@code MINI_SHRINE_GRACE} / {@code MINI_SHRINE_TAINT}). Clic droit : le menu réduit du
 * Sanctuaire (fusion et forge, du camp du petit Sanctuaire seulement).
 */
public class MiniShrineBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /**
     * One shape is shared by every state and ignores FACING, so rotating the block leaves its
     * outline unchanged.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 14, 13);

    public MiniShrineBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state faces north, which only works because FACING is declared in m_7926_.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    /** 1 = consacré (grâce), 2 = profané (souillure). */
    public int camp() {
        // Identity check against the registered taint block: that instance gives 2, and every
        // other instance, the grace block included, gives 1.
        return this == ModBlocks.MINI_SHRINE_TAINT.get() ? 2 : 1;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Drawing is left to the block entity renderer rather than a block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MiniShrineBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // When f_46443_ is set the call ends with SUCCESS; only the other side builds and opens
        // the menu.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // Read once so the server menu and the client buffer carry the same camp.
            int mini = camp();
            // The trailing byte tells the client menu which mini shrine it is.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, p) -> new SeraphShrineMenu(id, inv, pos, mini),
                    Component.m_237115_(m_7705_())), buf -> {
                        // Position first, then the byte: SeraphShrineMenu.fromNetwork must read
                        // them in this order.
                        buf.m_130064_(pos);
                        buf.writeByte(mini);
                    });
        }
        // CONSUME is returned even when the player is not a ServerPlayer and nothing was opened.
        return InteractionResult.CONSUME;
    }
}

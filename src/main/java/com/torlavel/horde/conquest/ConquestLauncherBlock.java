package com.torlavel.horde.conquest;

import com.torlavel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Chained Islet launcher: right-click hands the player to its block entity
 * ({@link ConquestLauncherBlockEntity#use}); the block entity drives the launch ritual on the
 * server tick and ends stale animations on the client tick.
 */
public class ConquestLauncherBlock extends BaseEntityBlock {

    /** Set while the launch ritual runs. */
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    public ConquestLauncherBlock(Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(ACTIVE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(ACTIVE);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ConquestLauncherBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (level.f_46443_) {
            return m_152132_(type, ModBlockEntities.CONQUEST_LAUNCHER.get(),
                    (l, p, s, be) -> be.clientTick());
        }
        return m_152132_(type, ModBlockEntities.CONQUEST_LAUNCHER.get(),
                (l, p, s, be) -> ConquestLauncherBlockEntity.serverTick(l, p, s,
                        be));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; the block entity answers on the server, once per click.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof ConquestLauncherBlockEntity be) {
            be.use(sp);
        }
        return InteractionResult.CONSUME;
    }

    /** Block event 1 (launch start) reaches the block entity on every client. */
    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        BlockEntity be = level.m_7702_(pos);
        return be != null && be.m_7531_(id, param);
    }
}

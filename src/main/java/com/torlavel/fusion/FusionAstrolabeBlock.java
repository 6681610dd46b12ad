/*
 * Defines the half-height block that hosts FusionAstrolabeBlockEntity and connects it to the game.
 * Right-clicking opens FusionAstrolabeMenu on the server. The ticker routes each side to the
 * entity's client or server tick, and block events are forwarded to the entity. Slot contents are
 * dropped when the block is replaced, while the ACTIVE state property is toggled by the entity
 * during an animation.
 */
package com.torlavel.fusion;

import com.torlavel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The Fusion Astrolabe. Using it opens its screen: Fuse combines both slotted
 * items into a fused relic, Separate returns the components intact; both play
 * a wind-up with sounds and particles.
 */
public class FusionAstrolabeBlock extends BaseEntityBlock {

    /** Set while an animation runs. */
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    /**
     * Half-block outline: full width, 8 of 16 pixels tall.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 8, 16);

    public FusionAstrolabeBlock(Properties props) {
        super(props);
        // Starts inactive; this requires ACTIVE to be added in the state definition below.
        m_49959_(f_49792_.m_61090_().m_61124_(ACTIVE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(ACTIVE);
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so this makes the block model
        // draw.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FusionAstrolabeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client side only runs the fallback animation reset; the helper yields no ticker when
        // type is not the astrolabe's.
        if (level.f_46443_) {
            return m_152132_(type, ModBlockEntities.FUSION_ASTROLABE.get(),
                    (l, p, s, be) -> be.clientTick());
        }
        return m_152132_(type, ModBlockEntities.FUSION_ASTROLABE.get(),
                (l, p, s, be) -> FusionAstrolabeBlockEntity.serverTick(l, p, s,
                        be));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client reports success without doing anything, so the hand swings; only the server
        // opens the menu.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // The block position is written into the open-screen buffer so the client can build
            // its menu for the same astrolabe.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, pl) -> new FusionAstrolabeMenu(id, inv, pos),
                    Component.m_237115_(m_7705_())),
                    buf -> buf.m_130064_(pos));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // Block events sent by the entity's begin() arrive here and are passed to the entity,
        // which is where the client snapshots the animation; without an entity the event is
        // rejected.
        BlockEntity be = level.m_7702_(pos);
        return be != null && be.m_7531_(id, param);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState,
                        boolean moved) {
        // Contents drop only when the block itself changes; toggling ACTIVE swaps to a state of
        // the same block and must not spill the slots.
        if (!state.m_60713_(newState.m_60734_())
                && level.m_7702_(pos) instanceof FusionAstrolabeBlockEntity be) {
            Containers.m_19002_(level, pos, be.items);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}

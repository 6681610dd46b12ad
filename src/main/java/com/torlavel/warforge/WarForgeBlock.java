/*
 * Defines a block that faces one of four horizontal directions, owns a WarForgeBlockEntity and
 * carries two state properties, FACING and FORGING. On the server a right-click either refuses
 * with a busy message while the entity reports busy() or opens a WarForgeMenu, sending the block
 * position along so the receiving side builds its menu for the same block. A ticker is returned
 * only when the level's f_46443_ flag is clear, and it forwards to WarForgeBlockEntity.serverTick.
 * The entity toggles FORGING, and this block reads it to add an extra particle in its random
 * display callback.
 */
package com.torlavel.warforge;

import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * The war forge block. Right-click opens the forge menu unless an upgrade is
 * running; the FORGING state is set while the hammer sequence plays.
 */
public class WarForgeBlock extends BaseEntityBlock {
    /**
     * The entity flips FORGING through the level, so the extra particle in m_214162_ follows the
     * block state rather than the entity's phase field.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty FORGING = BooleanProperty.m_61465_("forging");

    public WarForgeBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state faces north with FORGING false, so a new forge shows no forging
        // particle until startForging sets it.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(FORGING, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, because m_61124_ and m_61143_ elsewhere reject
        // a property the state definition does not contain.
        builder.m_61104_(FACING, FORGING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Only FACING comes from the placing context; FORGING keeps the default false.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // MODEL makes the block model render; the entity-block base class otherwise draws nothing
        // for the block itself.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed block gets its own entity holding the item, owner and phase.
        return new WarForgeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned when f_46443_ is set, which is what lets serverTick cast the level
        // to ServerLevel; the helper also matches the given type against the registered WAR_FORGE
        // type.
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.WAR_FORGE.get(),
                (lvl, pos, st, be) -> WarForgeBlockEntity.serverTick(lvl, pos, st, be));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The f_46443_ side only reports success; the menu is opened from the other side.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            // Refused while FORGING or RESULT so the item cannot be swapped or viewed mid-upgrade;
            // the player gets the busy message and nothing opens.
            if (level.m_7702_(pos) instanceof WarForgeBlockEntity be && be.busy()) {
                sp.m_5661_(Component.m_237113_(
                        WSLang.t("warforge.busy")), true);
                return InteractionResult.CONSUME;
            }
            // The menu built here gets pos directly, and the buffer writer sends the same pos so
            // the client-side menu can find this block entity.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, p) -> new WarForgeMenu(id, inv, pos),
                    Component.m_237115_(m_7705_())),
                    buf -> buf.m_130064_(pos));
        }
        // A player that is not a ServerPlayer also gets CONSUME, without a menu.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Ambient particles in front of the facing side, plus extra ones while forging.
        Direction face = state.m_61143_(FACING);
        // The two direction components times 0.55 push the point just past the block's half-width
        // of 0.5 on the facing side, plus a centred random offset scaled by 0.3.
        double x = pos.m_123341_() + 0.5 + face.m_122429_() * 0.55 + (random.m_188500_() - 0.5) * 0.3;
        double z = pos.m_123343_() + 0.5 + face.m_122431_() * 0.55 + (random.m_188500_() - 0.5) * 0.3;
        double y = pos.m_123342_() + 0.35;
        // The random rolls against 3 and 12 keep the ambient particles sparse, the second kind
        // rarer than the first.
        if (random.m_188503_(3) == 0) {
            level.m_7106_(random.m_188499_() ? ParticleTypes.f_175834_ : ParticleTypes.f_123762_,
                    x, y, z, 0, 0.01, 0);
        }
        if (random.m_188503_(12) == 0) {
            level.m_7106_(ParticleTypes.f_123756_, x, y, z, 0, 0, 0);
        }
        // While FORGING is true one extra particle is spawned on every call, drifting 0.02 outward
        // along the facing and 0.03 upward.
        if (state.m_61143_(FORGING)) {
            level.m_7106_(ParticleTypes.f_123744_, x, y + 0.1, z,
                    face.m_122429_() * 0.02, 0.03, face.m_122431_() * 0.02);
        }
    }
}

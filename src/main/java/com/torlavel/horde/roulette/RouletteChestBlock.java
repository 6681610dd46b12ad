/*
 * Defines an oriented chest block with an open flag, whose per-chest data lives on the
 * RouletteChestBlockEntity that m_142194_ creates for each placed block. On placement, FACING
 * comes from the placement context, and the item's custom name, if any, is copied onto that block
 * entity. Rotation and mirroring change only FACING. Mining speed is zero for all but creative
 * players, and a right-click returns a result without acting on the block.
 */
package com.torlavel.horde.roulette;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bloc « coffre de roulette » générique : orienté, avec un état ouvert/fermé ;
 * les données du coffre vivent sur le {@link RouletteChestBlockEntity}.
 *
 * <ul>
 *   <li>Incassable hors mode créatif.</li>
 *   <li>Clic droit sans effet côté bloc.</li>
 * </ul>
 */
public class RouletteChestBlock extends BaseEntityBlock {

    /**
     * FACING and OPEN are the only state properties; both are registered in m_7926_, which the
     * constructor's default state relies on.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

    // Légèrement en retrait sur les côtés, 14.5 px de haut.
    private static final VoxelShape SHAPE = Block.m_49796_(0.5, 0, 0.5, 15.5, 14.5, 15.5);

    public RouletteChestBlock(BlockBehaviour.Properties props) {
        super(props);
        // Every block starts facing NORTH and closed until placement or later state changes set
        // other values.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(OPEN, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(FACING, OPEN); }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    /** Reporte le nom personnalisé de l'item sur le BE. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // The name is copied only when the stack carries a custom name and the block entity at pos
        // is a RouletteChestBlockEntity; otherwise nothing is written.
        if (stack.m_41788_() && level.m_7702_(pos) instanceof RouletteChestBlockEntity be) {
            be.m_58638_(stack.m_41786_());
        }
    }

    /** Clic droit : consommé sans autre effet côté bloc. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The result depends only on the client flag, so both sides treat the click as handled
        // while this method changes no state.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** Seul un joueur en créatif peut casser le coffre. */
    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A zero break speed means survival players can never mine the chest, while creative
        // players get the normal speed.
        return player.m_7500_() ? super.m_5880_(state, player, level, pos) : 0.0F;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // One shape serves every state: a 0.5 px inset on all four sides keeps it symmetric, so it
        // needs no rotation with FACING.
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new RouletteChestBlockEntity(pos, state); }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Only FACING is rotated; OPEN keeps its value.
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation derived from the current facing, so it reuses the
        // rotation handling above.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}

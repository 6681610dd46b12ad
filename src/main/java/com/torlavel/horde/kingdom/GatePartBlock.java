package com.torlavel.horde.kingdom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One cell of a gate. A closed gate blocks movement and pathing; an open one lets
 * everything through. When a cell is replaced by another block on the server, the
 * gate counts as broken.
 */
public class GatePartBlock extends Block {

    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;
    /** Column / row of this cell within the gate. */
    public static final IntegerProperty COL = IntegerProperty.m_61631_("col", 0, 2);
    /**
     * COL and ROW each run from 0 to 2, so a gate is at most three cells wide and three high.
     */
    public static final IntegerProperty ROW = IntegerProperty.m_61631_("row", 0, 2);
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;

    public GatePartBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state is a closed cell at column 1, row 0 on the X axis; any other cell
        // position has to be set on the state explicitly.
        m_49959_(f_49792_.m_61090_().m_61124_(OPEN, false).m_61124_(COL, 1).m_61124_(ROW, 0).m_61124_(AXIS, Direction.Axis.X));
    }

    /**
     * Every property set on the default state must be registered here, because a state cannot
     * carry an unregistered property.
     */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(OPEN, COL, ROW, AXIS); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The outline stays a full cell whether open or closed, so the gate can always be
        // targeted; only the collision shape follows OPEN.
        return Shapes.m_83144_();
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.m_61143_(OPEN) ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    /** An open gate can be pathed through; a closed gate acts as a wall. */
    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return state.m_61143_(OPEN); // open gate is passable, closed blocks path
    }

    /** Any part replaced by a different block counts as a breach. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The same-block check means flipping OPEN is not a breach; only replacement by a
        // different block counts, and only on the server, so it is reported once.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_) {
            // Replaced by another block on the server ⇒ breach the area.
            KingdomDefenses.gateBroken(pos);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client just reports success; the toggle itself happens on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Only the main-hand pass toggles, so a click that is also offered to the off hand does
        // not toggle the gate back.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
            KingdomDefenses.toggleGate(sp, pos);
        }
        // The off-hand pass also ends here, so the click is handled without a second toggle.
        return InteractionResult.CONSUME;
    }
}

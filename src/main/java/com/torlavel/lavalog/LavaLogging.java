package com.torlavel.lavalog;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Shared lavalogged helper logic used by stair and slab mixins.
 */
public final class LavaLogging {

    private LavaLogging() {
    }

    /**
     * Each constant's name string is what m_7912_ returns, so renaming "false" or "true" changes
     * the value names of the LAVALOGGED property.
     */
    public enum Lava implements StringRepresentable {
        FALSE("false"), TRUE("true");

        private final String name;

        Lava(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    /**
     * One property instance is shared by the stair and slab mixins. Both add it to their state
     * definitions, so isLava works the same for either block.
     */
    public static final EnumProperty<Lava> LAVALOGGED = EnumProperty.m_61587_("lavalogged", Lava.class);

    public static boolean isLava(BlockState state) {
        // Guarded by m_61138_, so any state without LAVALOGGED counts as not lavalogged rather
        // than failing the lookup.
        return state.m_61138_(LAVALOGGED) && state.m_61143_(LAVALOGGED) == Lava.TRUE;
    }

    private static boolean isWater(BlockState state) {
        return state.m_61138_(BlockStateProperties.f_61362_) && state.m_61143_(BlockStateProperties.f_61362_);
    }

    /**
     * Shared can-place decision used by both the stair and slab {@code m_6044_} hooks.
     * Full blocks and blocks without the lavalogged property reject; lava needs a block holding
     * neither water nor lava, water needs a block not holding lava.
     */
    public static boolean canPlace(BlockState state, Fluid fluid, boolean isFull) {
        if (isFull || !state.m_61138_(LAVALOGGED)) {
            return false;
        }
        // Lava needs an empty block. Water is refused only by lava, so the two flags are never
        // both set through this path.
        if (fluid == Fluids.f_76195_) {
            return !isWater(state) && !isLava(state);
        }
        // This accepts water even when the block already holds water. place then returns false for
        // that case at its water branch.
        if (fluid == Fluids.f_76193_) {
            return !isLava(state);
        }
        // Any fluid other than lava or water is rejected.
        return false;
    }

    /**
     * Shared placeLiquid body used by both the stair and slab {@code m_7361_} hooks.
     * Returns whether the block accepted the fluid.
     */
    public static boolean place(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluidState, boolean isFull) {
        // Reuses canPlace so placement and the can-place hook agree on full blocks, missing
        // property and the water/lava exclusion.
        if (!canPlace(state, fluidState.m_76152_(), isFull)) {
            return false;
        }

        if (fluidState.m_76152_() == Fluids.f_76195_) {
            // The state change and tick happen only when m_5776_ is false. True is returned on
            // both sides.
            if (!level.m_5776_()) {
                level.m_7731_(pos, state.m_61124_(LAVALOGGED, Lava.TRUE), 3);
                level.m_186469_(pos, Fluids.f_76195_, Fluids.f_76195_.m_6718_(level));
            }
            return true;
        }

        // The !isWater test is what makes an already waterlogged block return false here.
        if (fluidState.m_76152_() == Fluids.f_76193_ && !isWater(state)) {
            if (!level.m_5776_()) {
                level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61362_, true), 3);
                level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
            }
            return true;
        }

        return false;
    }

    /**
     * Remove the contained liquid, destroying the block if it can no longer survive.
     *
     * <p>Vanilla signature: {@code ItemStack m_142598_(LevelAccessor, BlockPos, BlockState)}.
     *
     * @param level    the level
     * @param pos      the block position
     * @param state    the current block state
     * @return an ItemStack for the removed fluid, or {@link ItemStack#f_41583_} if none
     */
    public static ItemStack pickup(LevelAccessor level, BlockPos pos, BlockState state) {
        // Lava is checked first, so it wins if both flags were ever set.
        if (isLava(state)) {
            level.m_7731_(pos, state.m_61124_(LAVALOGGED, Lava.FALSE), 3);
            if (!state.m_60710_(level, pos)) {
                level.m_46961_(pos, true);
            }
            return new ItemStack(Items.f_42448_);
        }
        if (isWater(state)) {
            level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61362_, false), 3);
            if (!state.m_60710_(level, pos)) {
                level.m_46961_(pos, true);
            }
            return new ItemStack(Items.f_42447_);
        }
        // If there is neither liquid, nothing changes and the empty stack is returned.
        return ItemStack.f_41583_;
    }

    /**
     * Returns the bucket fill sound for the contained liquid: the lava sound when lavalogged,
     * otherwise the water sound.
     */
    public static Optional<SoundEvent> pickupSound(BlockState state) {
        // Never empty. Any non-lava state, including one with no liquid, gets the water fill
        // sound.
        return Optional.of(isLava(state) ? SoundEvents.f_11783_ : SoundEvents.f_11781_);
    }

    /**
     * Returns a lava fluid state for lavalogged blocks, or null so the block's own fluid state is kept.
     */
    public static FluidState fluid(BlockState state) {
        // Callers treat null as "leave the vanilla result alone".
        return isLava(state) ? Fluids.f_76195_.m_76068_(false) : null;
    }

    /**
     * Shared onPlace handler for stair/slab {@code m_5573_} placement hooks.
     */
    public static BlockState onPlacement(BlockState state, BlockGetter level, BlockPos pos, boolean isFull) {
        // A null state from vanilla placement passes through unchanged. The stair hook relies on
        // this because it does no null check of its own.
        if (state == null || !state.m_61138_(LAVALOGGED)) {
            return state;
        }
        // Water takes priority. A waterlogged or full result never picks up lava from the spot.
        if (!isFull && !isWater(state) && level.m_6425_(pos).m_76152_() == Fluids.f_76195_) {
            return state.m_61124_(LAVALOGGED, Lava.TRUE);
        }
        // Clears lava when the result is full, for example a slab becoming DOUBLE. This matches
        // canPlace refusing full blocks.
        if (isLava(state) && isFull) {
            return state.m_61124_(LAVALOGGED, Lava.FALSE);
        }
        return state;
    }

    /**
     * Shared m_7417_ (updateShape) handler: a neighbour with water or no fluid puts the lava out,
     * otherwise a lava tick is scheduled.
     */
    public static BlockState onUpdate(BlockState current, BlockState neighbor, LevelAccessor level, BlockPos pos) {
        // Non-lava states, waterlogged ones included, are returned unchanged.
        if (!isLava(current)) {
            return current;
        }
        // A water or f_76192_ neighbour clears the lava flag and fires level event 1501 at this
        // position.
        if (neighbor.m_60819_().m_76152_() == Fluids.f_76193_ || neighbor.m_60819_().m_76152_() == Fluids.f_76192_) {
            level.m_46796_(1501, pos, 0);
            return current.m_61124_(LAVALOGGED, Lava.FALSE);
        }
        // Any other neighbour update reschedules a lava tick, so a tick is queued on every update
        // while lavalogged.
        level.m_186469_(pos, Fluids.f_76195_, Fluids.f_76195_.m_6718_(level));
        return current;
    }

    /**
     * Returns the effective light emission for a block, treating lavalogged blocks as light level 15.
     */
    public static int light(BlockState state, int defaultLight) {
        // Uses max so the light is never lowered. For example, a default of 0 becomes 15, and a
        // default of 15 stays 15.
        return isLava(state) ? Math.max(defaultLight, 15) : defaultLight;
    }
}

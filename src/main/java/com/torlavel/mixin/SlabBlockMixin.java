/*
 * Adds LAVALOGGED to slab blocks and routes their fluid handling through LavaLogging, counting a
 * double slab as full. Injections extend the state definition, default the property to FALSE and
 * rewrite the results of the fluid, placement, update, can-place and place-liquid methods. The
 * overrides hand pickup, sound and light straight to LavaLogging.
 */
package com.torlavel.mixin;

import com.torlavel.lavalog.LavaLogging;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SlabBlock.class, remap = false)
public abstract class SlabBlockMixin extends Block implements SimpleWaterloggedBlock {
    protected SlabBlockMixin(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Full only when the type property exists and is DOUBLE; checking presence first makes states
     * without the property read as not full.
     */
    private static boolean ws$full(BlockState state) {
        return state.m_61138_(SlabBlock.f_56353_) && state.m_61143_(SlabBlock.f_56353_) == SlabType.DOUBLE;
    }

    /**
     * Without LAVALOGGED in the definition, canPlace rejects every fluid and isLava is always
     * false.
     */
    @Inject(method = "m_7926_", at = @At("TAIL"))
    private void ws$addLava(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        builder.m_61104_(LavaLogging.LAVALOGGED);
    }

    /**
     * Runs after every constructor so slabs start with Lava.FALSE; guarded in case the property is
     * absent.
     */
    @Inject(method = "<init>*", at = @At("RETURN"))
    private void ws$defaultNoLava(CallbackInfo ci) {
        var state = m_49966_();
        if (state.m_61138_(LavaLogging.LAVALOGGED)) {
            m_49959_(state.m_61124_(LavaLogging.LAVALOGGED, LavaLogging.Lava.FALSE));
        }
    }

    /**
     * A non-null result means the state is lavalogged and replaces the return value; null lets the
     * original answer, so water and empty slabs keep their own fluid.
     */
    @Inject(method = "m_5888_", at = @At("HEAD"), cancellable = true)
    private void ws$fluid(BlockState blockState, CallbackInfoReturnable<FluidState> callbackInfoReturnable) {
        var fluidState = LavaLogging.fluid(blockState);
        if (fluidState != null) {
            callbackInfoReturnable.setReturnValue(fluidState);
        }
    }

    /**
     * Example: a half slab without water placed where the level holds lava becomes Lava.TRUE, and
     * a lavalogged state turned DOUBLE becomes FALSE. Null results pass through.
     */
    @Inject(method = "m_5573_", at = @At("RETURN"), cancellable = true)
    private void ws$place(BlockPlaceContext placeContext, CallbackInfoReturnable<BlockState> callbackInfoReturnable) {
        var original = callbackInfoReturnable.getReturnValue();
        if (original != null) {
            callbackInfoReturnable.setReturnValue(LavaLogging.onPlacement(original, placeContext.m_43725_(), placeContext.m_8083_(), ws$full(original)));
        }
    }

    /**
     * A lavalogged result is put out with event 1501 when the neighbour's fluid is water or
     * f_76192_; otherwise a lava tick is scheduled.
     */
    @Inject(method = "m_7417_", at = @At("RETURN"), cancellable = true)
    private void ws$update(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos, CallbackInfoReturnable<BlockState> callbackInfoReturnable) {
        callbackInfoReturnable.setReturnValue(LavaLogging.onUpdate(callbackInfoReturnable.getReturnValue(), neighbor, level, pos));
    }

    /**
     * Always sets a value, so the original never runs.
     */
    @Inject(method = "m_6044_", at = @At("HEAD"), cancellable = true)
    private void ws$canPlace(BlockGetter blockGetter, BlockPos pos, BlockState state, Fluid fluid, CallbackInfoReturnable<Boolean> callbackInfoReturnable) {
        callbackInfoReturnable.setReturnValue(LavaLogging.canPlace(state, fluid, ws$full(state)));
    }

    /**
     * Writes happen only when level.m_5776_() is false, but an accepted fluid returns true either
     * way.
     */
    @Inject(method = "m_7361_", at = @At("HEAD"), cancellable = true)
    private void ws$placeLiquid(LevelAccessor levelAccessor, BlockPos pos, BlockState state, FluidState fluidState, CallbackInfoReturnable<Boolean> callbackInfoReturnable) {
        callbackInfoReturnable.setReturnValue(LavaLogging.place(levelAccessor, pos, state, fluidState, ws$full(state)));
    }

    @Override
    public ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state) {
        return LavaLogging.pickup(level, pos, state);
    }

    @Override
    public Optional<SoundEvent> getPickupSound(BlockState state) {
        return LavaLogging.pickupSound(state);
    }

    /**
     * Lavalogged slabs emit at least 15.
     */
    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return LavaLogging.light(state, state.m_60791_());
    }
}

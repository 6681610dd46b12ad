/*
 * Gives stair blocks LavaLogging's lava handling, always passing isFull as false, so a stair is
 * never treated as full. Injections extend the state definition, default the property to FALSE and
 * rewrite the fluid, placement and update results. Can-place, place-liquid, pickup, sound and
 * light are overrides delegating to LavaLogging.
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
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StairBlock.class, remap = false)
public abstract class StairBlockMixin extends Block implements SimpleWaterloggedBlock {
    protected StairBlockMixin(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Appended so every stair state carries LAVALOGGED; canPlace rejects any state without it.
     */
    @Inject(method = "m_7926_", at = @At("TAIL"))
    private void ws$addLava(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        builder.m_61104_(LavaLogging.LAVALOGGED);
    }

    /**
     * Pins the default state to Lava.FALSE after every constructor; skipped if the property is
     * missing.
     */
    @Inject(method = "<init>*", at = @At("RETURN"))
    private void ws$defaultNoLava(CallbackInfo ci) {
        var state = m_49966_();
        if (state.m_61138_(LavaLogging.LAVALOGGED)) {
            m_49959_(state.m_61124_(LavaLogging.LAVALOGGED, LavaLogging.Lava.FALSE));
        }
    }

    /**
     * Only a lavalogged state overrides the result; otherwise the original fluid stands.
     */
    @Inject(method = "m_5888_", at = @At("HEAD"), cancellable = true)
    private void ws$fluid(BlockState blockState, CallbackInfoReturnable<FluidState> callbackInfoReturnable) {
        var fluidState = LavaLogging.fluid(blockState);
        if (fluidState != null) {
            callbackInfoReturnable.setReturnValue(fluidState);
        }
    }

    /**
     * onPlacement returns null unchanged. With isFull false, lava is never cleared here, only set
     * when the state holds no water and the level's fluid there is lava.
     */
    @Inject(method = "m_5573_", at = @At("RETURN"), cancellable = true)
    private void ws$place(BlockPlaceContext placeContext, CallbackInfoReturnable<BlockState> callbackInfoReturnable) {
        callbackInfoReturnable.setReturnValue(LavaLogging.onPlacement(callbackInfoReturnable.getReturnValue(), placeContext.m_43725_(), placeContext.m_8083_(), false));
    }

    /**
     * Water or f_76192_ next door turns a lavalogged stair back to FALSE with event 1501; any
     * other neighbour schedules another lava tick.
     */
    @Inject(method = "m_7417_", at = @At("RETURN"), cancellable = true)
    private void ws$update(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos, CallbackInfoReturnable<BlockState> callbackInfoReturnable) {
        callbackInfoReturnable.setReturnValue(LavaLogging.onUpdate(callbackInfoReturnable.getReturnValue(), neighbor, level, pos));
    }

    @Override
    public boolean m_6044_(BlockGetter blockGetter, BlockPos pos, BlockState state, Fluid fluid) {
        // Lava goes only into a stair holding neither liquid; water only into one without lava.
        return LavaLogging.canPlace(state, fluid, false);
    }

    @Override
    public boolean m_7361_(LevelAccessor levelAccessor, BlockPos pos, BlockState state, FluidState fluidState) {
        // Returns true once accepted, even when m_5776_() is true and nothing is written.
        return LavaLogging.place(levelAccessor, pos, state, fluidState, false);
    }

    /**
     * Clears lava before water; returns f_41583_ when neither is held.
     */
    @Override
    public ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state) {
        return LavaLogging.pickup(level, pos, state);
    }

    /**
     * Present for every state, even one holding no liquid.
     */
    @Override
    public Optional<SoundEvent> getPickupSound(BlockState state) {
        return LavaLogging.pickupSound(state);
    }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return LavaLogging.light(state, state.m_60791_());
    }
}

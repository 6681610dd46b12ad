/*
 * Defines a shallow food block that can be used PORTIONS times, tracking eaten portions in the
 * BITES state property. Each server-side use adds the CraftConfig food and heal amounts, applies
 * each configured feast effect and plays a sound. It then either advances BITES or, on the last
 * portion, removes the block. The block needs support below and becomes the default state of
 * Blocks.f_50016_ when that support fails.
 */
package com.torlavel.craft;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A grace feast with six portions. Each use feeds and heals the player by
 * the configured amounts and applies the configured feast effects.
 */
public class GraceFeastBlock extends Block {

    public static final int PORTIONS = 6;
    /**
     * BITES runs from 0 to 5 and counts portions already eaten; a fresh block starts at 0.
     */
    public static final IntegerProperty BITES = IntegerProperty.m_61631_("bites", 0, PORTIONS - 1);

    /**
     * Covers 14 by 14 pixels of the footprint and is 4 pixels high, inset one pixel on each side.
     */
    private static final VoxelShape SHAPE = m_49796_(1.0, 0.0, 1.0, 15.0, 4.0, 15.0);

    public GraceFeastBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(BITES, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(BITES);
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) {
        // Placement and survival depend only on whether the state directly below passes
        // m_280296_().
        return l.m_8055_(p.m_7495_()).m_280296_();
    }

    @Override
    public BlockState m_7417_(BlockState s, Direction d, BlockState n,
                              LevelAccessor l, BlockPos p, BlockPos np) {
        // Only a change from below triggers the survival check; changes from other neighbors go to
        // the superclass.
        if (d == Direction.DOWN && !s.m_60710_(l, p)) return Blocks.f_50016_.m_49966_();
        return super.m_7417_(s, d, n, l, p, np);
    }

    @Override
    public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) {
        return false;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player p,
                                     InteractionHand hand, BlockHitResult hit) {
        // Use passes without eating a portion when m_36391_(false) is false and m_21223_ is at
        // least m_21233_.
        if (!p.m_36391_(false) && p.m_21223_() >= p.m_21233_()) return InteractionResult.PASS;
        // The client returns SUCCESS without applying anything; food, healing, effects and the
        // bite change happen only on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        p.m_36324_().m_38707_(CraftConfig.feastNutrition(), CraftConfig.feastSaturation());
        p.m_5634_(CraftConfig.feastHeal());
        for (CraftConfig.FoodEffect fe : CraftConfig.feastEffects()) {
            // Each effect is looked up by id in the registry on every use; an id that resolves to
            // null is skipped, and seconds become ticks through the * 20.
            MobEffect eff = BuiltInRegistries.f_256974_.m_7745_(fe.effect());
            if (eff != null) p.m_7292_(new MobEffectInstance(eff, fe.seconds() * 20, fe.amplifier(), false, true, true));
        }
        level.m_5594_(null, pos, SoundEvents.f_11912_,
                SoundSource.PLAYERS, 1.0f, 1.0f);
        int bites = state.m_61143_(BITES);
        // This gives six uses in all: bites 0 through 4 advance to the next value, and the use at
        // bites 5 gives 6 >= PORTIONS and removes the block.
        if (bites + 1 >= PORTIONS) {
            level.m_7471_(pos, false);
        } else {
            level.m_7731_(pos, state.m_61124_(BITES, bites + 1), 3);
        }
        // The server returns CONSUME both for an advancing portion and for the final one.
        return InteractionResult.CONSUME;
    }
}

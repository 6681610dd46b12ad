package com.torlavel.horde.conquest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A planted Conquest standard: a thin, passable pole whose {@link StandardBannerBlockEntity} holds the
 * banner type, level and design, and draws the flag.
 */
public class StandardBannerBlock extends BaseEntityBlock
{
    /** 16-way flag facing, packed from the placer's yaw (same scheme as the vanilla banner). */
    public static final IntegerProperty ROTATION = BlockStateProperties.f_61390_;

    /** A thin pole, 4x16x4 block pixels. */
    private static final VoxelShape SHAPE = Block.m_49796_(6, 0, 6, 10, 16, 10);

    public StandardBannerBlock(BlockBehaviour.Properties props)
    {
        super(props);
        // New standards start facing rotation 0 until placement sets the facing.
        m_49959_(f_49792_.m_61090_().m_61124_(ROTATION, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(ROTATION);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx)
    {
        // The outline is the thin pole. Collision below is empty.
        return SHAPE;
    }

    /** A flag pole is passable — mobs and the player walk through it. */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx)
    {
        return Shapes.m_83040_();
    }

    /** The block entity renderer draws the standard. */
    @Override
    public RenderShape m_7514_(BlockState state)
    {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /**
     * Once the standard's level reaches 13, particles matching its banner now and then (one roll in
     * three) rise around the pole.
     */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random)
    {
        // Needs a standard block entity and a level of at least 13. After that, only one call in
        // three spawns a particle.
        if (!(level.m_7702_(pos) instanceof StandardBannerBlockEntity be) || be.level < 13 || random.m_188503_(3) != 0)
            return;
        // Any banner not listed falls back to the default particle.
        ParticleOptions fx = switch (be.bannerType())
        {
            case CRUSADER, HERALD -> ParticleTypes.f_175828_;
            case MAGE             -> ParticleTypes.f_123809_;
            case ALCHEMIST        -> ParticleTypes.f_123748_;
            case RAIDER, WARRIOR  -> ParticleTypes.f_175834_;
            default               -> ParticleTypes.f_123810_;
        };
        // The angle is uniform around the pole. The radius is 0.6 to 1.2 from the centre.
        double a = random.m_188500_() * Math.PI * 2.0;
        double r = 0.6 + random.m_188500_() * 0.6;                       // hugging the pole
        // Height is 0.8 to 2.8 above the base, covering both blocks of the standard. Each particle
        // drifts upward at 0.02.
        level.m_7106_(fx, pos.m_123341_() + 0.5 + Math.cos(a) * r, pos.m_123342_() + 0.8 + random.m_188500_() * 2.0,
                pos.m_123343_() + 0.5 + Math.sin(a) * r, 0, 0.02, 0);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state)
    {
        return new StandardBannerBlockEntity(pos, state);
    }
}

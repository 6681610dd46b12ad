/*
 * Invisible block that gives the shrine a solid volume and forwards right-clicks to the shrine
 * block. A boolean ring state chooses between a shape 12/16 tall and a full cube. The block never
 * renders and adds no shade or skylight blocking. Interaction depends on
 * SeraphShrineBlock.findShrine locating the shrine from the clicked position.
 */
package com.torlavel.shrine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision invisible autour du Sanctuaire. Les blocs marqués {@code ring}
 * sont plus bas (12/16) que les blocs pleins.
 */
public class ShrineColliderBlock extends Block
{
    public static final BooleanProperty RING =
        BooleanProperty.m_61465_("ring");

    public ShrineColliderBlock(BlockBehaviour.Properties p)
    {
        super(p);
        // The default state has ring false, so a plain placement gets the full cube.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(RING, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b)
    {
        b.m_61104_(RING);
    }

    @Override
    public RenderShape m_7514_(BlockState s)
    {
        return RenderShape.INVISIBLE;
    }

    /**
     * BASE stops at 12 of 16 pixels, leaving the top quarter open for ring blocks.
     */
    private static final VoxelShape BASE =
        Block.m_49796_(0, 0, 0, 16, 12, 16);
    private static final VoxelShape FULL =
        Block.m_49796_(0, 0, 0, 16, 16, 16);

    // Mêmes formes pour la sélection et la collision
    @Override public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c)
    { return s.m_61143_(RING) ? BASE : FULL; }
    @Override public VoxelShape m_5939_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c)
    { return s.m_61143_(RING) ? BASE : FULL; }

    /** Laisse passer la lumière du ciel. */
    @Override
    public boolean m_7420_(BlockState s, BlockGetter g, BlockPos p)
    {
        return true;
    }

    /** Aucun assombrissement d'ombre. */
    @Override
    public float m_7749_(BlockState s, BlockGetter g, BlockPos p)
    {
        return 1.0F;
    }

    /**
     * Clic droit dans le volume → relayé au bloc du Sanctuaire trouvé.
     */
    @Override
    public InteractionResult m_6227_(BlockState s, Level level, BlockPos pos, Player player,
        InteractionHand hand, BlockHitResult hit)
    {
        // When findShrine returns null, no shrine was found, and PASS leaves the click to other
        // handlers.
        BlockPos shrine = SeraphShrineBlock.findShrine(level, pos);
        if (shrine == null) return InteractionResult.PASS;
        // When f_46443_ is set, the method reports SUCCESS and stops, so only the other branch
        // calls the shrine's own use handler.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // The hit result is moved through m_82430_ to the shrine position, so the shrine's state
        // receives a hit naming its own block rather than the collider's.
        return level.m_8055_(shrine).m_60664_(level, player, hand, hit.m_82430_(shrine));
    }

}

package com.torlavel.shrine;

import com.torlavel.registry.ModBlockEntities;
import com.torlavel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * Le Sanctuaire séraphin : une statue plus grande qu'un bloc, dessinée par son
 * {@link SeraphShrineBlockEntity}, entourée de blocs de collision invisibles
 * ({@link ShrineColliderBlock}) qui relaient le clic. Clic droit : menu du Sanctuaire.
 */
public class SeraphShrineBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /** Colliders autour du Sanctuaire : l'anneau bas (3×3 au sol) puis deux blocs pleins au-dessus. */
    private static final int[][] RING = {{-1, 0, -1}, {0, 0, -1}, {1, 0, -1}, {-1, 0, 0}, {1, 0, 0},
            {-1, 0, 1}, {0, 0, 1}, {1, 0, 1}};
    private static final int[][] BODY = {{0, 1, 0}, {0, 2, 0}};

    public SeraphShrineBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces the player who places it.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SeraphShrineBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Production and corruption run on the server only.
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.SERAPH_SHRINE.get(),
                (lvl, pos, st, be) -> SeraphShrineBlockEntity.serverTick(lvl, pos, st, be));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof SeraphShrineBlockEntity be) {
            // The client menu reads the position back from the buffer (no trailing byte: full shrine).
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, p) -> new SeraphShrineMenu(id, inv, be),
                    Component.m_237115_(m_7705_())), buf -> buf.m_130064_(pos));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.f_46443_) placeColliders(level, pos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Leaving the shrine (not a mere facing change) takes its colliders with it.
        if (!state.m_60713_(newState.m_60734_())) {
            for (int[] o : RING) clearCollider(level, pos.m_7918_(o[0], o[1], o[2]));
            for (int[] o : BODY) clearCollider(level, pos.m_7918_(o[0], o[1], o[2]));
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    private static void clearCollider(Level level, BlockPos p) {
        if (level.m_8055_(p).m_60734_() instanceof ShrineColliderBlock)
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Pose les colliders autour du Sanctuaire en {@code pos}, seulement sur de l'air ou un bloc
     * remplaçable : l'anneau bas ({@code ring}) et le corps plein au-dessus.
     */
    public static void placeColliders(LevelAccessor level, BlockPos pos) {
        BlockState ring = ModBlocks.SHRINE_COLLIDER.get().m_49966_().m_61124_(ShrineColliderBlock.RING, true);
        BlockState full = ModBlocks.SHRINE_COLLIDER.get().m_49966_().m_61124_(ShrineColliderBlock.RING, false);
        for (int[] o : RING) putCollider(level, pos.m_7918_(o[0], o[1], o[2]), ring);
        for (int[] o : BODY) putCollider(level, pos.m_7918_(o[0], o[1], o[2]), full);
    }

    private static void putCollider(LevelAccessor level, BlockPos p, BlockState st) {
        BlockState cur = level.m_8055_(p);
        if (cur.m_60795_() || cur.m_247087_()) level.m_7731_(p, st, 3);
    }

    /**
     * Sanctuaire dont {@code pos} est un collider (ou le bloc lui-même), ou null : cherché dans le
     * 3×3 autour et jusqu'à deux blocs plus bas.
     */
    public static BlockPos findShrine(Level level, BlockPos pos) {
        for (int dy = 0; dy >= -2; dy--)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = pos.m_7918_(dx, dy, dz);
                    if (level.m_8055_(p).m_60734_() instanceof SeraphShrineBlock) return p;
                }
        return null;
    }
}

package com.torlavel.altar;

import com.torlavel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Corps du monolithe runique : les deux blocs empilés (y+1 et y+2) au-dessus de l'autel.
 * Invisibles, ils n'apportent qu'une collision et un délégué vers l'autel du bas.
 *
 * <ul>
 *   <li>{@link #m_5940_} : collision au-dessus de l'autel</li>
 *   <li>{@link #m_6227_} : le clic-droit est redirigé vers l'autel du bas</li>
 *   <li>{@link #m_5707_} : casser un étage casse l'autel du bas</li>
 *   <li>{@link #m_7417_} : un étage non supporté disparaît</li>
 * </ul>
 */
public class MonolithPartBlock extends Block {

    /** Étage au-dessus de l'autel : occupe les cases y+1 et y+2 (dy). */
    public enum Part implements StringRepresentable {
        /**
         * MIDDLE sits one block above the altar and TOP two; baseOf subtracts dy, so a TOP part at
         * y=65 points back to an altar at y=63.
         */
        MIDDLE("middle", 1),
        TOP("top", 2);

        private final String name;
        public final int dy;

        Part(String name, int dy) { this.name = name; this.dy = dy; }

        @Override
        public String m_7912_() { return name; }
    }

    /**
     * PART and FACING must both be declared in m_7926_, otherwise setting them on the default
     * state in the constructor fails.
     */
    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);
    /** Même facing que la base (jamais UP/DOWN). */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    public MonolithPartBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(PART, Part.MIDDLE)
                .m_61124_(FACING, Direction.SOUTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(PART, FACING);
    }

    /** Invisible : aucun rendu propre à l'étage. */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /** Collision = {@link MonolithParts#shape}. */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // dy is 1 or 2 here, so parts only use shape indices 1 and 2, never 0.
        return MonolithParts.shape(state.m_61143_(PART).dy, state.m_61143_(FACING));
    }

    /** Clic-droit sur un étage = clic sur l'autel du bas. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        BlockPos base = MonolithParts.baseOf(state, pos);
        BlockState bs = level.m_8055_(base);
        if (bs.m_60734_() instanceof AltarBlock altar) {
            // Clic dans le vide : le résultat est transmis tel quel ; sinon on vise l'autel du bas.
            BlockHitResult redirected = hit.m_6662_() == HitResult.Type.MISS ? hit
                    : new BlockHitResult(hit.m_82450_(), hit.m_82434_(), base, hit.m_82436_());
            return altar.m_6227_(bs, level, base, player, hand, redirected);
        }
        return InteractionResult.PASS;
    }

    /** Casser un étage = casser l'autel entier : le bloc du bas joue ses effets puis s'efface. */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Only the server edits the world here; on the client just the super call runs.
        if (!level.f_46443_) {
            BlockPos base = MonolithParts.baseOf(state, pos);
            BlockState bs = level.m_8055_(base);
            if (bs.m_60734_() instanceof AltarBlock) {
                // Drops happen only for non-creative players able to harvest the altar, using the
                // main-hand item as the tool.
                if (!player.m_7500_() && player.m_36298_(bs)) {
                    Block.m_49881_(bs, level, base, level.m_7702_(base), player, player.m_21205_());
                }
                // 2001 : particules et son de destruction du bloc
                level.m_5898_(player, 2001, base, Block.m_49956_(bs));
                // Flag 35 updates neighbours and clients and suppresses drops (32), so the altar
                // does not drop a second time.
                level.m_7731_(base, Blocks.f_50016_.m_49966_(), 35);
            }
        }
        // Still runs the normal break handling for this part itself.
        super.m_5707_(level, pos, state, player);
    }

    /** Un étage orphelin (autel cassé autrement) se retire de lui-même. */
    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                       LevelAccessor level, BlockPos pos, BlockPos npos) {
        if (dir == Direction.DOWN) {
            // MIDDLE needs the altar directly below, TOP needs a MIDDLE part. Removing the altar
            // therefore removes MIDDLE, and that in turn removes TOP.
            boolean ok = state.m_61143_(PART) == Part.MIDDLE
                    ? neighbor.m_60734_() instanceof AltarBlock
                    : neighbor.m_60713_(this) && neighbor.m_61143_(PART) == Part.MIDDLE;
            if (!ok) return Blocks.f_50016_.m_49966_();
        }
        return state;
    }

    /** Pick-block sur un étage donne l'autel runique. */
    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        // Pick-block gives the altar item, because the part is invisible and has no item.
        return new ItemStack(ModItems.ALTAR_RUNIC_ITEM.get());
    }
}

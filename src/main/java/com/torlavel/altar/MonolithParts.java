package com.torlavel.altar;

import com.torlavel.TorlaVelMod;
import com.torlavel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Logique des blocs corps du monolithe runique : forme de collision, pose/dépose des
 * étages au-dessus de l'autel (idempotente tant que tout est en place).
 */
public final class MonolithParts {
    private MonolithParts() {}

    /** Collision d'un étage, par index (borné à 0..2) et selon l'axe du facing. */
    private static final VoxelShape[] NS = {
            Block.m_49796_(2, 0, 4, 14, 16, 12),
            Block.m_49796_(3, 0, 5, 13, 16, 11),
            Block.m_49796_(4, 0, 5, 12, 16, 11)
    };
    private static final VoxelShape[] EW = {
            Block.m_49796_(4, 0, 2, 12, 16, 14),
            Block.m_49796_(5, 0, 3, 11, 16, 13),
            Block.m_49796_(5, 0, 4, 11, 16, 12)
    };

    public static VoxelShape shape(int part, Direction facing) {
        // Clamps the index, e.g. 5 becomes 2 and -1 becomes 0.
        int i = Math.max(0, Math.min(2, part));
        return facing.m_122434_() == Direction.Axis.X ? EW[i] : NS[i];
    }

    /**
     * Vrai si les deux cases au-dessus de {@code base} sont sous la hauteur maximale du
     * monde et remplaçables.
     */
    public static boolean roomAbove(LevelReader level, BlockPos base) {
        for (int dy = 1; dy <= 2; dy++) {
            BlockPos p = base.m_6630_(dy);
            // The maximum build height is exclusive, so a block cannot be placed at that y.
            if (p.m_123342_() >= level.m_151558_()) return false;
            if (!level.m_8055_(p).m_247087_()) return false;
        }
        return true;
    }

    /** Base de l'autel pour une case donnée : l'autel lui-même, ou l'étage du monolithe. */
    public static BlockPos baseOf(BlockState state, BlockPos pos) {
        if (state.m_60734_() instanceof MonolithPartBlock) {
            // This is the reverse of base.m_6630_(dy) in ensure.
            return pos.m_6625_(state.m_61143_(MonolithPartBlock.PART).dy);
        }
        return pos;
    }

    /** Vrai pour l'autel ou l'un de ses étages. */
    public static boolean isMonolith(BlockState state) {
        return state.m_60734_() instanceof AltarBlock || state.m_60734_() instanceof MonolithPartBlock;
    }

    /**
     * Place l'autel runique en {@code pos} avec l'orientation {@code facing} si elle est
     * horizontale, puis installe ses deux étages. Les cases des étages ne sont touchées que
     * si elles sont libres ou déjà des étages.
     */
    public static void place(LevelAccessor level, BlockPos pos, Direction facing, int flags) {
        BlockState st = ModBlocks.ALTAR_RUNIC.get().m_49966_();
        // A null or vertical facing keeps the altar's default facing.
        if (facing != null && facing.m_122434_().m_122479_()) st = st.m_61124_(AltarBlock.FACING, facing);
        level.m_7731_(pos, st, flags);
        ensure(level, pos, st, flags);
    }

    /** Version avec les flags par défaut (3). */
    public static void ensure(LevelAccessor level, BlockPos base, BlockState baseState) {
        ensure(level, base, baseState, 3);
    }

    /**
     * Garantit les deux étages. Idempotent : ne touche rien si tout est déjà en place avec
     * la bonne orientation. @return vrai si les étages sont installés, faux si la base n'est
     * pas un autel ou si une case est occupée par autre chose (arrêt à cette case).
     */
    public static boolean ensure(LevelAccessor level, BlockPos base, BlockState baseState, int flags) {
        if (!(baseState.m_60734_() instanceof AltarBlock)) return false;
        // An altar state without FACING falls back to SOUTH, the same default the parts use.
        Direction f = baseState.m_61138_(AltarBlock.FACING)
                ? baseState.m_61143_(AltarBlock.FACING) : Direction.SOUTH;
        boolean all = true;
        for (MonolithPartBlock.Part part : MonolithPartBlock.Part.values()) {
            BlockPos p = base.m_6630_(part.dy);
            BlockState want = ModBlocks.MONOLITH_PART.get().m_49966_()
                    .m_61124_(MonolithPartBlock.PART, part)
                    .m_61124_(MonolithPartBlock.FACING, f);
            BlockState cur = level.m_8055_(p);
            // Block states are shared instances, so identity equality is enough. A part already in
            // its wanted state is skipped, which keeps repeated calls free of writes.
            if (cur == want) continue;
            // Existing parts are overwritten, for example to re-orient them. Other blocks are
            // replaced only if they are replaceable.
            if (cur.m_60734_() instanceof MonolithPartBlock || cur.m_247087_()) {
                level.m_7731_(p, want, flags);
            } else {
                all = false; // occupé par autre chose : ne pas écraser
                // If TOP is blocked, MIDDLE has already been written and stays in place.
                return all;
            }
        }
        return all;
    }

    /** Retire les étages (de haut en bas). */
    public static void removeParts(LevelAccessor level, BlockPos base) {
        // TOP goes first so that no TOP part is left standing over an empty MIDDLE slot.
        for (int dy = 2; dy >= 1; dy--) {
            BlockPos p = base.m_6630_(dy);
            if (level.m_8055_(p).m_60734_() instanceof MonolithPartBlock) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 35);
            }
        }
    }

    /** Log commun quand une zone ne dégage pas deux cases libres au-dessus de l'autel. */
    static void logBlocked(BlockPos base) {
        TorlaVelMod.LOGGER.info(
                "[Monolith] Pas assez de place au-dessus de l'autel {} : rendu sans collision en hauteur.", base);
    }
}

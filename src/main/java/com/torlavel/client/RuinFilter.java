package com.torlavel.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Seeded state for rendering a structure in a ruined form: per-position
 *  height limits and block substitutions. */
final class RuinFilter {

    /**
     * These are shared across all callers. end clears only active, so cut, seed and idx keep their
     * last values.
     */
    static boolean active;
    static float cut;
    static long seed;
    static int idx;

    private RuinFilter() {
    }

    static void begin(BlockPos pos, float cutHeight) {
        active = true;
        // Seeding from the position gives the same ruin for the same position on every render.
        seed = pos.m_121878_();
        // Resetting idx makes limit() repeat the same sequence, provided calls come in the same
        // order.
        idx = 0;
        cut = cutHeight * 0.40F;
    }

    static void end() {
        active = false;
    }

    // Hash of the seed and index mapped to [0, 1].
    static float rnd(int i) {
        long h = seed * 31L + i * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 32;
        // The low 16 bits divided by 65535 make both 0 and 1 reachable.
        return (h & 0xFFFF) / 65535.0F;
    }

    /** Next height limit: the base cut scaled by a seeded factor in [0.7, 1.3]. */
    static float limit() {
        idx++;
        // idx is incremented first, so the first call uses rnd(1). With cutHeight 10, cut is 4 and
        // limits fall in [2.8, 5.2].
        return cut * (0.7F + 0.6F * rnd(idx));
    }

    /** Returns the ruined replacement for a block state, or null if the block is dropped. */
    static BlockState ruined(BlockState st) {
        // Checks run in order and the first match wins. Exact blocks come before tags, so a block
        // that is both listed and tagged takes its listed replacement.
        Block b = st.m_60734_();
        if (b == Blocks.f_50222_ || b == Blocks.f_50223_) {
            return Blocks.f_50224_.m_49966_();
        }
        if (b == Blocks.f_152589_) {
            return Blocks.f_152594_.m_49966_();
        }
        if (b == Blocks.f_50735_) {
            return Blocks.f_50736_.m_49966_();
        }
        if (b == Blocks.f_50197_) {
            return Blocks.f_50713_.m_49966_();
        }
        if (st.m_204336_(BlockTags.f_13090_)) {
            return Blocks.f_50745_.m_49966_();
        }
        if (st.m_204336_(BlockTags.f_13106_)) {
            return Blocks.f_50009_.m_49966_();
        }
        if (b == Blocks.f_50069_ || b == Blocks.f_50470_) {
            return Blocks.f_50652_.m_49966_();
        }
        // Blocks removed entirely.
        if (st.m_204336_(BlockTags.f_13089_)
                || st.m_204336_(BlockTags.f_13028_)
                || b instanceof AbstractGlassBlock
                || b == Blocks.f_50681_
                || b == Blocks.f_50682_
                || b == Blocks.f_50141_
                || b == Blocks.f_50701_) {
            return null;
        }
        return st;
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-cube of a chunk, seen through the level. */
public class LevelChunkSection {
    private final Level level;
    private final int sx;
    private final int sy;
    private final int sz;

    LevelChunkSection(Level level, int sx, int sy, int sz) {
        this.level = level;
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    public boolean m_188008_() {
        return level.sectionEmpty(sx, sy, sz);
    }
}

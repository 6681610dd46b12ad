// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Terrain generation; nothing is generated here, so a level's generator gives the terrain the level
 * holds (its blocks), and one without a level an empty column down to the floor.
 */
public class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();
    private final Level terrain;

    public ChunkGenerator() {
        this(null);
    }

    public ChunkGenerator(Level terrain) {
        this.terrain = terrain;
    }

    public BiomeSource m_62218_() {
        return biomeSource;
    }

    public int m_223235_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return terrain == null ? level.m_141937_() : terrain.m_6924_(type, x, z);
    }

    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        if (terrain == null) return new NoiseColumn(level.m_141937_(), new BlockState[0]);
        BlockState[] column = new BlockState[level.m_141928_()];
        for (int i = 0; i < column.length; i++) column[i] = terrain.m_8055_(new BlockPos(x, level.m_141937_() + i, z));
        return new NoiseColumn(level.m_141937_(), column);
    }

    /** No sea: the floor of the world. */
    public int m_6337_() {
        return -64;
    }
}

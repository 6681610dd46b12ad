// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** The server's chunks: every chunk is a view over the level; nothing is generated. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState structureState = new ChunkGeneratorStructureState();
    private final RandomState randomState = new RandomState();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.generator = new ChunkGenerator(level);
    }

    public LevelChunk m_7131_(int cx, int cz) {
        return level.m_6325_(cx, cz);
    }

    public ChunkGenerator m_8481_() {
        return generator;
    }

    public ChunkGeneratorStructureState m_255415_() {
        return structureState;
    }

    public RandomState m_214994_() {
        return randomState;
    }
}

package com.torlavel.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.altar.AltarBlockEntity;
import com.torlavel.registry.ModBlocks;
import com.torlavel.registry.ModStructures;
import com.torlavel.vestige.VestigeRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.junit.jupiter.api.Test;

public class ArenaStructureTest {

    /** Flat stone ground whose top block is at y 40. */
    public static final ChunkGenerator FLAT = new ChunkGenerator() {
        @Override
        public int m_223235_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
            return 41;
        }

        @Override
        public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
            return new NoiseColumn(40, new BlockState[]{Blocks.f_50069_.m_49966_()});
        }
    };

    @Test
    void arenaFromItsStructureJsonIsPlannedSavedPlacedRecordedAndSwept() {
        var level = TestHost.host().player.m_284548_();
        var type = RegistryAccess.GAME.m_175515_(Registries.f_256938_).m_7745_(new ResourceLocation("torlavel", "arena"));
        assertEquals(ModStructures.ARENA.get(), type);
        Structure arena = (Structure) type.m_213663_().decode(Map.of("arena", "cercle_des_arcanes"));
        ChunkPos chunk = new ChunkPos(2, 2);
        StructureStart planned = arena.m_226596_(RegistryAccess.GAME, FLAT, FLAT.m_62218_(), new RandomState(), null, 0L,
                chunk, 0, level, b -> true);
        assertTrue(planned.m_73603_());

        // The piece goes through its saved form and the registered piece type, as on a reload.
        var ctx = new StructurePieceSerializationContext();
        var piece = ModStructures.ARENA_PIECE.get().m_210055_(ctx, planned.m_73602_().get(0).m_192646_(ctx));
        StructureStart start = new StructureStart(arena, chunk, 0, List.of(piece));
        start.m_226850_(level, level.m_215010_(), FLAT, RandomSource.m_216335_(0L),
                new BoundingBox(32, -64, 32, 47, 319, 47), chunk);

        BlockPos altar = new BlockPos(40, 41, 40);
        assertEquals(Blocks.f_50069_, level.m_8055_(new BlockPos(40, 40, 40)).m_60734_());
        assertEquals(ModBlocks.ALTAR_RUNIC.get(), level.m_8055_(altar).m_60734_());
        assertEquals("cercle_des_arcanes", ((AltarBlockEntity) level.m_7702_(altar)).arenaId());
        TestHost.run("tp 40 41 38");
        assertEquals("cercle_des_arcanes", VestigeRegistry.nearest(TestHost.host().player, 1).id());

        // Leaves inside the plan go, those outside stay.
        level.m_215010_().addStart(start);
        BlockPos inside = new BlockPos(38, 42, 40), outside = new BlockPos(30, 42, 30);
        level.m_7731_(inside, Blocks.f_50050_.m_49966_(), 3);
        level.m_7731_(outside, Blocks.f_50050_.m_49966_(), 3);
        assertEquals(List.of("[chat] [Arènes] Végétation balayée sur 441 chunks autour de toi (arbres et plantes hors plan retirés)."),
                TestHost.run("/ws arena sweep"));
        assertTrue(level.m_8055_(inside).m_60795_());
        assertEquals(Blocks.f_50050_, level.m_8055_(outside).m_60734_());
    }
}

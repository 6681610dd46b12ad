package com.torlavel.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.Test;

/** The ruins' plans are test data (none ships); each is laid as a generated structure would be. */
class ArenaRuinsTest {

    static void ruin(String id, int ox) {
        var level = TestHost.host().player.m_284548_();
        Structure structure = ArenaStructure.CODEC.decode(Map.of("arena", id));
        BuiltInRegistries.byKey(Registries.f_256944_).register(new ResourceLocation("torlavel", id), structure);
        ArenaPiece piece = new ArenaPiece(id, Rotation.NONE, ox, 0, 40, 5, 9, 4, 8, 0);
        StructureStart start = new StructureStart(structure, new ChunkPos(ox >> 4, 0), 0, List.of(piece));
        start.m_226850_(level, level.m_215010_(), ArenaStructureTest.FLAT, RandomSource.m_216335_(0L), piece.m_73547_(), new ChunkPos(ox >> 4, 0));
        level.m_215010_().addStart(start);
    }

    static List<Mob> mobs() {
        List<Mob> out = new ArrayList<>();
        for (Entity e : TestHost.host().player.m_284548_().m_8583_()) if (e instanceof Mob m && m.m_6084_()) out.add(m);
        return out;
    }

    @Test
    void crossingTheChapelEntranceRaisesTheGraveyardAndNearingItsChestTheNave() {
        ruin("chapelle", 32);
        TestHost.run("tp 34 41 0");
        assertTrue(TestHost.run("tick 20").contains("[action bar] ruin.chapel.guardians"));
        assertEquals(4, mobs().size(), "4 to 6 dead, as many as there are graves");
        TestHost.run("tick 20");
        assertEquals(4, mobs().size(), "once per chapel");
        TestHost.run("tp 34 41 6");
        assertTrue(TestHost.run("tick 20").contains("[action bar] ruin.chapel.nave"));
        assertEquals(36f, mobs().get(5).m_21223_());
        for (Mob m : mobs()) TestHost.run("kill " + m.m_20148_());
    }

    @Test
    void theTaintedAltarWaveLightsTheObeliskAndItsDefeatUncoversTheChest() {
        ruin("autel_souille", 200);
        TestHost.run("tp 202 41 0");
        assertTrue(TestHost.run("tick 20").contains("[action bar] ruin.altar.wave"));
        var level = TestHost.host().player.m_284548_();
        assertEquals(6, mobs().stream().filter(m -> m.m_19880_().contains("ws_altar_ritual")).count());
        assertEquals(Blocks.f_152480_, level.m_8055_(new BlockPos(200, 43, 4)).m_60734_());

        for (Mob m : mobs()) TestHost.run("kill " + m.m_20148_());
        assertTrue(TestHost.run("tick 20").contains("[action bar] ruin.altar.done_open"));
        assertTrue(level.m_8055_(new BlockPos(200, 43, 4)).m_60795_());
        assertTrue(level.m_8055_(new BlockPos(202, 42, 2)).m_60795_(), "the cover is broken");
        assertEquals(Blocks.f_50087_, level.m_8055_(new BlockPos(202, 41, 2)).m_60734_());
    }
}

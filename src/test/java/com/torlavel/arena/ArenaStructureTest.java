/*
 * Checks that /place structure lays arena structures. ground first makes a flat stone platform so
 * the structure has level ground to sit on. The first test places cercle_des_arcanes and checks
 * its floor, altar, arena id and vestige, and that /ws arena sweep removes leaves only inside the
 * plan. The second shows breche_infernale builds only where its roll succeeds.
 */
package com.torlavel.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.altar.AltarBlockEntity;
import com.torlavel.registry.ModBlocks;
import com.torlavel.vestige.VestigeRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

public class ArenaStructureTest {

    /** Flat stone ground whose top block is at y 40, over the chunk and 8 blocks around it. */
    public static void ground(int chunkX, int chunkZ) {
        // Covers 32 by 32 columns, from 8 blocks before the chunk to 8 past it; chunk 2 gives x 24
        // to 55.
        var level = TestHost.host().player.m_284548_();
        for (int x = chunkX * 16 - 8; x < chunkX * 16 + 24; x++)
            for (int z = chunkZ * 16 - 8; z < chunkZ * 16 + 24; z++)
                level.m_7731_(new BlockPos(x, 40, z), Blocks.f_50069_.m_49966_(), 3);
    }

    @Test
    void aPlacedArenaStructureBuildsItsArenaWithItsAltarIsRecordedAndSwept() {
        var level = TestHost.host().player.m_284548_();
        // ground(2, 2) covers x and z from 24 to 55, around the requested spot 33 64 34.
        ground(2, 2);
        assertEquals(List.of("[chat] Generated structure \"torlavel:cercle_des_arcanes\" at 33, 64, 34"),
                TestHost.run("/place structure torlavel:cercle_des_arcanes 33 64 34"));

        // The structure settles on the ground, so its altar ends at y 41, one above the top block
        // at y 40, not at the requested y 64.
        BlockPos altar = new BlockPos(40, 41, 40);
        assertEquals(Blocks.f_152550_, level.m_8055_(new BlockPos(40, 40, 38)).m_60734_(), "the arena's floor on the ground");
        assertEquals(ModBlocks.ALTAR_RUNIC.get(), level.m_8055_(altar).m_60734_());
        assertEquals("cercle_des_arcanes", ((AltarBlockEntity) level.m_7702_(altar)).arenaId());
        // Moves the player next to the altar so the nearest search finds this arena's vestige.
        TestHost.run("tp 40 41 38");
        assertEquals("cercle_des_arcanes", VestigeRegistry.nearest(TestHost.host().player, 1).id());

        // Leaves inside the plan go, those outside stay.
        BlockPos inside = new BlockPos(38, 42, 40), outside = new BlockPos(30, 42, 30);
        // One leaf block inside the plan and one outside it at 30 42 30, to see which one the
        // sweep removes.
        level.m_7731_(inside, Blocks.f_50050_.m_49966_(), 3);
        level.m_7731_(outside, Blocks.f_50050_.m_49966_(), 3);
        // The 441 chunks are a 21 by 21 square around the player.
        assertEquals(List.of("[chat] [Arènes] Végétation balayée sur 441 chunks autour de toi (arbres et plantes hors plan retirés)."),
                TestHost.run("/ws arena sweep"));
        assertTrue(level.m_8055_(inside).m_60795_());
        assertEquals(Blocks.f_50050_, level.m_8055_(outside).m_60734_());
    }

    @Test
    void theBreachGraftBuildsTheInfernalBreachOnlyWhereItsRollReplacesTheRuinedPortal() {
        var level = TestHost.host().player.m_284548_();
        // ground(0, 4) covers x -8 to 23 and z 56 to 87, around the spot 0 64 64.
        ground(0, 4);
        TestHost.run("/place structure torlavel:breche_infernale 0 64 64");
        BlockPos altar = new BlockPos(8, 41, 72);
        assertEquals("breche_infernale", ((AltarBlockEntity) level.m_7702_(altar)).arenaId());
        assertEquals(Blocks.f_50450_, level.m_8055_(new BlockPos(8, 40, 70)).m_60734_(), "its magma ring");

        assertEquals(List.of("[chat] Failed to place structure"), TestHost.run("/place structure torlavel:breche_infernale 0 64 96"),
                "the roll misses: the ruined portal stays, and it lays nothing here");
    }
}

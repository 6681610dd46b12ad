/*
 * Places four reliquary seals, three touching at 2 64 2, 2 64 3 and 2 65 3 and one apart at 2 64
 * 5. It checks that a seal stays shut without a key and that a sealed key opens it and is used up.
 * It also checks that the opening spreads to the touching seals over the following ticks but not
 * to the detached one.
 */
package com.torlavel.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ReliquarySealBlockTest {

    @Test
    void aSealedKeyOpensTheLinkedSealsInAWaveAndIsSpent() {
        for (String at : List.of("2 64 2", "2 64 3", "2 65 3", "2 64 5")) TestHost.run("place torlavel:reliquary_seal " + at);
        assertTrue(TestHost.run("useblock 2 64 2").contains("[action bar] reliquary_seal.locked"), "no key: it stays shut");

        // Two keys are held, so the count of one left shows exactly one was spent.
        TestHost.run("hold torlavel:roulette_key{sealedKey:1b} 2");
        assertTrue(TestHost.run("useblock 2 64 2").contains("[action bar] reliquary_seal.opened"));
        var player = TestHost.host().player;
        assertEquals(1, player.m_21205_().m_41613_());
        var level = player.m_284548_();
        // After 3 ticks only the clicked seal is gone and its neighbour still stands; 10 more
        // ticks let the wave reach both neighbours.
        TestHost.run("tick 3");
        assertTrue(level.m_8055_(new BlockPos(2, 64, 2)).m_60795_(), "the clicked seal goes first");
        assertTrue(level.m_8055_(new BlockPos(2, 64, 3)).m_60713_(ModBlocks.RELIQUARY_SEAL.get()));
        TestHost.run("tick 10");
        assertTrue(level.m_8055_(new BlockPos(2, 64, 3)).m_60795_());
        assertTrue(level.m_8055_(new BlockPos(2, 65, 3)).m_60795_());
        assertTrue(level.m_8055_(new BlockPos(2, 64, 5)).m_60713_(ModBlocks.RELIQUARY_SEAL.get()), "not linked: still sealed");
    }
}

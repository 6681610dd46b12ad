/*
 * Starts the camp event, which leaves pacts pending, then uses the oath stone and picks the first
 * pact. The pact's id is saved under "sealed", the map screen opens, and the stone refuses a
 * second oath. After the next node is launched and 200 ticks pass, fortress 2 is current. The
 * saved data then holds the same pact under "armed", with armedN 2.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ConquestPactsTest {

    @Test
    void aPactSworeAtTheCampStoneIsArmedForTheNextFortress() {
        ConquestKit.run();
        TestHost.run("/ws conquest test event camp");
        TestHost.run("tick 200");
        assertTrue(ConquestPacts.pending(), "the camp offers its pacts");
        BlockPos stone = EventIsle.oathStone();
        String xyz = stone.m_123341_() + " " + stone.m_123342_() + " " + stone.m_123343_();
        TestHost.run("useblock " + xyz);
        assertTrue(TestHost.run("screen").get(0).contains("conquest.ev.camp_pact"), "the oath's vote");
        TestHost.run("click 0");
        // The sealed pact's id is read from the saved compound; it must be non-empty and is
        // compared with "armed" later.
        String pact = ConquestPacts.save().m_128461_("sealed");
        assertFalse(pact.isEmpty(), "a pact is sealed");
        assertEquals("ConquestMapScreen", Minecraft.m_91087_().f_91080_.getClass().getSimpleName(), "then the map");
        assertTrue(ConquestKit.chat(TestHost.run("useblock " + xyz), "conquest.pact.stone_done"));

        ConquestKit.pickNode();
        TestHost.run("click 0");
        TestHost.run("tick 200");
        assertEquals(2, ConquestRun.fortress().n);
        assertEquals(pact, ConquestPacts.save().m_128461_("armed"), "armed for this fortress");
        assertEquals(2, ConquestPacts.save().m_128451_("armedN"));
    }
}

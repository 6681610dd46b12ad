/*
 * Runs the spring event isle. The event screen is open after 200 ticks, and the vote post for
 * choice 1 is found by scanning around the isle's centre. Voting there from the arrival point
 * settles the vote at once for a lone player, and a second use finds no vote left. The monolith
 * then opens the map, whose confirmed cash-out moves the player to the level f_46428_ and resets
 * the phase to NONE.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ConquestEventsTest {

    private static String xyz(BlockPos p) {
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    @Test
    void anEventIsleIsVotedAtItsPostsThenTheMonolithCashesOut() {
        ConquestKit.run();
        TestHost.run("/ws conquest test event spring");
        TestHost.run("tick 200");
        assertTrue(TestHost.run("screen").get(0).contains("\"conquest.ev.spring.title\""));
        TestHost.run("key escape");
        BlockPos post = null;
        // Scans 81 by 81 columns at one and two blocks above the centre and keeps the last
        // position whose choice is 1. If no post matches, post stays null and xyz fails below.
        for (BlockPos p : BlockPos.m_121940_(EventIsle.center().m_7918_(-40, 1, -40), EventIsle.center().m_7918_(40, 2, 40))) {
            Integer i = EventIsle.choiceAt(p);
            if (i != null && i == 1) post = p.m_7949_();
        }
        TestHost.run("tp " + xyz(EventIsle.arrival()));
        var out = TestHost.run("useblock " + xyz(post));
        assertTrue(ConquestKit.chat(out, "conquest.isle.voted conquest.ev.spring.o1"), out.toString());
        assertTrue(ConquestKit.chat(out, "conquest.ev.spring.r1"), "alone, the vote is settled at once: " + out);
        assertTrue(ConquestKit.chat(TestHost.run("useblock " + xyz(post)), "conquest.isle.no_vote"), "no vote left to cast");

        TestHost.run("useblock " + xyz(EventIsle.monolith()));
        assertEquals("ConquestMapScreen", Minecraft.m_91087_().f_91080_.getClass().getSimpleName());
        TestHost.run("click 1"); // cash out…
        out = TestHost.run("click 1"); // …confirmed
        assertTrue(ConquestKit.chat(out, "conquest.cashed_out"), out.toString());
        assertEquals(Level.f_46428_, TestHost.host().player.m_9236_().m_46472_());
        assertEquals(ConquestManager.Phase.NONE, ConquestManager.phase());
    }
}

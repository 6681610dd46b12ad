/*
 * Plays out the death chain of a single player's run at the entrance. Each of the first three
 * deaths announces the lives left, from 2 down to 0 with 30, and turns the player into a
 * spectator; 620 ticks later the player is revived within 4 of the entrance. With no life left, a
 * held Ankh is spent instead. The next death downs the player, and 120 ticks later the run ends
 * with a record, a payout, a return home and one entry in ConquestRecords.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ConquestLivesTest {

    @Test
    void deathsCostLivesThenTheAnkhThenTheDownEndsTheRun() {
        var p = ConquestKit.host().player;
        ConquestKit.run();
        TestHost.run("/ws conquest test tp entrance");
        // left is the number of lives the announcement must report: 2, then 1, then 0.
        for (int left = 2; left >= 0; left--) {
            var out = TestHost.run("hurt 1000");
            assertTrue(ConquestKit.chat(out, "conquest.life_lost " + left + " 30"), out.toString());
            assertTrue(p.m_5833_(), "a spectator while reviving");
            // 620 ticks covers the wait until the player is back on foot at the entrance.
            TestHost.run("tick 620");
            assertFalse(p.m_5833_(), "back on foot");
            assertTrue(p.m_20183_().m_123331_(ConquestRun.entrancePoint()) < 4, "revived at the entrance");
            TestHost.run("tick 80"); // the revival's resistance wears off
        }
        TestHost.run("hold torlavel:conquest_ankh 1");
        assertTrue(ConquestKit.chat(TestHost.run("hurt 1000"), "conquest.ankh_self"), "no life left: the last standing rises with an Ankh");
        assertTrue(p.m_21205_().m_41619_(), "the Ankh is spent");
        TestHost.run("tick 80");

        var out = TestHost.run("hurt 1000");
        assertTrue(ConquestKit.chat(out, "conquest.down"), out.toString());
        assertTrue(p.m_5833_());
        out = TestHost.run("tick 120");
        assertTrue(ConquestKit.chat(out, "conquest.game_over"), out.toString());
        assertTrue(ConquestKit.chat(out, "conquest.record 1"), "the run made the records");
        assertTrue(ConquestKit.chat(out, "conquest.payout"), "the loot is paid out at the game-over share");
        assertEquals(Level.f_46428_, p.m_9236_().m_46472_(), "sent home");
        assertEquals(ConquestManager.Phase.NONE, ConquestManager.phase());
        assertEquals(1, ConquestRecords.get(TestHost.host().server).top().size());
    }
}

/*
 * Tries to cash out from the lobby's start vote and then waits 2000 ticks with no vote cast. The
 * map must still be choosing the start with its vote open, the phase must be LOBBY, and no
 * fortress may be current.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import org.junit.jupiter.api.Test;

class ConquestMapRulesTest {

    @Test
    void theStartVoteHasNoCashOutAndWaitsForAVote() {
        ConquestKit.lobby();
        TestHost.run("click 1");
        TestHost.run("click 1"); // cash out, confirmed: not an option before the first fortress
        TestHost.run("tick 2000");
        assertTrue(ConquestMap.choosingStart() && ConquestMap.voting(), "still at the start, the vote held open while nobody votes");
        assertEquals(ConquestManager.Phase.LOBBY, ConquestManager.phase());
        assertTrue(ConquestManager.current() == null, "no fortress until a node is voted");
    }
}

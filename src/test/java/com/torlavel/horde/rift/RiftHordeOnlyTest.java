package com.torlavel.horde.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.torlavel.TestHost;
import com.torlavel.horde.renaissance.RenaissanceStore;

import org.junit.jupiter.api.Test;

/** A rift with its siege and Titan turned off ends with its horde, and that win pays out. */
class RiftHordeOnlyTest {

    @Test
    void aRiftWonAtItsHordePaysItsVictoryRewards() throws Exception {
        RiftKit.riftHorde(",\"siegeEnabled\":false,\"titanEnabled\":false");
        RiftKit.openAtAltarAndEnter();
        RiftKit.fightThrough(RiftManager.Phase.HORDE);
        assertSame(RiftManager.Phase.ENDING, RiftManager.phasePublic());
        // One wave, the horde bonus and the first win: 1 + 5 + 15 points, then 300 for the best killer.
        assertEquals(321, RenaissanceStore.getPoints(TestHost.host().player));
    }
}

/*
 * Opens the carnet's objectives tab through the console and checks that its count goes from 0 / 7
 * to 1 / 7 once a relic is worn. It also checks that the relic objective is marked done and that
 * one renaissance point is awarded.
 */
package com.torlavel.carnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.renaissance.RenaissanceStore;

import java.util.List;

import org.junit.jupiter.api.Test;

class CarnetTest {

    /** The objectives tab of the open carnet: its lines from the count on. */
    private static List<String> objectivesTab() {
        TestHost.run("/ws carnet");
        // The click at 180 25 selects the objectives tab.
        TestHost.run("click 180 25");
        List<String> out = TestHost.run("screen");
        assertEquals("[host] screen: com.torlavel.client.CarnetScreen \"carnet.title\"", out.get(0));
        // Entries 6 and 7 of the screen dump are the count line and the first objective.
        return out.subList(6, 8);
    }

    @Test
    void carnetShowsItsObjectivesAndAWornRelicTicksOneOffWithItsReward() {
        var player = TestHost.host().player;
        assertEquals(List.of("[host]   | 0 / 7", "[host]   | carnet.obj.relic"), objectivesTab());

        TestHost.run("hold torlavel:oeil_djinn");
        // Using the held relic wears it, and 100 ticks let the carnet record the objective.
        TestHost.run("use");
        TestHost.run("tick 100");
        assertTrue(CarnetData.get(player.m_20194_()).find(player.m_20148_()).done.contains("relic"));
        assertEquals(1, RenaissanceStore.getPoints(player), "its PR reward");
        assertEquals("[host]   | 1 / 7", objectivesTab().get(0));
    }
}

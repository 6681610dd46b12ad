/*
 * Checks first that the nemesis command refuses when no fortress exists. It then arms a nemesis on
 * a fortress whose altar, prisoner, elite, trap and timed floor weights are all zero. Once the
 * player is at the entrance, the tagged entity inside the fortress box is found; a kill right away
 * reports false, and after 60 ticks the kill succeeds. Stopping the conquest then announces one
 * end item.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class ConquestNemesisTest {

    /**
     * Returns the first living entity in the fortress box that passes m_6084_ and carries the
     * ConquestNemesis.TAG flag, or null when none does.
     */
    private static LivingEntity nemesis() {
        return ConquestKit.dim().m_45976_(LivingEntity.class, ConquestRun.fortress().box()).stream()
                .filter(e -> e.m_6084_() && e.getPersistentData().m_128471_(ConquestNemesis.TAG)).findFirst().orElse(null);
    }

    @Test
    void anArmedNemesisWaitsOnAFloorAndLeavesItsTrophy() {
        var none = TestHost.run("/ws conquest nemesis here");
        assertTrue(ConquestKit.chat(none, "aucune forteresse"), none.toString());
        ConquestKit.run(c -> c.weightAltar = c.weightPrisoner = c.weightElite = c.weightTrap = c.weightTimed = 0);
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest nemesis here"), "Némésis armé"));
        TestHost.run("/ws conquest nemesis rank 3");
        TestHost.run("/ws conquest test tp entrance");
        TestHost.run("tick 20");
        LivingEntity n = nemesis();
        assertNotNull(n, "the nemesis waits on its floor");
        assertTrue(TestHost.run("kill " + n.m_20148_()).get(0).contains(": false"), "untouchable while it rises");
        TestHost.run("tick 60");
        var killed = TestHost.run("kill " + n.m_20148_());
        assertTrue(killed.get(0).contains(", dead"), killed.toString());
        var out = TestHost.run("/ws conquest stop");
        assertTrue(ConquestKit.chat(out, "conquest.end_item 1"), "its trophy comes home: " + out);
    }
}

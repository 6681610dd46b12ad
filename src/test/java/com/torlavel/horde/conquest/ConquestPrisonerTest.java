/*
 * Starts a run whose only nonzero floor weight is the prisoner's, so the first floor's objective
 * is PRISONER. The captive is found by its ws_conquest_captive flag. Interacting while its guards
 * stand answers that it is guarded. After the test kill command it grants a blessing or an item
 * and draws a role for the map note, and 20 ticks later floor 1 is reported done.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.conquest.gen.FortressGen;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

class ConquestPrisonerTest {

    @Test
    void theCaptiveIsFreedOnceItsGuardsAreDownAndDrawsARole() {
        ConquestKit.run(c -> { // a pack whose floors all hold a captive
            c.weightClear = c.weightAltar = c.weightElite = c.weightTrap = c.weightTimed = 0;
            c.weightPrisoner = 1;
        });
        assertEquals(FortressGen.Objective.PRISONER, ConquestRun.fortress().gen.floors.get(0).objective);
        TestHost.run("/ws conquest test tp prisoner");
        TestHost.run("tick 20");
        // Searches every entity in the fortress box, not only living ones, for the captive flag.
        Entity captive = ConquestKit.dim().m_45976_(Entity.class, ConquestRun.fortress().box()).stream()
                .filter(e -> e.getPersistentData().m_128471_("ws_conquest_captive")).findFirst().orElseThrow();
        var out = TestHost.run("interact " + captive.m_20148_());
        assertTrue(ConquestKit.chat(out, "conquest.captive_guarded_n"), "the guards first: " + out);
        TestHost.run("/ws conquest test kill");
        out = TestHost.run("interact " + captive.m_20148_());
        assertTrue(ConquestKit.chat(out, "conquest.captive_blessing") || ConquestKit.chat(out, "conquest.captive_item"), out.toString());
        assertFalse(ConquestPrisoner.mapNote().isEmpty(), "the freed captive's role is drawn");
        assertTrue(ConquestKit.chat(TestHost.run("tick 20"), "conquest.floor_done 1"), "freeing the captive clears the floor");
    }
}

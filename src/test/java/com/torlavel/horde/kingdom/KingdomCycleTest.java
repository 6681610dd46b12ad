/*
 * Starts a kingdom from a fresh altar and follows it from calm to assault and back to calm,
 * checking the tutorial HUD lines at each step. A second test checks that the tutorial counts as
 * done after one cycle, until the reset command clears its stat and seen tips. startKingdom() is
 * package-private and static so it can be called from elsewhere in the package. hudShows() matches
 * a whole HUD line, not part of one.
 */
package com.torlavel.horde.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.client.KingdomCycleScreen;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.horde.spawn.MobRegistry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class KingdomCycleTest {

    /** Beside a fresh altar at x 64 x: binds it to the bundled kingdom horde, then confirms the launch; returns what the launch printed. */
    static List<String> startKingdom(int x) {
        // The altar goes at x 64 x, and the player stands two blocks short of it on z.
        String at = x + " 64 " + x;
        List<String> out = List.of();
        // The first click binds the altar, the second useblock reopens it and click 9 launches.
        // Each command overwrites out, so only the last command's output is returned.
        for (String line : List.of("tp " + x + " 64 " + (x - 2), "place torlavel:altar_runic " + at, "useblock " + at, "click 1", "useblock " + at, "click 9"))
            out = TestHost.run(line);
        return out;
    }

    private static boolean hudShows(String text) {
        return TestHost.run("hud").contains("[host]   | " + text);
    }

    @Test
    void kingdomFromTheAltarGoesFromCalmToAssaultAndBackWithItsTutorialHud() {
        startKingdom(3);
        assertTrue(KingdomManager.isActive());
        assertEquals(KingdomManager.Phase.CALM, KingdomManager.phase());
        // The cycle screen waited for the altar screen to close; it opens at the next frame.
        TestHost.run("hud");
        assertInstanceOf(KingdomCycleScreen.class, Minecraft.m_91087_().f_91080_);
        // A click at screen point 213 210 closes the cycle screen, as the null check that follows
        // confirms.
        TestHost.run("click 213 210");
        assertNull(Minecraft.m_91087_().f_91080_);
        assertTrue(hudShows("kingdom.tuto.banner.calm_sub_gentle"), "first calm: no countdown");

        TestHost.run("/ws ready");
        TestHost.run("tick 20");
        assertEquals(KingdomManager.Phase.ASSAULT, KingdomManager.phase());
        assertEquals(1, KingdomManager.cycle());
        assertTrue(hudShows("kingdom.tuto.banner.assault"));
        TestHost.run("tick 40");
        assertTrue(hudShows("kingdom.tuto.todo.units"));

        // Up to 60 kill rounds, with 20 ticks after every tenth, ending as soon as the mob
        // registry is empty.
        for (int i = 0; i < 60 && MobRegistry.size() > 0; i++) {
            TestHost.run("kill 300");
            if (i % 10 == 9) TestHost.run("tick 20");
        }
        TestHost.run("tick 20");
        assertEquals(KingdomManager.Phase.CALM, KingdomManager.phase());
        assertEquals(1, KingdomManager.cycle());
        // The cycle count stays at 1 on the way back to calm. The first calm shows no countdown,
        // while this second calm counts down from 2:00.
        assertTrue(hudShows("kingdom.tuto.banner.calm_sub 2:00"), "later calms count down");
        HordeManager.get().stop();
    }

    @Test
    void theTutorialIsDoneAfterACycleUntilTheResetCommand() {
        ServerPlayer p = TestHost.host().player;
        // The completion stat's key is the DONE prefix followed by the kingdom's name.
        String done = KingdomTuto.DONE + "Royaume des Plaines";
        // Resetting first clears tutorial progress that earlier tests may have left, so inTuto
        // holds at the launch.
        TestHost.run("/ws kingdomtuto reset");
        startKingdom(40);
        assertTrue(KingdomTuto.inTuto(p));
        TestHost.run("/ws ready");
        TestHost.run("tick 20");
        HordeManager.get().stop();
        assertFalse(KingdomManager.isActive());
        assertFalse(KingdomTuto.active());
        // One ready and a stop are enough to mark the tutorial done, with the stat set to 1.
        assertEquals(1L, PlayerStats.snapshotOf(p).get(done));

        // The stat and the three tips seen (first calm, catalyst, first assault) go.
        assertEquals(List.of("[chat] [TorlaVel] 4 étape(s) du tutoriel effacée(s)"),
                TestHost.run("/ws kingdomtuto reset \"Royaume des Plaines\""));
        assertNull(PlayerStats.snapshotOf(p).get(done));
        // A second reset finds nothing left, so it reports 0 steps.
        assertEquals(List.of("[chat] [TorlaVel] 0 étape(s) du tutoriel effacée(s)"), TestHost.run("/ws kingdomtuto reset"));
    }
}

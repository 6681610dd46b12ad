/*
 * Tests the ready check during a horde pause. The pause prompt screen and its button, the G key
 * and the /ws ready command each end the pause early and pay a coin bonus. After each test the
 * shared HordeManager is stopped and one tick runs, so the next test starts with no horde.
 */
package com.torlavel.horde.ready;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.HordeSteps;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReadyTest {
    private final HordeManager hm = HordeManager.get();

    @AfterEach
    void stop() {
        hm.stop();
        TestHost.run("tick 1");
    }

    @Test
    void thePausePromptCountsTheReadyPlayersAndItsButtonStartsTheWaveAtOnce() {
        HordeSteps.start(3, 0);
        List<String> prompt = TestHost.run("screen");
        assertEquals("[host] screen: com.torlavel.client.ReadyPromptScreen \"ready.prompt_title\"", prompt.get(0));
        assertTrue(prompt.contains("[host]   | ready.count 0 1"), prompt.toString());
        // With the lone player ready at the start of the pause, the bonus is 4 coins.
        assertTrue(TestHost.run("click 0").contains("[action bar] ready.go ready.bonus.coins 4"));
        assertEquals("[host] screen: none", TestHost.run("screen").get(0), "all ready: the prompt closes");
        TestHost.run("tick 1");
        // The wave begins one tick after everyone is ready.
        assertEquals(1, hm.getCurrentWave(), "the 10 s countdown is skipped");
    }

    @Test
    void theGKeyMarksThePlayerReady() {
        HordeSteps.start(-5, 0);
        TestHost.run("click 1");
        TestHost.run("key G");
        assertTrue(TestHost.run("tick 1").contains("[action bar] ready.go ready.bonus.coins 4"));
        TestHost.run("tick 1");
        assertEquals(1, hm.getCurrentWave());
    }

    @Test
    void readyOutsideAPauseIsRefusedAndALateReadyPaysTheShareOfTimeLeft() {
        assertTrue(TestHost.run("/ws ready").contains("[action bar] ready.none"), "no horde");
        HordeSteps.start(0, 6);
        TestHost.run("tick 100");
        // After 100 ticks half the pause remains, so the bonus halves from 4 to 2 coins.
        assertTrue(TestHost.run("/ws ready").contains("[action bar] ready.go ready.bonus.coins 2"), "half the pause left");
        TestHost.run("tick 1");
        assertEquals(HordeManager.State.RUNNING, hm.getState());
        // Once the wave is running there is no pause to be ready for.
        assertTrue(TestHost.run("/ws ready").contains("[action bar] ready.none"), "during a wave");
    }
}

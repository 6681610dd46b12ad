/*
 * Runs the bundled plains horde cut to one wave, with endless mode open, a boss in every extra
 * wave and tiers off unless a test turns them on. Each test wins wave 1 and checks what follows:
 * either tougher units and a place on the endless board, or a tier vote that pauses the run until
 * the team cashes out. Setup edits the shared config object in place, and stop() ends the horde
 * and gives the player back 20 health after each test.
 */
package com.torlavel.horde.endless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.HordeSteps;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.spawn.MobRegistry;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The bundled horde cut to one wave, its endless mode open without a prior win. */
class EndlessTest {
    private final HordeManager hm = HordeManager.get();
    /**
     * The current test's endless settings, kept so a test can change them after setup, as the tier
     * test does with tierEvery.
     */
    private HordeConfigMultiData.EndlessSettings endless;

    @BeforeEach
    void oneWaveHorde() {
        TestHost.host();
        HordeConfigMultiData.ConfigDataInner cd = TorlaVelMod.getConfig().findHorde("Horde des Plaines").configData;
        cd.totalWaves = 1;
        cd.endless = endless = new HordeConfigMultiData.EndlessSettings();
        // Setting this false opens endless without a prior win. bossEvery 1 puts a boss in every
        // extra wave, and tierEvery 0 leaves tiers off.
        endless.requiresCompletion = false;
        endless.bossEvery = 1;
        endless.tierEvery = 0;
    }

    @AfterEach
    void stop() {
        hm.stop();
        TestHost.run("tick 1");
        // Undoes the hurt 1000 that ends the first test, so the next test does not begin with a
        // downed player.
        TestHost.host().player.m_21153_(20f);
    }

    /** Launch with the endless box ticked, then win the first wave. */
    private void winFirstWave(int x) {
        HordeSteps.start(x, 0, 1);
        TestHost.run("/ws ready");
        TestHost.run("tick 20");
        HordeSteps.killAll();
    }

    @Test
    void anArmedRunGoesPastTheLastWaveWithTougherUnitsAndABossThenEndsOnTheBoard() {
        winFirstWave(3);
        // The 20 ticks after the last kill must not end the run, since endless carries it on past
        // wave 1.
        TestHost.run("tick 20");
        assertTrue(hm.isRunning(), "the run goes past its one wave");
        TestHost.run("/ws ready");
        TestHost.run("tick 20");
        assertEquals(2, hm.getCurrentWave());
        assertEquals(1, BossManager.activeBossCount(), "a boss every extra wave");
        assertEquals(5, MobRegistry.size(), "wave 1's four zombies x 1.08, and the boss");
        var unit = MobRegistry.entries().stream().map(en -> MobRegistry.entity(en.getKey()))
                .filter(e -> !BossManager.isBoss(e.m_20148_())).findFirst().orElseThrow();
        // One extra wave at +6 % gives 20 × 1.06 = 21.2 maximum health, compared within 0.001.
        assertEquals(20 * 1.06, ((LivingEntity) unit).m_21233_(), 1e-3, "+6 % health per extra wave");

        TestHost.run("hurt 1000");
        // hurt 1000 ends the run, and its chat line with 1 is then expected on the board under the
        // horde's name.
        assertTrue(TestHost.run("tick 20").contains("[chat] endless.record 1"));
        List<String> top = TestHost.run("/ws endless top");
        assertTrue(top.contains("[chat] • Horde des Plaines"), top.toString());
        assertTrue(top.stream().anyMatch(l -> l.startsWith("[chat]    1. endless.top_line 1 ") && l.endsWith("— Dev")), top.toString());
    }

    @Test
    void aTierPausesForAVoteAndCashingOutEndsTheRun() {
        endless.tierEvery = 1;
        winFirstWave(-5);
        List<String> out = TestHost.run("tick 20");
        assertTrue(out.contains("[chat] endless.tier_chest 1 20 PR, 4× item.minecraft.emerald"), out.toString());
        TestHost.run("click 0"); // the blessing offered first
        TestHost.run("tick 1");
        List<String> vote = TestHost.run("screen");
        assertEquals("[host] screen: com.torlavel.client.EndlessTierScreen \"endless.tier_title 1 1\"", vote.get(0));
        // 400 ticks pass with the vote screen open, to prove the pause holds rather than timing
        // out.
        TestHost.run("tick 400");
        assertTrue(hm.isRunning(), "the vote holds the pause");
        // Button 1 cashes out, and one tick later the run has ended with a result line.
        TestHost.run("click 1");
        out = TestHost.run("tick 1");
        assertFalse(hm.isRunning(), "cashed out");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] endless.result 1 ")), out.toString());
    }
}

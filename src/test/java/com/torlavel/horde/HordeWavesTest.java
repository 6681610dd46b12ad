/*
 * Runs whole hordes through the host's console and reads the results back. HordeSteps.start
 * launches an altar, "/ws ready" and "tick" commands advance the waves, and kill commands clear
 * them. The assertions check HordeManager state, MobRegistry units, BossManager, PlayerStats and
 * the chat or action-bar lines the commands print. Every test uses the one HordeManager instance
 * and the same player, so the after-each stop ends any horde still running. The stat checks also
 * compare against a baseline read at the start, because the counters keep growing across tests.
 */
package com.torlavel.horde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.altar.AltarRecipes;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.spawn.MobRegistry;
import com.torlavel.horde.stats.PlayerStats;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HordeWavesTest {
    /**
     * The manager is a single shared instance, so its state carries over from one test to the next
     * unless stop clears it.
     */
    private final HordeManager hm = HordeManager.get();

    @AfterEach
    void stop() {
        hm.stop();
        // One tick with the horde stopped is run before the next test starts.
        TestHost.run("tick 1");
    }

    @Test
    void aWaveSpawnsAroundTheAltarAndIsClearedOnlyWhenItsLastUnitDies() {
        // No confirm-screen buttons are passed, so the horde launches with its default choices.
        HordeSteps.start(3, 0);
        assertEquals(HordeManager.State.WAITING_NEXT_WAVE, hm.getState());
        // No "/ws ready" is sent here: the 220 ticks alone move the horde from waiting into wave
        // 1.
        TestHost.run("tick 220");
        assertEquals(1, hm.getCurrentWave());
        assertEquals(4, MobRegistry.size(), "wave 1: four zombies");
        for (var en : MobRegistry.entries()) {
            Entity e = MobRegistry.entity(en.getKey());
            // The distance is measured from the altar block's centre (3.5, 0.5), and every unit
            // must lie between 7 and 18 blocks from it.
            double d = Math.hypot(e.m_20185_() - 3.5, e.m_20189_() - 0.5);
            assertTrue(d >= 7 && d <= 18, "on the ring around the altar: " + e.m_20182_());
        }
        Entity last = MobRegistry.entity(MobRegistry.entries().get(0).getKey());
        // This unit is moved to (40, 64, 40) so the three "kill 30" calls below remove only the
        // other three.
        last.m_7678_(40, 64, 40, 0f, 0f);
        for (int i = 0; i < 3; i++) TestHost.run("kill 30");
        TestHost.run("tick 40");
        // Three dead out of four is not enough: the wave stays RUNNING.
        assertEquals(HordeManager.State.RUNNING, hm.getState(), "one unit still lives");
        TestHost.run("kill " + last.m_20148_());
        TestHost.run("tick 20");
        assertEquals(HordeManager.State.WAITING_NEXT_WAVE, hm.getState());
        assertEquals(1, hm.wavesCleared());
        // Readying before the timer answers on the action bar with a bonus of 4 coins.
        assertTrue(TestHost.run("/ws ready").contains("[action bar] ready.go ready.bonus.coins 4"));
        // A single tick after ready is enough to start wave 2.
        TestHost.run("tick 1");
        assertEquals(2, hm.getCurrentWave());
        assertEquals(HordeManager.State.RUNNING, hm.getState());
    }

    @Test
    void theBossWaveSpawnsItsBossAndTheLastWaveWonEndsWithRewardsAndStats() {
        var p = TestHost.host().player;
        // The stats are cumulative for this player, so the expected values are this baseline plus
        // what the run adds.
        long won = PlayerStats.snapshotOf(p).getOrDefault("hordes_won", 0L);
        long cleared = PlayerStats.snapshotOf(p).getOrDefault("waves_cleared", 0L);
        HordeSteps.start(-5, 0);
        List<String> out = List.of();
        // Wave 5 is the only one expected to bring a boss.
        for (int wave = 1; wave <= 5; wave++) {
            TestHost.run("/ws ready");
            TestHost.run("tick 20");
            assertEquals(wave, hm.getCurrentWave());
            assertEquals(wave == 5 ? 1 : 0, BossManager.activeBossCount(), "wave " + wave);
            HordeSteps.killAll();
            // The output of the last loop pass holds the messages from the end of the final wave,
            // including the rewards line.
            out = TestHost.run("tick 20");
        }
        assertFalse(hm.isRunning());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] rewards.received")), out.toString());
        assertEquals(won + 1, PlayerStats.snapshotOf(p).get("hordes_won"));
        assertEquals(cleared + 5, PlayerStats.snapshotOf(p).get("waves_cleared"));
    }

    @Test
    void theShippedHordesUnitsDropTheLootOfTheirSheets() {
        var level = TestHost.host().server.m_129783_();
        AABB around = new AABB(-40, 50, -40, 40, 80, 40);
        // Item entities already lying in the box are recorded and left out later, so only drops
        // from this run count.
        Set<Entity> before = Set.copyOf(level.m_6443_(ItemEntity.class, around, e -> true));
        HordeSteps.start(-5, 0);
        for (int wave = 1; wave <= 5; wave++) {
            TestHost.run("/ws ready");
            TestHost.run("tick 20");
            HordeSteps.killAll();
            TestHost.run("tick 20");
        }
        Set<String> dropped = level.m_6443_(ItemEntity.class, around, e -> !before.contains(e)).stream()
                .map(e -> ForgeRegistries.ITEMS.getKey(e.m_32055_().m_41720_()).toString()).collect(Collectors.toSet());
        // Each of the four item ids must appear at least once among the new drops.
        assertTrue(dropped.containsAll(Set.of("minecraft:rotten_flesh", "minecraft:arrow", "minecraft:string", "minecraft:emerald")),
                dropped.toString());
    }

    @Test
    void perfReportsTheMeasuredWaves() {
        HordeSteps.start(0, 6);
        TestHost.run("/ws ready");
        TestHost.run("tick 40");
        List<String> out = TestHost.run("/ws perf");
        assertTrue(out.get(0).startsWith("[chat] [Perf] maintenant"), out.toString());
        // The perf line must name wave 1 as running and a peak of 4 horde units.
        assertTrue(out.stream().anyMatch(l -> l.contains("en cours, vague 1") && l.contains("unités de horde max 4")), out.toString());
    }

    @Test
    void theHordeIsLostWhenThePlayerDiesOrTheMonolithFalls() {
        var p = TestHost.host().player;
        HordeSteps.start(0, -6);
        TestHost.run("/ws ready");
        TestHost.run("tick 20");
        // 1000 damage downs the only player, which loses the horde and removes its units.
        TestHost.run("hurt 1000");
        TestHost.run("tick 20");
        assertFalse(hm.isRunning(), "all players down");
        assertEquals(0, MobRegistry.size(), "the units leave with the horde");
        // Full health is restored so the rest of the test runs with a living player.
        p.m_21153_(p.m_21233_());

        // The defense for this horde gets 5 max health, so a single zombie standing beside the
        // altar can bring it down.
        AltarRecipes.Defense d = AltarRecipes.editDefense("Horde des Plaines");
        d.enabled = true;
        d.maxHealth = 5;
        // The altar is still bound from the first run, so using it and clicking Launch starts a
        // new horde without clicking 0 first.
        TestHost.run("useblock 0 64 -6");
        TestHost.run("click 10");
        TestHost.run("/ws ready");
        TestHost.run("tick 20");
        Entity zombie = MobRegistry.entity(MobRegistry.entries().get(0).getKey());
        // The unit is placed next to the altar at (0, 64, -6) so that it attacks the monolith.
        zombie.m_7678_(1.5, 64, -6.5, 0f, 0f);
        List<String> out = TestHost.run("tick 40");
        // The shared defense settings are switched back off at once, so later launches do not get
        // this weak monolith.
        d.enabled = false;
        assertTrue(out.contains("[chat] altar.defense.fallen"), out.toString());
        TestHost.run("tick 1");
        assertFalse(hm.isRunning(), "the monolith fell");
        // After the fall, the altar block's LINK property still reads "bound".
        assertEquals("bound", TestHost.host().server.m_129783_().m_8055_(new net.minecraft.core.BlockPos(0, 64, -6))
                .m_61143_(com.torlavel.altar.AltarBlock.LINK).m_7912_());
    }

    @Test
    void difficultyAndMutatorsScaleTheWaveTheUnitsAndThePoints() {
        HordeSteps.start(-6, 0, 0, 4); // difficulty normal -> hard; mutator brutes
        TestHost.run("/ws ready");
        TestHost.run("tick 20");
        // 4 base zombies times 1.25 gives 5 units.
        assertEquals(5, MobRegistry.size(), "4 zombies x 1.25");
        var unit = (net.minecraft.world.entity.LivingEntity) MobRegistry.entity(MobRegistry.entries().get(0).getKey());
        // 20 × 1.3 × 1.5 = 39 max health.
        assertEquals(20 * 1.3 * 1.5, unit.m_21233_(), 1e-3, "hard x1.3, brutes +50 %");
        HordeSteps.killAll();
        TestHost.run("tick 20");
        TestHost.run("/ws ready");
        TestHost.run("tick 20");
        TestHost.run("hurt 1000");
        List<String> out = TestHost.run("tick 20");
        // The player was downed to lose the horde, so health is set back to 20.
        TestHost.host().player.m_21153_(20f);
        // One wave won, lost: 1 x hard 1.35 x defeat 0.5 x brutes 1.2.
        assertTrue(out.contains("[chat] horde.pr.earned 1 1 0.81"), out.toString());
    }

    @Test
    void playTimeCountsTheTicksOfARunningHordeOnly() {
        var p = TestHost.host().player;
        // Neither the 200 ticks before the launch nor the 200 after the stop may add playtime:
        // only the 1200 in between count.
        long before = PlayerStats.snapshotOf(p).getOrDefault("playtime_ticks", 0L);
        TestHost.run("tick 200");
        HordeSteps.start(4, -4);
        TestHost.run("tick 1200");
        hm.stop();
        TestHost.run("tick 200");
        assertEquals(before + 1200, PlayerStats.snapshotOf(p).get("playtime_ticks"));
    }

    @Test
    void theStatsScreenShowsWhatTheHordesCounted() {
        HordeSteps.start(6, 6);
        // Launching and then stopping at once is enough to count one more started horde.
        hm.stop();
        long started = PlayerStats.snapshotOf(TestHost.host().player).get("hordes_started");
        TestHost.run("/ws stats");
        List<String> screen = TestHost.run("screen");
        assertEquals("[host] screen: com.torlavel.client.StatsScreen \"stats.title\"", screen.get(0));
        // On the stats screen the value row comes right after its label row.
        int row = screen.indexOf("[host]   | stats.hordes_started");
        assertEquals("[host]   | " + started, screen.get(row + 1), screen.toString());
    }
}

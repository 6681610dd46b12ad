/*
 * Plays one conquest run end to end in three ordered tests that share server state: the start vote
 * builds a fortress, its floors open one by one up to the summit boss, and the monolith takes the
 * team to a second fortress. Each test starts where the one before stopped. Test 2 reads the
 * fortress that test 1 built, and test 3 uses the monolith that appears after test 2 kills the
 * boss. The helpers read the open screen's class name, format positions for host commands, count
 * blocks in the fortress box and list the live enemies inside it.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.conquest.gen.FortressGen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Without this orderer JUnit may run the methods in any order, and tests 2 and 3 would then find
 * no fortress or no monolith.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConquestRunTest {

    /**
     * Gives "none" when no screen is open, so assertions can compare plain strings.
     */
    private static String screen() {
        return Minecraft.m_91087_().f_91080_ == null ? "none" : Minecraft.m_91087_().f_91080_.getClass().getSimpleName();
    }

    /**
     * Space-separated x y z, the form that the host's tp and useblock commands take.
     */
    private static String xyz(BlockPos p) {
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    /**
     * Counts the positions between the fortress's min and max corners whose block state fails the
     * m_60795_ check. Test 1 reads a count above 10000 as a standing fortress, and test 3 reads a
     * count under one hundredth of the earlier count as an erased one. Every position in the box
     * is visited, so the cost grows with the box volume.
     */
    private static long solid(ConquestFortress f) {
        long n = 0;
        for (BlockPos p : BlockPos.m_121940_(f.min(), f.max())) if (!ConquestKit.dim().m_8055_(p).m_60795_()) n++;
        return n;
    }

    /**
     * Keeps only entities that implement Enemy and pass m_6084_, so the player and any non-enemy
     * mobs in the box are left out.
     */
    private static List<LivingEntity> mobs() {
        AABB box = ConquestRun.fortress().box();
        return ConquestKit.dim().m_45976_(LivingEntity.class, box).stream()
                .filter(e -> e instanceof net.minecraft.world.entity.monster.Enemy && e.m_6084_()).toList();
    }

    @Test
    @Order(1)
    void theStartVoteBuildsTheChosenFortress() {
        ConquestKit.lobby();
        assertEquals("ConquestMapScreen", screen());
        assertTrue(ConquestMap.choosingStart());
        ConquestKit.pickNode();
        assertTrue(ConquestKit.chat(TestHost.run("click 0"), "conquest.map_chosen conquest.type.combat"));
        assertEquals("ConquestLoadingScreen", screen());
        // 120 ticks let the loading screen finish the build before the run-started message is
        // checked.
        var out = TestHost.run("tick 120");
        assertTrue(ConquestKit.chat(out, "conquest.run_started"), out.toString());
        ConquestFortress f = ConquestManager.current();
        assertTrue(f.built);
        assertEquals(f, ConquestRun.fortress());
        assertTrue(solid(f) > 10_000, "the fortress stands");
        assertEquals(ConquestManager.Phase.RUN, ConquestManager.phase());
    }

    @Test
    @Order(2)
    void floorsOpenOneAfterAnotherUpToTheSummitBoss() {
        ConquestFortress f = ConquestRun.fortress();
        TestHost.run("/ws conquest test tp entrance");
        TestHost.run("key v");
        // The key press yields the mastery-lock chat line, because the host has not reached level
        // 10.
        assertTrue(ConquestKit.chat(TestHost.run("tick 20"), "conquest.mastery.locked"), "no mastery before level 10");
        assertEquals(0, ConquestRun.floorIndex());
        assertTrue(ConquestKit.chat(TestHost.run("hud"), "CONQUEST.HUD3.TITLE 1"), "the run's HUD shows the floor");
        assertTrue(mobs().size() > 0, "the first floor is manned");
        // One unit is killed by its uuid, then the test kill command removes the rest. The check
        // against " 0 unité" proves that at least one unit was still left to remove.
        var killed = TestHost.run("kill " + mobs().get(0).m_20148_());
        assertTrue(killed.get(0).contains(", dead"), killed.toString());
        var removed = TestHost.run("/ws conquest test kill");
        assertTrue(ConquestKit.chat(removed, "unité(s) retirée(s)") && !ConquestKit.chat(removed, " 0 unité"), removed.toString());
        var out = TestHost.run("tick 40");
        // Only a CLEAR objective finishes by itself once the floor is empty. Any other objective
        // is skipped by command so that the blessing screen still follows.
        if (f.gen.floors.get(0).objective == FortressGen.Objective.CLEAR) {
            assertTrue(ConquestKit.chat(out, "conquest.floor_done 1"), out.toString());
        } else {
            TestHost.run("/ws conquest skip"); // other objectives have their own tests
        }
        assertEquals("BenedictionSelectionScreen", screen(), "a cleared floor offers a blessing");
        assertTrue(ConquestKit.chat(TestHost.run("click 0"), "bless.chosen"));

        // Walking into the next floor's entrance starts it.
        BlockPos next = ConquestRun.spot(f.gen.floors.get(1).room(FortressGen.Kind.ENTRANCE), true);
        TestHost.run("tp " + xyz(next));
        TestHost.run("tick 20");
        assertEquals(1, ConquestRun.floorIndex());
        TestHost.run("/ws conquest skip");
        TestHost.run("click 0");
        // Jumps straight to floor index 2, the summit.
        assertTrue(TestHost.run("/ws conquest test goto 2").get(0).contains("étage atteint"));
        LivingEntity boss = null;
        // Polls up to 30 times, 20 ticks each, 600 ticks in all, until an enemy in the fortress is
        // flagged as the run's boss.
        for (int i = 0; i < 30 && boss == null; i++) {
            TestHost.run("tick 20");
            boss = mobs().stream().filter(e -> ConquestRun.isBoss(e.m_20148_())).findFirst().orElse(null);
        }
        assertNotNull(boss, "the summit boss wakes");
        // The first kill reports false while the boss is frozen; after 100 more ticks the same
        // kill command lands.
        assertTrue(TestHost.run("kill " + boss.m_20148_()).get(0).contains(": false"), "frozen while the cinematic plays");
        TestHost.run("tick 100");
        assertTrue(TestHost.run("kill " + boss.m_20148_()).get(0).contains(", dead"));
        out = TestHost.run("tick 20");
        assertTrue(ConquestKit.chat(out, "conquest.monolith_help"), out.toString());
        assertTrue(ConquestKit.chat(out, "conquest.banner.xp"), "the banner earns its XP");
        assertEquals(1, ConquestManager.conquered());
        // The monolith stands three blocks along z from the recall point, and test 3 finds it by
        // the same offset.
        BlockPos monolith = ConquestRun.recallPoint().m_7918_(0, 0, 3);
        assertTrue(ConquestKit.dim().m_8055_(monolith).m_60713_(com.torlavel.registry.ModBlocks.ALTAR_CRYSTAL.get()));
        // Looks for a dropped item in the fortress box that is a ConquestItem of kind KEY.
        assertTrue(ConquestKit.dim().m_45976_(ItemEntity.class, f.box()).stream()
                .anyMatch(i -> i.m_32055_().m_41720_() instanceof ConquestItem c && c.kind == ConquestItem.Kind.KEY), "the guardian key drops");
    }

    @Test
    @Order(3)
    void theMonolithOpensTheMapAndTheNextFortressTakesTheTeam() {
        ConquestFortress first = ConquestRun.fortress();
        // Counted before leaving, so the erasure check compares against this fortress's own block
        // count.
        long stood = solid(first);
        BlockPos monolith = ConquestRun.recallPoint().m_7918_(0, 0, 3);
        TestHost.run("useblock " + xyz(monolith));
        var out = TestHost.run("screen");
        assertEquals("ConquestMapScreen", screen());
        assertTrue(ConquestKit.chat(out, "button 1: conquest.map.cash"), out.toString());
        ConquestKit.pickNode();
        TestHost.run("click 0");
        // 200 ticks cover the journey to the second fortress before the arrival message is
        // checked.
        out = TestHost.run("tick 200");
        assertTrue(ConquestKit.chat(out, "conquest.fortress_reached 2"), out.toString());
        ConquestFortress second = ConquestManager.current();
        assertEquals(2, second.n);
        assertTrue(second.box().m_82390_(TestHost.host().player.m_20182_()), "the team stands in the new fortress");
        TestHost.run("tick 100");
        // The check is below one hundredth rather than zero, because the new bridge's corridor is
        // left standing.
        assertTrue(solid(first) < stood / 100, "the first fortress is erased, but for the new bridge's corridor");
    }
}

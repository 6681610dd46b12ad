/*
 * Drives a camp scenario through the test host's text commands. It enters the conquest lobby,
 * teleports one block along x from a block found by scanning nearby, waits 40 ticks and checks
 * that the player has an effect. It then moves three emeralds into the camp chest through the
 * chest's screen and reads them back twice: from ConquestCampChest directly, and by reopening the
 * chest. Stopping the conquest must empty the chest, so the assertions depend on the order lobby,
 * deposit, reopen, stop.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ConquestCampTest {

    /**
     * Walks every position from -16 to +16 on x and z and -4 to +4 on y around the starting point,
     * 33×9×33 positions, and returns the first whose state matches the block. With no match the
     * test fails with an AssertionError naming the block.
     */
    private static BlockPos near(Block block) {
        BlockPos at = TestHost.host().player.m_20183_();
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-16, -4, -16), at.m_7918_(16, 4, 16))) {
            if (ConquestKit.dim().m_8055_(p).m_60713_(block)) return p.m_7949_();
        }
        throw new AssertionError("no " + block + " around");
    }

    /**
     * Formats a position as the space-separated "x y z" triple that the host's tp and useblock
     * commands take.
     */
    private static String xyz(BlockPos p) {
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    @Test
    void theCampfireWarmsAndTheCampChestKeepsEachOnesThings() {
        var p = ConquestKit.host().player;
        ConquestKit.lobby();
        TestHost.run("key escape");
        TestHost.run("tp " + xyz(near(Blocks.f_50683_).m_7918_(1, 0, 0)));
        TestHost.run("tick 40");
        assertTrue(p.m_21023_(MobEffects.f_19605_), "warmed by the lit campfire");

        BlockPos chest = near(Blocks.f_50265_);
        TestHost.run("hold minecraft:emerald 3");
        TestHost.run("useblock " + xyz(chest));
        // The first screen line carries the title in double quotes; the regex keeps the text
        // between the last pair of quotes, which must be conquest.camp_chest.
        assertEquals("conquest.camp_chest", TestHost.run("screen").get(0).replaceAll(".*\"(.*)\"", "$1"));
        assertInstanceOf(ChestMenu.class, p.f_36096_);
        // Finds the screen line that mentions the emerald stack and keeps the number after "slot
        // ", so a line like "slot 0: 3 minecraft:emerald" gives 0, the slot clicked next.
        String slot = TestHost.run("screen").stream().filter(l -> l.contains("minecraft:emerald")).findFirst().orElseThrow();
        TestHost.run("slot " + slot.replaceAll(".*slot (\\d+):.*", "$1"));
        TestHost.run("key escape");
        // Checked only after the screen is closed: the stored contents are one stack holding the
        // three emeralds.
        assertEquals(1, ConquestCampChest.contents(p).size());
        assertEquals("3 minecraft:emerald", ConquestCampChest.contents(p).get(0).toString());
        TestHost.run("useblock " + xyz(chest));
        assertTrue(ConquestKit.chat(TestHost.run("screen"), "slot 0: 3 minecraft:emerald"), "kept for the next open");
        TestHost.run("key escape");
        TestHost.run("/ws conquest stop");
        assertTrue(ConquestCampChest.contents(p).isEmpty(), "the camp chest belongs to the run");
    }
}

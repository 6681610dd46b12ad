/*
 * Checks the three kinds of fortress chest once a run has started. Every position listed in the
 * generator's chests and gardenChests must be tracked by ConquestChests, and using it must reply
 * with "cancelled, SUCCESS". The vault chest is untracked, answers CONSUME and shows its own
 * container slot for slot. A listed chest's rolled contents must match on a second open, and the
 * guardian chest refuses without its key, then opens and uses up the held key.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;

import org.junit.jupiter.api.Test;

class ConquestChestsTest {

    /** What the chest menu the player has open shows, slot by slot (its own rows only). */
    private static List<String> box() {
        var menu = assertInstanceOf(ChestMenu.class, TestHost.host().player.f_36096_);
        // The menu's slot list ends with the player's 36 inventory slots, so cutting the last 36
        // leaves only the chest's rows. Each slot becomes its stack's toString; the checks below
        // treat text starting with "0 " as an empty slot.
        return menu.f_38839_.subList(0, menu.f_38839_.size() - 36).stream().map(s -> s.m_7993_().toString()).toList();
    }

    /**
     * Teleports onto the position before using it and returns the use command's output lines
     * joined with newlines.
     */
    private static String use(BlockPos p) {
        String xyz = p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
        TestHost.run("tp " + xyz);
        return String.join("\n", TestHost.run("useblock " + xyz));
    }

    @Test
    void lootChestsOpenAPrivateCopyTheVaultChestItsOwnAndTheGuardianChestWantsItsKey() {
        ConquestKit.run();
        ConquestFortress f = ConquestRun.fortress();
        // The first three numbers of each entry go through f.world to become world positions, main
        // chests first, then garden chests.
        List<BlockPos> listed = java.util.stream.Stream.concat(f.gen.chests.stream(), f.gen.gardenChests.stream())
                .map(c -> f.world(c[0], c[1], c[2])).toList();
        for (BlockPos p : listed) {
            assertTrue(ConquestChests.tracked(p) && use(p).contains("cancelled, SUCCESS"), "private copy at " + p);
            TestHost.host().player.m_6915_();
        }
        // The vault's chest is read from indices 3 to 5 of the vault array.
        BlockPos vault = f.world(f.gen.vault[3], f.gen.vault[4], f.gen.vault[5]);
        assertFalse(ConquestChests.tracked(vault));
        assertTrue(use(vault).endsWith(": CONSUME"), "the vault's chest opens as a chest does");
        Container own = (Container) ConquestKit.dim().m_7702_(vault);
        // Turns the block's own container slots into strings in the same form box() returns, so
        // the open menu must mirror it slot for slot and in order.
        assertEquals(java.util.stream.IntStream.range(0, own.m_6643_()).mapToObj(i -> own.m_8020_(i).toString()).toList(), box());
        assertFalse(own.m_7983_(), "the guardians' loot");
        TestHost.host().player.m_6915_();

        BlockPos chest = listed.get(0);
        use(chest);
        List<String> mine = box();
        // At least one slot not starting with "0 " shows that loot was rolled into this private
        // copy.
        assertTrue(mine.stream().anyMatch(s -> !s.startsWith("0 ")), "rolled loot: " + mine);
        TestHost.host().player.m_6915_();
        use(chest);
        // The same strings after reopening: the copy is kept from the first open, not rolled
        // again.
        assertEquals(mine, box(), "the same private copy on the next open");
        TestHost.host().player.m_6915_();

        // Goes to the last floor, waits 20 ticks and skips it; the French reply confirms the floor
        // or boss was passed.
        TestHost.run("/ws conquest test goto " + ConquestRun.floorCount());
        TestHost.run("tick 20");
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest skip"), "étage/boss passé"));
        // The guardian chest is taken to be six blocks along z from the recall point.
        BlockPos guardian = ConquestRun.recallPoint().m_7918_(0, 0, 6);
        assertTrue(use(guardian).contains("conquest.guardian_locked"), "no key, no loot");
        TestHost.run("hold torlavel:conquest_guardian_key 1");
        String out = use(guardian);
        assertTrue(out.contains("conquest.guardian_open"), out);
        assertTrue(TestHost.host().player.m_21205_().m_41619_(), "the key is used up");
        assertFalse(box().stream().allMatch(s -> s.startsWith("0 ")), "the guardian's hoard");
    }
}

/*
 * Checks that a banner knowledge recipe crafts only during a run and only at the banner's level.
 * craft() places a crafting table beside the player, opens it, puts each given item in grid slots
 * 1 onward and returns the screen line for slot 0, or null when that slot shows nothing.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torlavel.TestHost;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class KnowledgeRecipeTest {

    /** The result a crafting table beside the player shows for these stacks, or null. */
    private static String craft(String... items) {
        BlockPos at = TestHost.host().player.m_20183_().m_7918_(1, 0, 0);
        String xyz = at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_();
        TestHost.run("place minecraft:crafting_table " + xyz);
        TestHost.run("useblock " + xyz);
        // Items go to slots i + 1 because slot 0 holds the result, so two items fill slots 1 and
        // 2.
        for (int i = 0; i < items.length; i++) {
            TestHost.run("hold " + items[i]);
            TestHost.run("put " + (i + 1));
        }
        return TestHost.run("screen").stream().filter(l -> l.contains("slot 0:")).findFirst().orElse(null);
    }

    @Test
    void aKnowledgeRecipeCraftsOnlyForAPlayerWhoseBannerKnowsItAtItsLevel() {
        ConquestKit.host();
        assertNull(craft("minecraft:iron_ingot", "minecraft:cobblestone"), "no run: no banner knowledge");
        ConquestKit.run();
        // A fresh run gives warrior at level 1, which knows the shield. Two iron ingots would make
        // the level-2 sword, so slot 0 stays empty.
        assertEquals("[host]   slot 0: 1 minecraft:shield", craft("minecraft:iron_ingot", "minecraft:cobblestone"), "warrior, level 1");
        assertNull(craft("minecraft:iron_ingot", "minecraft:iron_ingot"), "the sword is a level 2 recipe");
    }
}

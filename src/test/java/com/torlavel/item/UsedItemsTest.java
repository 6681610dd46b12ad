/*
 * Drives the test host through command strings to exercise consumable items: a bandage, three
 * desert items and elixir crafting. Each test takes the host's player, issues commands such as
 * hold, use, tick and put through TestHost.run, and then checks either the returned output lines
 * or the player's state. The craft helper reuses one crafting table at 2 64 0, so the elixir test
 * places that table before its first craft call.
 */
package com.torlavel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.chaos.DesertEvents;
import com.torlavel.registry.ModEffects;

import java.util.List;

import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

class UsedItemsTest {

    @Test
    void bandageHealsWhenItsUseRunsOutAndIsRefusedAtFullHealth() {
        var player = TestHost.host().player;
        // The player is hurt first so the bandage has something to restore; the reading goes from
        // 10 to 16 when the use completes, a gain of 6.
        TestHost.run("hurt 10");
        // Two bandages are held so one remains after a use, and the count check can tell a
        // consumed item from an emptied stack.
        TestHost.run("hold torlavel:bandage 2");
        assertEquals(List.of("[host] use: CONSUME"), TestHost.run("use"));
        // Splitting the wait into 29 ticks and then 1 separates the last tick before the use
        // finishes from the tick that finishes it.
        TestHost.run("tick 29");
        assertEquals(10f, player.m_21223_(), "nothing before the 30 ticks of use");
        TestHost.run("tick 1");
        assertEquals(16f, player.m_21223_());
        assertTrue(player.m_21023_(MobEffects.f_19605_));
        assertEquals(1, player.m_21205_().m_41613_());

        // Restoring the maximum sends the next use down the refusal path, which answers FAIL
        // instead of CONSUME.
        player.m_21153_(player.m_21233_());
        assertEquals(List.of("[host] use: FAIL"), TestHost.run("use"));
    }

    @Test
    void desertGourdVialAndTabletEachDoTheirPart() {
        var player = TestHost.host().player;
        TestHost.run("hold torlavel:desert_gourde");
        TestHost.run("use");
        // The gourd's use completes within 32 ticks, and that tick's output is exactly its action
        // bar line; a single gourd was held, so the hand is empty afterwards.
        assertEquals(List.of("[action bar] desert.gourde_used"), TestHost.run("tick 32"));
        assertTrue(player.m_21023_(ModEffects.DESERT_FRESHNESS.get()));
        assertTrue(player.m_21205_().m_41619_());

        // With two vials, the first use arms the desert shield and the second is refused while it
        // stays armed, leaving a count of 1 rather than 0.
        TestHost.run("hold torlavel:desert_fiole 2");
        TestHost.run("use");
        assertTrue(DesertEvents.shieldArmed());
        List<String> again = TestHost.run("use");
        assertEquals("[host] use: FAIL", again.get(0));
        assertEquals(1, player.m_21205_().m_41613_(), "a second shield is refused and kept");
        assertEquals("[action bar] desert.fiole_already", again.get(1));

        TestHost.run("hold torlavel:desert_tablette 2");
        // The tablet's refusal line is the second output line, and neither tablet is consumed: the
        // count stays at 2.
        assertEquals("[action bar] tablet.none", TestHost.run("use").get(1), "no kingdom, no preview");
        assertEquals(2, player.m_21205_().m_41613_());
    }

    /** The result a crafting table's grid shows for two stacks, or null. */
    private static String craft(String a, String b) {
        TestHost.run("useblock 2 64 0"); // a fresh grid: the last one's stacks go back
        TestHost.run("hold " + a);
        TestHost.run("put 1");
        TestHost.run("hold " + b);
        TestHost.run("put 2");
        // Keeps only the screen line for the grid's slot 0; when no such line exists the grid
        // yields nothing and the helper returns null.
        return TestHost.run("screen").stream().filter(l -> l.contains("slot 0:")).findFirst().orElse(null);
    }

    @Test
    void twoFullElixirsOfOneTypeAndLevelCombineIntoTheNextLevel() {
        TestHost.run("place minecraft:crafting_table 2 64 0");
        // Two untagged elixirs give one elixir with ws_level 2, and each null case below changes a
        // single property of one ingredient.
        assertEquals("[host]   slot 0: 1 torlavel:elixir_force{ws_level:2}", craft("torlavel:elixir_force", "torlavel:elixir_force"));
        assertNull(craft("torlavel:elixir_force", "torlavel:elixir_resistance"), "two types");
        assertNull(craft("torlavel:elixir_force", "torlavel:elixir_force{ws_level:2}"), "two levels");
        assertNull(craft("torlavel:elixir_force", "torlavel:elixir_force{ws_charges:2}"), "one not full");
        assertNull(craft("torlavel:elixir_force{ws_level:3}", "torlavel:elixir_force{ws_level:3}"), "level 3 is the top");
        TestHost.host().player.m_6915_();
    }
}

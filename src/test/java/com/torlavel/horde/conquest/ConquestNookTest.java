/*
 * Forces a nook in the run's fortress and teleports to the door coordinates parsed from the
 * command's reply. It then offers stacks to the pilgrim: the mod's seals are refused, 64 iron
 * ingots fill the gauge to 64 of 64, and a second 64 triggers a draw.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class ConquestNookTest {

    /** Opens the pilgrim's book, shift-clicks the held stack into it and closes it. */
    private static List<String> offer(String item) {
        TestHost.run("hold " + item);
        // Interacts with entity 4, taken here as the pilgrim; the nook screen must be open before
        // the slot click.
        TestHost.run("interact 4");
        assertEquals("ConquestNookScreen", Minecraft.m_91087_().f_91080_.getClass().getSimpleName());
        TestHost.run("slot 54"); // the held stack, shift-clicked into the book
        return TestHost.run("key escape");
    }

    @Test
    void thePilgrimWeighsOfferingsAndDrawsWhenTheGaugeIsFull() {
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest nook force"), "aucune alcôve"), "no fortress, no nook");
        ConquestKit.run();
        var out = TestHost.run("/ws conquest nook force");
        // Keeps the three signed integers after "porte en" in the first reply line, for example
        // "-12 40 7", as the tp target.
        String door = out.get(0).replaceAll(".*porte en (-?\\d+ -?\\d+ -?\\d+).*", "$1");
        TestHost.run("tp " + door);

        assertTrue(ConquestKit.chat(offer("torlavel:conquest_seal 5"), "conquest.nook.refused"), "the mod's own things are refused");
        out = offer("minecraft:iron_ingot 64");
        assertTrue(ConquestKit.chat(out, "conquest.nook.gauge 64 64"), out.toString());
        out = offer("minecraft:iron_ingot 64");
        assertTrue(ConquestKit.chat(out, "conquest.nook.draw"), "a full gauge draws: " + out);
    }
}

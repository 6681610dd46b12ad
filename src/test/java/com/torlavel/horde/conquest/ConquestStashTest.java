/*
 * Sends one player into a conquest run holding seven iron ingots, which go into the stash.
 * Fortress blocks refuse to break there, while a block the player placed breaks. On logout the
 * player gets the stash back whole and leaves the run, and the next login puts them back in the
 * level compared against as home.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class ConquestStashTest {

    @Test
    void theFortressStandsAndALeaverGetsHomeThingsBack() {
        var p = ConquestKit.host().player;
        TestHost.run("hold minecraft:iron_ingot 7");
        ConquestKit.run();
        assertTrue(ConquestStash.flagged(p));
        BlockPos at = p.m_20183_().m_7918_(1, 0, 0);
        String xyz = at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_();
        // The block under the spot beside the player belongs to the fortress. It is broken twice:
        // once to check the cancelled result, once to check the chat warning.
        String below = at.m_123341_() + " " + (at.m_123342_() - 1) + " " + at.m_123343_();
        assertTrue(TestHost.run("break " + below).get(0).endsWith("cancelled"), "the fortress is unbreakable");
        assertTrue(ConquestKit.chat(TestHost.run("break " + below), "conquest.unbreakable"));
        TestHost.run("place minecraft:stone " + xyz);
        assertTrue(TestHost.run("break " + xyz).get(0).endsWith("broken"), "what one placed breaks");

        // Posting the logout event by hand runs the same listeners as a real logout.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        assertFalse(ConquestStash.flagged(p), "the stash is given back at logout");
        // The stack must count exactly 7, so a partial return would fail.
        assertTrue(p.m_150109_().m_216874_(s -> s.m_150930_(Items.f_42416_) && s.m_41613_() == 7));
        assertFalse(ConquestManager.member(p.m_20148_()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        assertEquals(Level.f_46428_, p.m_9236_().m_46472_(), "back home at the next login");
    }
}

/*
 * Checks that the DESERT_FRESHNESS effect halves only increases in the player's fire time, keeps
 * decreases as they are, and drops its ws_fresh_fire tracking tag once the effect is gone.
 */
package com.torlavel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torlavel.TestHost;
import com.torlavel.registry.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;

import org.junit.jupiter.api.Test;

class FreshnessEventsTest {

    @Test
    void desertFreshnessHalvesEachRiseOfFireTime() {
        var player = TestHost.host().player;
        player.m_7292_(new MobEffectInstance(ModEffects.DESERT_FRESHNESS.get(), 100));
        // Going from 0 to 40 is a rise of 40, which is halved to 20.
        player.m_7311_(40);
        TestHost.run("tick 1");
        assertEquals(20, player.m_20094_());
        // Going from 20 to 60 is a rise of 40, halved to 20 and added on: 40.
        player.m_7311_(60);
        TestHost.run("tick 1");
        assertEquals(40, player.m_20094_(), "only the rise of 40 is halved");
        player.m_7311_(10);
        TestHost.run("tick 1");
        assertEquals(10, player.m_20094_(), "a fall is kept as is");

        player.m_21195_(ModEffects.DESERT_FRESHNESS.get());
        player.m_7311_(80);
        TestHost.run("tick 1");
        assertEquals(80, player.m_20094_());
        assertFalse(player.getPersistentData().m_128441_("ws_fresh_fire"), "without the effect the tracking is dropped");
        // The fire is cleared so that it does not carry into later tests.
        player.m_7311_(0);
    }
}

/*
 * Checks that the host has loaded the torlavel mod with its listed effects and particles and that
 * players carry the healing-received attribute. It also checks that the rift effect lowers that
 * attribute to 0.9 only while the effect lasts, and that an unknown command answers with
 * Brigadier's error text.
 */
package com.torlavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.registry.ModEffects;
import com.torlavel.registry.ModParticles;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class TorlaVelModTest {

    @Test
    void hostLoadsTheModWithItsRegistriesAndHandlers() {
        TestHost.host();
        assertTrue(ModList.get().isLoaded("torlavel"));
        // Each listed id must resolve in the effect registry, and the id is the failure message
        // when it doesn't.
        for (String id : List.of("desert_freshness", "scorching_sun", "rift_effect", "herald_charge", "whetted", "holy_oil")) {
            assertNotNull(ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("torlavel", id)), id);
        }
        assertNotNull(ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("torlavel", "monolith_mote")));
        assertTrue(ModParticles.GOLD_FLAME.isPresent());
        // EntityAttributeModificationEvent gave players the healing attribute at its default.
        AttributeInstance healing = TestHost.host().player.m_21051_(ModEffects.HEALING_RECEIVED.get());
        assertNotNull(healing);
        assertEquals(1.0, healing.m_22135_());
    }

    @Test
    void riftEffectCutsHealingReceivedByTenPercentWhileItLasts() {
        var player = TestHost.host().player;
        AttributeInstance healing = player.m_21051_(ModEffects.HEALING_RECEIVED.get());
        // A two-tick effect, so the "tick 2" below is enough for it to run out.
        player.m_7292_(new MobEffectInstance(ModEffects.RIFT_EFFECT.get(), 2));
        assertEquals(0.9, healing.m_22135_(), 1e-9);
        // Applying the effect again must not add its modifier a second time, so the value stays
        // 0.9 rather than dropping further.
        player.m_7292_(new MobEffectInstance(ModEffects.RIFT_EFFECT.get(), 2));
        assertEquals(0.9, healing.m_22135_(), 1e-9, "the modifier is linked once");
        // After two ticks the effect ends and its modifier is removed, giving back 1.0.
        TestHost.run("tick 2");
        assertEquals(1.0, healing.m_22135_(), 1e-9);
    }

    @Test
    void unknownCommandAnswersWithBrigadiersError() {
        // Brigadier answers with a generic line, then the input with <--[HERE] marking where
        // parsing failed.
        List<String> out = TestHost.run("/nosuchcommand at all");
        assertEquals(List.of("[chat] Unknown command", "[chat] nosuchcommand at all<--[HERE]"), out);
    }
}

package com.torlavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.registry.ModEffects;
import com.torlavel.registry.ModParticles;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class TorlaVelModTest {

    @Test
    void hostLoadsTheModWithItsRegistriesAndHandlers() {
        TestHost.host();
        assertTrue(ModList.get().isLoaded("torlavel"));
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
    void riftEffectCutsHealingReceivedByTenPercentOnce() {
        var effect = ModEffects.RIFT_EFFECT.get();
        var attribute = ModEffects.HEALING_RECEIVED.get();
        effect.m_19485_();
        var modifiers = effect.m_19485_();
        assertEquals(1, modifiers.size());
        AttributeInstance healing = TestHost.host().player.m_21051_(attribute);
        healing.m_22125_(modifiers.get(attribute));
        try {
            assertEquals(0.9, healing.m_22135_(), 1e-9);
        } finally {
            healing.m_22120_(modifiers.get(attribute).m_22209_());
        }
    }

    @Test
    void unknownCommandAnswersWithBrigadiersError() {
        List<String> out = TestHost.run("/nosuchcommand at all");
        assertEquals(List.of("[chat] Unknown command", "[chat] nosuchcommand at all<--[HERE]"), out);
    }
}

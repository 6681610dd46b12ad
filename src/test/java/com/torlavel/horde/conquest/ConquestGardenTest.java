/*
 * Starts the garden fountain event and uses the fountain at the garden's centre, at height 40.
 * Empty-handed, the reply states a cost of 5 seals; holding 5 seals, a wish is granted and the
 * held stack is emptied. The test then summons the spirit, finds it by its name key inside the
 * fortress box, and interacts with it. It expects the spirit to be removed and the blessing
 * selection screen to open.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class ConquestGardenTest {

    @Test
    void theFountainGrantsWishesForSealsAndTheSpiritBlesses() {
        ConquestKit.run();
        ConquestFortress f = ConquestRun.fortress();
        BlockPos c = f.world(f.gen.gardenX, 40, f.gen.gardenZ);
        String xyz = c.m_123341_() + " " + c.m_123342_() + " " + c.m_123343_();
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest test garden fountain"), "événement du jardin lancé"));
        // Stands one block above and three blocks along z from the fountain before using it.
        TestHost.run("tp " + c.m_123341_() + " " + (c.m_123342_() + 1) + " " + (c.m_123343_() + 3));
        assertTrue(ConquestKit.chat(TestHost.run("useblock " + xyz), "conquest.garden.fountain_cost 5"), "a wish costs seals");
        TestHost.run("hold torlavel:conquest_seal 5");
        var out = TestHost.run("useblock " + xyz);
        assertTrue(ConquestKit.chat(out, "conquest.garden.wish_"), out.toString());
        assertTrue(TestHost.host().player.m_21205_().m_41619_(), "the seals are spent");

        TestHost.run("/ws conquest test garden spirit");
        LivingEntity spirit = ConquestKit.dim().m_45976_(LivingEntity.class, f.box()).stream()
                .filter(e -> e.m_7755_().getString().equals("conquest.garden.spirit_name")).findFirst().orElseThrow();
        TestHost.run("interact " + spirit.m_20148_());
        assertTrue(spirit.m_213877_(), "the spirit is freed");
        assertEquals("BenedictionSelectionScreen", Minecraft.m_91087_().f_91080_.getClass().getSimpleName(), "and blesses");
    }
}

/*
 * Checks the armour attribute that worn rift and seraph pieces give. The first test writes a
 * crafting config in which tier 2 costs four poussiere_faille, wears a rift helmet, and reads the
 * player's armour before and after /ws riftarmor upgrade. The second registers a Stripper on the
 * Forge event bus that removes the armour modifiers of seraph items, then checks that the boots
 * still report armour for their own slot and nothing for another.
 */
package com.torlavel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.craft.CraftConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class ArmourTest {

    private static double armor() {
        // This reads the attribute's resulting value, so it includes the modifiers from worn gear.
        return TestHost.host().player.m_21051_(Attributes.f_22284_).m_22135_();
    }

    @Test
    void riftHelmetWornGivesItsTierArmourAndTheForgeRaisesIt() throws Exception {
        Path cfg = FMLPaths.CONFIGDIR.get().resolve("torlavel/crafting_fragments.json");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "{\"riftArmorUpgrades\":{\"tiers\":{\"2\":[{\"item\":\"torlavel:poussiere_faille\",\"count\":4}]}}}");
        CraftConfig.load();
        TestHost.run("hold torlavel:rift_helmet");
        // Using the held helmet equips it, and one tick passes before the value is read.
        TestHost.run("use");
        TestHost.run("tick 1");
        assertEquals(2, armor());

        // Without any dust, the upgrade command for 103 fails with craft_need in the action bar.
        assertEquals(List.of("[action bar] shrine.craft_need"), TestHost.run("/ws riftarmor upgrade 103"));
        // Holding 5 dust, the upgrade spends 4 and leaves 1, and armour rises from 2 to 3.
        TestHost.run("hold torlavel:poussiere_faille 5");
        assertEquals(List.of("[chat] rift_armor.upgraded item.torlavel.rift_helmet rift_armor.tier.2"),
                TestHost.run("/ws riftarmor upgrade 103"));
        TestHost.run("tick 1");
        assertEquals(3, armor());
        assertEquals(1, TestHost.host().player.m_21205_().m_41613_());
    }

    /** Another mod that strips the armour modifiers of seraph pieces. */
    public static class Stripper {
        @SubscribeEvent
        public void strip(ItemAttributeModifierEvent e) {
            if (!(e.getItemStack().m_41720_() instanceof SeraphArmorItem)) return;
            // The modifiers are copied first because removeModifier changes the collection that is
            // being iterated.
            for (var m : List.copyOf(e.getModifiers().get(Attributes.f_22284_))) e.removeModifier(Attributes.f_22284_, m);
        }
    }

    @Test
    void guardPutsBackArmourAnotherModRemoved() {
        // The Stripper is registered before the boots are held, so every modifier query for them
        // passes through it.
        MinecraftForge.EVENT_BUS.register(new Stripper());
        TestHost.run("hold torlavel:seraph_boots");
        var boots = TestHost.host().player.m_21205_();
        assertTrue(boots.m_41638_(EquipmentSlot.FEET).containsKey(Attributes.f_22284_));
        assertTrue(boots.m_41638_(EquipmentSlot.HEAD).isEmpty(), "only the piece's own slot");
    }
}

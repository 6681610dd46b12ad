/*
 * Tests the war forge, forged bows and the fusion astrolabe through the test host. run chains host
 * commands and joins their outputs, and damage sums one attribute's modifier amounts for the main
 * hand, so a forged sword can be compared with a fresh one. The sword test opens the forge, clicks
 * before any item is in, loads the anvil from the hotbar and pays conquest seals. The forge then
 * works for some ticks and gives back the sword with one forge and a bonus tag.
 */
package com.torlavel.warforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

/** War forge screen: button 0 forges; menu slot 0 is the anvil, 28 the first hotbar slot. */
class WarForgeTest {

    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(TestHost.run(l));
        return out;
    }

    static double damage(ItemStack st) {
        return st.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).stream().mapToDouble(m -> m.m_22218_()).sum();
    }

    @Test
    void aSwordIsForgedForSealsAndCarriesItsBonus() {
        ServerPlayer p = TestHost.host().player;
        run("place torlavel:war_forge 5 64 2", "useblock 5 64 2", "tick 1");
        // Button 0 is pressed on the open menu while the anvil is empty, and the refusal shows up
        // in the output of the next tick.
        Minecraft.m_91087_().f_91072_.m_105208_(p.f_36096_.f_38840_, 0);
        assertTrue(run("tick 1").contains("[action bar] warforge.no_item"), "a late click on the empty forge");
        // With 10 seals against a cost of 20 the forge refuses; with 30 it starts, and 10 remain
        // afterwards, so the first forge costs 20.
        run("hold minecraft:iron_sword", "slot 28", "hold torlavel:conquest_seal 10", "tick 1");
        assertTrue(run("click 0").contains("[action bar] warforge.need 20"));
        run("hold torlavel:conquest_seal 30");
        assertTrue(run("click 0").contains("[action bar] warforge.started"));
        run("tick 1");
        assertNull(Minecraft.m_91087_().f_91080_, "the forge closes its screen while the hammer works");
        assertEquals(10, WarForge.seals(p));
        // Within 80 more ticks the work ends with a chat line naming the rarity.
        assertTrue(run("tick 80").stream().anyMatch(l -> l.startsWith("[chat] warforge.ready warforge.rarity.")));

        run("useblock 5 64 2", "slot 0");
        ItemStack sword = p.m_150109_().m_8020_(8);
        assertEquals(1, WarForge.count(sword));
        CompoundTag bonus = WarForge.data(sword);
        // The forged sword's damage is a fresh stack's damage plus the dmg value stored in the
        // bonus tag.
        assertEquals(damage(new ItemStack(Items.f_42383_)) + bonus.m_128459_("dmg"), damage(sword), 1e-9);
        // Each forge raises the price by 5: the first costs 20 and the next 25.
        assertEquals(25, WarForge.cost(sword), "the next one costs 5 more");
    }

    @Test
    void aForgedBowsArrowsHitHarderAndItsTooltipSaysSo() {
        ServerPlayer p = TestHost.host().player;
        ItemStack bow = new ItemStack(Items.f_42411_);
        // The bow gets an empty forge tag, then an arrow bonus of 0.5 and a count of 1 written
        // into it.
        bow.m_41784_().m_128365_(WarForge.TAG, new CompoundTag());
        WarForge.data(bow).m_128347_("arrow", 0.5);
        WarForge.data(bow).m_128405_("n", 1);
        p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, bow);
        p.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 2));
        Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
        z.m_6034_(3, 64, 0);
        p.m_284548_().m_7967_(z);
        // The zombie drops from 20 to 11, a loss of 9; the 1.5 factor is 1 plus the stored arrow
        // bonus of 0.5, which the tooltip shows as 50.
        assertTrue(run("shoot " + z.m_20148_()).contains("[host] shoot entity.minecraft.zombie: true, health 11.0/20.0"), "3 x 2 x 1.5");
        List<String> tip = bow.m_41651_(p, TooltipFlag.f_256752_).stream().map(c -> c.getString()).toList();
        assertTrue(tip.containsAll(List.of("warforge.tip_count 1", "warforge.tip_arrow 50")), tip.toString());
    }

    @Test
    void theAstrolabeWithoutCuriosSaysItNeedsIt() {
        run("place torlavel:fusion_astrolabe 9 64 2", "useblock 9 64 2");
        // Without Curios present, the astrolabe's screen shows its need_curios line.
        assertTrue(run("screen").contains("[host]   | gui.torlavel.fusion.need_curios"));
    }
}

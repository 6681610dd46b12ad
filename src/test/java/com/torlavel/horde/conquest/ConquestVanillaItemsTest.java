package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.torlavel.TestHost;
import com.torlavel.config.model.HordeConfigMultiData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The game's potions, weapons and armour as a conquest run transmutes and values them. */
class ConquestVanillaItemsTest {

    /** What ConquestLoot pays for one of each of these items, the id's %s replaced in turn. */
    private static List<Double> values(String id, String... kinds) {
        List<Double> out = new ArrayList<>();
        for (String k : kinds)
            out.add(ConquestLoot.value(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id.formatted(k))))));
        return out;
    }

    /** What one hit with this item in hand takes from a fresh zombie. */
    private static float hit(String id) {
        ServerPlayer p = ConquestKit.host().player;
        Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
        z.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_() + 2);
        p.m_284548_().m_7967_(z);
        TestHost.run("hold " + id);
        TestHost.run("tick 1");
        TestHost.run("attack " + z.m_20148_());
        z.m_146870_();
        return z.m_21233_() - z.m_21223_();
    }

    @Test
    void weaponsAndArmourHitAndAreValuedByTheirTierOutsideTheLootTables() {
        ConquestKit.host();
        assertTrue(hit("minecraft:diamond_sword") > hit("minecraft:iron_sword"));
        // A loot table that lists none of them: each is valued by its tier or its material.
        HordeConfigMultiData h = new HordeConfigMultiData();
        h.configData.conquest().loot = JsonParser.parseString("{\"tiers\":[{\"items\":[{\"item\":\"minecraft:bread\"}]}]}").getAsJsonObject();
        ConquestRules.horde = h;
        String[] kinds = {"golden", "iron", "diamond", "netherite"};
        assertEquals(List.of(1.0, 3.0, 8.0, 20.0), values("minecraft:%s_sword", kinds));
        assertEquals(List.of(1.0, 1.0, 3.0, 8.0, 20.0), values("minecraft:%s_axe", "stone", "golden", "iron", "diamond", "netherite"));
        assertEquals(List.of(1.0, 2.0, 3.0, 8.0, 20.0), values("minecraft:%s_helmet", "leather", "golden", "iron", "diamond", "netherite"));
        assertEquals(List.of(1.0, 3.0, 8.0, 20.0), values("minecraft:%s_leggings", "leather", "iron", "diamond", "netherite"));
        assertEquals(List.of(3.0, 8.0, 20.0), values("minecraft:%s_boots", "iron", "diamond", "netherite"));
        assertEquals(List.of(2.0, 20.0), values("minecraft:%s_chestplate", "golden", "netherite"));
        ConquestRules.horde = null;
    }

    /** A healing potion as the loot tables name it. */
    private static ItemStack potion(String name) {
        return ConquestLoot.stack("minecraft:potion{Potion:\"minecraft:" + name + "\"}", 1);
    }

    @Test
    void twoIdenticalPotionsBecomeOneStrongPotionForTheTransmutingAlchemist() {
        ServerPlayer p = ConquestKit.host().player;
        ConquestProfile.achieve(p, "cursed");
        ConquestProfile.choose(p, ConquestBanner.ALCHEMIST);
        ConquestKit.run();
        ConquestStandards.Run r = ConquestStandards.run(p);
        assertSame(ConquestBanner.ALCHEMIST, r.banner);
        r.traits[2] = 1; // the third trait, reached late in a run: transmutation
        Inventory inv = p.m_150109_();
        inv.m_6211_();
        // Fire resistance has no strong form: its pair comes first and stays.
        for (String name : List.of("fire_resistance", "fire_resistance", "healing", "healing")) inv.m_36054_(potion(name));
        TestHost.run("tick 200");
        List<String> held = new ArrayList<>();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (!inv.m_8020_(i).m_41619_()) held.add(PotionUtils.m_43579_(inv.m_8020_(i)).m_43492_(""));
        assertEquals(List.of("fire_resistance", "fire_resistance", "strong_healing"), held);
    }
}

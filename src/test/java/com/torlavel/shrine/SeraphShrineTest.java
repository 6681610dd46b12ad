/*
 * Exercises the seraph shrine through the test host by placing it, opening its menu with a block
 * use, shift-clicking items in and pressing screen buttons at the coordinates in the class
 * comment. shrine(x) places a shrine on row z 3 and returns its block entity after one tick, open
 * uses a block and returns the player's open menu, and put fills the held stack and shift-clicks
 * it. Tests check faith on the block entity, menu slots, action bar lines, ShrineGear tags, armour
 * value, tooltips, the mini shrine, and a shrine laid by a placed structure.
 */
package com.torlavel.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.client.SeraphShrineScreen;

import com.torlavel.arena.ArenaStructureTest;
import com.torlavel.item.RiftArmor;
import com.torlavel.vestige.VestigeRegistry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

/** Screen at GUI scale 2 (427x240): panel at 125 3; tabs harvest 173 15, forge 233 15; buttons offer 158 100,
 *  harvest and insert 213/257 124, remove 185 124. */
class SeraphShrineTest {

    /**
     * Only x varies, so every test picks a different x (3, -3, 14, 20, -9, 26) to keep its shrine
     * apart from the others.
     */
    static SeraphShrineBlockEntity shrine(int x) {
        TestHost.run("place torlavel:seraph_shrine " + x + " 64 3");
        TestHost.run("tick 1");
        return (SeraphShrineBlockEntity) TestHost.host().player.m_284548_().m_7702_(new BlockPos(x, 64, 3));
    }

    static SeraphShrineMenu open(int x, int y, int z) {
        TestHost.run("useblock " + x + " " + y + " " + z);
        // Fails here if the use did not open the shrine screen, before the menu cast could fail
        // less clearly.
        assertInstanceOf(SeraphShrineScreen.class, Minecraft.m_91087_().f_91080_);
        return (SeraphShrineMenu) TestHost.host().player.f_36096_;
    }

    /** Holds the item and shift-clicks it from the first hotbar slot into the menu. */
    static void put(String item) {
        TestHost.run("hold " + item);
        TestHost.run("slot 32");
    }

    @Test
    void usingTheShrineOpensItsMenuAndAnOfferingRaisesItsFaith() {
        SeraphShrineBlockEntity be = shrine(3);
        int faith = be.getFaith();
        // Through a collider of its ring, as a click on the statue's base.
        open(4, 64, 3);
        put("torlavel:grace_shard 4");
        // Four grace shards add 20 faith, 5 per shard, which matches the bound case in the
        // villager test.
        TestHost.run("click 158 100");
        assertEquals(faith + 20, be.getFaith());
        assertTrue(TestHost.run("screen").contains("[host]   | shrine.last +20"), "the screen shows the synced faith");
    }

    @Test
    void theForgeWritesAnUpgradeOnTheItemAndRemovingTheLastWipesIt() {
        shrine(-3);
        SeraphShrineMenu menu = open(-3, 64, 3);
        TestHost.run("click 233 15");
        // Iron leggings with 3 grace fragments: the insert writes the consecrated alignment and
        // the armor_grace upgrade at II, using one fragment and leaving 2.
        put("minecraft:iron_leggings");
        put("torlavel:grace_fragment 3");
        assertEquals(List.of("[host] click 257 124: true", "[action bar] shrine.forge_done shrine.up.armor_grace II"),
                TestHost.run("click 257 124"));
        var tag = menu.forgeEquipment().m_41783_();
        assertEquals("consecrated", tag.m_128461_(ShrineGear.ALIGN));
        // Type 10 is the NBT compound tag, so the upgrades list is read as compounds and the first
        // one's id is checked.
        assertEquals("armor_grace", tag.m_128437_(ShrineGear.UPGRADES, 10).m_128728_(0).m_128461_("id"));
        assertEquals(2, menu.forgeFragment().m_41613_());

        // Removing the only upgrade uses one more fragment (2 to 1) and strips the item's tag
        // completely.
        TestHost.run("click 185 124");
        assertFalse(menu.forgeEquipment().m_41782_(), "no upgrade left: the item is plain again");
        assertEquals(1, menu.forgeFragment().m_41613_());
    }

    @Test
    void aMiniShrineOpensTheReducedMenuOfItsCamp() {
        TestHost.run("place torlavel:mini_shrine_taint 8 64 8");
        SeraphShrineMenu menu = open(8, 64, 8);
        // The mini shrine reports mini 2 and opens on the fusion tab, and both the offer tab and
        // the offer button are refused by its menu.
        assertEquals(2, menu.mini);
        assertEquals(SeraphShrineMenu.TAB_FUSION, menu.tab);
        var player = TestHost.host().player;
        assertFalse(menu.m_6366_(player, SeraphShrineMenu.TAB_OFFER));
        assertFalse(menu.m_6366_(player, SeraphShrineMenu.BTN_OFFER));

        // The taint mini shrine rejects 9 grace shards, while 10 taint shards fuse into one output
        // with one left in the input, so a fusion uses 9.
        put("torlavel:grace_shard 9");
        assertTrue(menu.fusionInput().m_41619_(), "a grace item is refused by a profaned shrine");
        put("torlavel:taint_shard 10");
        assertTrue(menu.m_6366_(player, SeraphShrineMenu.BTN_FUSE));
        assertEquals(1, menu.fusionOutput().m_41613_());
        assertEquals(1, menu.fusionInput().m_41613_());
    }

    @Test
    void aPureShrineFillsItsGraceStockWithTimeAndTheHarvestEmptiesIt() {
        SeraphShrineBlockEntity be = shrine(14);
        // Adding the difference sets faith to exactly 500 whatever the starting value, and 600
        // ticks at 20 per second is the 30 s the message names.
        be.addFaith(500 - be.getFaith());
        open(14, 64, 3);
        TestHost.run("click 173 15");
        TestHost.run("tick 600");
        assertTrue(TestHost.run("screen").contains("[host]   | 1 / 64"), "30 s at the pure stage make one");
        // The first harvest succeeds and the second finds the stock already empty.
        assertTrue(TestHost.run("click 213 124").contains("[action bar] shrine.harvest_done 1 0"));
        assertTrue(TestHost.run("click 213 124").contains("[action bar] shrine.harvest_empty"));
    }

    @Test
    void killingAVillagerNearTheShrineCostsFaithAndAnOfferingStopsAtTheBound() {
        SeraphShrineBlockEntity be = shrine(20);
        var level = TestHost.host().player.m_284548_();
        // The villager stands about 3 blocks from the shrine at 20 64 3, and the player is
        // teleported beside it before kill 4.
        Villager villager = EntityType.f_20492_.m_20615_(level);
        villager.m_6034_(21, 64, 6);
        level.m_7967_(villager);
        TestHost.run("tp 21 64 8");
        int faith = be.getFaith();
        assertTrue(TestHost.run("kill 4").contains("[action bar] shrine.event_villager -50"));
        assertEquals(faith - 50, be.getFaith());

        // 592 leaves 8 faith to the bound of 600: two shards of 5 reach it, the second
        // overshooting by 2 and clamping at 600, so 8 of the 10 shards remain and a further offer
        // is refused without taking any.
        be.addFaith(592 - be.getFaith());
        SeraphShrineMenu menu = open(20, 64, 3);
        put("torlavel:grace_shard 10");
        TestHost.run("click 158 100");
        assertEquals(600, be.getFaith());
        assertEquals(8, menu.offered().m_41613_(), "8 faith to go takes 2 shards of 5");
        assertTrue(TestHost.run("click 158 100").contains("[action bar] shrine.full_pure"));
        assertEquals(8, menu.offered().m_41613_());
    }

    @Test
    void theForgeRefusesAMissingItemAnotherCampAndTooFewFragments() {
        shrine(-9);
        SeraphShrineMenu menu = open(-9, 64, 3);
        TestHost.run("click 233 15");
        // The refusals come in order: no item, an already consecrated item met by taint fragments,
        // a removal without a fragment of its alignment, then a second upgrade with too few
        // fragments.
        assertTrue(TestHost.run("click 257 124").contains("[action bar] shrine.forge_no_item"));
        put("minecraft:iron_leggings{WS_Align:\"consecrated\",WS_Upgrades:[{id:\"armor_grace\",tier:1}]}");
        put("torlavel:taint_fragment 5");
        assertTrue(TestHost.run("click 257 124").contains("[action bar] shrine.forge_align shrine.align.consecrated"));
        assertTrue(TestHost.run("click 185 124").contains("[action bar] shrine.forge_remove_need 1 shrine.align.consecrated"));
        TestHost.run("slot 4");
        put("torlavel:grace_fragment 1");
        assertTrue(TestHost.run("click 257 124").contains("[action bar] shrine.forge_need 2"), "the second upgrade costs 2");
        // None of the refused attempts changes the item, which still carries its single upgrade.
        assertEquals(1, ShrineGear.upgradesOf(menu.forgeEquipment()).size());
    }

    @Test
    void theCraftTabListsTheShippedRiftArmourUpgradesAndMakesTheBlessedOne() {
        var player = TestHost.host().player;
        shrine(26);
        // Using the tier-3 rift chestplate puts it on, so the craft below acts on the chest slot
        // and pays with the four shards then held.
        TestHost.run("hold torlavel:rift_chestplate{RiftArmor:{Tier:3}}");
        TestHost.run("use");
        TestHost.run("hold torlavel:grace_shard 4");
        // x 27 is one block off the shrine at 26, so the menu opens through a neighbouring block,
        // as in the first test.
        open(27, 64, 3);
        TestHost.run("click 263 15");
        assertTrue(TestHost.run("screen").contains("[host]   | shrine.craft_scroll 1 6 7"), "the bread and six rift upgrades");
        TestHost.run("click 165 67"); // the second row: blessed I
        assertEquals(List.of("[host] click 257 124: true", "[action bar] shrine.craft_done item.torlavel.rift_chestplate.blessed"),
                TestHost.run("click 257 124"));
        ItemStack worn = player.m_6844_(EquipmentSlot.CHEST);
        assertEquals(RiftArmor.Branch.BLESSED, RiftArmor.branch(worn));
        assertEquals(1, RiftArmor.level(worn));
        assertTrue(player.m_21205_().m_41619_(), "the four shards are paid");
    }

    @Test
    void wornUpgradedArmourMultipliesTheArmourValueAndItsTooltipListsTheUpgrade() {
        var player = TestHost.host().player;
        // The armour value is read one tick after each equip; armor_grace at level 2 gives 1.1
        // times the plain value, which the tooltip shows as +10 %.
        var armor = player.m_21051_(Attributes.f_22284_);
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
        TestHost.run("tick 1");
        double plain = armor.m_22135_();
        assertTrue(plain > 0);
        ItemStack legs = new ItemStack(Items.f_42470_);
        ShrineGear.add(legs, ShrineGear.CONSECRATED, "armor_grace", 2);
        player.m_8061_(EquipmentSlot.LEGS, legs);
        TestHost.run("tick 1");
        assertEquals(plain * 1.1, armor.m_22135_(), 1e-9);
        // The tooltip starts with a ✦ line, followed by the alignment with its (1/3), the upgrade
        // with its numeral, and its effect.
        List<String> tip = legs.m_41651_(player, TooltipFlag.f_256752_).stream().map(c -> c.getString()).toList();
        assertTrue(tip.get(0).startsWith("✦ "), tip.toString());
        assertEquals(List.of("§6shrine.align.consecrated §7(1/3)", "§e shrine.up.armor_grace §7II", "   §ashrine.fx.armor_pct +10 %"),
                tip.subList(1, 4));
    }

    @Test
    void aPlacedShrineStructureLaysTheShrineWithItsCollidersAndRecordsIt() {
        var level = TestHost.host().player.m_284548_();
        // ArenaStructureTest.ground lays ground for the structure before /place structure runs.
        ArenaStructureTest.ground(-10, 4);
        TestHost.run("/place structure torlavel:seraph_shrine -160 64 64");

        // The shrine block sits 8, -23 and 8 from the placement point at -160 64 64, and the
        // colliders fill the two blocks above it.
        BlockPos at = new BlockPos(-152, 41, 72);
        assertInstanceOf(SeraphShrineBlock.class, level.m_8055_(at).m_60734_());
        assertInstanceOf(ShrineColliderBlock.class, level.m_8055_(at.m_6630_(1)).m_60734_());
        assertInstanceOf(ShrineColliderBlock.class, level.m_8055_(at.m_6630_(2)).m_60734_());
        TestHost.run("tp -150 41 70");
        // The placed structure is recorded in VestigeRegistry, so nearest(player, 2) from a spot
        // close by returns the shrine block's position.
        VestigeRegistry.Entry v = VestigeRegistry.nearest(TestHost.host().player, 2);
        assertEquals(at, v.pos());
    }
}

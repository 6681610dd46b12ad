package com.torlavel.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.client.SeraphShrineScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Screen at GUI scale 2 (427x240): panel at 125 3; offer 158 100, forge tab 233 15, insert 257 124, remove 185 124. */
class SeraphShrineTest {

    static SeraphShrineBlockEntity shrine(int x) {
        TestHost.run("place torlavel:seraph_shrine " + x + " 64 3");
        TestHost.run("tick 1");
        return (SeraphShrineBlockEntity) TestHost.host().player.m_284548_().m_7702_(new BlockPos(x, 64, 3));
    }

    static SeraphShrineMenu open(int x, int y, int z) {
        TestHost.run("useblock " + x + " " + y + " " + z);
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
        TestHost.run("click 158 100");
        assertEquals(faith + 20, be.getFaith());
        assertTrue(TestHost.run("screen").contains("[host]   | shrine.last +20"), "the screen shows the synced faith");
    }

    @Test
    void theForgeWritesAnUpgradeOnTheItemAndRemovingTheLastWipesIt() {
        shrine(-3);
        SeraphShrineMenu menu = open(-3, 64, 3);
        TestHost.run("click 233 15");
        put("minecraft:iron_leggings");
        put("torlavel:grace_fragment 3");
        assertEquals(List.of("[host] click 257 124: true", "[action bar] shrine.forge_done shrine.up.armor_grace II"),
                TestHost.run("click 257 124"));
        var tag = menu.forgeEquipment().m_41783_();
        assertEquals("consecrated", tag.m_128461_(ShrineGear.ALIGN));
        assertEquals("armor_grace", tag.m_128437_(ShrineGear.UPGRADES, 10).m_128728_(0).m_128461_("id"));
        assertEquals(2, menu.forgeFragment().m_41613_());

        TestHost.run("click 185 124");
        assertFalse(menu.forgeEquipment().m_41782_(), "no upgrade left: the item is plain again");
        assertEquals(1, menu.forgeFragment().m_41613_());
    }

    @Test
    void aMiniShrineOpensTheReducedMenuOfItsCamp() {
        TestHost.run("place torlavel:mini_shrine_taint 8 64 8");
        SeraphShrineMenu menu = open(8, 64, 8);
        assertEquals(2, menu.mini);
        assertEquals(SeraphShrineMenu.TAB_FUSION, menu.tab);
        var player = TestHost.host().player;
        assertFalse(menu.m_6366_(player, SeraphShrineMenu.TAB_OFFER));
        assertFalse(menu.m_6366_(player, SeraphShrineMenu.BTN_OFFER));

        put("torlavel:grace_shard 9");
        assertTrue(menu.fusionInput().m_41619_(), "a grace item is refused by a profaned shrine");
        put("torlavel:taint_shard 10");
        assertTrue(menu.m_6366_(player, SeraphShrineMenu.BTN_FUSE));
        assertEquals(1, menu.fusionOutput().m_41613_());
        assertEquals(1, menu.fusionInput().m_41613_());
    }
}

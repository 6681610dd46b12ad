/*
 * Checks that WsVillagers keeps track of a summoned merchant villager when another mod replaces
 * it. A villager that joins where the tagged original was discarded inherits its tag, name, flag
 * and trades, and find and findAnywhere, given the original's UUID, return the replacement.
 * Replacement is only taken when the original is discarded within a watch window. A kill, or a
 * newcomer after the window, is left alone.
 */
package com.torlavel.horde.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;

class WsVillagersTest {

    /**
     * Creates a villager at (x, 64, 0) with yaw 90 but does not add it to the level. Callers add
     * it or pass it to WsVillagers.summon.
     */
    private static Villager villager(ServerLevel level, double x) {
        Villager v = EntityType.f_20492_.m_20615_(level);
        v.m_7678_(x, 64, 0, 90f, 0f);
        return v;
    }

    @Test
    void replacementByAnotherModTakesOverTheOriginal() {
        ServerLevel level = TestHost.host().server.m_129783_();
        Villager original = villager(level, 100);
        original.m_6593_(Component.m_237113_("Marchand"));
        original.m_21557_(true);
        original.m_6616_().add(new MerchantOffer(new ItemStack(Items.f_42447_), ItemStack.f_41583_, new ItemStack(Items.f_42448_), 0, 3));
        // summon hands back the same villager it was given, now carrying the tag.
        assertSame(original, WsVillagers.summon(level, original));
        assertTrue(original.m_19880_().contains(WsVillagers.TAG));

        // Another mod swaps it on join: the original leaves, a plain villager takes its place.
        original.m_146870_();
        Villager replacement = villager(level, 101);
        // The replacement is added right after the original's discard, and that is what lets
        // WsVillagers adopt it at once.
        level.m_7967_(replacement);

        assertTrue(replacement.m_19880_().contains(WsVillagers.TAG));
        assertTrue(replacement.m_21525_());
        assertEquals("Marchand", replacement.m_7770_().getString());
        assertEquals(1, replacement.m_6616_().size());
        assertSame(replacement, WsVillagers.find(level, original.m_20148_()));
        assertSame(replacement, WsVillagers.findAnywhere(level.m_7654_(), original.m_20148_()));
    }

    @Test
    void replacementSeenOnlyAfterTheOriginalLeavesIsAdoptedOnTick() {
        ServerLevel level = TestHost.host().server.m_129783_();
        // The pattern yields null if summon returns anything other than a Villager.
        Villager original = WsVillagers.summon(level, villager(level, 200)) instanceof Villager v ? v : null;
        Villager replacement = villager(level, 200.5);
        level.m_7967_(replacement);
        // While the original is still present, the newcomer half a block away is left untagged.
        assertFalse(replacement.m_19880_().contains(WsVillagers.TAG), "the original is still there");
        original.m_146870_();
        // One tick after the discard, the watcher adopts the waiting newcomer.
        TestHost.run("tick 1");
        assertTrue(replacement.m_19880_().contains(WsVillagers.TAG));
        assertSame(replacement, WsVillagers.find(level, original.m_20148_()));
    }

    @Test
    void killedOrExpiredSpawnsAreNotReplaced() {
        ServerLevel level = TestHost.host().server.m_129783_();
        Villager killed = villager(level, 300);
        WsVillagers.summon(level, killed);
        // Removal with reason KILLED ends the watch, so the villager added at the same spot stays
        // plain.
        killed.m_142687_(Entity.RemovalReason.KILLED);
        Villager newcomer = villager(level, 300);
        level.m_7967_(newcomer);
        assertFalse(newcomer.m_19880_().contains(WsVillagers.TAG), "a real death is never a replacement");

        Villager late = villager(level, 400);
        WsVillagers.summon(level, late);
        // 101 ticks run out the watch window before the discard, so even a newcomer at the same
        // spot is not adopted.
        TestHost.run("tick 101");
        late.m_146870_();
        Villager afterWindow = villager(level, 400);
        level.m_7967_(afterWindow);
        TestHost.run("tick 1");
        assertFalse(afterWindow.m_19880_().contains(WsVillagers.TAG), "watching stops after the window");
    }
}

/*
 * Turns custom blessing categories into owned blessings and checks their effects in play. The
 * helper "own" stores a category, reloads BlessingCatalog, and gives the player its COMMON tier at
 * level 1. The helper "zombie" spawns a target near the player with a set health. Each test then
 * attacks, hurts or kills through the host console, or calls BlessingLuck and
 * BenedictionProtection directly, and compares health, attributes and drops. Most tests end with
 * clearAll because the player is shared between tests.
 */
package com.torlavel.horde.benediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TestHost;
import com.torlavel.client.BlessingSummaryScreen;
import com.torlavel.horde.roulette.RouletteReward;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Blessings made in the editor's form (a custom category, the settings), then owned as a draft gives them. */
class BlessingEffectsTest {

    /**
     * The category must be stored before the catalogue is reloaded, and reapplyAll must follow
     * setLevel so that its modifiers reach the player.
     */
    static String own(String category, String json) {
        CustomBlessingStore.put(JsonParser.parseString(json).getAsJsonObject());
        BlessingCatalog.load();
        ServerPlayer p = TestHost.host().player;
        String id = BlessingCatalog.idOf(category, "COMMON");
        RogueUpgradeManager.setLevel(p, id, 1);
        RogueUpgradeManager.reapplyAll(p);
        return id;
    }

    /**
     * Health is set after the zombie is added to the level, at (1.5, 64, 0.5).
     */
    static Zombie zombie(float health) {
        var level = TestHost.host().player.m_284548_();
        Zombie z = EntityType.f_20501_.m_20615_(level);
        z.m_6034_(1.5, 64, 0.5);
        level.m_7967_(z);
        z.m_21153_(health);
        return z;
    }

    @Test
    void executionDawnShieldAndBastionActInCombat() {
        ServerPlayer p = TestHost.host().player;
        own("EPREUVE", """
                {"id":"EPREUVE","name":"Épreuve","family":"attack","tiers":{"COMMON":{"effects":[
                 {"type":"execution","threshold":0.5,"bonus":1.0},{"type":"dawn_shield","absorption":6},
                 {"type":"bastion","perSecond":0.05,"maxReduction":0.25}]}}}""");
        Zombie fresh = zombie(20), wounded = zombie(8);
        TestHost.run("attack " + fresh.m_20148_());
        TestHost.run("attack " + wounded.m_20148_());
        // The fresh zombie loses 1 (20 to 19). The wounded one, at 8 of 20, is under the 0.5
        // threshold, so bonus 1.0 doubles the hit (8 to 6).
        assertEquals(19f, fresh.m_21223_());
        assertEquals(6f, wounded.m_21223_(), "below half health the hit is doubled");

        // At wave start, dawn_shield grants 6 absorption.
        BlessingEffects.onWaveStart(p.m_20194_());
        assertEquals(6f, p.m_6103_());
        // Absorption is cleared so the hurt below measures bastion alone. 100 ticks still is 5 s,
        // and 5 × 0.05 = 0.25, which is the cap. So 10 damage becomes 7.5, and health goes from 20
        // to 12.5.
        p.m_7911_(0);
        TestHost.run("tick 100");
        assertTrue(TestHost.run("hurt 10").contains("[host] hurt: true, health 12.5/20.0"), "5 s still: -25%");
        // The blessings and health are reset because the player carries them into other tests.
        RogueUpgradeManager.clearAll(p);
        p.m_21153_(20);
    }

    @Test
    void aFamilyOfThreeGivesTheShippedSynergyAndTheSummaryShowsIt() {
        ServerPlayer p = TestHost.host().player;
        RogueUpgradeManager.clearAll(p);
        String force = BlessingCatalog.idOf("FORCE", "COMMON");
        RogueUpgradeManager.setLevel(p, force, 2);
        RogueUpgradeManager.reapplyAll(p);
        // This is the attribute value with level 2 of the FORCE COMMON blessing.
        double two = p.m_21133_(Attributes.f_22281_);
        RogueUpgradeManager.setLevel(p, force, 3);
        RogueUpgradeManager.reapplyAll(p);
        // Going to level 3 adds one point for the level and two more for the first synergy tier,
        // which a family of three unlocks.
        assertEquals(two + 1 + 2, p.m_21133_(Attributes.f_22281_), 1e-9, "one more level, and the tier-1 synergy");
        assertTrue(BlessingSummaryScreen.lines(Map.of(force, 3)).get(0).contains("§dbless.mine_syn blessed.family.attack 3 1"));
        RogueUpgradeManager.clearAll(p);
        // Clearing everything leaves the attribute's base value of 1.0.
        assertEquals(1.0, p.m_21133_(Attributes.f_22281_), 1e-9, "the run's end takes everything off");
    }

    @Test
    void luckDoublesAHordeKillsLootAndTiltsTheRoulette() {
        ServerPlayer p = TestHost.host().player;
        List<RouletteReward> pool = List.of(new RouletteReward("minecraft:emerald", 1, 1, 10, RouletteReward.Rarity.COMMON, ""),
                new RouletteReward("minecraft:emerald", 1, 1, 10, RouletteReward.Rarity.EPIC, ""));
        // The comparison is by reference: with no luck the very same list comes back.
        assertTrue(BlessingLuck.adjustRoulette(pool, p) == pool, "no luck: the pool as it is");
        own("CHANCE", """
                {"id":"CHANCE","name":"Chance","tiers":{"COMMON":{"modifiers":[{"attribute":"minecraft:generic.luck","amount":200}]}}}""");
        var tilted = BlessingLuck.adjustRoulette(pool, p);
        // Luck 200 gives the common entry 10 × 0.7 = 7 and the epic entry 10 × 1.6 = 16.
        assertEquals(10 * (1 - 0.30), tilted.get(0).chance(), 1e-3);
        assertEquals(10 * (1 + 0.60), tilted.get(1).chance(), 1e-3);

        JsonObject settings = BlessingCatalog.settings().deepCopy();
        // The settings now hold extraLoot with maxChance 2, under which the test expects the horde
        // unit's drop to come twice.
        settings.getAsJsonObject("luck").add("extraLoot", JsonParser.parseString("{\"maxChance\":2}"));
        CustomBlessingStore.putSettings(settings);
        BlessingCatalog.load();
        Zombie unit = zombie(20), other = zombie(20);
        for (Zombie z : List.of(unit, other)) {
            z.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42616_));
            // A drop chance of 2 for the held stack makes sure each zombie drops it at least once.
            z.m_21409_(EquipmentSlot.MAINHAND, 2f);
        }
        // This flag marks the first zombie as a horde unit; only that zombie's drop gets the luck
        // bonus.
        unit.getPersistentData().m_128379_("ws_horde_unit", true);
        TestHost.run("kill " + unit.m_20148_());
        TestHost.run("kill " + other.m_20148_());
        // Item entities are counted within 8 blocks of the player: 2 from the horde unit and 1
        // from the other zombie.
        long drops = p.m_284548_().m_6443_(ItemEntity.class, p.m_20191_().m_82400_(8), e -> true).size();
        assertEquals(3, drops, "the horde unit's emerald twice, the other zombie's once");
        RogueUpgradeManager.clearAll(p);
    }

    @Test
    void theProtectionWindowKeepsMobsAndBlowsOffUntilItEnds() {
        ServerPlayer p = TestHost.host().player;
        // With a single player on an integrated server, no pause is needed.
        assertFalse(BenedictionProtection.needed(p.m_20194_()), "alone on an integrated server the draft pauses nothing");
        Zombie z = zombie(20);
        z.m_6710_(p);
        BenedictionProtection.protect(p);
        // Protecting the player clears the target of the zombie chasing them.
        assertEquals(null, z.m_5448_(), "the chasing mob lets go");
        // While protected, the hit is refused and health stays at 20.
        assertTrue(TestHost.run("hurt 4").contains("[host] hurt: false, health 20.0/20.0"));
        // 620 ticks take the player past the end of the protection window.
        TestHost.run("tick 620");
        assertFalse(BenedictionProtection.isProtected(p));
        assertTrue(TestHost.run("hurt 4").contains("[host] hurt: true, health 16.0/20.0"));
    }
}

/*
 * Tests relics worn by the host player without Curios: caches that hand out relics, attribute
 * bonuses from relics and their family sets, level scaling and ring stacking, and legendaries that
 * carry their parent relics. wear puts a relic with a level tag into the main hand and uses it,
 * which moves it onto the worn list. Before each test, takeAllOff removes the RelicEquip tag,
 * forgets the equipped cache for the player's UUID, clears the inventory and lets 20 ticks pass,
 * so no bonus carries over from an earlier test.
 */
package com.torlavel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RelicsTest {

    private static double value(Attribute a) {
        return TestHost.host().player.m_21051_(a).m_22135_();
    }

    /** Takes the relic in hand (at a level) and uses it: without Curios it goes to the worn list. */
    private static void wear(Item relic, int level) {
        ItemStack stack = new ItemStack(relic);
        // The level is written to the stack's tag under RelicEffects.LEVEL_TAG before the use
        // reads it.
        stack.m_41784_().m_128405_(RelicEffects.LEVEL_TAG, level);
        TestHost.host().player.m_21008_(InteractionHand.MAIN_HAND, stack);
        TestHost.run("use");
    }

    @BeforeEach
    void takeAllOff() {
        var player = TestHost.host().player;
        player.getPersistentData().m_128473_(RelicEquip.TAG);
        RelicEffects.forgetEquipped(player.m_20148_());
        player.m_150109_().m_6211_();
        TestHost.run("tick 20");
    }

    @Test
    void relicCacheGivesARelicOfTheSandsFrostOrArcaneFamilies() {
        var player = TestHost.host().player;
        List<Item> pool = new ArrayList<>();
        for (RelicSets.Family f : List.of(RelicSets.Family.SANDS, RelicSets.Family.FROST, RelicSets.Family.ARCANE))
            pool.addAll(f.items());
        // With two sealed caches in hand, one use leaves one cache in hand and puts the relic in
        // inventory slot 1.
        TestHost.run("hold torlavel:reliquaire_scelle 2");
        TestHost.run("use");
        ItemStack given = player.m_150109_().f_35974_.get(1);
        assertTrue(pool.contains(given.m_41720_()), given.toString());
        assertEquals(1, player.m_21205_().m_41613_());
        // The opened message arrives 13 ticks later and names the relic.
        assertEquals(List.of("[chat] relic_cache.opened " + given.m_41786_().getString()), TestHost.run("tick 13"));
        // Using the last cache puts its relic into the hand that held the cache.
        TestHost.run("use");
        assertTrue(pool.contains(player.m_21205_().m_41720_()), "the last cache's relic takes the hand");
    }

    @Test
    void wornRelicsAndTheirSetGiveAttributesUntilTakenOff() {
        wear(ModItems.COEUR_GIVRE.get(), 1);
        wear(ModItems.CROC_GLACIAIRE.get(), 1);
        TestHost.run("tick 20");
        // With both frost relics worn, f_22276_ reads 22 instead of 20 and the two-relic frost set
        // adds 2 to f_22285_.
        assertEquals(22, value(Attributes.f_22276_));
        assertEquals(2, value(Attributes.f_22285_), "frost (2): toughness");
        assertNotEquals(1, value(Attributes.f_22278_));
        wear(ModItems.FLOCON_ETERNEL.get(), 1);
        TestHost.run("tick 20");
        assertTrue(RelicEffects.immovable(TestHost.host().player), "frost (3): immovable");

        TestHost.run("hold torlavel:coeur_givre");
        TestHost.run("sneak on");
        // Using a held coeur_givre while sneaking takes the worn one off: f_22276_ falls back to
        // 20, while the two frost relics still worn keep the set's 2.
        TestHost.run("use");
        TestHost.run("sneak off");
        TestHost.run("tick 20");
        assertEquals(20, value(Attributes.f_22276_), "the necklace slot was emptied");
        assertEquals(2, value(Attributes.f_22285_));
    }

    @Test
    void levelsScaleTheBonusAndRingsHoldTwo() {
        var player = TestHost.host().player;
        wear(ModItems.COEUR_GIVRE.get(), 9);
        TestHost.run("tick 20");
        // Level 9 is capped at 4, so the bonus is 2 times mult(4) on top of the base 20.
        assertEquals(20 + 2 * RelicEffects.mult(4), value(Attributes.f_22276_), "level 9 reads as the max, 4");

        Item ring = ModItems.CROC_GLACIAIRE.get();
        wear(ring, 1);
        wear(ring, 3);
        assertEquals(4, RelicEffects.level(player, ring), "copies add up");
        assertEquals(3, RelicEffects.uLevel(player, ring));
        // A third ring at level 2 pushes out the oldest one, at level 1, which comes back to the
        // hand, and the worn total becomes 3 + 2 = 5.
        wear(ring, 2);
        assertEquals(1, RelicEffects.levelOf(player.m_21205_()), "a third ring hands back the oldest");
        assertEquals(5, RelicEffects.level(player, ring));
    }

    @Test
    void setsCountDistinctRelicsOfTheFamily() {
        var player = TestHost.host().player;
        wear(ModItems.CROC_GLACIAIRE.get(), 1);
        wear(ModItems.CROC_GLACIAIRE.get(), 1);
        assertEquals(1, RelicSets.countNow(player, RelicSets.Family.FROST), "two copies are one relic");
        wear(ModItems.SCARABEE_DORE.get(), 1);
        // One sands relic leaves the multiplier at 1.0, two give SANDS_PR_2 and three give
        // SANDS_PR_3.
        assertEquals(1.0, RelicSets.prMultiplier(player));
        wear(ModItems.OEIL_DJINN.get(), 1);
        assertEquals(RelicSets.SANDS_PR_2, RelicSets.prMultiplier(player));
        wear(ModItems.SABLIER_ANCIEN.get(), 1);
        assertEquals(RelicSets.SANDS_PR_3, RelicSets.prMultiplier(player));
        wear(ModItems.ORBE_ARCANIQUE.get(), 1);
        // One arcane orb gives a catalyst damage of 1.2, and the grimoire as a second arcane relic
        // multiplies that by ARCANE_CATALYST.
        assertEquals(1.2, RelicEffects.catalystDamageMult(player), 1e-9);
        wear(ModItems.GRIMOIRE_SCELLE.get(), 1);
        assertEquals(1.2 * RelicSets.ARCANE_CATALYST, RelicEffects.catalystDamageMult(player), 1e-9);
    }

    @Test
    void aLegendaryCarriesItsParentsOneLevelAboveButNotTheirSet() {
        var player = TestHost.host().player;
        // destin_faille at level 2 raises both parents to level 3, yet uLevel for de_faille stays
        // 0, trophee_titan gets nothing, and the RIFT family counts a single relic.
        wear(ModItems.DESTIN_FAILLE.get(), 2);
        assertEquals(3, RelicEffects.level(player, ModItems.DE_FAILLE.get()));
        assertEquals(3, RelicEffects.level(player, ModItems.SCEAU_TITAN.get()));
        assertEquals(0, RelicEffects.uLevel(player, ModItems.DE_FAILLE.get()));
        assertEquals(0, RelicEffects.level(player, ModItems.TROPHEE_TITAN.get()));
        assertEquals(1, RelicSets.countNow(player, RelicSets.Family.RIFT));
    }
}

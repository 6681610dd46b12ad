/*
 * Tests siege engines in a rift that has been brought into its siege. The @BeforeAll method opens
 * RiftKit's horde at an altar, fights out the HORDE phase and places the player on the island, and
 * the four ordered tests then share that one world. The order matters: the first test places the
 * ballista and catapult that engine() later finds, the second earns coins by fighting out the
 * SIEGE phase, and the last two reuse those same engines. Where an action prints a [host] line
 * first, get(1) reads the action-bar message that follows it.
 */
package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.client.EngineSheetScreen;
import com.torlavel.entity.SiegeEngineEntity;
import com.torlavel.horde.kingdom.KingdomTreasury;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.projectile.Arrow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Siege engines: placed from their items, upgraded from their sheet, a ballista ridden and fired. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RiftEnginesTest {

    @BeforeAll
    static void siege() throws Exception {
        RiftKit.riftHorde();
        RiftKit.openAtAltarAndEnter();
        RiftKit.fightThrough(RiftManager.Phase.HORDE);
        run("tp 0.5 101 10.5");
    }

    /**
     * Returns the first living engine of the wanted kind in the player's level; orElseThrow fails
     * the test if none was placed, so every later test relies on test 1.
     */
    private static SiegeEngineEntity engine(boolean ballista) {
        return RiftKit.all(SiegeEngineEntity.class).stream().filter(e -> e.isBallista() == ballista).findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void engineItemsPlaceEnginesOnTheIslandOnly() {
        run("hold torlavel:ballista 2");
        assertEquals("[action bar] rift.engine.placed", run("useon 0 100 14").get(1));
        // The first engine now stands on that block, so a second use there gets no_room; x 45 lies
        // beyond the default island radius of 24 and gets too_far.
        assertEquals("[action bar] rift.engine.no_room", run("useon 0 100 14").get(1));
        assertEquals("[action bar] rift.engine.too_far", run("useon 45 100 0").get(1));
        // Of the two ballistas held, only the placed one was spent; the two refused uses kept
        // theirs.
        assertEquals(1, TestHost.host().player.m_21205_().m_41613_());
        run("hold torlavel:catapult 1");
        assertEquals("[action bar] rift.engine.placed", run("useon -10 100 -10").get(1));
        assertEquals(1, engine(true).engineLevel());
        assertEquals(800f, engine(false).maxHp());
    }

    @Test
    @Order(2)
    void theSheetUpgradesWithTheKingdomsCoins() {
        SiegeEngineEntity ballista = engine(true);
        run("sneak on");
        // Interacting while sneaking opens the sheet instead of mounting the engine; test 3
        // interacts without sneaking to ride it.
        run("interact " + ballista.m_20148_());
        run("sneak off");
        assertInstanceOf(EngineSheetScreen.class, Minecraft.m_91087_().f_91080_);
        // Before the siege pays anything, the upgrade button is shown but inactive.
        assertTrue(run("screen").contains("[host]   button 0: rift.engine.sheet.upgrade (inactive)"));
        run("click 1");
        // The siege assault pays 2 coins a kill: enough for the ballista's level 2 (50).
        RiftKit.fightThrough(RiftManager.Phase.SIEGE);
        int coins = KingdomTreasury.get(KingdomTreasury.Res.MONEY);
        // The check is >= because the exact coin total depends on how many kills the fight
        // produced.
        assertTrue(coins >= 50, "coins " + coins);
        run("sneak on");
        run("interact " + ballista.m_20148_());
        run("sneak off");
        run("click 0");
        assertEquals(2, ballista.engineLevel());
        // Exactly the 50-coin price is taken, so the balance after the upgrade is the earlier
        // count minus 50.
        assertEquals(coins - 50, KingdomTreasury.get(KingdomTreasury.Res.MONEY));
        // Level 3 variants cost 80 each: shown, not affordable.
        assertTrue(run("screen").contains("[host]   button 0: rift.engine.sheet.choose (inactive)"));
        run("click 3");
        // The chat links of /torlavel riftengine only act on a choice left pending, which the sheet never leaves.
        assertEquals(List.of(), run("/torlavel riftengine 0"));
        assertEquals(2, ballista.engineLevel());
        // The choice index is bounded from 0 to 2, so the command parser rejects 3 before any rift
        // code runs.
        assertEquals("[chat] Integer must not be more than 2, found 3", run("/torlavel riftengine 3").get(0));
    }

    @Test
    @Order(3)
    void aRiddenBallistaFiresBoltsWhileTheAttackKeyIsHeld() {
        SiegeEngineEntity ballista = engine(true);
        run("tick 10"); // one action-bar message per 10 ticks
        assertEquals(List.of("[host] interact " + ballista.m_7755_().getString() + ": CONSUME", "[action bar] rift.e.pilot_help"),
                run("interact " + ballista.m_20148_()));
        assertSame(ballista, TestHost.host().player.m_20202_());
        run("key attack on");
        run("tick 2");
        // Holding attack for two ticks is enough to fill the magazine to 16.
        assertEquals(16, ballista.ammo(), "the first pull loads the magazine");
        run("tick 100");
        run("key attack off");
        assertTrue(ballista.ammo() < 16, "ammo " + ballista.ammo());
        // Each bolt spent is one living Arrow in the level, so if 10 are left, 16 - 10 = 6 arrows
        // are counted.
        assertEquals(16 - ballista.ammo(), RiftKit.all(Arrow.class).size());
    }

    @Test
    @Order(4)
    void aCatapultHitByAMonsterIsMendedByTheEngineKit() {
        SiegeEngineEntity catapult = engine(false);
        // The zombie only serves as the attacker in the damage source, so the hit counts as coming
        // from a monster.
        var zombie = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(catapult.m_9236_());
        catapult.m_6469_(catapult.m_269291_().m_269333_(zombie), 600f);
        // 600 damage against 800 maximum health leaves 200.
        assertEquals(200f, catapult.hp());
        run("hold torlavel:kit_engin 1");
        assertEquals("[action bar] item.kit_engin.used", run("interact " + catapult.m_20148_()).get(1));
        // The kit restores half of the 800 maximum, so 200 + 400 = 600.
        assertEquals(600f, catapult.hp(), "half its health back");
        assertTrue(TestHost.host().player.m_21205_().m_41619_(), "the kit is used up");
    }
}

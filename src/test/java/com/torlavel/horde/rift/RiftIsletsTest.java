/*
 * Exercises the islets of a rift under siege, with six ordered tests sharing one world. The
 * @BeforeAll method opens RiftKit's horde at an altar, fights out the HORDE phase and waits 100
 * ticks into the siege. State carries forward: the chosen altar bonus, the bought and repaired
 * bridge and the vein count all stay for later tests. The merchant test fights out the SIEGE phase
 * to reach COUNTER, so it has to run last. Most checks read the /rift islets report through
 * status() and search it with contains, so they match one field without caring about the rest.
 */
package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static com.torlavel.horde.rift.RiftCommandTest.block;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.client.AltarBonusScreen;
import com.torlavel.entity.BrisePont;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Interaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The siege's islets: the altar to capture, the bridges to buy, break and mend, the ruins chest. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RiftIsletsTest {

    @BeforeAll
    static void siege() throws Exception {
        RiftKit.riftHorde();
        RiftKit.openAtAltarAndEnter();
        RiftKit.fightThrough(RiftManager.Phase.HORDE);
        run("tick 100");
    }

    /**
     * The report's lines are joined with newlines so a single contains can match a field on any of
     * them.
     */
    private static String status() {
        return String.join("\n", run("/rift islets"));
    }

    @Test
    @Order(1)
    void duringTheSiegePlayersBuildOnlyInTheClaimAndAroundTheIslets() {
        // Outside the claim a placement is cancelled with an action-bar notice, while the second
        // spot is allowed only because it lies on the way to the west islet.
        assertEquals(List.of("[host] place minecraft:stone: cancelled", "[action bar] kingdom.claim.outside 40"),
                run("place minecraft:stone 30 101 -50"));
        assertEquals(List.of("[host] place Block{minecraft:stone} at -50 101 3"), run("place minecraft:stone -50 101 3"),
                "on the way to the west islet");
        assertEquals(List.of("[host] place Block{minecraft:stone} at 5 101 5"), run("place minecraft:stone 5 101 5"));
    }

    @Test
    @Order(2)
    void theWestAltarIsCapturedByStandingInItsCircleAndGivesTheChosenBonus() {
        // Before the capture, the altar command only answers that it is not captured.
        assertEquals(List.of("[action bar] rift.altar.not_captured"), run("/torlavel riftaltar"));
        // This teleport lands in the west altar's circle, which lies at (-72, 0) as the islet
        // report in RiftCommandTest shows.
        run("tp -72 104 0.5");
        // 110 ticks covers the 5-second altarCaptureSeconds in RiftKit's config (100 ticks), with
        // a progress message on the way.
        List<String> out = run("tick 110");
        assertTrue(out.contains("[action bar] rift.altar.capturing 50"), out.toString());
        assertTrue(out.contains("[chat] ✦ rift.altar.reopen_hint [rift.altar.reopen_btn] [run_command /torlavel riftaltar]"), out.toString());
        assertInstanceOf(AltarBonusScreen.class, Minecraft.m_91087_().f_91080_);
        // Until a bonus is chosen, the arsenal multiplier stays at its neutral 1.
        assertEquals(1f, RiftIslets.arsenalMul());
        run("click 1");
        // The tolerance is there because 1.1 has no exact float value.
        assertEquals(1.1f, RiftIslets.arsenalMul(), 1e-6, "arsenal: +10 %");
        // A bonus is chosen once: a later pick is refused and names the bonus that was kept.
        assertEquals(List.of("[action bar] rift.altar.already rift.altar.bonus.arsenal"), run("/torlavel riftaltar 0"));
        // The bonus index runs from 0 to 2, so 3 is rejected by the parser.
        assertEquals("[chat] Integer must not be more than 2, found 3", run("/torlavel riftaltar 3").get(0));
        assertTrue(status().contains("✦ rift.altar.bonus.arsenal"));
    }

    @Test
    @Order(3)
    void aBoughtBridgeIsBrokenAndMendedWithStone() {
        var rift = TestHost.host().player.m_284548_();
        // With no bridge bought yet, there is no segment to break.
        assertEquals(List.of("[chat] rift.islet.cmd_fail"), run("/rift islets break 2"));
        // A successful purchase prints nothing, and the second purchase below is refused with
        // already.
        assertEquals(List.of(), run("/torlavel riftbridge 1"));
        assertEquals(List.of("[action bar] rift.bridge.already"), run("/torlavel riftbridge 1"));
        run("tick 100");
        // After 100 ticks the bridge stands, and the report lists five segment values in brackets.
        assertTrue(status().contains("rift.islet.cmd_bridge [200 200 200 200 200]"));
        assertEquals("minecraft:polished_deepslate", block(rift, -46, 100, 0));
        // break 2 marks the second value ✖, so segments count from 1 to 5, which is why 6 is
        // rejected below.
        assertTrue(String.join("", run("/rift islets break 2")).contains("[200 ✖ 200 200 200]"));
        // The block at x -46 belongs to segment 2, and it turns to air when that segment is
        // broken.
        assertEquals("minecraft:air", block(rift, -46, 100, 0));
        assertEquals("[chat] Integer must not be more than 5, found 6", run("/rift islets break 6").get(0));

        run("tp -46 101 0.5");
        run("hold minecraft:cobblestone 3");
        assertEquals(List.of("[host] useon Block{minecraft:air}: cancelled, FAIL", "[action bar] rift.bridge.repair_need 4"),
                run("useon -46 100 0"));
        run("hold minecraft:cobblestone 6");
        assertEquals("[action bar] rift.bridge.repaired", run("useon -46 100 0").get(1));
        // Holding 6 and spending 4 leaves 2.
        assertEquals(2, TestHost.host().player.m_21205_().m_41613_());
        run("tick 100");
        // The mended segment needs the 100 ticks to show its block again.
        assertEquals("minecraft:polished_deepslate", block(rift, -46, 100, 0));

        // The count is taken first so that breakers already present don't affect the +1 check;
        // breakerEnabled is false in the config, so the command is what raises one here.
        int breakers = RiftKit.all(BrisePont.class).size();
        run("/rift islets breaker");
        run("tick 70");
        assertEquals(breakers + 1, RiftKit.all(BrisePont.class).size(), "a bridge breaker hatched under the bridge");
    }

    @Test
    @Order(4)
    void theRuinsChestRisesAndItsGuardsWakeWhenAPlayerStepsIn() {
        assertTrue(status().contains("rift.chest.st_wait"));
        run("/rift islets chest");
        run("tick 60");
        // The forced chest rises at (-49, 105, 49) with a single Interaction entity.
        assertEquals("torlavel:roulette_chest", block(TestHost.host().player.m_284548_(), -49, 105, 49));
        assertEquals(1, RiftKit.all(Interaction.class).size());
        run("tp -49 106 49");
        run("tick 20");
        // Only the end of the waiting-here state is asserted, since guards may wake or find no
        // room to stand.
        assertFalse(status().contains("rift.chest.st_here"), "the guards woke (or none could stand there)");
    }

    @Test
    @Order(5)
    void aMinedEssenceVeinPaysTheKingdomAndFreesItsSlot() {
        // The first living vein whose name contains essence is the one picked.
        var vein = RiftKit.all(com.torlavel.entity.GisementEntity.class).stream()
                .filter(g -> g.m_7755_().getString().contains("essence")).findFirst().orElseThrow();
        var essence = com.torlavel.horde.kingdom.KingdomTreasury.Res.ESSENCE;
        int before = com.torlavel.horde.kingdom.KingdomTreasury.get(essence);
        // Bare hands are refused, and the message names the tool level needed.
        assertEquals("[action bar] gisement.need_tool 2", run("attack " + vein.m_20148_()).get(1), "bare hands");
        run("hold minecraft:iron_pickaxe");
        // Twelve hits, each followed by 11 ticks, are enough to break the vein.
        for (int i = 0; i < 12; i++) RiftKit.run("attack " + vein.m_20148_(), "tick 11");
        assertFalse(vein.m_6084_());
        assertTrue(status().contains("⛏ 7/8"), status());
        // A mined vein frees one of the eight slots and pays the kingdom 6 essence.
        assertEquals(before + 6, com.torlavel.horde.kingdom.KingdomTreasury.get(essence));
    }

    @Test
    @Order(6)
    void theVoidMerchantSellsForAmethyst() {
        run("/rift islets merchant");
        // It trades in the siege's calms and during the counter-attack: the siege is fought through.
        RiftKit.fightThrough(RiftManager.Phase.SIEGE);
        run("tick 100");
        // After the siege and 100 more ticks, the rift should be in its counter-attack, when the
        // merchant trades.
        assertSame(RiftManager.Phase.COUNTER, RiftManager.phasePublic());
        var merchant = RiftKit.all(net.minecraft.world.entity.npc.WanderingTrader.class).get(0);
        // The tag tells the rift's merchant apart from any other wandering trader.
        assertTrue(merchant.m_19880_().contains("ws_void_merchant"));
        run("tp -49 102 -46");
        run("hold minecraft:amethyst_shard 10");
        assertEquals("[host] interact §drift.merchant.name: SUCCESS", run("interact " + merchant.m_20148_()).get(0));
        assertInstanceOf(com.torlavel.client.VoidMerchantScreen.class, Minecraft.m_91087_().f_91080_);
        // The siege's monsters may have dropped shards of their own: the price is counted from what is carried.
        int shards = RiftKit.count(net.minecraft.world.item.Items.f_151049_);
        run("click 0");
        // The price is read as a difference from the count before, so 3 shards go out for one
        // vial.
        assertEquals(shards - 3, RiftKit.count(net.minecraft.world.item.Items.f_151049_), "a void vial costs 3");
        assertEquals(1, RiftKit.count(com.torlavel.registry.ModItems.FIOLE_NEANT.get()));
    }
}

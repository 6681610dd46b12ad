/*
 * Tests the vocation talent trees from three sides: the /ws vocation chat commands, the client
 * VocationsScreen buying through the server and reading the synced state back from
 * VocationsClient, and the Vocations API itself. Talents cost points earned from levels, sit in
 * chains and tiers gated by points spent, and the ultimate costs renaissance points once.
 * Renaissance points and heritage stay on the shared host player from one test to the next.
 */
package com.torlavel.horde.kingdom.vocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.client.VocationsClient;
import com.torlavel.client.VocationsScreen;
import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.renaissance.RenaissanceStore;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class VocationsTest {

    private static List<String> run(String line) {
        return TestHost.run(line);
    }

    @Test
    void vocationCommandsGrowBuyChooseAndResetARoleTree() {
        // A fresh scavenger line reads level 0 and no ultimate. With no points, the first purchase
        // is refused.
        assertEquals("[chat] voc.cmd.line scavenger 0 20 0 100 0 0 -", run("/ws vocation info scavenger").get(0));
        assertEquals(List.of("[chat] voc.res.no_points"), run("/ws vocation buy scavenger champion_loot"));
        // 1000 XP raises scavenger to level 5, which gives 5 talent points.
        assertEquals(List.of("[chat] voc.cmd.xp 1000 scavenger 5 5"), run("/ws vocation xp scavenger 1000"));
        // The five purchases spend exactly the five points. champion_loot is bought twice, so
        // ranks stack.
        for (String t : List.of("champion_loot", "champion_loot", "tame_ram", "recycle_items", "recycle_gear"))
            assertEquals(List.of("[chat] voc.cmd.ok 0"), run("/ws vocation buy scavenger " + t));
        assertEquals(List.of("[chat] voc.res.no_points"), run("/ws vocation buy scavenger raider_chest"));
        // The war_chest ultimate needs renaissance points the player does not have yet.
        assertEquals(List.of("[chat] voc.res.not_enough_pr"), run("/ws vocation ultimate scavenger war_chest"));

        RenaissanceStore.addPoints(TestHost.host().player, 200);
        // The ultimate's cost counts toward heritage and lifts the player to rank 1. Of the 200
        // points, 50 remain.
        assertEquals(List.of("[chat] heritage.rank_up heritage.title.1", "[chat] voc.cmd.ok 50"),
                run("/ws vocation ultimate scavenger war_chest"));
        List<String> info = run("/ws vocation info scavenger");
        assertEquals("[chat] voc.cmd.line scavenger 5 20 0 350 0 5 war_chest", info.get(0));
        // The plunder branch shows 3 points spent and each talent's rank over its maximum.
        // raider_chest stays 0/1 because its purchase was refused.
        assertTrue(info.get(1).startsWith("[chat] plunder (3) : champion_loot 2/5  tame_ram 1/5  raider_chest 0/1"), info.get(1));

        // The reset takes the last 50 points and reaches heritage rank 2. Afterwards the line
        // shows the 5 points free again and no ultimate.
        assertEquals(List.of("[chat] heritage.rank_up heritage.title.2", "[chat] voc.cmd.ok 0"), run("/ws vocation reset scavenger"));
        assertEquals("[chat] voc.cmd.line scavenger 5 20 0 350 5 0 -", run("/ws vocation info scavenger").get(0));
        // 150 for the ultimate plus 50 for the reset makes the 200 invested.
        assertEquals(200, Heritage.invested(TestHost.host().player), "what the tree cost counts toward the heritage");
        assertEquals(List.of("[chat] voc.cmd.unknown_role"), run("/ws vocation reset nobody"));
    }

    @Test
    void theVocationScreenBuysThroughTheServerAndGetsTheSyncBack() {
        // 100 bounty hunter XP gives one talent point, as the client then reports.
        run("/ws vocation xp bounty_hunter 100");
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new VocationsScreen(null, KingdomRoles.Role.BOUNTY_HUNTER, false));
        run("screen");
        assertTrue(VocationsClient.ready(), "opening asks for the tree and the player's data");
        assertEquals(1, VocationsClient.pointsFree(KingdomRoles.Role.BOUNTY_HUNTER));

        run("click 79 51"); // the first talent of the first branch
        // The server rank and the synced client rank both read 1.
        assertEquals(1, Vocations.rank(TestHost.host().player, KingdomRoles.Role.BOUNTY_HUNTER, "elite_damage"));
        assertEquals(1, VocationsClient.rank(KingdomRoles.Role.BOUNTY_HUNTER, "elite_damage"));
        // The screen accepts the same click again, but the server refuses it for lack of points.
        assertEquals(List.of("[host] click 79 51: true", "[action bar] voc.res.no_points"), run("click 79 51"));
        // The ultimate slot is locked for this player.
        assertEquals(List.of("[host] click 113 222: true", "[action bar] voc.res.ult_locked"), run("click 113 222"));

        // The reset button reads the points spent when the screen opens: it opens again.
        mc.m_91152_(new VocationsScreen(null, KingdomRoles.Role.BOUNTY_HUNTER, false));
        // click 1 presses the reset button drawn at 345 257. The first press only arms it. The
        // second asks the server, which refuses it for lack of renaissance points, so the one
        // point stays spent.
        assertEquals(List.of("[host] click 345 257: true"), run("click 1"), "the first click arms it");
        assertEquals(List.of("[host] click 345 257: true", "[action bar] voc.res.not_enough_pr"), run("click 1"));
        assertEquals(1, VocationsClient.pointsSpent(KingdomRoles.Role.BOUNTY_HUNTER));
    }

    @Test
    void talentsFollowTheirChainTheTiersAndTheirRanksAndTheUltimateIsPaidOnce() {
        var p = TestHost.host().player;
        KingdomRoles.Role r = KingdomRoles.Role.ARCANIST;
        assertEquals(0, Vocations.addXp(p, r, 0));
        Vocations.addXp(p, r, 1_000_000);
        // A huge XP grant stops at the top level, where no XP is left to the next one.
        assertEquals(VocationsConfig.maxLevel(), Vocations.level(p, r), "XP stops at the top level");
        assertEquals(0, Vocations.xpForNext(p, r));

        assertEquals(Vocations.Result.UNKNOWN, Vocations.buyTalent(p, r, "arcanist.offense.magic_damage"), "an effect key is no talent");
        // close_knockback needs magic_damage before it in its chain. Once magic_damage has a rank,
        // close_knockback is still LOCKED until two points are spent in the tree.
        assertEquals(Vocations.Result.LOCKED_CHAIN, Vocations.buyTalent(p, r, "close_knockback"));
        assertEquals(Vocations.Result.OK, Vocations.buyTalent(p, r, "magic_damage"));
        assertEquals(Vocations.Result.LOCKED, Vocations.buyTalent(p, r, "close_knockback"), "the second needs 2 points spent");
        assertEquals(Vocations.Result.OK, Vocations.buyTalent(p, r, "magic_damage"));
        assertEquals(Vocations.Result.OK, Vocations.buyTalent(p, r, "close_knockback"));
        assertEquals(Vocations.Result.LOCKED, Vocations.buyTalent(p, r, "close_lightning"), "the third needs 5");
        // Three more ranks take magic_damage to 5, its maximum. That makes 6 points spent, past
        // the 5 that close_lightning needs.
        for (int i = 0; i < 3; i++) assertEquals(Vocations.Result.OK, Vocations.buyTalent(p, r, "magic_damage"));
        assertEquals(Vocations.Result.MAX_RANK, Vocations.buyTalent(p, r, "magic_damage"));
        assertEquals(Vocations.Result.OK, Vocations.buyTalent(p, r, "close_lightning"));
        // Five ranks of magic_damage add up to 20.0 for this effect key.
        assertEquals(20.0, Vocations.total(p, r, "arcanist.offense.magic_damage"));
        assertTrue(Vocations.has(p, r, "arcanist.offense.close_lightning"));

        assertEquals(Vocations.Result.UNKNOWN, Vocations.chooseUltimate(p, r, "nothing"));
        // Sets the renaissance points to exactly 200, whatever earlier tests left.
        RenaissanceStore.addPoints(p, 200 - RenaissanceStore.getPoints(p));
        assertEquals(Vocations.Result.OK, Vocations.chooseUltimate(p, r, "nexus"));
        assertEquals(Vocations.Result.ULT_ALREADY, Vocations.chooseUltimate(p, r, "nexus"));
        assertTrue(Vocations.has(p, r, "arcanist.ult.nexus"));
        assertEquals(Vocations.Result.OK, Vocations.reset(p, r));
        // The reset leaves no renaissance points. With nothing bought, a second reset returns
        // NOTHING.
        assertEquals(0, RenaissanceStore.getPoints(p));
        assertEquals(Vocations.Result.NOTHING, Vocations.reset(p, r));
        for (int i = 0; i < 5; i++) Vocations.buyTalent(p, r, "magic_damage");
        assertEquals(Vocations.Result.OK, Vocations.chooseUltimate(p, r, "nexus"), "paid once: free after a reset");
        // With no renaissance points left, the reset is refused.
        assertEquals(Vocations.Result.NOT_ENOUGH_PR, Vocations.reset(p, r));
    }
}

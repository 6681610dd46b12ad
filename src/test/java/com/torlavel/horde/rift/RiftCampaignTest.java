/*
 * Plays one rift campaign from start to finish as four ordered tests. The tests share the rift
 * opened once in @BeforeAll, so each begins in the phase the previous one left: horde, siege and
 * counter-attack, then the Titan's rise, then victory rewards and the Titan chest, then the exit
 * portal. Run alone or out of order, a test would find the rift in the wrong phase. RiftKit
 * supplies the fights, hits and counts, and block reads come from RiftCommandTest.block.
 */
package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static com.torlavel.horde.rift.RiftCommandTest.block;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.entity.TitanHitboxEntity;
import com.torlavel.item.RiftRelics;
import com.torlavel.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A whole rift opened from an altar: horde, siege, counter-attack, Titan, victory, chest and exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RiftCampaignTest {

    @BeforeAll
    static void openFromAnAltar() throws Exception {
        // Sets up the horde used inside the rift, then an altar opens the rift and the player
        // enters.
        RiftKit.riftHorde();
        RiftKit.openAtAltarAndEnter();
    }

    @Test
    @Order(1)
    void hordeThenSiegeThenCounterAttack() {
        ServerLevel rift = TestHost.host().player.m_284548_();
        assertSame(RiftManager.Phase.HORDE, RiftManager.phasePublic());
        RiftKit.fightThrough(RiftManager.Phase.HORDE);
        assertSame(RiftManager.Phase.SIEGE, RiftManager.phasePublic());
        // The island grew to the siege radius 40 and the fortress stands behind its portcullis.
        assertEquals("minecraft:stone", block(rift, 40, 100, 0));
        assertEquals("minecraft:iron_bars", block(rift, 48, 101, 0));
        // 100 ticks into the siege an islet appears and the siege horde clears the iron bars at 48
        // 101 0.
        List<String> out = run("tick 100");
        assertTrue(out.contains("[chat] rift.islet.appear"), out.toString());
        assertEquals("minecraft:air", block(rift, 48, 101, 0), "the siege horde opened the portcullis");
        RiftKit.fightThrough(RiftManager.Phase.SIEGE);
        // 200 ticks after the siege is won, the rift moves into its counter-attack.
        run("tick 200");
        assertSame(RiftManager.Phase.COUNTER, RiftManager.phasePublic());
        // Two catalysts of 4 HP, then the core: 2 hits each (at least 2 per hit).
        assertEquals(2, RiftFortress.TARGETS.size());
        RiftKit.hitAll(EndCrystal.class, 2);
        run("tick 40");
        // Once the two catalysts break, only the core's label remains. Breaking the core brings
        // the interlude.
        assertEquals(List.of("rift.core"), List.copyOf(RiftFortress.LABELS.values()));
        RiftKit.hitAll(EndCrystal.class, 2);
        run("tick 40");
        assertSame(RiftManager.Phase.INTERLUDE, RiftManager.phasePublic());
    }

    @Test
    @Order(2)
    void titanRisesInACinematicThatSneakingSkips() {
        var player = TestHost.host().player;
        // The 200 ticks outlast the interlude, and the Titan phase begins.
        run("tick 200");
        assertSame(RiftManager.Phase.TITAN, RiftManager.phasePublic());
        assertTrue(player.m_21023_(MobEffects.f_19597_), "held still by the cinematic");
        // Holding sneak for 21 ticks skips the cinematic and lifts the effect that held the player
        // still.
        run("sneak on");
        run("tick 21");
        run("sneak off");
        assertFalse(player.m_21023_(MobEffects.f_19597_), "skipped");
        assertEquals(List.of("[chat] rift.titan.skill_fail stomp"), run("/rift skill stomp"), "not while it rises");
        run("tick 300");
        // After 300 more ticks the Titan stands as a single hitbox entity, and its skills can be
        // triggered.
        assertEquals(1, RiftKit.all(TitanHitboxEntity.class).size());
        assertEquals(List.of("[chat] rift.titan.skill_ok stomp"), run("/rift skill stomp"));
        assertEquals(List.of("[chat] rift.test.pose_ok ROAR 20 2"), run("/rift pose roar 20"), "the rift's Titan, found twice");
    }

    @Test
    @Order(3)
    void victoryPaysOutAndTheTitanChestLands() {
        var player = TestHost.host().player;
        ServerLevel rift = player.m_284548_();
        List<String> out = new java.util.ArrayList<>();
        // Two hits: its armour (10) takes 40 % off each hit, capped at its 4 HP.
        for (TitanHitboxEntity h : RiftKit.all(TitanHitboxEntity.class)) {
            // Each kill by UUID counts as one hit on that hitbox.
            out.addAll(run("kill " + h.m_20148_()));
            out.addAll(run("kill " + h.m_20148_()));
        }
        out.addAll(run("tick 40"));
        assertSame(RiftManager.Phase.ENDING, RiftManager.phasePublic());
        assertTrue(out.contains("[chat] rift.reward.shards 3"), out.toString());
        assertTrue(out.contains("[chat] rift.loot"), out.toString());
        // 13 shards: the 3 each player gets plus the best killer's 10, all going to the lone host
        // player.
        assertEquals(13, RiftKit.count(ModItems.RIFT_SHARD.get()), "3 per player and 10 for the best killer");
        out = run("tick 120");
        assertTrue(out.contains("[chat] titan_chest.key_received"), out.toString());
        // 120 ticks later the chest stands at 4 101 0 and a key has been given.
        assertEquals("torlavel:roulette_chest", block(rift, 4, 101, 0));
        int key = -1;
        // The last of the nine hotbar slots that holds a key becomes the selected slot.
        for (int i = 0; i < 9; i++) if (player.m_150109_().m_8020_(i).m_150930_(ModItems.ROULETTE_KEY.get())) key = i;
        player.m_150109_().f_35977_ = key;
        // The chest is opened through its Interaction entity rather than the block.
        Interaction chest = RiftKit.all(Interaction.class).get(0);
        out = run("interact " + chest.m_20148_());
        assertEquals("[host] interact entity.minecraft.interaction: SUCCESS", out.get(0));
        // The draw climbs the relic gauge, unless a rift relic came out: then the gauge stays at zero.
        assertEquals(out.contains("[chat] titan_chest.gauge_up 1") ? 1 : 0, RiftRelics.gauge(player), out.toString());
        assertTrue(player.m_150109_().m_8020_(key).m_41619_(), "the key is used");
    }

    @Test
    @Order(4)
    void theExitPortalSendsPlayersHomeBeforeTheRiftCloses() {
        var player = TestHost.host().player;
        // The exit portal stands at 0 102 -7. Standing one block in front of it lets five ticks
        // carry the player through.
        assertEquals("torlavel:rift_portal", block(player.m_284548_(), 0, 102, -7));
        run("tp 0.5 102 -6.5");
        assertEquals(List.of("[chat] rift.left"), run("tick 5").stream().filter(l -> l.startsWith("[chat]")).toList());
        assertSame(TestHost.host().server.m_129783_(), player.m_9236_());
        // 200 more ticks let the emptied rift close.
        run("tick 200");
        assertFalse(RiftManager.isActive());
    }
}

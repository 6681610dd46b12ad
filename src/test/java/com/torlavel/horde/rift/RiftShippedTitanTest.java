package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.entity.TitanHitboxEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/** On a fresh run folder, the shipped rift horde's Titan rises whole, in its first fury, and is brought down. */
class RiftShippedTitanTest {

    /** Hits each rift target (catalyst, core, weak point) and the Titan that many times, kills the monsters, lets 100 ticks pass. */
    private static List<String> round(int hits) {
        for (UUID id : List.copyOf(RiftFortress.TARGETS.keySet())) for (int i = 0; i < hits; i++) run("attack " + id);
        RiftKit.hitAll(TitanHitboxEntity.class, hits);
        RiftKit.killAll(Monster.class);
        run("/ws ready");
        return run("tick 100");
    }

    @Test
    void theShippedTitanStartsAtFullHealthInItsFirstFuryAndFalls() {
        // Nightmare, the largest boss health (x1.8): the shipped 500 gives 900, under the game's cap of 1024.
        RiftKit.run("place torlavel:altar_runic 0 64 3", "useblock 0 64 3", "click 3", "click 0", "click 0");
        assertTrue(run("screen").contains("[host]   button 0: altar.screen.difficulty difficulty.nightmare"));
        RiftKit.run("click 9", "tick 150", "/rift enter", "hold minecraft:iron_sword");
        // Waves, siege and counter-attack: what comes is killed, the catalysts and the core are cut down.
        for (int i = 0; i < 120 && RiftManager.phasePublic() != RiftManager.Phase.TITAN; i++) round(20);
        for (int i = 0; i < 40 && RiftKit.all(TitanHitboxEntity.class).isEmpty(); i++) run("tick 10");
        LivingEntity titan = RiftTitan.entity();
        assertEquals(900f, RiftTitan.maxHp(), 0.01f);
        assertEquals(RiftTitan.maxHp(), titan.m_21233_(), 0.01f, "its max health is the Titan's count");
        assertEquals(RiftTitan.maxHp(), titan.m_21223_(), 0.01f, "full health: above 75 %, its first fury");
        // Its fight, the player out of harm's way (a lone player down loses the rift): weak points,
        // avatars and hits bring it down, and the rift is won.
        run("gamemode creative");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 60 && RiftManager.phasePublic() == RiftManager.Phase.TITAN; i++) out.addAll(round(10));
        assertSame(RiftManager.Phase.ENDING, RiftManager.phasePublic());
        assertTrue(out.contains("[chat] rift.loot"), out.toString());
    }
}

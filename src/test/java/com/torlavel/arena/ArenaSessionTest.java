/*
 * Plays a full arena game: it places cercle_des_arcanes, uses its altar, confirms and readies.
 * Then it kills every living mob and runs 100 ticks per round until the horde stops or 60 rounds
 * pass, noting whether the brazier at 0 64 5 was ever out. At the end it checks that the session
 * is over, the brazier is lit again and the arena's vestige is claimed. It also checks that a
 * roulette chest stands at 0 64 7.
 */
package com.torlavel.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.HordeManager;
import com.torlavel.registry.ModBlocks;
import com.torlavel.vestige.VestigeRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.CampfireBlock;

import org.junit.jupiter.api.Test;

class ArenaSessionTest {

    @Test
    void aGameAtTheArenaAltarPutsOutBraziersWaveByWaveAndVictoryLaysTheRewardChest() {
        TestHost.run("/ws arena place cercle_des_arcanes");
        // 0 64 9 is the arena's altar as placed ahead of the player; button 10 confirms and /ws
        // ready starts the session.
        TestHost.run("useblock 0 64 9");
        TestHost.run("click 10");
        TestHost.run("/ws ready");
        assertTrue(ArenaSession.active());

        var player = TestHost.host().player;
        var level = player.m_284548_();
        BlockPos brazier = new BlockPos(0, 64, 5);
        boolean wentOut = false;
        // The 60-round cap keeps the loop finite if the horde never ends.
        for (int i = 0; i < 60 && HordeManager.get().isRunning(); i++) {
            List<Mob> mobs = new ArrayList<>();
            // Collects the mobs before killing them, so the kill commands don't change the list
            // being walked.
            for (Entity e : level.m_8583_()) if (e instanceof Mob m && m.m_6084_()) mobs.add(m);
            for (Mob m : mobs) TestHost.run("kill " + m.m_20148_());
            TestHost.run("tick 100");
            // The |= keeps true once any round has seen the brazier out.
            wentOut |= !level.m_8055_(brazier).m_61143_(CampfireBlock.f_51227_);
        }
        assertTrue(wentOut, "a brazier goes out as the waves go by");
        assertFalse(ArenaSession.active());
        assertTrue(level.m_8055_(brazier).m_61143_(CampfireBlock.f_51227_), "relit on victory");
        assertNull(VestigeRegistry.nearest(player, 1), "the arena's vestige is claimed");
        // The reward chest is only checked after further ticks past victory.
        TestHost.run("tick 100");
        assertEquals(ModBlocks.ROULETTE_CHEST.get(), level.m_8055_(new BlockPos(0, 64, 7)).m_60734_(), "at the reward marker");
    }
}

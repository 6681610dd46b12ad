/*
 * Walks the launcher from placement to embarking. The first use shows binding, click 0 binds the
 * conquest horde and moves to the difficulty step, and confirming announces the gather and sets
 * ACTIVE while ConquestManager is not yet active. After 80 ticks the player has entered the
 * conquest dimension in the LOBBY phase. Sixty more ticks end the ritual, which clears ACTIVE and
 * leaves the banner screen open.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ConquestLauncherTest {

    /**
     * Reads the ACTIVE property of the block state at pos in the level returned by m_129783_,
     * calling ConquestKit.host() first so the required mods are registered.
     */
    private static boolean active(BlockPos pos) {
        return ConquestKit.host().server.m_129783_().m_8055_(pos).m_61143_(ConquestLauncherBlock.ACTIVE);
    }

    @Test
    void theChainedIsletBindsThenItsRitualEmbarksTheRing() {
        var host = ConquestKit.host();
        BlockPos pos = new BlockPos(2, 64, 2);
        TestHost.run("gamemode creative");
        TestHost.run("place torlavel:conquest_launcher 2 64 2");
        TestHost.run("useblock 2 64 2");
        assertTrue(TestHost.run("screen").get(0).contains("\"altar.screen.bind_title\""));
        TestHost.run("click 0"); // the conquest horde: bound, then the difficulty step
        assertTrue(TestHost.run("screen").get(0).contains("\"altar.screen.title\""));
        var out = TestHost.run("click 1"); // confirm
        assertTrue(ConquestKit.chat(out, "conquest.launcher.gather Dev difficulty.normal"), out.toString());
        assertTrue(active(pos));
        assertFalse(ConquestManager.active(), "the ritual runs before anyone embarks");

        out = TestHost.run("tick 80");
        assertTrue(ConquestKit.chat(out, "conquest.entered 30"), out.toString());
        assertTrue(ConquestManager.inDim(host.player));
        assertEquals(ConquestManager.Phase.LOBBY, ConquestManager.phase());
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest status"), "conquest.status LOBBY 1 0 Conquête"));
        TestHost.run("tick 60");
        assertFalse(active(pos), "the ritual is over");
        assertEquals("com.torlavel.client.ConquestBannerScreen", Minecraft.m_91087_().f_91080_.getClass().getName());
    }
}

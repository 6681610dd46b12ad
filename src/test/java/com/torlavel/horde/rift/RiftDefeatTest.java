/*
 * Checks that a rift is lost once its only engaged player goes down. RiftKit's horde is opened at
 * an altar and entered, then a 100-damage hit leaves health full, sets spectator mode and lifts
 * the player to y 110. With nobody else engaged, the phase reaches ENDING within 20 ticks, and the
 * player is put back in survival on the island at y 101.
 */
package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.util.List;

import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class RiftDefeatTest {

    @Test
    void whenNoEngagedPlayerStandsTheRiftIsLost() throws Exception {
        var player = TestHost.host().player;
        RiftKit.riftHorde();
        RiftKit.openAtAltarAndEnter();
        // No real death in the rift: the fallen player watches from above the island.
        assertEquals(List.of("[host] hurt: true, health 20.0/20.0", "[chat] rift.down 15"), run("hurt 100"));
        assertSame(GameType.SPECTATOR, player.f_8941_.m_9290_());
        assertEquals(110.0, player.m_20186_());
        run("tick 20");
        assertSame(RiftManager.Phase.ENDING, RiftManager.phasePublic(), "he was the only one engaged");
        assertSame(GameType.SURVIVAL, player.f_8941_.m_9290_());
        assertEquals(101.0, player.m_20186_(), "back on the island");
        // endPauseSeconds is 10 in RiftKit's config, which is 200 ticks at 20 a second, so the
        // closing message shows up within this call.
        assertTrue(run("tick 200").contains("[chat] rift.left"), "closed after the end pause");
        assertFalse(RiftManager.isActive());
        assertSame(TestHost.host().server.m_129783_(), player.m_9236_());
    }
}

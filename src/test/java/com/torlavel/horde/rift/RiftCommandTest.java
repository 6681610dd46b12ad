/*
 * Drives the /rift admin command through one whole session on the shared test host: refusals while
 * nothing is open, opening the island, raising islets early, entering by the portal, leaving and
 * stopping. Each step sends a console line through TestHost.run and compares the output lines it
 * returns, which carry prefixes such as [chat] and translation keys rather than text. The steps
 * depend on their order: the portal is checked only after 150 ticks have passed since the open,
 * and the stop comes last because it clears the island and seals the portal that earlier steps
 * use.
 */
package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class RiftCommandTest {

    /**
     * Gives the registry id of the block at one position as a string, such as minecraft:stone, so
     * assertions compare plain ids; RiftIslesTest and RiftPlansTest import it statically for the
     * same checks.
     */
    static String block(Level l, int x, int y, int z) {
        return BuiltInRegistries.f_256975_.m_7981_(l.m_8055_(new BlockPos(x, y, z)).m_60734_()).toString();
    }

    @Test
    void openAtThePlayerEnterByThePortalLeaveAndStop() {
        var player = TestHost.host().player;
        ServerLevel world = TestHost.host().server.m_129783_();
        ServerLevel rift = TestHost.host().server.m_129880_(RiftManager.RIFT_DIM);
        // Before any open, status reports off, and both enter and islets refuse with their own
        // not-active keys.
        assertEquals(List.of("[chat] rift.status_off rift.pehkui_yes"), run("/rift"));
        assertEquals(List.of("[chat] rift.not_active"), run("/rift enter"));
        assertEquals(List.of("[chat] rift.islet.cmd_inactive"), run("/rift islets"));

        // A successful open prints nothing, so an empty list is the success case; a second open is
        // refused with rift.already.
        assertEquals(List.of(), run("/rift open"));
        // Island radius 24 (default): the r32 plan clipped to a disc at y 100.
        assertEquals("minecraft:stone", block(rift, 0, 100, 0));
        assertEquals("minecraft:stone", block(rift, 24, 100, 0));
        // x 25 is one past the radius 24, so the disc's edge lies between these two checks.
        assertEquals("minecraft:air", block(rift, 25, 100, 0));
        // Both coordinates are inside 24, but the distance is about 25.5 (the square root of 18² +
        // 18² = 648), so the disc clips this corner of the square plan.
        assertEquals("minecraft:air", block(rift, 18, 100, 18));
        assertEquals(List.of("[chat] rift.already"), run("/rift open"));
        assertEquals(List.of("[chat] rift.status_on rift.pehkui_yes"), run("/rift status"));
        // The islets come with the siege; an admin can raise them earlier, once.
        assertEquals(List.of("[chat] rift.islet.cmd_none"), run("/rift islets"));
        // The first place raises the north mine islet at (0, -78) with no bridge, and its ⛏
        // counter starts at 8 of 8.
        assertEquals("[chat] rift.islet.mine (north, 0 -78) rift.islet.cmd_nobridge ⛏ 8/8", run("/rift islets place").get(0));
        // A second place fails, so the early raise works only once.
        assertEquals(List.of("[chat] rift.islet.cmd_fail"), run("/rift islets place"));
        assertTrue(String.join("\n", run("/rift islets capture")).contains("rift.islet.altar (west, -72 0) rift.islet.cmd_nobridge ✦ ?"),
                "captured, no bonus chosen yet");
        // The same capture is refused once the altar islet is taken, and the chest must wait for a
        // real siege.
        assertEquals(List.of("[chat] rift.islet.cmd_fail"), run("/rift islets capture"), "already captured");
        assertEquals(List.of("[chat] rift.islet.cmd_fail"), run("/rift islets chest"), "the ruins chest needs a siege");

        // On flat ground the portal erupts 18 blocks west of the player, facing them, and opens.
        run("tick 150");
        assertEquals("torlavel:rift_portal", block(world, -20, -58, 0));
        // The player stands on the portal column at its block centre, and two ticks are enough for
        // the move into the rift.
        run("tp -19.5 -58 0.5");
        run("tick 2");
        assertSame(rift, player.m_9236_());
        // Arrival height 101 is one block above the island's surface at y 100.
        assertEquals(101.0, player.m_20186_());

        assertEquals(List.of("[chat] rift.left"), run("/rift leave"));
        assertSame(world, player.m_9236_());
        // Once back in the overworld, a second leave is refused because the player is no longer
        // inside.
        assertEquals(List.of("[chat] rift.not_inside"), run("/rift leave"));

        assertEquals(List.of("[chat] rift.stopped"), run("/rift stop"));
        assertFalse(RiftManager.isActive());
        assertEquals("minecraft:air", block(rift, 0, 100, 0));
        // Only the portal's removal is checked, not what block replaces it.
        assertNotEquals("torlavel:rift_portal", block(world, -20, -58, 0), "the portal is sealed");
        assertEquals(List.of("[chat] rift.not_active"), run("/rift stop"));
        // After the stop, only the status prefix is checked, because the rest of the line is not
        // compared.
        assertTrue(run("/rift status").get(0).startsWith("[chat] rift.status_off"));
    }
}

/*
 * Drives a fortress vault through its lock. Using the door opens the lockpick screen. A press at
 * once misses and raises the alarm, and the guards then block picking until they are killed. A
 * success result, sent as the client's packet, removes the door and spends one lockpick. picks()
 * adds up lockpick counts over every inventory slot, so the spend is measured whatever slot holds
 * them.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.VaultPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ConquestVaultTest {

    private static String screen() {
        return Minecraft.m_91087_().f_91080_ == null ? "none" : Minecraft.m_91087_().f_91080_.getClass().getSimpleName();
    }

    private static int picks() {
        var inv = TestHost.host().player.m_150109_();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_150930_(com.torlavel.registry.ModItems.LOCKPICK.get())) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    @Test
    void aMissedLockAlarmsTheGuardsAPickedOneOpensTheVault() {
        ConquestKit.run();
        // door() gives null for a fortress without a vault, so the assertion stops the test there.
        BlockPos door = ConquestVault.door(ConquestRun.fortress());
        assertNotNull(door, "the fortress has its vault");
        String xyz = door.m_123341_() + " " + door.m_123342_() + " " + door.m_123343_();
        TestHost.run("tp " + xyz);
        TestHost.run("useblock " + xyz);
        assertEquals("LockpickScreen", screen());
        var out = TestHost.run("key space"); // at once: the needle is still short of the zone
        assertTrue(ConquestKit.chat(out, "conquest.vault.alarm Dev"), out.toString());
        assertEquals("none", screen());
        assertTrue(ConquestKit.chat(TestHost.run("useblock " + xyz), "conquest.vault.guards"), "no picking while the guards stand");
        // Up to six rounds of killing and trying the door. The loop stops as soon as the lockpick
        // screen opens again, since one kill command may leave some guards standing.
        for (int i = 0; i < 6 && !"LockpickScreen".equals(screen()); i++) {
            TestHost.run("kill 6");
            TestHost.run("useblock " + xyz);
        }
        assertEquals("LockpickScreen", screen(), "the guards down, the lock again");

        // A lockpick is handed out so that the success has one to spend.
        TestHost.run("hold torlavel:lockpick 1");
        int picks = picks();
        // What the screen sends once the three tumblers are set in time.
        NetworkHandler.CHANNEL.sendToServer(new VaultPackets.Result(door, true));
        // One tick lets the server handle the packet before its chat output is read.
        out = TestHost.run("tick 1");
        assertTrue(ConquestKit.chat(out, "conquest.vault.opened Dev"), out.toString());
        assertTrue(ConquestKit.dim().m_8055_(door).m_60795_(), "the door is gone");
        assertEquals(picks - 1, picks(), "a lockpick is spent");
    }
}

/*
 * Covers the launcher's refusals. Without the mods that ConquestKit.host() adds, starting names
 * the three missing mods and enters no one. With the mods present, a fresh launcher shows the
 * conquest locked and its confirm inactive, and confirming leaves ACTIVE false. Two sneaking uses
 * ask for confirmation and then unbind, after which the launcher is back at binding. While a lobby
 * already runs, a new launcher only reports that run's status.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ConquestLauncherRulesTest {

    @Test
    void missingModsLockedProgressUnbindAndBusyLauncher() {
        // The bare host, before ConquestKit.host() registers the mods that
        // ConquestManager.REQUIRED_MODS lists.
        TestHost.host();
        var out = TestHost.run("/ws conquest start");
        assertTrue(ConquestKit.chat(out, "conquest.err.mods Iron's Spells 'n Spellbooks, Dungeons & Combat, L_Ender's Cataclysm"));
        assertTrue(ConquestKit.chat(out, "0 joueur(s) entré(s)"));

        ConquestKit.host();
        TestHost.run("place torlavel:conquest_launcher 2 64 2");
        TestHost.run("useblock 2 64 2");
        assertTrue(ConquestKit.chat(TestHost.run("screen"), "button 0: 🔒 Conquête"), "no horde won yet: locked");
        TestHost.run("click 0");
        out = TestHost.run("screen");
        assertTrue(ConquestKit.chat(out, "button 1: altar.screen.confirm (inactive)") && ConquestKit.chat(out, "| altar.screen.locked"));
        TestHost.run("click 1");
        assertFalse(TestHost.host().server.m_129783_().m_8055_(new BlockPos(2, 64, 2)).m_61143_(ConquestLauncherBlock.ACTIVE));

        // Two sneaking uses in a row: the first asks for confirmation, the second unbinds.
        TestHost.run("sneak on");
        assertTrue(ConquestKit.chat(TestHost.run("useblock 2 64 2"), "conquest.launcher.unbind_confirm Conquête"));
        assertTrue(ConquestKit.chat(TestHost.run("useblock 2 64 2"), "conquest.launcher.unbound Conquête"));
        TestHost.run("sneak off");
        TestHost.run("useblock 2 64 2");
        assertTrue(TestHost.run("screen").get(0).contains("\"altar.screen.bind_title\""), "unbound: back to binding");

        TestHost.run("key escape");
        TestHost.run("/ws conquest start");
        BlockPos at = TestHost.host().player.m_20183_().m_7918_(2, 0, 0);
        String xyz = at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_();
        TestHost.run("place torlavel:conquest_launcher " + xyz);
        assertTrue(ConquestKit.chat(TestHost.run("useblock " + xyz), "conquest.status LOBBY 1 0 -"), "a run is on: its status");
    }
}

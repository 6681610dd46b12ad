/*
 * Checks what a server stop does to a live conquest run. Stashed home items are given back, and
 * the run is saved so it can be resumed or abandoned at the next login. A stop during the game
 * over records the lost run instead of saving it. restart() stops the host, posts a login event
 * and ticks once, so the tests see what the login printed.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.nio.file.Files;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class ConquestSessionTest {

    /** The server stops with the run on, starts again, and the player logs back in. */
    private static java.util.List<String> restart() {
        var host = TestHost.host();
        host.stop();
        // The login event is posted by hand after the stop, and the one tick that follows returns
        // the chat lines it caused.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player));
        return TestHost.run("tick 1");
    }

    @Test
    void aStoppedRunIsStashedSavedThenResumedOrAbandoned() throws Exception {
        var host = ConquestKit.host();
        var p = host.player;
        TestHost.run("hold minecraft:iron_ingot 5");
        ConquestKit.run();
        // The five iron ingots the test handed out are gone during the run. The stash file sits
        // under the world folder at a path named after the player's uuid.
        assertFalse(p.m_150109_().m_216874_(s -> s.m_150930_(Items.f_42416_)), "home things stashed away");
        assertTrue(Files.exists(host.server.m_129843_(LevelResource.f_78182_)
                .resolve("torlavel/conquest/stash/" + p.m_20148_() + ".dat")));
        // Theme and seed are kept to prove that resuming rebuilds the same fortress rather than a
        // fresh one.
        String theme = ConquestManager.current().gen.theme.id;
        long seed = ConquestManager.current().seed;

        var out = restart();
        assertTrue(p.m_150109_().m_216874_(s -> s.m_150930_(Items.f_42416_)), "home things given back at the stop");
        assertTrue(ConquestKit.chat(out, "conquest.session.pending 0 conquest.session.at_start 1"), out.toString());
        assertTrue(ConquestKit.chat(out, "session.btn_resume   session.btn_abandon"));

        out = TestHost.run("/torlavel conquestresume");
        assertTrue(ConquestKit.chat(out, "conquest.session.resumed 1 1"), out.toString());
        assertEquals(theme, ConquestManager.current().gen.theme.id);
        assertEquals(seed, ConquestManager.current().seed, "the same fortress is rebuilt");
        assertTrue(ConquestManager.inDim(p));
        // 260 ticks let the rebuilt fortress finish before the run-started message is checked.
        assertTrue(ConquestKit.chat(TestHost.run("tick 260"), "conquest.run_started"));

        restart();
        // The second restart leaves the run pending again, and abandoning it deletes the save.
        TestHost.run("/torlavel conquestabandon");
        assertFalse(ConquestSession.get(host.server).present(), "abandoned: the save is gone");
        assertTrue(ConquestKit.chat(TestHost.run("/torlavel conquestresume"), "conquest.session.none"));
    }

    @Test
    void aStopDuringTheGameOverStillRecordsTheLostRun() {
        var host = ConquestKit.host();
        ConquestKit.run();
        TestHost.run("/ws conquest test tp entrance");
        // Three times the player is hurt for 1000 and 700 ticks pass. The fourth hurt then yields
        // conquest.down.
        for (int life = 0; life < 3; life++) {
            TestHost.run("hurt 1000");
            TestHost.run("tick 700");
        }
        var out = TestHost.run("hurt 1000");
        assertTrue(ConquestKit.chat(out, "conquest.down"), out.toString());
        restart(); // within the game over's 5 s
        // After the restart, 120 ticks let the lost run be written to the records and its save be
        // dropped.
        TestHost.run("tick 120");
        assertEquals(1, ConquestRecords.get(host.server).top().size(), "the lost run made the records");
        assertFalse(ConquestSession.get(host.server).present(), "and cannot be resumed");
        assertEquals(ConquestManager.Phase.NONE, ConquestManager.phase());
    }
}

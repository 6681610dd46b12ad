/*
 * Drives one rift through a server stop and the player's next login, then checks that the saved
 * session can be resumed once and then abandoned. stopAndLogIn stops the host, posts a login event
 * for the same player and returns what one zero-length tick prints, which is where the resume
 * offer appears. The rift, the horde's wave counter and the pending session all carry over between
 * calls on the shared host, so the order of stop, resume, ready and abandon matters.
 */
package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.HordeManager;

import java.util.List;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** A rift cut short by a server stop is saved, offered again at login, then resumed or abandoned. */
class RiftSessionTest {

    /** The stand-in cannot restart in the same process: the stop, then the player's next login. */
    static List<String> stopAndLogIn() {
        TestHost.host().stop();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(TestHost.host().player));
        // A tick of 0 moves no time forward but returns the messages that the stop and the login
        // queued.
        return run("tick 0");
    }

    @Test
    void aRiftStoppedWithTheServerIsResumedAtItsWaveOrAbandoned() throws Exception {
        var player = TestHost.host().player;
        // No rift has run yet, so there is no saved session and resume only answers
        // rift.session.none.
        assertEquals(List.of("[chat] rift.session.none"), run("/torlavel riftresume"));
        RiftKit.riftHorde();
        RiftKit.openAtAltarAndEnter();
        assertSame(RiftManager.Phase.HORDE, RiftManager.phasePublic());

        List<String> login = stopAndLogIn();
        assertFalse(RiftManager.isActive());
        // After the stop the player is back in the server's m_129783_ level and out of the rift
        // dimension.
        assertSame(TestHost.host().server.m_129783_(), player.m_9236_());
        // The pending line names the horde, the phase key and the saved wave 1, and the third line
        // carries the two clickable commands.
        assertEquals(List.of("[chat] rift.left", "[chat] rift.session.pending Faille rift.session.phase.1 1",
                "[chat]    session.btn_resume   session.btn_abandon [run_command /torlavel riftresume] [run_command /torlavel riftabandon]"), login);

        run("/torlavel riftresume");
        assertTrue(RiftManager.isActive());
        assertSame(RiftManager.RIFT_DIM, player.m_9236_().m_46472_());
        // The phase is read only after 110 ticks have passed in the resumed rift.
        run("tick 110");
        assertSame(RiftManager.Phase.HORDE, RiftManager.phasePublic());
        // The saved wave (1) comes again once the players are ready.
        assertEquals(0, HordeManager.get().getCurrentWave());
        // The saved wave starts only after ready and 100 ticks: the counter goes from 0 to 1 and
        // two zombies are in the level.
        run("/ws ready");
        run("tick 100");
        assertEquals(1, HordeManager.get().getCurrentWave());
        assertEquals(2, RiftKit.all(net.minecraft.world.entity.monster.Zombie.class).size());
        assertEquals(List.of("[chat] rift.session.none"), run("/torlavel riftresume"), "a resumed session is used up");

        // A second stop during the resumed rift saves a new session, which is offered again at the
        // next login.
        assertTrue(stopAndLogIn().contains("[chat]    session.btn_resume   session.btn_abandon [run_command /torlavel riftresume] [run_command /torlavel riftabandon]"));
        // Abandon prints nothing and drops the session, so a later resume finds none and the next
        // login offers nothing.
        assertEquals(List.of(), run("/torlavel riftabandon"));
        assertEquals(List.of("[chat] rift.session.none"), run("/torlavel riftresume"));
        assertEquals(List.of(), stopAndLogIn(), "nothing left to offer");
    }
}

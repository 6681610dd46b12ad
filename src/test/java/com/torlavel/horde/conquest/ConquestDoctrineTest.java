package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.network.ConquestBannerPackets;
import com.torlavel.network.NetworkHandler;

import org.junit.jupiter.api.Test;

class ConquestDoctrineTest {

    @Test
    void challengesAndBonusPayForADoctrinePathChosenOutsideARun() {
        var p = ConquestKit.host().player;
        for (int i = 0; i < 3; i++) TestHost.run("/ws conquest doctrine challenge archer " + i);
        // Repeating challenge 0 prints nothing, so each challenge pays once; the three challenges
        // and the bonus of 3 are expected to total the 6 points checked below.
        assertTrue(TestHost.run("/ws conquest doctrine challenge archer 0").isEmpty(), "a challenge pays once");
        TestHost.run("/ws conquest doctrine bonus archer 3");
        TestHost.run("/ws conquest start");
        TestHost.run("tick 20");
        TestHost.run("click 100 44"); // the archer's banner
        TestHost.run("click 2");      // its doctrine
        assertTrue(ConquestKit.chat(TestHost.run("screen"), "conquest.doctrine.points 6 6"));
        TestHost.run("press 3");      // path I, rank 1
        assertEquals(0, ConquestDoctrine.path(p, ConquestBanner.ARCHER));
        assertEquals(1, ConquestDoctrine.pathRank(p, ConquestBanner.ARCHER));
        assertTrue(ConquestKit.chat(TestHost.run("screen"), "button 3: ✔ conquest.path.archer.0.1"));

        TestHost.run("click 0");
        TestHost.run("click 9"); // the archer confirmed
        TestHost.run("tick 40");
        ConquestKit.pickNode();
        TestHost.run("click 0");
        TestHost.run("tick 120");
        // Asks for archer path 1 at rank 1 straight over the network channel, without the screen;
        // the lock must hold for whatever the client sends.
        NetworkHandler.CHANNEL.sendToServer(new ConquestBannerPackets.Doctrine(ConquestBanner.ARCHER.ordinal(), 1, 1, 0, ""));
        assertTrue(ConquestKit.chat(TestHost.run("tick 1"), "conquest.doctrine.locked"), "not during a run");
        assertEquals(0, ConquestDoctrine.path(p, ConquestBanner.ARCHER));
    }
}

/*
 * Checks that the records list starts empty. It then cashes out a run from the camp event's
 * monolith and expects record rank 1 to be announced. The records command must next show a header,
 * a "1 1 0" line and the cash-out line. Finally the stats screen's second button must open the
 * chronicle screen, and a request for page 5 must answer chronicle.none.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.network.ChroniclePacket;
import com.torlavel.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ConquestChronicleTest {

    @Test
    void aCashedOutRunMakesTheRecordsAndItsChronicleOpens() {
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest records"), "conquest.top_none"));
        ConquestKit.run();
        TestHost.run("/ws conquest test event camp");
        TestHost.run("tick 200");
        BlockPos m = EventIsle.monolith();
        TestHost.run("useblock " + m.m_123341_() + " " + m.m_123342_() + " " + m.m_123343_());
        TestHost.run("click 0"); // the camp's pact, then the map
        TestHost.run("click 1");
        // The two "click 1" steps are the map's cash-out and its confirmation, as in the events
        // test; the confirmation's chat carries the record announcement.
        var out = TestHost.run("click 1");
        assertTrue(ConquestKit.chat(out, "conquest.record 1"), out.toString());

        out = TestHost.run("/ws conquest records");
        assertTrue(ConquestKit.chat(out, "conquest.top_head"));
        assertTrue(ConquestKit.chat(out, "conquest.top_line 1 1 0"), out.toString());
        assertTrue(ConquestKit.chat(out, "conquest.top_cash Dev"));

        // The stats screen's chronicle button.
        TestHost.run("/ws stats");
        assertEquals("StatsScreen", Minecraft.m_91087_().f_91080_.getClass().getSimpleName());
        TestHost.run("click 1");
        TestHost.run("tick 1");
        assertEquals("ChronicleScreen", Minecraft.m_91087_().f_91080_.getClass().getSimpleName());
        // Requests chronicle page 5, which a single recorded run does not fill; the server's reply
        // is read on the next tick.
        NetworkHandler.CHANNEL.sendToServer(new ChroniclePacket.Request(5));
        assertTrue(ConquestKit.chat(TestHost.run("tick 1"), "chronicle.none"), "no such page");
    }
}

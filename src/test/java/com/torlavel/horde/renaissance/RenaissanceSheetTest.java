/*
 * Tests the renaissance sheet opened from an altar. The sheet shows the server's points and
 * heritage, its tabs switch to the vocations and back, and the heritage tab's + buttons buy nodes
 * through the server, which syncs the client. Each test places its own altar at a different x and
 * first sets the points to a known amount.
 */
package com.torlavel.horde.renaissance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The altar's renaissance sheet: its tabs, and the heritage tab's purchases through the server. */
class RenaissanceSheetTest {

    /** The altar at x 64 0 used, then its screen's renaissance button (after the four shipped hordes and Cancel). */
    private static void sheet(int x) {
        TestHost.run("place torlavel:altar_runic " + x + " 64 0");
        TestHost.run("useblock " + x + " 64 0");
        TestHost.run("click 5");
    }

    @Test
    void theAltarOpensTheSheetOnTheServersStateAndItsTabsGoToTheVocationsAndBack() {
        ServerPlayer p = TestHost.host().player;
        // Sets the points to exactly 7 by adding the difference.
        RenaissanceStore.addPoints(p, 7 - RenaissanceStore.getPoints(p));
        Heritage.data(p).m_128405_("node_lord", 2); // no sync: the altar sends it
        sheet(3);
        List<String> screen = TestHost.run("screen");
        assertEquals("[host] screen: com.torlavel.client.RenaissanceScreen \"voc.ui.altar\"", screen.get(0));
        assertTrue(screen.contains("[host]   | voc.ui.pr 7"), screen.toString());

        // click 4 goes to the vocations tab, whose button then shows as inactive. click 3 returns
        // to the heritage tab, which lists LORD at 2 of 10.
        TestHost.run("click 4");
        assertTrue(TestHost.run("screen").contains("[host]   button 4: voc.ui.tab (inactive)"));
        TestHost.run("click 3");
        screen = TestHost.run("screen");
        assertTrue(screen.containsAll(List.of("[host] screen: com.torlavel.client.RenaissanceScreen \"voc.ui.altar\"",
                "[host]   button 3: heritage.tab (inactive)", "[host]   | heritage.branch.lord", "[host]   | 2/10")), screen.toString());
    }

    @Test
    void aHeritageNodeIsBoughtWithPointsThenRefusedWithout() {
        ServerPlayer p = TestHost.host().player;
        // With 30 points, the first SURVIVOR node costs 25 and leaves 5. The second node costs 50.
        RenaissanceStore.addPoints(p, 30 - RenaissanceStore.getPoints(p));
        sheet(-3);
        TestHost.run("click 3"); // the heritage tab: a "+" per branch (5-7), then the Pantheon's (8)
        assertTrue(TestHost.run("click 5").contains("[chat] heritage.bought heritage.branch.survivor 1"));
        assertEquals(1, Heritage.CLIENT_NODES[Heritage.Branch.SURVIVOR.ordinal()]);
        assertTrue(TestHost.run("screen").contains("[host]   | voc.ui.pr 5"));

        assertTrue(TestHost.run("click 5").contains("[chat] heritage.not_enough 50 5"));
        // The Pantheon's + needs 1 of something the player has 0 of.
        assertTrue(TestHost.run("click 8").contains("[chat] rift.legacy.not_enough 1 0"));
        assertEquals(1, Heritage.node(p, Heritage.Branch.SURVIVOR));
    }
}

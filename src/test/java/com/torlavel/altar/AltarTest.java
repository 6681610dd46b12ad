/*
 * Drives an altar through its life over the host console and reads its LINK state at each step. A
 * runic altar is placed, used to pick a horde and confirmed to launch it, and it is refused while
 * the horde runs. Once the horde stops it is bound again and goes straight to its confirm screen.
 * A second test checks that breaking one monolith part removes the altar and both parts. All tests
 * share one host and world, so each works at its own positions.
 */
package com.torlavel.altar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.client.EventFeedOverlay;
import com.torlavel.horde.HordeManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class AltarTest {

    /**
     * Reads the LINK property of the block at 3 64 0 as text such as bound or active.
     */
    private static String link() {
        return TestHost.host().server.m_129783_().m_8055_(new BlockPos(3, 64, 0)).m_61143_(AltarBlock.LINK).m_7912_();
    }

    @Test
    void aFreeAltarAsksForItsHordeThenItsConfirmScreenStartsIt() {
        TestHost.run("place torlavel:altar_runic 3 64 0");
        // Using a free altar opens the bind screen, which lists the hordes to choose from.
        TestHost.run("useblock 3 64 0");
        List<String> bind = TestHost.run("screen");
        assertEquals("[host] screen: com.torlavel.client.AltarConfirmScreen \"altar.screen.bind_title\"", bind.get(0));
        assertTrue(bind.contains("[host]   button 0: Horde des Plaines (altar.kind.horde)"), bind.toString());

        // Clicking the horde binds it, prints altar.bound with its name and moves the screen on to
        // the confirm step.
        assertTrue(TestHost.run("click 0").contains("[chat] altar.bound Horde des Plaines"));
        assertEquals("bound", link());
        List<String> confirm = TestHost.run("screen");
        assertEquals("[host] screen: com.torlavel.client.AltarConfirmScreen \"altar.screen.title\"", confirm.get(0));
        assertTrue(confirm.contains("[host]   | Horde des Plaines · altar.kind.horde · altar.screen.waves 5"), confirm.toString());
        assertTrue(confirm.contains("[host]   button 10: altar.screen.confirm"), confirm.toString());

        // Button 10 is the confirm button listed above; clicking it launches the horde.
        TestHost.run("click 10");
        assertTrue(HordeManager.get().isRunning());
        // One tick lets the start announcement reach the event feed before it is drawn.
        TestHost.run("tick 1");
        Minecraft mc = Minecraft.m_91087_();
        // The overlay is drawn into a GuiGraphics whose drawn text can then be searched.
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        EventFeedOverlay.INSTANCE.render(null, g, 0f, 427, 240);
        assertTrue(g.drawnText().contains("horde.start Horde des Plaines"), "announced in the event feed: " + g.drawnText());
        assertEquals("active", link());
        // In use, the altar refuses another launch; the horde's end hands it back bound.
        assertTrue(TestHost.run("useblock 3 64 0").contains("[action bar] altar.busy"));
        // Stopping the horde is what hands the altar back as bound.
        HordeManager.get().stop();
        assertEquals("bound", link());
        TestHost.run("useblock 3 64 0");
        // Only the first line, the screen title, is compared, as the rest was checked above.
        assertEquals(confirm.get(0), TestHost.run("screen").get(0), "a bound altar goes straight to its confirm step");
    }

    @Test
    void breakingAMonolithPartTakesDownTheWholeMonolith() {
        // This test works around x -20, away from the first test's altar at 3 64 0.
        TestHost.run("tp -20 64 0");
        TestHost.run("place torlavel:altar_runic -20 64 3");
        // Placing the altar also raises two monolith parts above it, at y 65 and 66.
        assertEquals(List.of("[host] find torlavel:monolith_part: [-20 65 3, -20 66 3] of 2"), TestHost.run("find torlavel:monolith_part 4"));
        // Breaking the top part must take down the altar and the other part with it.
        TestHost.run("break -20 66 3");
        assertEquals(List.of("[host] find torlavel:altar_runic: [] of 0"), TestHost.run("find torlavel:altar_runic 4"));
        assertEquals(List.of("[host] find torlavel:monolith_part: [] of 0"), TestHost.run("find torlavel:monolith_part 4"));
    }
}

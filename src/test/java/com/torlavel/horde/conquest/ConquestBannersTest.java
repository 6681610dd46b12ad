/*
 * Drives the conquest banner panel through the host's console. The helper "clickUntil" sweeps
 * clicks over a strip of the 427-wide screen until a screen line ends with the wanted text, since
 * these tests do not know the buttons' positions. The test levels the archer banner with a
 * doctrine challenge, edits and saves its design in the studio, chooses it, then reopens the panel
 * with the key.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class ConquestBannersTest {

    private static String screen() {
        // The result is the simple class name of the open screen, or "none" when no screen is
        // open.
        return Minecraft.m_91087_().f_91080_ == null ? "none" : Minecraft.m_91087_().f_91080_.getClass().getSimpleName();
    }

    /** Clicks along a strip of the screen until a line of it reads as wanted. */
    private static void clickUntil(int y0, int y1, String wanted) {
        // The sweep steps 8 pixels down and 6 across, and it stops at the first click that is
        // handled and leaves the wanted line on screen.
        for (int y = y0; y <= y1; y += 8) {
            for (int x = 0; x < 427; x += 6) {
                // The first output line of a click ends with "true" when the screen handled it.
                if (TestHost.run("click " + x + " " + y).get(0).endsWith("true")
                        && TestHost.run("screen").stream().anyMatch(l -> l.endsWith(wanted))) return;
            }
        }
        // The whole strip was swept without the wanted text appearing.
        throw new AssertionError("never shown: " + wanted);
    }

    @Test
    void aBannerIsLevelledDesignedChosenAndItsKeyReopensThePanel() {
        var p = ConquestKit.host().player;
        // The challenge result gives 150 archer hits, which the output reports as reaching banner
        // level 3.
        var out = TestHost.run("/ws conquest doctrine challenge archer 0");
        assertTrue(ConquestKit.chat(out, "conquest.challenge.done conquest.challenge.archer.hits 150"), out.toString());
        assertTrue(ConquestKit.chat(out, "conquest.banner.level_up conquest.banner.archer 3"));
        assertEquals(150, ConquestProfile.xp(p, ConquestBanner.ARCHER));

        TestHost.run("/ws conquest start");
        TestHost.run("tick 20");
        assertEquals("ConquestBannerScreen", screen());
        // This selects the archer banner row at y 44.
        clickUntil(44, 44, "| conquest.banner.archer  conquest.banner.level 3");
        TestHost.run("click 1"); // the studio
        String before = ConquestProfile.design(p, ConquestBanner.ARCHER).toNbt().toString();
        clickUntil(144, 200, "button 3: ✦ banner.ui.save"); // a motif picked
        // The save button is triggered through key 3 because the mouse cannot reach it at this
        // screen size.
        assertTrue(ConquestKit.chat(TestHost.run("press 3"), "banner.ui.saved"), "saved (the studio hides the button from the mouse at this size)");
        assertNotEquals(before, ConquestProfile.design(p, ConquestBanner.ARCHER).toNbt().toString(), "the design is kept");

        TestHost.run("click 0");
        // Button 9 chooses the banner, which also closes the panel.
        out = TestHost.run("click 9");
        assertTrue(ConquestKit.chat(out, "conquest.banner.chosen conquest.banner.archer"), out.toString());
        assertEquals(ConquestBanner.ARCHER, ConquestProfile.chosen(p));
        assertEquals("none", screen());
        TestHost.run("key v");
        // The panel opens only after a tick has run following the key press.
        TestHost.run("tick 1");
        assertEquals("ConquestBannerScreen", screen(), "the standard key reopens the panel in the lobby");
    }
}

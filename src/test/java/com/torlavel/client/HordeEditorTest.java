/*
 * Drives the horde editor end to end through the test host's console, then checks the live config,
 * the registries and the JSON files written. Each test opens an editor with a slash command and
 * works it with EditorUi's press and type, which find a button by label or a text box by content
 * in the current screen dump. The @BeforeEach step boots the host and sets the screen to null, so
 * a screen left open by one test cannot change which buttons the next one finds. Labels show as
 * raw translation keys such as horde.ed.save, so tests match on keys.
 */
package com.torlavel.client;

import static com.torlavel.client.EditorUi.press;
import static com.torlavel.client.EditorUi.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.HordeExchange;
import com.torlavel.config.ModConfig;
import com.torlavel.horde.roulette.RouletteChestRegistry;
import com.torlavel.horde.spawn.CustomEntityRegistry;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HordeEditorTest {

    @BeforeEach
    void noScreen() {
        TestHost.host();
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void savedChangesReachTheHordeFile() throws Exception {
        TestHost.run("/ws editor hordes");
        // Opens the horde, then the {…} button, and types 0 after the box holding "5", making 50:
        // the totalWaves value that saving must put in both the loaded config and the config file.
        press("Horde des Plaines");
        press("{…}");
        type("5", "0");
        press("horde.ed.save");
        assertEquals(50, TorlaVelMod.getConfig().findHorde("Horde des Plaines").configData.totalWaves);
        assertTrue(Files.readString(ModConfig.file()).contains("\"totalWaves\": 50"));

        // The new creature's default name is the raw key horde.ed.new_name; it must be unknown
        // before and found in CustomEntityRegistry straight after saving.
        assertNull(CustomEntityRegistry.get("horde.ed.new_name"));
        press("horde.ed.section.entity");
        press("+");
        press("horde.ed.save");
        assertNotNull(CustomEntityRegistry.get("horde.ed.new_name"), "a new creature is known without a restart");
    }

    @Test
    void typedChangesAreNotLostToAnotherTabAndNewChestsTakeFreeKeys() {
        TestHost.run("/ws editor hordes");
        press("Horde des Plaines");
        press("{…}");
        // Typing 1 after the 5 gives "51", and switching tab without saving must leave that box
        // still showing it.
        type("5", "1");
        press("horde.ed.section.entity");
        assertTrue(TestHost.run("screen").stream().anyMatch(l -> l.endsWith(": \"51\"")), "the typed value stays, unsaved");

        // Clears the screen and reopens the editor, so the chest section starts from the saved
        // state.
        Minecraft.m_91087_().m_91152_(null);
        TestHost.run("/ws editor hordes");
        press("horde.ed.section.chest");
        // Two rounds of add and save: the second new chest must be stored as horde_ed_new_name_2,
        // not refused because the first save already took the first key.
        for (int i = 0; i < 2; i++) {
            press("+");
            press("horde.ed.save");
        }
        assertNotNull(RouletteChestRegistry.get("horde_ed_new_name_2"), "the second new chest is not refused as existing");
    }

    @Test
    void aPresetGivesTheDrawnChestItsParticlesAndIsSaved() throws Exception {
        TestHost.run("/ws editor hordes");
        press("horde.ed.section.chest");
        // Picks the chest reliquaire_boss and applies the preset labelled Tempete; the preview
        // must already have produced the resource under torlavel:roulette_medallion/m0 before
        // anything is saved.
        press("reliquaire_boss");
        press("Tempete");
        assertNotNull(Minecraft.m_91087_().m_91097_().m_118506_(new ResourceLocation("torlavel", "roulette_medallion/m0")),
                "the preview composed the chest's medallion");
        // Saving must write the vortex pattern under the chest's spin particle effect, both in the
        // registry entry and in the chest file.
        press("horde.ed.save");
        assertEquals("vortex", RouletteChestRegistry.get("reliquaire_boss").custom().particles.fx.get("spin").pattern);
        assertTrue(Files.readString(RouletteChestRegistry.file()).contains("\"pattern\": \"vortex\""));
    }

    @Test
    void exportWritesTheArchiveAndLinksItsFolder() {
        TestHost.run("/ws editor hordes");
        press("Horde des Plaines");
        // press returns the console output of its click, so the chat line posted by the export can
        // be checked in it; the file name horde_des_plaines.json comes from the horde name in
        // lower case with underscores.
        List<String> out = press("horde.ed.export");
        assertTrue(Files.isRegularFile(HordeExchange.folder().resolve("horde_des_plaines.json")));
        assertTrue(out.contains("[client chat] 📂 exchange.export.open_folder [open_file "
                + HordeExchange.folder().toAbsolutePath() + "]"), out::toString);
    }

    @Test
    void importListsTheArchivesAndAddsTheChosenOne() throws Exception {
        TestHost.run("/ws editor hordes");
        press("Horde des Plaines");
        press("horde.ed.export");
        // The import list shows the exported archive with a ⚠ prefix; importing it as a copy while
        // the original horde still exists must add "Horde des Plaines (2)", in memory and in the
        // file.
        TestHost.run("/ws editor import");
        press("⚠ Horde des Plaines");
        press("exchange.import.as_copy");
        assertNotNull(TorlaVelMod.getConfig().findHorde("Horde des Plaines (2)"));
        assertTrue(Files.readString(ModConfig.file()).contains("\"Horde des Plaines (2)\""));
    }

    @Test
    void aDamagedArchiveShowsItsErrorAndCannotBeImported() throws Exception {
        Files.createDirectories(HordeExchange.folder());
        // The horde object is never closed, so parsing fails with an End of input message that the
        // screen must show on the exchange.err.damaged line.
        Files.writeString(HordeExchange.folder().resolve("abimee.json"), "{\"format\": 1, \"horde\": {\"hordeName\": \"X\"");
        TestHost.run("/ws editor import");
        // A damaged archive is listed by its file name with a ✘ prefix, and pressing import on it
        // must add no horde X.
        press("✘ abimee");
        List<String> screen = TestHost.run("screen");
        assertTrue(screen.stream().anyMatch(l -> l.startsWith("[host]   | exchange.err.damaged ") && l.contains("End of input")), screen::toString);
        press("exchange.import.do");
        assertNull(TorlaVelMod.getConfig().findHorde("X"));
    }

    @Test
    void subEditorsHandTheirValueBackToTheField() {
        TestHost.run("/ws editor hordes");
        press("horde.ed.section.chest");
        press("reliquaire_boss");
        // The ■ button opens the colour picker; clicking a swatch must hand the colour back as a §
        // prefix, here §0 in front of the chest name in box 1.
        press("■");
        TestHost.run("click 153 50"); // the first colour swatch
        assertTrue(TestHost.run("screen").contains("[host]   box 1 at 278 68: \"§0Reliquaire du Boss\""));

        // Types attribute into the empty text box, adds an entry with +abc, opens the … picker and
        // searches armor; clicking the first result must write the full id minecraft:generic.armor
        // back into a box.
        type("", "attribute");
        press("+abc");
        press("…");
        TestHost.run("type armor");
        TestHost.run("click 70 58"); // the first attribute found
        assertTrue(TestHost.run("screen").stream().anyMatch(l -> l.endsWith(": \"minecraft:generic.armor\"")));
    }
}

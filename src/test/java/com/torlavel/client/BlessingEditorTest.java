/*
 * Drives the blessing editor through EditorUi's press and type helpers and checks both
 * custom_blessings.json in the config folder and the live catalogue. A new category is saved and
 * then deleted. A base category becomes an OVERRIDE once saved, and reverting it returns it to its
 * base source. Each test undoes its changes, so the shared config file ends as it started.
 */
package com.torlavel.client;

import static com.torlavel.client.EditorUi.press;
import static com.torlavel.client.EditorUi.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.benediction.BlessingCatalog;
import com.torlavel.horde.benediction.CustomBlessingStore;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class BlessingEditorTest {

    static Path file(String name) {
        // Editor files live under the torlavel directory of the config folder.
        return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve(name);
    }

    static boolean inCatalogue(String id) {
        // Looks for the id as a JSON field in the catalogue's text.
        return BlessingCatalog.toJson().contains("\"id\":\"" + id + "\"");
    }

    @Test
    void aCategoryIsSavedAndDeletedAndABaseOneReverted() throws Exception {
        TestHost.run("/ws editor blessings");
        press("+");
        // Adds _A to the field reading NOUVELLE, giving the id NOUVELLE_A.
        type("NOUVELLE", "_A");
        press("blessed.save");
        assertTrue(Files.readString(file("custom_blessings.json")).contains("\"NOUVELLE_A\""));
        assertTrue(inCatalogue("NOUVELLE_A"));
        press("🗑");
        // The "?" press answers the confirmation that the delete asks for.
        press("?");
        assertFalse(Files.readString(file("custom_blessings.json")).contains("NOUVELLE_A"));
        assertFalse(inCatalogue("NOUVELLE_A"));

        TestHost.run("click 20 32"); // the first base category of the list
        press("blessed.family");
        press("blessed.save");
        assertTrue(Files.readString(file("custom_blessings.json")).contains("\"VIGUEUR\""));
        assertEquals("OVERRIDE", CustomBlessingStore.sourceOf("VIGUEUR"));
        press("↺");
        press("?");
        assertFalse(Files.readString(file("custom_blessings.json")).contains("VIGUEUR"));
        // After the revert, VIGUEUR comes from its base source again.
        assertEquals("BASE44", CustomBlessingStore.sourceOf("VIGUEUR"));
    }

    @Test
    void typingAloneInASavedCategoryLetsItBeSaved() throws Exception {
        TestHost.run("/ws editor blessings");
        TestHost.run("click 20 32"); // the first base category of the list
        // Typing alone, with no other change, must still let the category be saved.
        type("Vigueur", "!");
        press("blessed.save");
        assertTrue(Files.readString(file("custom_blessings.json")).contains("\"Vigueur!\""));
        // Reverting removes the override, so later tests see the base category.
        press("↺");
        press("?");
    }
}

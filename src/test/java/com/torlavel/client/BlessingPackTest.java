/*
 * Checks the blessing settings and pack screens. A changed COMMON weight is saved into the
 * settings. A new category is then exported to a pack file, deleted, and brought back by importing
 * the pack.
 */
package com.torlavel.client;

import static com.torlavel.client.BlessingEditorTest.file;
import static com.torlavel.client.BlessingEditorTest.inCatalogue;
import static com.torlavel.client.EditorUi.press;
import static com.torlavel.client.EditorUi.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.benediction.BlessingCatalog;
import com.torlavel.horde.editor.HordeJson;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class BlessingPackTest {

    @Test
    void settingsAreSavedAndAPackIsExportedThenImported() throws Exception {
        TestHost.run("/ws editor blessings");
        press("⚙ blessset.btn");
        // Adds 5 to the field reading 60, giving the weight 605.
        type("60", "5");
        press("blessed.save");
        assertEquals(605, HordeJson.num(HordeJson.obj(BlessingCatalog.settings(), "weights"), "COMMON", 0));

        press("+");
        press("blessed.save");
        press("📦 blesspack.btn");
        // Fills the empty name field with mypack, so the export writes blessing_packs/mypack.json.
        type("", "mypack");
        press("blesspack.export");
        assertTrue(Files.readString(file("blessing_packs/mypack.json")).contains("\"NOUVELLE\""));
        press("🗑");
        press("?");
        assertFalse(inCatalogue("NOUVELLE"));

        press("📦 blesspack.btn");
        // The pack appears in the import list under its name.
        press("mypack");
        press("blesspack.import");
        assertTrue(inCatalogue("NOUVELLE"));
        // Importing also saves the category back into custom_blessings.json.
        assertTrue(Files.readString(file("custom_blessings.json")).contains("\"NOUVELLE\""));
    }
}

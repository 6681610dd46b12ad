/*
 * Checks how CustomBlessingStore keeps an edited base category as a patch over the builtin
 * blessings, and how a delete and a revert restore it. Each read goes through effective, which
 * reloads BlessingCatalog first, so every assertion sees the merged catalogue after the latest
 * store call.
 */
package com.torlavel.horde.benediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.torlavel.TestHost;
import com.torlavel.config.BuiltinBuilder;
import com.torlavel.config.ConfigLayers;

import java.util.List;

import org.junit.jupiter.api.Test;

class CustomBlessingStoreTest {

    /**
     * The catalogue is reloaded first so the category returned reflects the store's latest change.
     */
    private static JsonObject effective(String id) {
        BlessingCatalog.load();
        return BuiltinBuilder.find(BlessingCatalog.categories(), "id", id);
    }

    @Test
    void aBaseCategoryIsStoredAsItsDifferenceAndComesBackWhole() {
        // The host is started before the builtin layer is read.
        TestHost.host();
        JsonObject base = BuiltinBuilder.find(ConfigLayers.builtin().blessings, "id", "VIGUEUR").deepCopy();
        JsonObject changed = base.deepCopy();
        changed.addProperty("family", "curse");
        changed.remove("description");
        // Three fields differ from the base (family, the removed description and the COMMON heal),
        // which modifiedFields must count.
        changed.getAsJsonObject("tiers").getAsJsonObject("COMMON").addProperty("heal", 7);

        CustomBlessingStore.put(changed);
        assertEquals(changed, effective("VIGUEUR"));
        assertEquals(3, CustomBlessingStore.modifiedFields("VIGUEUR"));
        assertEquals("OVERRIDE", CustomBlessingStore.sourceOf("VIGUEUR"));

        // Saving the category exactly as the base leaves no patch, so its source goes back to the
        // base value.
        CustomBlessingStore.put(base);
        assertEquals(base, effective("VIGUEUR"));
        assertEquals(0, CustomBlessingStore.modifiedFields("VIGUEUR"), "saved as the base: no patch left");
        assertEquals("BASE44", CustomBlessingStore.sourceOf("VIGUEUR"));

        // Deleting a base category hides it and records its id; revert brings the base back and
        // removes the id from that list.
        CustomBlessingStore.delete("VIGUEUR");
        assertNull(effective("VIGUEUR"));
        assertEquals(List.of("VIGUEUR"), CustomBlessingStore.deletedBaseIds());
        CustomBlessingStore.revert("VIGUEUR");
        assertEquals(base, effective("VIGUEUR"));
        assertFalse(CustomBlessingStore.deletedBaseIds().contains("VIGUEUR"));
    }
}

/*
 * Tests the vestige compass and VestigeRegistry through the test host. The compass test places an
 * arena, uses the compass to set VestigeClient.target, reads the compass's angle item property
 * from several positions, and then cycles the filter while sneaking. The registry tests record
 * entries directly and check the report command's text, de-duplication within a kind, and the
 * claiming of a ruin by an opened loot chest.
 */
package com.torlavel.vestige;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.client.VestigeClient;
import com.torlavel.registry.ModItems;

import java.util.List;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class VestigeTest {

    @Test
    void theCompassFindsAPlacedArenaAndItsFilterCycles() {
        TestHost.run("/ws arena place cercle_des_arcanes");
        TestHost.run("hold torlavel:vestige_compass");
        assertTrue(TestHost.run("use").contains("[action bar] vestige.unknown 9"));
        assertEquals(new BlockPos(0, 63, 9), VestigeClient.target.m_122646_(), "the needle points at it");
        ItemPropertyFunction angle = ItemProperties.m_117829_(ModItems.VESTIGE_COMPASS.get(), new ResourceLocation("angle"));
        ItemStack compass = TestHost.host().player.m_21205_();
        TestHost.run("tp 0.5 64 20.5");
        // The angle is a fraction of a full turn: the target at z 9 lies straight behind a player
        // at z 20.5 who faces +z, which gives 0.5, and a quarter turn to the right gives 0.25.
        assertEquals(0.5f, angle.m_141951_(compass, null, null, 0), 1e-4, "behind the player, who faces +z");
        TestHost.run("tp 10.5 64 9.5");
        assertEquals(0.25f, angle.m_141951_(compass, null, null, 0), 1e-4, "on his right");
        TestHost.run("tp 0.5 64 0.5");

        // Sneaking uses change the filter instead of searching; after two presses, the plain use
        // finds nothing of the selected kind and clears the target.
        TestHost.run("sneak on");
        assertTrue(TestHost.run("use").contains("[action bar] vestige.filter_set vestige.filter.1"));
        TestHost.run("use");
        TestHost.run("sneak off");
        assertTrue(TestHost.run("use").contains("[action bar] vestige.none"), "no shrine is known");
        assertNull(VestigeClient.target);
        assertEquals(0f, angle.m_141951_(compass, null, null, 0), "no target, no angle");
    }

    @Test
    void reportCountsTheRecordedVestiges() {
        var player = TestHost.host().player;
        List<String> before = TestHost.run("/ws vestige report");
        // Takes the first number before " structure" on the last report line, so the test works
        // whatever earlier tests have already recorded.
        int known = Integer.parseInt(before.get(before.size() - 1).replaceAll("\\D*(\\d+) structure.*", "$1"));
        VestigeRegistry.record(player.m_284548_(), VestigeRegistry.SHRINE, "seraph_shrine", new BlockPos(-300, 64, 0));
        List<String> out = TestHost.run("/ws vestige report");
        assertTrue(out.contains("[chat] chapelle : 1 placement(s) RandomSpreadStructurePlacement"), "each shipped structure has its set");
        assertTrue(out.get(6).matches("\\[chat] Rayon 1000 blocs : \\d+ emplacement\\(s\\) possible\\(s\\), 6 placement\\(s\\) au total, .*"), out.get(6));
        // The single recorded shrine raises the registry count by exactly one over the earlier
        // reading.
        assertTrue(out.get(out.size() - 1).startsWith("[chat] Registre : " + (known + 1) + " structure(s) connue(s), "), out.toString());
    }

    @Test
    void recordsAreDedupedByKindAndALootChestClaimsTheNearestRuin() {
        var player = TestHost.host().player;
        var level = player.m_284548_();
        VestigeRegistry.record(level, VestigeRegistry.HORDE, "a", new BlockPos(500, 64, 500));
        // b is recorded close to a of the same kind and is dropped, so even from b's own spot the
        // nearest horde is a.
        VestigeRegistry.record(level, VestigeRegistry.HORDE, "b", new BlockPos(504, 64, 506));
        VestigeRegistry.record(level, VestigeRegistry.RUIN, "chapelle", new BlockPos(503, 64, 500));
        TestHost.run("tp 504 64 506");
        assertEquals("a", VestigeRegistry.nearest(player, 1).id(), "b lies within 6 blocks of a: dropped");

        // The ruin is at x 503, so a chest at 560 is 57 blocks away and leaves it unclaimed, while
        // a chest at 540, 37 blocks away, claims it.
        TestHost.run("place minecraft:chest 560 64 500");
        TestHost.run("useblock 560 64 500");
        assertEquals("chapelle", VestigeRegistry.nearest(player, 3).id(), "57 blocks away: out of the chest's reach");
        TestHost.run("place minecraft:chest 540 64 500");
        TestHost.run("useblock 540 64 500");
        assertNull(VestigeRegistry.nearest(player, 3), "claimed");
        assertEquals("a", VestigeRegistry.nearest(player, 0).id(), "a chest claims ruins only");
    }
}

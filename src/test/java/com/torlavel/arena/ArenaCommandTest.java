/*
 * Checks /ws arena list and /ws arena place. The list prints the built-in arena names in a fixed
 * order. Placing cercle_des_arcanes builds it ahead of the player with its floor, altar, monolith,
 * store entry and vestige. A bad rotation or an unknown name answers with an error line.
 */
package com.torlavel.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.altar.AltarBlockEntity;
import com.torlavel.altar.AltarStore;
import com.torlavel.altar.MonolithPartBlock;
import com.torlavel.registry.ModBlocks;
import com.torlavel.vestige.VestigeRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ArenaCommandTest {

    @Test
    void listAndPlaceBuildTheArenaAheadWithItsAltarAndVestige() {
        // Built-in names whose plan ships, in their order.
        assertEquals(List.of("[chat] [Arènes] breche_infernale, cercle_des_arcanes, val_de_la_couronne, chapelle, autel_souille, reliquaire_scelle"),
                TestHost.run("/ws arena list"));
        // With no rotation given, placement uses 0°, and the chat line reports the centre 0 63 9.
        List<String> out = TestHost.run("/ws arena place cercle_des_arcanes");
        assertTrue(out.get(0).startsWith("[chat] [Arènes] « cercle_des_arcanes » posée (rotation 0°) : centre 0 63 9"), out.toString());

        var level = TestHost.host().player.m_284548_();
        // Looking along +Z from 0.5 64 0.5: 9 / 2 + 4 blocks ahead, floor under the feet.
        assertEquals(Blocks.f_50069_, level.m_8055_(new BlockPos(0, 63, 9)).m_60734_());
        assertEquals(Blocks.f_152550_, level.m_8055_(new BlockPos(-2, 63, 9)).m_60734_());
        assertEquals(Blocks.f_50683_, level.m_8055_(new BlockPos(0, 64, 5)).m_60734_());
        // The altar stands on the centre column, one block above the floor at y 64.
        BlockPos altar = new BlockPos(0, 64, 9);
        assertEquals(ModBlocks.ALTAR_RUNIC.get(), level.m_8055_(altar).m_60734_());
        // Two blocks above the altar stands a monolith part.
        assertInstanceOf(MonolithPartBlock.class, level.m_8055_(altar.m_6630_(2)).m_60734_());
        // The altar's block entity records which arena it belongs to.
        assertEquals("cercle_des_arcanes", ((AltarBlockEntity) level.m_7702_(altar)).arenaId());
        // AltarStore keys entries by dimension id and position; an altar placed with an arena
        // comes locked to its horde.
        AltarStore.AltarEntry entry = AltarStore.get("minecraft:overworld", altar);
        assertTrue(entry.locked);
        assertEquals("Horde des Plaines", entry.hordeName);

        // The vestige found from the player is the arena's own, registered at the floor centre 0
        // 63 9.
        VestigeRegistry.Entry v = VestigeRegistry.nearest(TestHost.host().player, 1);
        assertEquals("cercle_des_arcanes", v.id());
        assertEquals(new BlockPos(0, 63, 9), v.pos());
    }

    @Test
    void placeRefusesAWrongRotationAndAnUnknownArena() {
        // Only 0, 90, 180 and 270 are accepted, so 45 is refused with that list.
        assertEquals(List.of("[chat] Rotation invalide : 0, 90, 180 ou 270."),
                TestHost.run("/ws arena place cercle_des_arcanes 45"));
        // A name with no readable plan is refused even with a valid rotation.
        assertEquals(List.of("[chat] Arène introuvable ou illisible : « bastion_de_givre » (voir le journal, /ws arena list)."),
                TestHost.run("/ws arena place bastion_de_givre 90"));
    }
}

/*
 * Exercises the room editor's commands end to end, along with their error replies. A combat room
 * is opened for editing, a tuff block is placed at offset 6,1,6 from its corner, and saving as
 * Ma_Salle writes combat/ma_salle.nbt in lower case. The capture holds the block and the terrain
 * is cleared. Loading puts the room back at the same corner and cancelling clears it again. A
 * frost theme saves as ma_salle.frost, and deleting removes the base file.
 */
package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.conquest.gen.RoomVariant;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ConquestRoomsTest {

    /** The room's corner, from the editor's "placed" line. */
    private static BlockPos corner(java.util.List<String> out) {
        // Splits the first "conquest.room.placed" line on spaces and reads its last three words as
        // x, y and z, so a line ending "100 64 -20" gives that corner.
        String[] w = out.stream().filter(l -> l.contains("conquest.room.placed")).findFirst().orElseThrow().split(" ");
        int n = w.length;
        return new BlockPos(Integer.parseInt(w[n - 3]), Integer.parseInt(w[n - 2]), Integer.parseInt(w[n - 1]));
    }

    @Test
    void aRoomIsPlacedBuiltSavedReloadedAndDeleted() throws Exception {
        var level = TestHost.host().server.m_129783_();
        BlockPos min = corner(TestHost.run("/ws conquest room edit combat"));
        BlockPos mark = min.m_7918_(6, 1, 6);
        TestHost.run("place minecraft:tuff " + mark.m_123341_() + " " + mark.m_123342_() + " " + mark.m_123343_());
        var out = TestHost.run("/ws conquest room save Ma_Salle");
        assertTrue(ConquestKit.chat(out, "conquest.room.saved conquest.room.kind.combat ma_salle"), out.toString());
        Path file = ConquestRooms.dir().resolve("combat/ma_salle.nbt");
        // Reads the saved file from disk and loads it as a variant named ma_salle, so the capture
        // is checked independently of the editor session.
        RoomVariant v = RoomVariant.load(NbtIo.m_128937_(file.toFile()), "ma_salle");
        assertTrue(v.get(6, 1, 6).m_60713_(Blocks.f_152496_), "the capture holds what was built");
        assertTrue(level.m_8055_(mark).m_60795_(), "the terrain is back");
        // The list line must name the combat kind and ma_salle, followed by 13 13.
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest room list"), "conquest.room.list_line conquest.room.kind.combat ma_salle 13 13"));

        assertEquals(min, corner(TestHost.run("/ws conquest room load combat ma_salle")));
        assertTrue(level.m_8055_(mark).m_60713_(Blocks.f_152496_), "the saved room stands again");
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest room cancel"), "conquest.room.cancelled"));
        assertTrue(level.m_8055_(mark).m_60795_());

        out = TestHost.run("/ws conquest room theme combat ma_salle frost");
        assertTrue(ConquestKit.chat(out, "conquest.room.save_btn ma_salle.frost"), out.toString());
        TestHost.run("/ws conquest room save ma_salle.frost");
        assertTrue(Files.exists(ConquestRooms.dir().resolve("combat/ma_salle.frost.nbt")));
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest room delete combat ma_salle"), "conquest.room.deleted ma_salle"));
        assertTrue(Files.notExists(file));
    }

    @Test
    void mistakesGetTheirOwnMessages() {
        // Each mistake gets its own message key: save or cancel without an open session, an
        // unknown room name, and an unknown kind.
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest room save foo"), "conquest.room.no_session"));
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest room cancel"), "conquest.room.no_session"));
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest room load combat nope"), "conquest.room.unknown nope"));
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest room edit bogus"), "conquest.room.bad_kind"));
        assertTrue(ConquestKit.chat(TestHost.run("/ws conquest room delete chest nope"), "conquest.room.unknown nope"));
    }
}

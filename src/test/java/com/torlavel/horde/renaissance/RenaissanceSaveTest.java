/*
 * Checks that renaissance points live in the world's saved data under torlavel_renaissance, while
 * heritage rank, investment and nodes live in the player's own data. It also checks that both come
 * back after the host server stops. The test reads the files straight from the world folder: the
 * saved data through a fresh DimensionDataStorage, and the player file by loading it into a new
 * ServerPlayer.
 */
package com.torlavel.horde.renaissance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.io.File;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.host.Host;

import org.junit.jupiter.api.Test;

class RenaissanceSaveTest {

    @Test
    void renaissancePointsAndHeritageOutliveARestart() throws Exception {
        Host host = TestHost.host();
        ServerPlayer p = host.player;
        RenaissanceStore.addPoints(p, 60);
        Heritage.addInvested(p, 60);
        assertTrue(Heritage.buy(p, Heritage.Branch.LORD));
        assertFalse(Heritage.buy(p, Heritage.Branch.LORD), "the second node costs 50");
        // The first LORD node costs 25, so 60 points leave 35. It also adds to the 60 invested,
        // making 85.
        assertEquals(35, RenaissanceStore.getPoints(p));
        // The client got the sync.
        assertEquals(1, Heritage.CLIENT_RANK);
        assertEquals(85, Heritage.CLIENT_INVESTED);
        assertEquals(1, Heritage.CLIENT_NODES[Heritage.Branch.LORD.ordinal()]);

        // The server stops: the player's file and the world's saved data are written; a new game reads them.
        host.stop();
        File world = host.server.m_129843_(LevelResource.f_78182_).toFile();
        // A fresh storage on the data folder reads the file written at stop rather than the live
        // instance.
        RenaissanceStore store = new DimensionDataStorage(new File(world, "data"))
                .m_164858_(RenaissanceStore::load, "torlavel_renaissance");
        // The store writes into an empty tag. Its players list holds this player's entry, with id
        // and pr fields.
        CompoundTag saved = store.m_7176_(new CompoundTag()).m_128437_("players", 10).m_128728_(0);
        assertEquals(p.m_20148_(), saved.m_128342_("id"));
        assertEquals(35, saved.m_128451_("pr"));

        ServerPlayer back = new ServerPlayer(host.server, host.server.m_129783_(), p.m_36316_());
        // A new player with the same profile gets the saved player file loaded, which restores
        // heritage from disk.
        back.m_20258_(NbtIo.m_128937_(new File(world, "playerdata/" + p.m_20148_() + ".dat")));
        assertEquals(85, Heritage.invested(back));
        assertEquals(1, Heritage.rank(back));
        assertEquals(1, Heritage.node(back, Heritage.Branch.LORD));
    }
}

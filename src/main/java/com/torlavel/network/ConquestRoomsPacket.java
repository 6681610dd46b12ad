/*
 * Carries the conquest room pool listing both ways through one class, with request telling whether
 * a message asks for the list or carries it. The client sends ask(), the server checks the sender
 * and replies to that player alone with a non-request message built from ConquestRooms.listing(),
 * and the client hands the decoded rows to the horde editor.
 */
package com.torlavel.network;

import com.torlavel.client.HordeEditorScreen;
import com.torlavel.horde.conquest.ConquestRooms;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Conquest-pool room listing, both ways:
 *   - client → server (`request`, no payload): send me the pool (permission level 2 required);
 *   - server → client: the listing, for the horde editor.
 */
public class ConquestRoomsPacket {

    /**
     * True for the client's ask, which has an empty room list; false for the server's reply
     * carrying rows.
     */
    public final boolean request;
    /** Each entry holds four strings. */
    public final List<String[]> rooms;

    public ConquestRoomsPacket(boolean request, List<String[]> rooms) {
        this.request = request;
        this.rooms = rooms;
    }

    public static ConquestRoomsPacket ask() {
        return new ConquestRoomsPacket(true, List.of());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(request);
        buf.m_130130_(rooms.size());
        // Each row must have at least four entries; every string is bounded at 64 characters.
        for (String[] r : rooms) for (int i = 0; i < 4; i++) buf.m_130072_(r[i], 64);
    }

    public static ConquestRoomsPacket decode(FriendlyByteBuf buf) {
        boolean req = buf.readBoolean();
        // Row count is clamped to 512, so decode builds at most 512 rows.
        int n = Math.min(512, buf.m_130242_());
        List<String[]> rooms = new ArrayList<>();
        for (int i = 0; i < n; i++)
            rooms.add(new String[]{buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(64)});
        return new ConquestRoomsPacket(req, rooms);
    }

    public static void handle(ConquestRoomsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            if (pkt.request) {
                ServerPlayer p = c.getSender();
                // A request with no sender, or from a player failing the level-2 check, gets no
                // reply at all.
                if (p == null || !p.m_20310_(2)) return;
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                        new ConquestRoomsPacket(false, ConquestRooms.listing()));
            } else {
                // Reply path: only on the client are the rows handed to the editor screen.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> HordeEditorScreen.receiveRooms(pkt.rooms));
            }
        });
        c.setPacketHandled(true);
    }
}

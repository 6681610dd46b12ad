/*
 * Copies a player's permanent progress from the server into static client-side fields: rank, three
 * node values, invested amount, won flag and five rift legacy values. Encode writes fixed counts,
 * three for nodes and five for rift, with no length prefix, so the arrays given to the constructor
 * need at least that many entries. Decode always builds arrays of exactly those sizes.
 */
package com.torlavel.network;

import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.renaissance.RiftLegacy;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client sync of a player's permanent progress: Heritage rank, nodes,
 * invested amount, won flag and Rift Legacy values.
 */
public class HeritageSyncPacket {
    public final int rank;
    public final int[] nodes;
    public final int invested;
    public final boolean won;
    public final int[] rift;

    public HeritageSyncPacket(int rank, int[] nodes, int invested, boolean won, int[] rift) {
        this.rank = rank;
        this.nodes = nodes;
        this.invested = invested;
        this.won = won;
        this.rift = rift;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(rank);
        // Exactly three node entries are written; extra entries are ignored and a shorter array
        // fails with an index error.
        for (int i = 0; i < 3; i++) buf.m_130130_(nodes[i]);
        buf.m_130130_(invested);
        buf.writeBoolean(won);
        for (int i = 0; i < 5; i++) buf.m_130130_(rift[i]);
    }

    public static HeritageSyncPacket decode(FriendlyByteBuf buf) {
        int r = buf.m_130242_();
        int[] n = new int[3];
        for (int i = 0; i < 3; i++) n[i] = buf.m_130242_();
        int inv = buf.m_130242_();
        boolean won = buf.readBoolean();
        int[] rift = new int[5];
        // rift.length is 5 here, matching the five values encode writes.
        for (int i = 0; i < rift.length; i++) rift[i] = buf.m_130242_();
        return new HeritageSyncPacket(r, n, inv, won, rift);
    }

    public static void handle(HeritageSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread; the freshly decoded arrays are assigned directly, so the client
        // fields refer to these new arrays.
        ctx.get().enqueueWork(() -> {
            Heritage.CLIENT_RANK = pkt.rank;
            RiftLegacy.CLIENT = pkt.rift;
            Heritage.CLIENT_NODES = pkt.nodes;
            Heritage.CLIENT_INVESTED = pkt.invested;
            Heritage.CLIENT_WON = pkt.won;
        });
        ctx.get().setPacketHandled(true);
    }
}

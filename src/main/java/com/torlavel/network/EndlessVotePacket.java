/*
 * Sends a player's endless tier choice, a single cash flag, to the server, where it is passed to
 * EndlessTiers.vote on the server's main thread.
 */
package com.torlavel.network;

import com.torlavel.horde.endless.EndlessTiers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: this player's tier vote (cash or not). */
public class EndlessVotePacket {

    public final boolean cash;

    public EndlessVotePacket(boolean cash) {
        this.cash = cash;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(cash);
    }

    public static EndlessVotePacket decode(FriendlyByteBuf buf) {
        return new EndlessVotePacket(buf.readBoolean());
    }

    public static void handle(EndlessVotePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            // The vote is dropped when there is no sender or when the player's m_20194_() returns
            // null.
            if (p != null && p.m_20194_() != null)
                EndlessTiers.vote(p, pkt.cash);
        });
        ctx.get().setPacketHandled(true);
    }
}

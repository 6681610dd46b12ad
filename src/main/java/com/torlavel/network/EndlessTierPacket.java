/*
 * Carries the endless tier screen state to one player: tier, wave, countdown seconds, cash
 * percentage, two host flags and a close flag. send addresses a single player through the shared
 * channel, and on arrival the decoded packet goes to EndlessTierScreen on the client's main
 * thread. Encode and decode keep four ints followed by three booleans in one fixed order.
 */
package com.torlavel.network;

import com.torlavel.client.EndlessTierScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client: drive the endless tier screen. */
public class EndlessTierPacket {

    public final int tier, wave, seconds, cashPercent;
    public final boolean hostDecides, host;
    public final boolean close;

    public EndlessTierPacket(int tier, int wave, int seconds, int cashPercent,
                              boolean hostDecides, boolean host, boolean close) {
        this.tier = tier;
        this.wave = wave;
        this.seconds = seconds;
        this.cashPercent = cashPercent;
        this.hostDecides = hostDecides;
        this.host = host;
        this.close = close;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(tier);
        buf.m_130130_(wave);
        buf.m_130130_(seconds);
        buf.m_130130_(cashPercent);
        // Booleans follow the ints in the order hostDecides, host, close, which decode's argument
        // order depends on.
        buf.writeBoolean(hostDecides);
        buf.writeBoolean(host);
        buf.writeBoolean(close);
    }

    public static EndlessTierPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so each read lands in the field that was written
        // at the same position.
        return new EndlessTierPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(EndlessTierPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EndlessTierScreen.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Delivers pkt only to player p.
     */
    public static void send(ServerPlayer p, EndlessTierPacket pkt) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
    }
}

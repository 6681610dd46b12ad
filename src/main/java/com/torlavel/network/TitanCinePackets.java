/*
 * Holds the packets for the titan cinematic. Cine goes from server to client with a start or stop
 * flag, a duration in ticks, a world position, a skippable flag and a fog value. Its handler
 * passes the decoded packet to the client cinematic code only on the client. Skip goes from client
 * to server with no payload. Its handler hands the sending player to both the rift and the
 * conquest skip hooks on the main thread.
 */
package com.torlavel.network;

import com.torlavel.client.TitanCineClient;
import com.torlavel.horde.conquest.ConquestRun;
import com.torlavel.horde.rift.RiftManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Titan cinematic packets. */
public final class TitanCinePackets {
    private TitanCinePackets() {}

    /** Server → client: start or stop a cinematic. */
    public static class Cine {
        public final boolean start;
        public final boolean skippable;
        public final int ticks;
        public final double x, y, z;
        public final int fog;

        public Cine(boolean start, int ticks, double x, double y, double z, boolean skippable) {
            // The shorter constructor sets fog to 0.
            this(start, ticks, x, y, z, skippable, 0);
        }

        public Cine(boolean start, int ticks, double x, double y, double z, boolean skippable, int fog) {
            this.start = start;
            this.ticks = ticks;
            this.x = x; this.y = y; this.z = z;
            this.skippable = skippable;
            this.fog = fog;
        }

        public void encode(FriendlyByteBuf b) {
            // The write order must match the argument order decode passes to the seven-argument
            // constructor: start, ticks, x, y, z, skippable, fog.
            b.writeBoolean(start);
            b.m_130130_(ticks);
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
            b.writeBoolean(skippable);
            b.writeInt(fog);
        }

        public static Cine decode(FriendlyByteBuf b) {
            return new Cine(b.readBoolean(), b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readBoolean(), b.readInt());
        }

        public static void handle(Cine pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> TitanCineClient.onPacket(pkt)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client → server: the player skips the cinematic. */
    public static class Skip {
        /**
         * Nothing is written, because the sender's identity is the only information a skip needs.
         */
        public void encode(FriendlyByteBuf b) {}

        public static Skip decode(FriendlyByteBuf b) {
            return new Skip();
        }

        public static void handle(Skip pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                // With no sender, the skip is dropped.
                if (p != null) {
                    // Both hooks receive every skip from this player; the packet carries nothing
                    // saying which cinematic it is meant for.
                    RiftManager.titanCineSkip(p);
                    ConquestRun.cineSkip(p);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}

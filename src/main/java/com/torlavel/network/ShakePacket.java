/*
 * Carries a camera shake from the server to one player. send() builds the packet, encode and
 * decode move its two fields in a fixed order, and handle starts CameraShake on the client's main
 * thread.
 */
package com.torlavel.network;

import com.torlavel.client.CameraShake;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Serveur → client : secousse de caméra de {@code ticks} ticks et d'intensité {@code intensity} (cf. {@link CameraShake}). */
public class ShakePacket {
    public final int ticks;
    public final float intensity;

    public ShakePacket(int ticks, float intensity) {
        this.ticks = ticks;
        this.intensity = intensity;
    }

    /**
     * The field order here must match decode: ticks first, then the float.
     */
    public void encode(FriendlyByteBuf b) {
        b.m_130130_(ticks);
        b.writeFloat(intensity);
    }

    public static ShakePacket decode(FriendlyByteBuf b) {
        return new ShakePacket(b.m_130242_(), b.readFloat());
    }

    public static void handle(ShakePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the call off the network thread. DistExecutor runs it only on a
        // physical client, so CameraShake is never loaded on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CameraShake.start(pkt.ticks, pkt.intensity)));
        ctx.get().setPacketHandled(true);
    }

    public static void send(ServerPlayer p, int ticks, float intensity) {
        // A null player is ignored and nothing is sent.
        if (p == null) return;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new ShakePacket(ticks, intensity));
    }
}

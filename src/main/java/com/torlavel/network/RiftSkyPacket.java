/*
 * Sends a sky phase name, an instant flag and a yaw to the client, where RiftSkyEffects.receive
 * applies them.
 */
package com.torlavel.network;

import com.torlavel.client.RiftSkyEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur → joueur(s) : ciel de la <b>Faille des Esprits</b>.
 * {@code phase} = phase du ciel ; {@code instant} = pose l'état directement ;
 * {@code yaw} = orientation transmise à {@link RiftSkyEffects}.
 */
public class RiftSkyPacket {

    public final String phase;
    public final boolean instant;
    public final float yaw;

    public RiftSkyPacket(String phase, boolean instant, float yaw) {
        this.phase = phase;
        this.instant = instant;
        this.yaw = yaw;
    }

    /**
     * The fields are written as phase, then flag, then yaw, and decode reads them back in this
     * order.
     */
    public void encode(FriendlyByteBuf b) {
        b.m_130070_(phase);
        b.writeBoolean(instant);
        b.writeFloat(yaw);
    }

    public static RiftSkyPacket decode(FriendlyByteBuf b) {
        // Java evaluates arguments left to right, so the three reads line up with the writes in
        // encode.
        return new RiftSkyPacket(b.m_130277_(), b.readBoolean(), b.readFloat());
    }

    public static void handle(RiftSkyPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The effect call is queued to the main thread and runs only on a client dist.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> RiftSkyEffects.receive(pkt.phase, pkt.instant, pkt.yaw)));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries the vocation config string and the player's vocation data, as a compound tag, from
 * server to client. There they are handed to the client vocation state on the main thread, only on
 * the client side.
 */
package com.torlavel.network;

import com.torlavel.client.VocationsClient;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the vocation config and the player's vocation data. */
public class VocationSyncPacket {
    /**
     * The same limit bounds the config string on both write and read, so changing it here covers
     * both sides.
     */
    private static final int MAX = 1_000_000;

    public final String config;
    public final CompoundTag data;

    public VocationSyncPacket(String config, CompoundTag data) {
        this.config = config;
        this.data = data;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(config, MAX);
        buf.m_130079_(data);
    }

    public static VocationSyncPacket decode(FriendlyByteBuf buf) {
        return new VocationSyncPacket(buf.m_130136_(MAX), buf.m_130260_());
    }

    public static void handle(VocationSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> VocationsClient.apply(pkt.config, pkt.data)));
        ctx.get().setPacketHandled(true);
    }
}

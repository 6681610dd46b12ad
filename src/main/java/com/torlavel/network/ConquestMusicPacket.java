/*
 * Tells the client which Conquest music context to use. The string is written once, read back with
 * the same number, and passed to ConquestMusicClient.set on the client only.
 */
package com.torlavel.network;

import com.torlavel.client.ConquestMusicClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the Conquest music context.
 */
public class ConquestMusicPacket {
    /** Empty when no context was given. */
    public final String ctx;

    public ConquestMusicPacket(final String ctx) {
        // A null context is stored as an empty string, so encode has a string to write and the
        // client receives an empty string when none was given.
        this.ctx = ctx == null ? "" : ctx;
    }

    public void encode(final FriendlyByteBuf buf) {
        buf.m_130072_(ctx, 64);
    }

    public static ConquestMusicPacket decode(final FriendlyByteBuf buf) {
        return new ConquestMusicPacket(buf.m_130136_(64));
    }

    public static void handle(final ConquestMusicPacket pkt,
                              final Supplier<NetworkEvent.Context> ctx) {
        // The call is queued and runs only on a client distribution, so ConquestMusicClient is not
        // touched on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ConquestMusicClient.set(pkt.ctx)));
        ctx.get().setPacketHandled(true);
    }
}

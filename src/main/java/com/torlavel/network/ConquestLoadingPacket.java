/*
 * Sends the Conquest loading overlay state to the client: show, a float progress and a seconds
 * count, written and read in that order. On the client the three values go to
 * ConquestLoadingScreen.receive as separate arguments, not as the packet object.
 */
package com.torlavel.network;

import com.torlavel.client.ConquestLoadingScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client for the Conquest loading overlay: whether it is shown,
 * the progress bar fill and a seconds count.
 */
public class ConquestLoadingPacket {
    public final boolean show;
    public final float progress;
    public final int seconds;

    public ConquestLoadingPacket(final boolean show, final float progress,
                                 final int seconds) {
        this.show = show;
        this.progress = progress;
        this.seconds = seconds;
    }

    public void encode(final FriendlyByteBuf buf) {
        buf.writeBoolean(show);
        // progress is written as sent, with no clamping here, so whatever range the server gives
        // reaches the screen unchanged.
        buf.writeFloat(progress);
        buf.m_130130_(seconds);
    }

    public static ConquestLoadingPacket decode(final FriendlyByteBuf buf) {
        return new ConquestLoadingPacket(buf.readBoolean(), buf.readFloat(),
                buf.m_130242_());
    }

    public static void handle(final ConquestLoadingPacket pkt,
                              final Supplier<NetworkEvent.Context> ctx) {
        // This runs only on a client distribution and is queued, not run inline.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ConquestLoadingScreen.receive(pkt.show,
                        pkt.progress, pkt.seconds)));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Tells the client which Conquest sky mood to use and whether to switch at once; the handler
 * forwards both values to ConquestSkyEffects on the client's main thread.
 */
package com.torlavel.network;

import com.torlavel.client.ConquestSkyEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: set the Conquest sky mood. */
public class ConquestSkyPacket {

    public final String mood;
    public final boolean instant;

    public ConquestSkyPacket(String mood, boolean instant) {
        this.mood = mood;
        this.instant = instant;
    }

    public void encode(FriendlyByteBuf buf) {
        // Mood names are bounded at 32 characters, and decode reads with the same bound.
        buf.m_130072_(mood, 32);
        buf.writeBoolean(instant);
    }

    public static ConquestSkyPacket decode(FriendlyByteBuf buf) {
        return new ConquestSkyPacket(buf.m_130136_(32), buf.readBoolean());
    }

    public static void handle(ConquestSkyPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The effect call runs only when the receiving side is the client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ConquestSkyEffects.receive(pkt.mood, pkt.instant)));
        ctx.get().setPacketHandled(true);
    }
}

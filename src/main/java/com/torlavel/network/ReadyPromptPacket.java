/*
 * Tells the client whether the player is ready, how many of the total players are ready, and the
 * bonus text, then hands the whole packet to ClientPacketHandler.openReadyPrompt.
 */
package com.torlavel.network;

import com.torlavel.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur → client : état de la confirmation « Préparer l'assaut ».
 * {@code n, total} = joueurs prêts / total ; {@code bonus} = texte du bonus.
 */
public class ReadyPromptPacket {
    public final boolean ready;
    public final int n;
    public final int total;
    public final String bonus;

    public ReadyPromptPacket(boolean ready, int n, int total, String bonus) {
        this.ready = ready;
        this.n = n;
        this.total = total;
        this.bonus = bonus;
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(ready);
        b.m_130130_(n);
        b.m_130130_(total);
        // The bonus text goes last, and decode reads the four fields in this same order.
        b.m_130070_(bonus);
    }

    public static ReadyPromptPacket decode(FriendlyByteBuf b) {
        // Java evaluates constructor arguments left to right, so the reads follow encode's order:
        // ready, n, total, bonus.
        return new ReadyPromptPacket(b.readBoolean(), b.m_130242_(), b.m_130242_(), b.m_130277_());
    }

    public static void handle(ReadyPromptPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> ClientPacketHandler.openReadyPrompt(pkt)));
        // The prompt call is queued to the main thread and runs only on a client dist; the packet
        // is marked handled at once.
        ctx.get().setPacketHandled(true);
    }
}

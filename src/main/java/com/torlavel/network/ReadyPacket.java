package com.torlavel.network;

import com.torlavel.horde.HordeManager;
import com.torlavel.horde.ready.ReadyManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → serveur : touche « prêt » (G) — bascule l'état prêt du joueur dans l'attente en cours. */
public class ReadyPacket {

    public ReadyPacket() {}

    public void encode(FriendlyByteBuf b) {}

    public static ReadyPacket decode(FriendlyByteBuf b) {
        return new ReadyPacket();
    }

    public static void handle(ReadyPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            // Same clock as the pauses: the server tick count.
            if (p != null && p.m_20194_() != null && ReadyManager.toggle(p, p.m_20194_().m_129921_()))
                HordeManager.get().sendPrompt(p, p.m_20194_().m_129921_());
        });
        ctx.get().setPacketHandled(true);
    }
}

package com.torlavel.network;

import com.torlavel.horde.rift.RiftManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server : le joueur monté sur une baliste tient l'attaque, il demande un tir. Sans contenu. */
public class EngineFirePacket {

    public void encode(FriendlyByteBuf buf) {}

    public static EngineFirePacket decode(FriendlyByteBuf buf) {
        return new EngineFirePacket();
    }

    public static void handle(EngineFirePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            // RiftManager vérifie la Faille active et la dimension ; le siège et la cadence sont gérés par RiftEngines.
            if (p != null) RiftManager.engineFire(p);
        });
        ctx.get().setPacketHandled(true);
    }
}

package com.torlavel.network;

import com.torlavel.horde.benediction.RogueUpgradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server : la carte choisie dans l'écran des bénédictions (id de la bénédiction). */
public class BenedictionChoicePacket {
    private final String id;

    public BenedictionChoicePacket(String id) {
        this.id = id == null ? "" : id;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(id, 128);
    }

    public static BenedictionChoicePacket decode(FriendlyByteBuf buf) {
        return new BenedictionChoicePacket(buf.m_130136_(128));
    }

    public static void handle(BenedictionChoicePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            // Le serveur ne prend que l'une des cartes du tirage qu'il a montré.
            if (p != null) RogueUpgradeManager.choose(p, pkt.id);
        });
        ctx.get().setPacketHandled(true);
    }
}

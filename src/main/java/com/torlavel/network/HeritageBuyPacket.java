package com.torlavel.network;

import com.torlavel.horde.kingdom.vocation.VocationSync;
import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.renaissance.RiftLegacy;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → serveur : l'onglet de l'héritage de la fiche de Renaissance grave le nœud suivant d'une
 * branche ({@code node} = index de {@link Heritage.Branch}) ou du Panthéon de la Faille
 * ({@link #RIFT}). Les refus du serveur vont au chat ; un achat répond par {@link Heritage#sync}.
 */
public class HeritageBuyPacket {
    public static final int RIFT = 3;

    public final int node;

    public HeritageBuyPacket(int node) {
        this.node = node;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(node);
    }

    public static HeritageBuyPacket decode(FriendlyByteBuf buf) {
        return new HeritageBuyPacket(buf.m_130242_());
    }

    public static void handle(HeritageBuyPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            Heritage.Branch[] branches = Heritage.Branch.values();
            if (pkt.node == RIFT) RiftLegacy.buy(p);
            else if (pkt.node >= 0 && pkt.node < branches.length) Heritage.buy(p, branches[pkt.node]);
            else return;
            // La fiche montre aussi les PR qui restent.
            VocationSync.send(p, false);
        });
        ctx.get().setPacketHandled(true);
    }
}

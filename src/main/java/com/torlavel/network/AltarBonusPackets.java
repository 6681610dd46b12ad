/*
 * Carries the altar bonus exchange. The server sends Open with three values, and the client's main
 * thread hands them to AltarBonusScreen.open. The player's pick comes back as Choose, whose index
 * the server passes to RiftIslets.chooseBonus for the sending player. In each packet, decode reads
 * the fields in the order encode writes them, so the two must change together.
 */
package com.torlavel.network;

import com.torlavel.client.AltarBonusScreen;
import com.torlavel.horde.rift.RiftIslets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The altar bonus screen.
 *
 * <ul>
 *   <li>{@link Open}   (server→client): the rampart, arsenal and prosperity values to display.</li>
 *   <li>{@link Choose} (client→server): the index of the bonus the player picked.</li>
 * </ul>
 */
public final class AltarBonusPackets {

    /**
     * The class only groups the two packet types, so it is never instantiated.
     */
    private AltarBonusPackets() {}

    public static class Open {
        public final int rampart, arsenal, prosperity;

        public Open(int rampart, int arsenal, int prosperity) {
            this.rampart = rampart; this.arsenal = arsenal; this.prosperity = prosperity;
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(rampart); b.m_130130_(arsenal); b.m_130130_(prosperity);
        }

        public static Open decode(FriendlyByteBuf b) {
            // Java evaluates arguments left to right, so the three reads fill rampart, arsenal and
            // prosperity in the same order encode wrote them.
            return new Open(b.m_130242_(), b.m_130242_(), b.m_130242_());
        }

        public static void handle(Open pkt, Supplier<NetworkEvent.Context> ctx) {
            // The work is queued for the main thread instead of running on the network thread. The
            // nested supplier keeps AltarBonusScreen from being loaded on a dedicated server.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> AltarBonusScreen.open(pkt.rampart, pkt.arsenal, pkt.prosperity)));
            ctx.get().setPacketHandled(true);
        }
    }

    public static class Choose {
        public final int index;

        public Choose(int index) {
            this.index = index;
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(index);
        }

        public static Choose decode(FriendlyByteBuf b) {
            return new Choose(b.m_130242_());
        }

        public static void handle(Choose pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // A null sender means no server player is attached to the packet, and the pick is
                // dropped.
                ServerPlayer p = ctx.get().getSender();
                if (p != null) RiftIslets.chooseBonus(p, pkt.index);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}

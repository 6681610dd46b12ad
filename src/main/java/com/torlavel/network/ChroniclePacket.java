/*
 * Moves Chronicle pages between server and client. The outer packet carries one entry's tag, its
 * index and the entry count to ChronicleScreen.open on the client. The nested Request goes the
 * other way and asks the server to call ConquestChronicle.open for the sender.
 */
package com.torlavel.network;

import com.torlavel.client.ChronicleScreen;
import com.torlavel.horde.conquest.ConquestChronicle;
import com.torlavel.i18n.WSLang;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The Chronicle: server→client send of one entry's data (with its index and the entry count)
 *  + request to turn the page. */
public class ChroniclePacket {

    public final CompoundTag data;
    public final int index;
    public final int count;

    public ChroniclePacket(CompoundTag data, int index, int count) {
        this.data = data;
        this.index = index;
        this.count = count;
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130079_(data);
        b.m_130130_(index);
        b.m_130130_(count);
    }

    public static ChroniclePacket decode(FriendlyByteBuf b) {
        CompoundTag t = b.m_130260_();
        // A tag that reads back as null becomes an empty CompoundTag, so a decoded packet always
        // has non-null data. index and count follow in the order encode wrote them.
        return new ChroniclePacket(t == null ? new CompoundTag() : t, b.m_130242_(), b.m_130242_());
    }

    public static void handle(ChroniclePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChronicleScreen.open(pkt)));
        ctx.get().setPacketHandled(true);
    }

    /** Client→server request of entry {@code index} (negative values are treated as 0). */
    public static class Request {
        public final int index;

        public Request(int index) {
            this.index = index;
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(index);
        }

        public static Request decode(FriendlyByteBuf b) {
            return new Request(b.m_130242_());
        }

        public static void handle(Request pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                // Negative indices are clamped to 0 before the lookup, so Request(-3) asks for
                // entry 0. When open returns false, the chronicle.none text is passed to the
                // player through m_5661_. A null sender skips both steps.
                if (p != null && !ConquestChronicle.open(p, Math.max(0, pkt.index))) {
                    p.m_5661_(WSLang.c("chronicle.none"), true);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}

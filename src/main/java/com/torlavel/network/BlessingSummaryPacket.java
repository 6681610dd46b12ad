/*
 * Server-to-client summary of owned Blessings: a string-to-integer map plus one float multiplier,
 * which the client passes to ClientPacketHandler.openBlessingSummary. The public writeMap and
 * readMap frame a map as its size followed by key and value pairs, so other code can reuse the
 * same layout.
 */
package com.torlavel.network;

import com.torlavel.client.ClientPacketHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: owned Blessings + multiplier (summary screen). */
public class BlessingSummaryPacket {
    private final Map<String, Integer> owned;
    private final float mult;

    public BlessingSummaryPacket(Map<String, Integer> owned, float mult) {
        this.owned = owned;
        this.mult = mult;
    }

    public static void writeMap(FriendlyByteBuf buf, Map<String, Integer> m) {
        buf.m_130130_(m.size());
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            buf.m_130072_(e.getKey(), 128);
            buf.m_130130_(e.getValue());
        }
    }

    public static Map<String, Integer> readMap(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A LinkedHashMap keeps entries in the order they were written, so the client sees the
        // sender's iteration order. A repeated key would keep its first position but take the last
        // value read.
        Map<String, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            m.put(buf.m_130136_(128), buf.m_130242_());
        }
        return m;
    }

    public void encode(FriendlyByteBuf buf) {
        writeMap(buf, owned);
        buf.writeFloat(mult);
    }

    public static BlessingSummaryPacket decode(FriendlyByteBuf buf) {
        // The map is read before the float because encode writes it first.
        Map<String, Integer> m = readMap(buf);
        return new BlessingSummaryPacket(m, buf.readFloat());
    }

    public static void handle(BlessingSummaryPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.openBlessingSummary(pkt.owned, pkt.mult)));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries a cumulative multiplier and a map from each key to five integers to the client, which
 * then opens the blessing list screen with them.
 */
package com.torlavel.network;

import com.torlavel.client.ClientPacketHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet envoyé au joueur pour ouvrir l'écran listant les bénédictions :
 * multiplicateur cumulé et, par clé, 5 valeurs entières.
 */
public class OpenBenedictionListScreenPacket {
    private final float mult;
    /**
     * Each array must hold at least five values, since encode reads indexes 0 to 4; any values
     * past index 4 are not sent.
     */
    private final Map<String, int[]> stats;

    public OpenBenedictionListScreenPacket(float mult, Map<String, int[]> stats) {
        this.mult = mult;
        this.stats = stats;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(mult);
        // The layout is the multiplier, the entry count, then each key (limit 160) followed by its
        // five values; decode reads them back in the same order.
        buf.m_130130_(stats.size());
        for (Map.Entry<String, int[]> e : stats.entrySet()) {
            buf.m_130072_(e.getKey(), 160);
            for (int i = 0; i < 5; i++) buf.m_130130_(e.getValue()[i]);
        }
    }

    public static OpenBenedictionListScreenPacket decode(FriendlyByteBuf buf) {
        float mult = buf.readFloat();
        int n = buf.m_130242_();
        // If the same key arrives twice, the later entry replaces the earlier one in the map.
        Map<String, int[]> m = new HashMap<>();
        for (int i = 0; i < n; i++) {
            String k = buf.m_130136_(160);
            int[] a = new int[5];
            for (int j = 0; j < 5; j++) a[j] = buf.m_130242_();
            m.put(k, a);
        }
        return new OpenBenedictionListScreenPacket(mult, m);
    }

    public static void handle(OpenBenedictionListScreenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The screen call is queued to the main thread and runs only on a client dist.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> ClientPacketHandler.openBenedictionListScreen(pkt.mult, pkt.stats)));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Sends the client the blessing choices for the current wave, along with the player's multiplier,
 * remaining rerolls and bans, owned blessings and an extra value. On arrival, the handler stores
 * extra in BenedictionClient before it opens the choice screen. The owned map is written and read
 * through BlessingSummaryPacket's helpers, so its layout follows that class.
 */
package com.torlavel.network;

import com.torlavel.client.BenedictionClient;
import com.torlavel.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet envoyé au joueur pour ouvrir l'UI de choix de bénédiction.
 * Inclut les identifiants des choix, la vague actuelle, le multiplicateur du
 * joueur, les relances et bannissements restants, les bénédictions possédées
 * et une valeur {@code extra}.
 */
public class OpenBenedictionScreenPacket {
    private final List<String> ids;
    private final int currentWave;
    private final float mult;
    private final int rerolls;
    private final int bans;
    private final Map<String, Integer> owned;
    private final int extra;

    /**
     * Shorter form for callers that have no extra value; extra defaults to 0.
     */
    public OpenBenedictionScreenPacket(List<String> ids, int currentWave, float mult, int rerolls, int bans, Map<String, Integer> owned) {
        this(ids, currentWave, mult, rerolls, bans, owned, 0);
    }

    public OpenBenedictionScreenPacket(List<String> ids, int currentWave, float mult, int rerolls, int bans, Map<String, Integer> owned, int extra) {
        this.extra = extra;
        this.ids = ids;
        this.currentWave = currentWave;
        this.mult = mult;
        this.rerolls = rerolls;
        this.bans = bans;
        this.owned = owned;
    }

    public void encode(FriendlyByteBuf buf) {
        // The id count and the wave are written as plain fixed-width ints, unlike the other
        // counts, so decode must use readInt for both to stay aligned.
        buf.writeInt(ids.size());
        for (String id : ids) buf.m_130072_(id, 128);
        buf.writeInt(currentWave);
        buf.writeFloat(mult);
        buf.m_130130_(rerolls);
        buf.m_130130_(bans);
        BlessingSummaryPacket.writeMap(buf, owned);
        // extra is written last, so decode reads it only after the owned map.
        buf.m_130130_(extra);
    }

    public static OpenBenedictionScreenPacket decode(FriendlyByteBuf buf) {
        int n = buf.readInt();
        List<String> ids = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ids.add(buf.m_130136_(128));
        int wave = buf.readInt();
        float mult = buf.readFloat();
        int rerolls = buf.m_130242_();
        int bans = buf.m_130242_();
        Map<String, Integer> owned = BlessingSummaryPacket.readMap(buf);
        // The last read happens inside the constructor call, after readMap, which keeps the same
        // order as encode.
        return new OpenBenedictionScreenPacket(ids, wave, mult, rerolls, bans, owned, buf.m_130242_());
    }

    /**
     * Both steps run inside one client-only task, so the stored extra and the opened screen always
     * come from the same packet.
     */
    public static void handle(OpenBenedictionScreenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> {
                            // Mémorise `extra` AVANT d'ouvrir l'écran.
                            BenedictionClient.extra = pkt.extra;
                            ClientPacketHandler.openBenedictionScreen(pkt.ids, pkt.currentWave, pkt.mult, pkt.rerolls, pkt.bans, pkt.owned);
                        }));
        ctx.get().setPacketHandled(true);
    }
}

package com.torlavel.client;

import com.torlavel.network.OpenAltarConfirmScreenPacket;
import com.torlavel.network.ReadyPromptPacket;
import com.torlavel.network.StatsPackets;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Côté client des paquets qui ouvrent un écran : appelé depuis les gestionnaires des paquets
 * (via DistExecutor), sur le fil principal du client.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientPacketHandler {
    private ClientPacketHandler() {}

    /** Choix d'une bénédiction : les cartes proposées, la vague, le multiplicateur, relances et bannissements restants. */
    public static void openBenedictionScreen(List<String> ids, int wave, float mult, int rerolls, int bans,
                                             Map<String, Integer> owned) {
        BenedictionClient.mult = mult;
        Minecraft.m_91087_().m_91152_(new BenedictionSelectionScreen(ids, wave, mult, rerolls, bans, owned));
    }

    /**
     * Liste des bénédictions : le multiplicateur et les compteurs par clé (proposée, choisie,
     * bannie, parties, victoires) sont gardés dans {@link BenedictionClient}, puis l'écran des
     * bénédictions s'ouvre sans carte à choisir (vue liste).
     */
    public static void openBenedictionListScreen(float mult, Map<String, int[]> stats) {
        BenedictionClient.mult = mult;
        BenedictionClient.stats = stats;
        Minecraft.m_91087_().m_91152_(new BenedictionSelectionScreen(List.of(), 0, mult, 0, 0, Map.of()));
    }

    /** Récapitulatif des bénédictions possédées ; Fermer revient à l'écran d'où il a été demandé. */
    public static void openBlessingSummary(Map<String, Integer> owned, float mult) {
        BenedictionClient.mult = mult;
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new BlessingSummaryScreen(owned, mc.f_91080_));
    }

    /** État du vote « prêt » (cf. {@link ReadyPromptScreen}). */
    public static void openReadyPrompt(ReadyPromptPacket pkt) {
        ReadyPromptScreen.receive(pkt);
    }

    /** Écran de l'autel : liaison ou confirmation. */
    public static void openAltarConfirm(OpenAltarConfirmScreenPacket pkt) {
        AltarConfirmScreen.open(pkt);
    }

    /** Écran des statistiques. */
    public static void openStats(StatsPackets.Data data) {
        Minecraft.m_91087_().m_91152_(new StatsScreen(data));
    }
}

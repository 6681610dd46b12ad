package com.torlavel.network;

import com.torlavel.client.ClientPacketHandler;
import com.torlavel.horde.stats.Achievements;
import com.torlavel.horde.stats.PlayerStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Écran des statistiques ({@code /ws stats}) : {@link Data} (serveur→client) porte les compteurs du
 * joueur et les succès atteints, et ouvre le StatsScreen.
 */
public final class StatsPackets {

    private StatsPackets() {}

    /** Envoie au joueur ses statistiques (l'écran s'ouvre chez lui). */
    public static void open(ServerPlayer p) {
        if (p != null) NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), Data.of(p));
    }

    /** Serveur → client : compteurs (clé → valeur) et ids des succès atteints. */
    public static class Data {
        public final Map<String, Long> stats;
        public final List<String> done;

        public Data(Map<String, Long> stats, List<String> done) {
            this.stats = stats;
            this.done = done;
        }

        /** Compteurs du joueur ; un succès est atteint quand son compteur atteint le seuil. */
        public static Data of(ServerPlayer p) {
            Map<String, Long> stats = new LinkedHashMap<>(PlayerStats.snapshotOf(p));
            List<String> done = new ArrayList<>();
            for (Achievements.Def d : Achievements.ALL)
                if (stats.getOrDefault(d.stat(), 0L) >= d.threshold()) done.add(d.id());
            return new Data(stats, done);
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(stats.size());
            for (Map.Entry<String, Long> e : stats.entrySet()) {
                b.m_130070_(e.getKey());
                b.writeLong(e.getValue() == null ? 0L : e.getValue());
            }
            b.m_130130_(done.size());
            for (String id : done) b.m_130070_(id);
        }

        public static Data decode(FriendlyByteBuf b) {
            int n = b.m_130242_();
            Map<String, Long> stats = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) stats.put(b.m_130277_(), b.readLong());
            int k = b.m_130242_();
            List<String> done = new ArrayList<>();
            for (int i = 0; i < k; i++) done.add(b.m_130277_());
            return new Data(stats, done);
        }

        public static void handle(Data pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandler.openStats(pkt)));
            ctx.get().setPacketHandled(true);
        }
    }
}

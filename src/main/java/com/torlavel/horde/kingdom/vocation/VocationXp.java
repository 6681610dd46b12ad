package com.torlavel.horde.kingdom.vocation;

import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Gains d'XP de métier. Les actions s'accumulent en <b>attente</b> en cours de
 * partie et ne sont créditées qu'à la <b>fin</b>, multipliées selon l'issue.
 */
public final class VocationXp {
    private VocationXp() {}

    /**
     * Pending XP per player id and role. It is kept as doubles so fractional action values can add
     * up before rounding in finish.
     */
    private static final Map<UUID, EnumMap<KingdomRoles.Role, Double>> PENDING = new HashMap<>();
    /**
     * Fractional coin XP carried between calls. It is one shared value, not kept per player, and
     * only clear resets it.
     */
    private static double coinXp = 0.0;

    private static void add(UUID id, KingdomRoles.Role r, double xp) {
        // Zero or negative amounts are dropped, including actions missing from the config, which
        // read as 0.
        if (xp <= 0) return;
        PENDING.computeIfAbsent(id, k -> new EnumMap<>(KingdomRoles.Role.class)).merge(r, xp, Double::sum);
    }

    /** Action d'un joueur précis — comptée s'il tient le rôle. */
    public static void award(ServerPlayer p, KingdomRoles.Role r, String action) {
        if (p == null || !KingdomRoles.has(p, r)) return;
        add(p.m_20148_(), r, VocationsConfig.xpAction(r.id, action));
    }

    /** Action créditée au porteur courant du rôle. */
    public static void awardHolder(MinecraftServer server,
                                   KingdomRoles.Role r, String action) {
        award(KingdomRoles.holder(server, r), r, action);
    }

    /** Pièces collectées → XP du Quartermaster (le reste fractionnaire est conservé). */
    public static void coins(MinecraftServer server, int n) {
        double per = VocationsConfig.xpAction(KingdomRoles.Role.QUARTERMASTER.id, "coins_per_xp");
        if (n <= 0 || per <= 0) return;
        ServerPlayer q = KingdomRoles.holder(server, KingdomRoles.Role.QUARTERMASTER);
        if (q == null || !KingdomRoles.has(q, KingdomRoles.Role.QUARTERMASTER)) return;
        // Example: coins_per_xp 4 with 10 coins adds 2.5, so 2 is credited and 0.5 carries to the
        // next call.
        coinXp += n / per;
        if (coinXp < 1) return;
        int whole = (int) coinXp;
        coinXp -= whole;
        add(q.m_20148_(), KingdomRoles.Role.QUARTERMASTER, whole);
    }

    /** Une vague survécue : XP de base pour chaque joueur en ligne ayant un rôle. */
    public static void waveSurvived(MinecraftServer server) {
        int xp = VocationsConfig.xpPerWave();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            KingdomRoles.Role r = KingdomRoles.of(p);
            if (r != null) add(p.m_20148_(), r, xp);
        }
    }

    public static int pending(UUID id, KingdomRoles.Role r) {
        EnumMap<KingdomRoles.Role, Double> m = PENDING.get(id);
        // Rounded only for display; the stored pending amount keeps its fraction.
        return m == null ? 0 : (int) Math.round(m.getOrDefault(r, 0.0));
    }

    /** Fin de manche : applique le multiplicateur victoire/défaite, crédite, purge. */
    public static void finish(MinecraftServer server, boolean victory) {
        double mult = victory ? VocationsConfig.victoryMult() : VocationsConfig.defeatMult();
        for (Map.Entry<UUID, EnumMap<KingdomRoles.Role, Double>> e : PENDING.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            if (p == null) continue; // déconnecté : on jette ce qui n'est pas encore crédité
            for (Map.Entry<KingdomRoles.Role, Double> en : e.getValue().entrySet()) {
                KingdomRoles.Role r = en.getKey();
                // Héritage LORD rang 6 : +25 % d'XP de Vocation.
                long gain = Math.round(en.getValue() * mult
                        * (Heritage.has(p, Heritage.Branch.LORD, 6) ? 1.25 : 1.0));
                // Example: 40 pending with victoryMult 2.0 gives 80, or 100 with the LORD rank 6
                // bonus. Gains that round to 0 or below are skipped.
                if (gain <= 0) continue;
                // The level is read before and after, so the level-up notice fires only when this
                // credit crossed a threshold.
                int before = Vocations.level(p, r);
                Vocations.addXp(p, r, gain);
                int after = Vocations.level(p, r);
                String role = Vocations.roleName(r);
                p.m_213846_(WSLang.c(victory ? "voc.xp.gain_win" : "voc.xp.gain_loss",
                        gain, role, mult));
                if (after > before) {
                    EventFeedPacket.toPlayer(p,
                            WSLang.c("voc.xp.level_up", role, after, VocationsConfig.maxLevel()),
                            BuiltInRegistries.f_257033_.m_7981_(r.icon).toString(),
                            0xFFFFE27A, true);
                    p.m_213846_(WSLang.c("voc.xp.points", Vocations.pointsFree(p, r), role));
                }
            }
        }
        // Rafraîchit l'écran ouvert des joueurs crédités.
        for (UUID id : new ArrayList<>(PENDING.keySet())) {
            // This covers every pending id, including those whose gains were all skipped. It must
            // run before clear, which empties the key set.
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) VocationSync.send(p, false);
        }
        // Clearing also drops the coin remainder, so it never carries into the next round.
        clear();
    }

    public static void clear() {
        PENDING.clear();
        coinXp = 0.0;
    }
}

package com.torlavel.horde.difficulty;

import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.i18n.WSLang;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Progression du monde : pour chaque joueur et chaque horde gagnée, la meilleure difficulté
 * vaincue (rang de {@link Difficulty}, -1 = jamais gagnée). Débloque la Conquête et l'Endless.
 */
public class HordeProgress extends SavedData {
    private static final String NAME = "torlavel_horde_progress";

    /** joueur → horde → rang de la meilleure difficulté vaincue. */
    private final Map<UUID, Map<String, Integer>> best = new HashMap<>();

    public static HordeProgress get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                HordeProgress::load, HordeProgress::new, NAME);
    }

    /** Meilleure difficulté vaincue sur cette horde (rang), -1 si jamais gagnée. */
    public int best(UUID player, String horde) {
        Map<String, Integer> m = best.get(player);
        Integer v = m == null || horde == null ? null : m.get(horde);
        return v == null ? -1 : v;
    }

    /** Victoire : inscrite pour chaque joueur connecté non spectateur, à la difficulté active. */
    public static void recordWin(MinecraftServer server, String hordeName) {
        if (server == null || hordeName == null || hordeName.isEmpty()) return;
        HordeProgress pr = get(server);
        Difficulty d = HordeDifficulty.active() == null ? Difficulty.NORMAL : HordeDifficulty.active();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_5833_()) continue;
            Map<String, Integer> m = pr.best.computeIfAbsent(p.m_20148_(), k -> new HashMap<>());
            // Only a harder win raises the record.
            m.merge(hordeName, d.ordinal(), Math::max);
        }
        pr.m_77762_();
    }

    /** La horde est-elle ouverte à ce joueur ? La Conquête demande une horde déjà gagnée. */
    public static boolean unlocked(ServerPlayer p, HordeConfigMultiData h) {
        if (h == null || h.configData == null || !h.configData.isConquest()) return true;
        if (p.m_20194_() == null) return true;
        HordeProgress pr = get(p.m_20194_());
        Map<String, Integer> m = pr.best.get(p.m_20148_());
        if (m == null) return false;
        // Any horde won counts, except the conquest itself.
        for (String k : m.keySet()) if (!k.equals(h.hordeName)) return true;
        return false;
    }

    /** Dit au joueur ce qui lui manque pour ouvrir la horde. */
    public static void explain(ServerPlayer p, HordeConfigMultiData h) {
        if (unlocked(p, h)) return;
        p.m_213846_(WSLang.c("progress.locked", h.hordeName));
    }

    // === Persistance ===

    private static HordeProgress load(CompoundTag tag) {
        HordeProgress pr = new HordeProgress();
        CompoundTag players = tag.m_128469_("players");
        for (String k : players.m_128431_()) {
            UUID id;
            try { id = UUID.fromString(k); } catch (IllegalArgumentException ex) { continue; }
            CompoundTag t = players.m_128469_(k);
            Map<String, Integer> m = new HashMap<>();
            for (String h : t.m_128431_()) m.put(h, t.m_128451_(h));
            pr.best.put(id, m);
        }
        return pr;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        for (var e : best.entrySet()) {
            CompoundTag t = new CompoundTag();
            for (var h : e.getValue().entrySet()) t.m_128405_(h.getKey(), h.getValue());
            players.m_128365_(e.getKey().toString(), t);
        }
        tag.m_128365_("players", players);
        return tag;
    }
}

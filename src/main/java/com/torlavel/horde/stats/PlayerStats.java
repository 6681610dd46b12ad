package com.torlavel.horde.stats;

import com.torlavel.carnet.CarnetObjectives;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Compteurs par joueur (hordes gagnées, records, tips vus…), sauvegardés avec le monde.
 * Chaque changement fait vérifier les objectifs du Carnet ({@link CarnetObjectives#check}).
 */
public class PlayerStats extends SavedData {
    private static final String NAME = "torlavel_player_stats";

    private final Map<UUID, Map<String, Long>> data = new HashMap<>();

    private static PlayerStats get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayerStats::load, PlayerStats::new, NAME);
    }

    private Map<String, Long> of(UUID id) {
        return data.computeIfAbsent(id, k -> new HashMap<>());
    }

    /** Ajoute {@code n} au compteur {@code key} du joueur. */
    public static void add(ServerPlayer p, String key, long n) {
        if (p == null || key == null || p.m_20194_() == null) return;
        PlayerStats st = get(p.m_20194_());
        st.of(p.m_20148_()).merge(key, n, Long::sum);
        st.m_77762_();
        CarnetObjectives.check(p, snapshotOf(p));
    }

    /** Ajoute {@code n} au compteur de chaque joueur connecté non spectateur. */
    public static void addForAll(MinecraftServer server, String key, long n) {
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (!p.m_5833_()) add(p, key, n);
    }

    /** Record : le compteur ne monte que si {@code v} le dépasse. */
    public static void max(ServerPlayer p, String key, long v) {
        if (p == null || key == null || p.m_20194_() == null) return;
        PlayerStats st = get(p.m_20194_());
        Map<String, Long> m = st.of(p.m_20148_());
        Long cur = m.get(key);
        if (cur != null && cur >= v) return;
        m.put(key, v);
        st.m_77762_();
        CarnetObjectives.check(p, snapshotOf(p));
    }

    /** Supprime les compteurs dont la clé répond au filtre ; renvoie leur nombre. */
    public static int removeKeys(ServerPlayer p, Predicate<String> filter) {
        if (p == null || filter == null || p.m_20194_() == null) return 0;
        PlayerStats st = get(p.m_20194_());
        Map<String, Long> m = st.data.get(p.m_20148_());
        if (m == null) return 0;
        int n = 0;
        for (Iterator<String> it = m.keySet().iterator(); it.hasNext(); ) {
            if (filter.test(it.next())) { it.remove(); n++; }
        }
        if (n > 0) st.m_77762_();
        return n;
    }

    /** Copie des compteurs du joueur (vide s'il n'en a aucun). */
    public static Map<String, Long> snapshotOf(ServerPlayer p) {
        if (p == null || p.m_20194_() == null) return new HashMap<>();
        Map<String, Long> m = get(p.m_20194_()).data.get(p.m_20148_());
        return m == null ? new HashMap<>() : new HashMap<>(m);
    }

    // === Persistance ===

    private static PlayerStats load(CompoundTag tag) {
        PlayerStats st = new PlayerStats();
        CompoundTag players = tag.m_128469_("players");
        for (String k : players.m_128431_()) {
            UUID id;
            try { id = UUID.fromString(k); } catch (IllegalArgumentException ex) { continue; }
            CompoundTag t = players.m_128469_(k);
            Map<String, Long> m = new HashMap<>();
            for (String s : t.m_128431_()) m.put(s, t.m_128454_(s));
            st.data.put(id, m);
        }
        return st;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        for (var e : data.entrySet()) {
            CompoundTag t = new CompoundTag();
            for (var s : e.getValue().entrySet()) t.m_128356_(s.getKey(), s.getValue());
            players.m_128365_(e.getKey().toString(), t);
        }
        tag.m_128365_("players", players);
        return tag;
    }
}

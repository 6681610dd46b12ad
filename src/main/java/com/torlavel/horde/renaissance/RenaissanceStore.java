package com.torlavel.horde.renaissance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Points de Renaissance (PR) : la monnaie méta, gardée par joueur dans les données du monde
 * (overworld), donc conservée d'un redémarrage à l'autre.
 */
public class RenaissanceStore extends SavedData {

    private static final String NAME = "torlavel_renaissance";

    private final Map<UUID, Integer> points = new HashMap<>();

    public static RenaissanceStore get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(RenaissanceStore::load, RenaissanceStore::new, NAME);
    }

    /** PR du joueur ; 0 hors serveur (côté client, rien n'est stocké). */
    public static int getPoints(Player p) {
        MinecraftServer server = p == null ? null : p.m_20194_();
        if (server == null) return 0;
        return get(server).points.getOrDefault(p.m_20148_(), 0);
    }

    /** Ajoute (ou retire, si négatif) des PR ; le solde ne descend jamais sous 0. */
    public static void addPoints(Player p, int n) {
        MinecraftServer server = p == null ? null : p.m_20194_();
        if (server == null || n == 0) return;
        RenaissanceStore s = get(server);
        int now = Math.max(0, s.points.getOrDefault(p.m_20148_(), 0) + n);
        s.points.put(p.m_20148_(), now);
        s.m_77762_();
    }

    static RenaissanceStore load(CompoundTag tag) {
        RenaissanceStore s = new RenaissanceStore();
        ListTag list = tag.m_128437_("players", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.m_128728_(i);
            s.points.put(p.m_128342_("id"), Math.max(0, p.m_128451_("pr")));
        }
        return s;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Integer> en : points.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.m_128362_("id", en.getKey());
            p.m_128405_("pr", en.getValue());
            list.add(p);
        }
        tag.m_128365_("players", list);
        return tag;
    }
}

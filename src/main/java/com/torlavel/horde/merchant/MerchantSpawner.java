package com.torlavel.horde.merchant;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffer;

/** Marchands du mod (villageois marqués {@link WsVillagers#TAG}) : remises sur leurs offres. */
public final class MerchantSpawner {

    private MerchantSpawner() {}

    /**
     * Remise de {@code pct} % sur chaque offre des marchands du mod présents : le premier prix de
     * chaque offre baisse d'au moins 1. Renvoie le nombre de marchands touchés.
     */
    public static int discount(MinecraftServer srv, int pct) {
        if (srv == null || pct <= 0) return 0;
        int n = 0;
        for (ServerLevel l : srv.m_129785_()) {
            for (Entity e : l.m_8583_()) {
                if (!(e instanceof AbstractVillager v) || !v.m_6084_() || !v.m_19880_().contains(WsVillagers.TAG)) continue;
                boolean any = false;
                for (MerchantOffer o : v.m_6616_()) {
                    int base = o.m_45352_().m_41613_();
                    o.m_45359_(-Math.max(1, base * Math.min(100, pct) / 100));
                    any = true;
                }
                if (any) n++;
            }
        }
        return n;
    }
}

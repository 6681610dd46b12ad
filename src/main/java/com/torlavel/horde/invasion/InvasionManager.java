/*
 * Runs at most one invasion at a time. start spawns a horde's first-wave units around a point and
 * records their UUIDs, and onDeath and onTick drop units as they die. Every 20 server ticks,
 * onTick declares a win when no units remain or ends the invasion once the deadline passes. level,
 * center, endsAt and UNITS are shared static state, guarded by the class lock that both the
 * synchronized methods and the handler blocks take, and a non-null level marks an invasion in
 * progress.
 */
package com.torlavel.horde.invasion;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.spawn.HordeSpawner;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Invasion : une troupe de la horde attaque un lieu hors de l'autel (unités marquées
 * {@code ws_invasion}). Gagnée quand toutes les unités sont tombées ; abandonnée au bout de
 * {@link #MAX_TICKS}.
 */
public final class InvasionManager {

    /**
     * 20 × 60 × 10 = 12000 ticks from start until the invasion is abandoned.
     */
    private static final long MAX_TICKS = 20L * 60 * 10;
    /**
     * Used both to count players at start and to credit the win; it is squared in both distance
     * checks.
     */
    private static final double PLAYER_RANGE = 96.0;

    private static final Set<UUID> UNITS = new HashSet<>();
    private static ServerLevel level;
    private static BlockPos center;
    private static long endsAt;

    /** Instance handler (onTick): register an instance on the Forge bus. */
    public InvasionManager() {}

    /** Une invasion est-elle en cours ? */
    public static synchronized boolean active() {
        return level != null;
    }

    /**
     * Lance une invasion de la horde autour de {@code at} : la composition de sa première vague
     * (une unité de plus par joueur proche). false si une invasion tourne déjà ou si rien n'apparaît.
     */
    public static synchronized boolean start(ServerLevel l, BlockPos at, HordeConfigMultiData horde) {
        if (level != null || l == null || at == null || horde == null || horde.configData == null
                || horde.configData.hordeEntities == null) return false;
        int players = 0;
        // Counts non-spectator players within range. With nobody near, the next line raises the
        // count to 1 so that every type still spawns.
        for (ServerPlayer p : l.m_6907_()) if (!p.m_5833_() && p.m_20275_(at.m_123341_(), at.m_123342_(), at.m_123343_()) < PLAYER_RANGE * PLAYER_RANGE) players++;
        players = Math.max(1, players);
        int radius = Math.max(4, horde.configData.spawnRadius);
        for (HordeEntity t : horde.configData.hordeEntities) {
            // Only entity types present from wave 1 (minWave of 1 or less) make up the troop.
            if (t == null || (t.minWave > 1)) continue;
            // Example: baseCount 3 with 2 players near gives 3 + 2 - 1 = 4 units, and baseCount 0
            // with one player still gives 1.
            int n = Math.max(1, t.baseCount) + players - 1;
            for (Entity e : HordeSpawner.spawnMobs(l, t, at, radius, n, players)) {
                e.getPersistentData().m_128379_("ws_invasion", true);
                UNITS.add(e.m_20148_());
            }
        }
        // Nothing spawned: returns before level is set, so no invasion counts as active.
        if (UNITS.isEmpty()) return false;
        level = l;
        center = at;
        endsAt = l.m_7654_().m_129921_() + MAX_TICKS;
        EventFeedPacket.toAll(l.m_7654_(), WSLang.c("invasion.start", horde.hordeName), "minecraft:iron_sword", 0xFFFF5A5A, true);
        TorlaVelMod.LOGGER.info("[Invasion] {} unité(s) de '{}' en {}.", UNITS.size(), horde.hordeName, at.m_123344_());
        return true;
    }

    /** Met fin à l'invasion ; les unités restantes disparaissent si {@code discard}. */
    public static synchronized void stop(boolean discard) {
        if (discard && level != null)
            for (UUID id : UNITS) {
                Entity e = level.m_8791_(id);
                if (e != null) e.m_146870_();
            }
        UNITS.clear();
        level = null;
        center = null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent e) {
        synchronized (InvasionManager.class) {
            // At LOWEST priority this runs after the other handlers of the death event. Removing a
            // UUID that is not tracked changes nothing.
            UNITS.remove(e.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 20 != 0) return;
        synchronized (InvasionManager.class) {
            if (level == null) return;
            MinecraftServer srv = e.getServer();
            // A unit the level cannot find is kept in the set, so the invasion cannot be won while
            // it is missing and ends by timeout instead.
            UNITS.removeIf(id -> {
                Entity u = level.m_8791_(id);
                return u != null && !u.m_6084_();
            });
            // The win is checked before the deadline, so units gone by the deadline check still
            // count as a win. Only players in this level who are within range of the center get
            // the stat.
            if (UNITS.isEmpty()) {
                for (ServerPlayer p : level.m_6907_()) {
                    if (p.m_5833_() || p.m_20275_(center.m_123341_(), center.m_123342_(), center.m_123343_()) > PLAYER_RANGE * PLAYER_RANGE) continue;
                    PlayerStats.add(p, "invasions_won", 1L);
                }
                EventFeedPacket.toAll(srv, WSLang.c("invasion.won"), "minecraft:shield", 0xFF6FE08A, true);
                stop(false);
            } else if (srv.m_129921_() >= endsAt) {
                EventFeedPacket.toAll(srv, WSLang.c("invasion.over"), "minecraft:clock", 0xFFAAAAAA, false);
                // On timeout, every remaining unit the level can still find is removed from the
                // world.
                stop(true);
            }
        }
    }
}

/*
 * Runs a boss rush as a static state machine driven by a server tick handler. start sorts the
 * horde's boss waves by wave number into a queue. Every 10 ticks, onTick spawns the head of the
 * queue once BossManager no longer tracks any boss from the previous step and the pause has
 * passed. The rush is won, with a stat and a feed message, when the queue is empty and no current
 * boss remains; stop then resets the state. All state is read and written under the class lock.
 */
package com.torlavel.horde.bossrush;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.model.BossWave;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Boss en série : les boss d'une horde, dans l'ordre de leurs vagues, l'un après l'autre ; la série
 * est gagnée quand le dernier tombe.
 */
public final class BossRush {

    /** Pause entre deux boss. */
    private static final long PAUSE = 100L;

    /**
     * A non-null level is what marks the rush as active; start refuses to run while it is set.
     */
    private static ServerLevel level;
    private static BlockPos center;
    private static final List<BossWave> QUEUE = new ArrayList<>();
    /**
     * UUIDs of the bosses spawned by the current step; onTick removes each one as soon as
     * BossManager stops tracking it.
     */
    private static final List<UUID> CURRENT = new ArrayList<>();
    private static long nextAt;
    private static int total;

    /** Instance handler (onTick): register an instance on the Forge bus. */
    public BossRush() {}

    public static synchronized boolean active() {
        return level != null;
    }

    /** Lance la série des boss de la horde autour de {@code at} ; false s'il n'y a aucun boss. */
    public static synchronized boolean start(ServerLevel l, BlockPos at, HordeConfigMultiData horde) {
        if (level != null || l == null || at == null || horde == null || horde.configData == null
                || horde.configData.bossWaves == null || horde.configData.bossWaves.isEmpty()) return false;
        QUEUE.clear();
        for (BossWave bw : horde.configData.bossWaves) if (bw != null) QUEUE.add(bw);
        // The sort is stable, so waves with equal numbers keep their configured order.
        QUEUE.sort(Comparator.comparingInt(b -> b.waveNumber));
        if (QUEUE.isEmpty()) return false;
        total = QUEUE.size();
        level = l;
        center = at;
        CURRENT.clear();
        // The first boss comes 60 ticks after start, while later ones wait PAUSE, which is 100
        // ticks.
        nextAt = l.m_7654_().m_129921_() + 60L;
        EventFeedPacket.toAll(l.m_7654_(), WSLang.c("bossrush.start", total), "minecraft:blaze_rod", 0xFFFF8A3C, true);
        return true;
    }

    public static synchronized void stop() {
        QUEUE.clear();
        CURRENT.clear();
        level = null;
        center = null;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 10 != 0) return;
        synchronized (BossRush.class) {
            if (level == null) return;
            long now = e.getServer().m_129921_();
            CURRENT.removeIf(id -> !BossManager.isBoss(id));
            // While any boss is alive the timer keeps being pushed back, so the pause counts from
            // the check that first sees the last boss gone, to within 10 ticks.
            if (!CURRENT.isEmpty()) { nextAt = now + PAUSE; return; }
            if (now < nextAt) return;
            if (QUEUE.isEmpty()) {
                PlayerStats.addForAll(e.getServer(), "bossrush_wins", 1L);
                EventFeedPacket.toAll(e.getServer(), WSLang.c("bossrush.won", total), "minecraft:nether_star", 0xFFFFD24A, true);
                TorlaVelMod.LOGGER.info("[Boss en série] Gagnée ({} boss).", total);
                stop();
                return;
            }
            BossWave bw = QUEUE.get(0);
            // New bosses are found by comparing the active ids before and after the spawn.
            List<UUID> before = BossManager.activeBossIds();
            if (BossManager.spawnBoss(level, bw, center, 6, e.getServer())) {
                QUEUE.remove(0);
                for (UUID id : BossManager.activeBossIds()) if (!before.contains(id)) CURRENT.add(id);
                int n = total - QUEUE.size();
                EventFeedPacket.toAll(e.getServer(), WSLang.c("bossrush.next", n, total), "minecraft:wither_skeleton_skull", 0xFFB040FF, false);
            }
            // A failed spawn leaves the wave at the head of the queue, so it is tried again after
            // the pause.
            nextAt = now + PAUSE;
        }
    }
}

package com.torlavel.horde.rewards;

import com.torlavel.horde.HordeManager;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.spawn.HordeUnitGuard;
import com.torlavel.horde.stats.PlayerStats;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tableau de chasse de la horde en cours : unités tuées par joueur. Remis à zéro à chaque
 * nouvelle partie ; {@link #snapshotKills}/{@link #restore} le font traverser une reprise.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class KillTracker {
    private KillTracker() {}

    private static final Map<UUID, Integer> KILLS = new HashMap<>();
    /** Tick de départ de la partie que compte le tableau (Long.MIN_VALUE = aucune). */
    private static long run = Long.MIN_VALUE;

    /**
     * Qui reçoit le crédit d'un coup : l'entité responsable (tireur d'un projectile compris),
     * sinon le dernier joueur à avoir frappé la victime.
     */
    public static Entity creditedKiller(LivingEntity victim, DamageSource src) {
        Entity who = src == null ? null : src.m_7639_();
        if (who == null && src != null) who = src.m_7640_();
        if (!(who instanceof Player) && victim != null && victim.m_21188_() instanceof Player p) who = p;
        return who;
    }

    /** Copie du tableau : joueur → unités tuées. */
    public static Map<UUID, Integer> snapshotKills() {
        return Collections.unmodifiableMap(new HashMap<>(KILLS));
    }

    /** Remplace le tableau (reprise d'une partie) ; il vaut pour la partie en cours. */
    public static void restore(Map<UUID, Integer> kills) {
        KILLS.clear();
        if (kills != null) KILLS.putAll(kills);
        run = runMark();
    }

    private static long runMark() {
        HordeManager hm = HordeManager.get();
        return hm != null && hm.isRunning() ? hm.getStartedAtTick() : Long.MIN_VALUE;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent e) {
        LivingEntity victim = e.getEntity();
        if (victim.m_9236_().f_46443_ || victim instanceof Player) return;
        HordeManager hm = HordeManager.get();
        if (hm == null || !hm.isRunning() || !HordeUnitGuard.isHordeEntity(victim)) return;
        if (!(creditedKiller(victim, e.getSource()) instanceof ServerPlayer p)) return;
        // A new game starts a fresh board.
        long mark = runMark();
        if (mark != run) {
            KILLS.clear();
            run = mark;
        }
        KILLS.merge(p.m_20148_(), 1, Integer::sum);
        PlayerStats.add(p, "monsters_killed", 1L);
        if (BossManager.isBoss(victim.m_20148_())) PlayerStats.add(p, "bosses_killed", 1L);
    }
}

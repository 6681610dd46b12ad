/*
 * Keeps an assault's last few units from stalling forever. Each unit gets one MarchGoal, which
 * follows the march target that KingdomMarch supplies while the unit is marching. Slimes are
 * steered by reflective calls on their move control, and other mobs use ordinary navigation. tick
 * is called repeatedly and adds 20 stuck ticks per call. When one to three units remain, no player
 * is near them and they are not getting closer, they are first teleported toward the centre and
 * later removed. All state is static and shared, and clear empties it.
 */
package com.torlavel.horde.kingdom;

import com.torlavel.TorlaVelMod;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.spawn.MobRegistry;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Holds no instances, so every field below is shared by all callers and levels.
 */
final class KingdomStuckGuard {

    private KingdomStuckGuard() {}

    // ── la marche objective ────────────────────────────────────────────────────

    /** Unités ayant déjà reçu leur MarchGoal. */
    private static final Set<UUID> GOAL_SET = new HashSet<>();

    // m_33672_ et m_33670_ de Slime.SlimeMoveControl, trouvés par réflexion.
    private static Method slimeDir;
    /**
     * Both methods are looked up together on first use and then reused.
     */
    private static Method slimeMove;
    /**
     * Once set, this is never cleared, not even by clear, so slime steering stays off for the rest
     * of the run.
     */
    private static boolean slimeBroken;

    // ── la pose forcée ─────────────────────────────────────────────────────────

    private static final int FEW = 3;
    /**
     * Counted in the 20-tick steps added by tick, so 900 means 45 calls without progress.
     */
    private static final int PULL_AFTER = 900;
    /**
     * Counted from the pull, since the pull sets stuckTicks back to 0: 60 more calls without
     * progress.
     */
    private static final int CLOSE_AFTER = 1200;
    private static int stuckTicks;
    private static boolean pulled;

    static void addMarchGoal(Mob m) {
        // add returns false for a UUID already present, which stops the goal being added twice.
        // The UUID is recorded before the attempt, so a failed add is not retried.
        if (!GOAL_SET.add(m.m_20148_())) return;
        try {
            m.f_21345_.m_25352_(0, new MarchGoal(m));
        } catch (Throwable t) {
            TorlaVelMod.LOGGER.debug("[Kingdom] Objectif de marche impossible sur {} : {}", m.m_6095_(), t.toString());
        }
    }

    /**
     * Does not touch the slime reflection fields; only the goal set and the stuck tracking start
     * over.
     */
    static void clear() {
        GOAL_SET.clear();

        stuckTicks = 0;
        pulled = false;
        lastSum = -1;
    }

    /**
     * Oriente le slime vers la cible puis le fait bondir, via son MoveControl.
     * Un échec de réflexion neutralise la branche : seule la téléportation
     * fera alors avancer les slimes.
     */
    private static void steerSlime(Slime s, Vec3 to) {
        if (slimeBroken) return;
        try {
            if (slimeDir == null) {
                Class<?> mc = Class.forName("net.minecraft.world.entity.monster.Slime$SlimeMoveControl");
                slimeDir  = ObfuscationReflectionHelper.findMethod(mc, "m_33672_", float.class, boolean.class);
                slimeMove = ObfuscationReflectionHelper.findMethod(mc, "m_33670_", double.class);
            }
            Object ctl = s.m_21566_();
            // A move control of another class is skipped quietly, without disabling steering for
            // other slimes.
            if (!slimeDir.getDeclaringClass().isInstance(ctl)) return;
            // Turns atan2 of the offset into a yaw. For a target straight along +z, atan2(1,0)
            // gives 90°, so the yaw is 0. For one along +x it gives 0°, so the yaw is -90.
            float yaw = (float) (Math.toDegrees(Math.atan2(to.f_82481_ - s.m_20189_(), to.f_82479_ - s.m_20185_())) - 90.0);
            s.m_146922_(yaw);
            s.m_5616_(yaw);
            slimeDir.invoke(ctl, yaw, false);
            slimeMove.invoke(ctl, 1.0);
        } catch (Throwable t) {
            // Any failure, whether in the lookup or in either invoke, disables the branch for all
            // slimes from then on.
            slimeBroken = true;
            TorlaVelMod.LOGGER.warn("[Kingdom] Pilotage des slimes impossible ({}), seule la téléportation les fera avancer.", t.toString());
        }
    }

    /** But de priorité 0 : suivre la route par la navigation ordinaire. */
    static final class MarchGoal extends Goal {

        private final Mob mob;

        MarchGoal(Mob m) {
            this.mob = m;
            // Le slime est piloté directement : il lui faut aussi LOOK et JUMP. Voir steerSlime.
            this.m_7021_(mob instanceof Slime
                            ? EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP)
                            : EnumSet.of(Goal.Flag.MOVE)
            );
        }

        @Override
        public boolean m_8036_() {
            return KingdomMarch.isMarching(mob.m_20148_());
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return mob instanceof Slime;
        }

        @Override
        public void m_8037_() {
            Vec3 to = KingdomMarch.marchTarget(mob.m_20148_());
            // With no target, this tick does nothing and the mob keeps its current movement.
            if (to == null) return;
            if (mob instanceof Slime s) steerSlime(s, to);
            else if (mob.m_21573_().m_26571_()) mob.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 1.0);
        }
    }

    /**
     * A negative value means there is no baseline yet, so the next measurement is taken as
     * progress.
     */
    private static double lastSum = -1;

    /** Les troupes de l'assaut encore en vie (boss d'arène exclus). */
    private static List<Mob> remaining(ServerLevel level) {
        List<Mob> out = new ArrayList<>();
        // seen stops a unit from being listed twice when it is in both the mob registry and the
        // active boss list.
        Set<UUID> seen = new HashSet<>();
        for (Map.Entry<UUID, HordeEntity> en : MobRegistry.entries()) {
            // Only entities that the level resolves to a living Mob count, so absent or dead
            // entries are dropped.
            if (seen.add(en.getKey()) && level.m_8791_(en.getKey()) instanceof Mob m && m.m_6084_()) out.add(m);
        }
        for (UUID id : BossManager.activeBossIds()) {
            if (RaidManager.isArenaBoss(id)) continue;
            if (seen.add(id) && level.m_8791_(id) instanceof Mob m && m.m_6084_()) out.add(m);
        }
        return out;
    }

    /**
     * Surveille les dernières unités de l'assaut (20 ticks par appel) : sans
     * progrès, elles sont d'abord attirées près du Monolithe, puis retirées.
     * Retourne true quand l'assaut est clos.
     */
    static boolean tick(ServerLevel level, BlockPos center, int engage) {
        List<Mob> left = remaining(level);
        // Intervention applies only to 1 to FEW units. With none left or with more than that, all
        // stuck tracking is cleared.
        if (left.isEmpty() || left.size() > FEW) { reset(); return false; }

        Vec3 centerVec = Vec3.m_82539_(center);

        // Un joueur vivant à moins de 24 blocs d'une unité : on n'intervient pas.
        for (Mob m : left) {
            for (Player p : level.m_6907_()) {
                // 576 is 24 squared, compared against the squared distance. A single qualifying
                // player near any one unit cancels the whole check.
                if (p.m_6084_() && !p.m_5833_() && p.m_20280_(m) < 576.0) { reset(); return false; }
            }
        }

        double sum = 0;
        // Sums true distances. For example, units 30 and 40 blocks from the centre give 70.
        for (Mob m : left) sum += Math.sqrt(m.m_20238_(centerVec));

        // Progrès : la somme des distances au centre baisse d'au moins 3 blocs.
        if (lastSum < 0 || sum < lastSum - 3) { lastSum = sum; stuckTicks = 0; }
        else stuckTicks += 20;
        if (!pulled && stuckTicks >= PULL_AFTER) {
            pulled = true; stuckTicks = 0;

            // The pull call always returns false, so the assault can only close on a later call.
            for (Mob m : left) pull(level, m, center, engage);
            EventFeedPacket.toAll(level.m_7654_(), WSLang.c("kingdom.stuck_pulled", left.size()),
                                "minecraft:ender_pearl", 0xFFFF6A6A, false);
            TorlaVelMod.LOGGER.info("[Kingdom] {} unité(s) bloquée(s) attirée(s) près du Monolithe.", left.size());

            return false;
        }
        // Progress after the pull zeroes stuckTicks but leaves pulled set. A reset from a nearby
        // player or a changed unit count clears both.
        if (!pulled || stuckTicks < CLOSE_AFTER) return false;

        for (Mob m : left) {
            level.m_8767_(ParticleTypes.f_123760_, m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(), 30,
                    0.4, 0.8, 0.4, 0.3);

            // The unit is dropped from the registry, and any boss death handling runs, before the
            // entity is discarded.
            MobRegistry.remove(m.m_20148_());
            if (BossManager.isBoss(m.m_20148_())) BossManager.onBossDeath(m.m_20148_());
            m.m_146870_();
        }
        EventFeedPacket.toAll(level.m_7654_(), WSLang.c("kingdom.stuck_closed"),
                            "minecraft:clock", 0xFF6FB7FF, false);
        TorlaVelMod.LOGGER.info("[Kingdom] Assaut clos : {} unité(s) bloquée(s) retirée(s).", left.size());

        // Clears the state so the next assault starts with no baseline.
        reset();

        return true;
    }

    private static void reset() { stuckTicks = 0; pulled = false; lastSum = -1; }

    /** Téléporte l'unité dans le rayon d'engagement du Monolithe, de son côté. */
    private static void pull(ServerLevel level, Mob m, BlockPos center, int engage) {
        // This is the angle from the centre to the unit, so the unit lands on its own side of the
        // centre.
        double ang = Math.atan2(m.m_20189_() - center.m_123343_(), m.m_20185_() - center.m_123341_());
        // Keeps the unit 4 blocks inside the engage radius, but never closer than 6. An engage of
        // 20 gives 16, and an engage of 8 gives 6.
        double r = Math.max(6, engage - 4);

        int x = (int) Math.floor(center.m_123341_() + Math.cos(ang) * r);
        int z = (int) Math.floor(center.m_123343_() + Math.sin(ang) * r);
        // Takes the top motion-blocking height at that column, ignoring leaves, so the unit is
        // placed on the surface.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

        level.m_8767_(ParticleTypes.f_123760_, m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(), 30,
                0.4, 0.8, 0.4, 0.3);
        // Adding 0.5 puts the unit in the middle of the block column.
        m.m_6021_(x + 0.5, y, z + 0.5);
        m.m_21573_().m_26573_();

        level.m_8767_(ParticleTypes.f_123789_, x + 0.5, y + 1, z + 0.5, 40, 0.4, 0.9, 0.4, 0.05);
        level.m_6263_(null, x, y, z, SoundEvents.f_11852_, SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    /** Oublie l'entité dans le registre des buts de marche. */
    static void forget(Entity e) {
        // A null entity is ignored.
        if (e != null) GOAL_SET.remove(e.m_20148_());
    }
}

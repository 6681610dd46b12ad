/*
 * Keeps a per-player protection deadline in a concurrent map keyed by UUID. protect writes a
 * deadline 600 ticks ahead and clears the target of nearby mobs chasing the player. While an entry
 * exists, highest-priority handlers cancel target changes onto the player and most incoming
 * attacks. Entries leave the map through release, logout, or a sweep run every 20 server ticks.
 */
package com.torlavel.horde.benediction;

import com.torlavel.i18n.WSLang;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Short-lived immunity from mob targeting and most damage for a player. */
public class BenedictionProtection {

    /**
     * 20 × 30 = 600 ticks, counted from each protect call.
     */
    private static final long MAX_TICKS = 20L * 30;
    private static final Map<UUID, Long> UNTIL = new ConcurrentHashMap<>();

    /**
     * A null server gives false; otherwise any single listed condition is enough to return true.
     */
    public static boolean needed(MinecraftServer server) {
        return server != null && (server.m_6982_() || server.m_7416_() > 1
                || server.m_6992_() || !server.m_129792_());
    }

    public static boolean isProtected(ServerPlayer player) {
        // This tests only presence in UNTIL, not the deadline, so an entry past its deadline still
        // protects until the sweep removes it.
        return player != null && UNTIL.containsKey(player.m_20148_());
    }

    public static void protect(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        // Read before the put so that a repeat call only moves the deadline and does not resend
        // the message.
        boolean already = UNTIL.containsKey(player.m_20148_());
        // For example, a call at tick 1000 sets 1600; another at tick 1300 moves it to 1900.
        UNTIL.put(player.m_20148_(), player.m_20194_().m_129921_() + MAX_TICKS);
        // make nearby mobs that are chasing the player drop the target
        for (Mob mob : player.m_284548_().m_6443_(Mob.class, player.m_20191_()
                .m_82400_(64.0), mob -> mob.m_5448_() == player)) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
        if (!already) {
            player.m_213846_(Component.m_237113_(WSLang.t("benediction.protect")));
        }
    }

    public static void release(ServerPlayer player) {
        if (player != null) UNTIL.remove(player.m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onChangeTarget(LivingChangeTargetEvent event) {
        if (event.getNewTarget() instanceof ServerPlayer player && isProtected(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onAttack(LivingAttackEvent event) {
        // Sources carrying the tag f_268738_ still go through.
        if (event.getEntity() instanceof ServerPlayer player && isProtected(player)
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing on logout means a rejoining player starts unprotected.
        UNTIL.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || UNTIL.isEmpty()) return;
        // Because of this check, expiry can land up to 19 ticks after the deadline.
        if (event.getServer().m_129921_() % 20 != 0) return;
        long now = event.getServer().m_129921_();
        Iterator<Map.Entry<UUID, Long>> iterator = UNTIL.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() <= now) iterator.remove();
        }
    }
}

package com.torlavel.horde.chaos;

import com.torlavel.horde.merchant.WsVillagers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Suit les despawns temporisés des entités d'évènement chaos. Retire les
 * entités arrivées à leur deadline AVEC particules de smoke + sound despawn.
 * Persisté uniquement en mémoire : un restart serveur perd les entrées suivies.
 */
public class ChaosTracker {

    private static class Pending {
        final UUID id;
        final long despawnTick;
        Pending(UUID id, long despawnTick) {
            this.id = id;
            this.despawnTick = despawnTick;
        }
    }

    /**
     * A plain ArrayList, so schedule, tick and clearAll must all run on the same thread.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    public static void schedule(UUID entityId, long despawnTick) {
        if (entityId != null) PENDING.add(new Pending(entityId, despawnTick));
    }

    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        long now = server.m_129921_();
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // Entries not yet due stay in the list, and every entry is checked on each call, so
            // entries need not be kept in despawn order.
            if (now < p.despawnTick) continue;
            Entity e = WsVillagers.findAnywhere(server, p.id);
            if (e != null && e.m_6084_()) {
                // Particules smoke + sound sur le niveau où se trouve l'entité.
                if (e.m_9236_() instanceof ServerLevel lvl) {
                    lvl.m_8767_(ParticleTypes.f_123759_,
                        e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(),
                        20, 0.5, 0.5, 0.5, 0.05);
                    lvl.m_5594_(null, e.m_20183_(), SoundEvents.f_12507_,
                        SoundSource.NEUTRAL, 1.0f, 1.0f);
                    e.m_146870_();
                }
            }
            // Runs whether or not the entity was found or alive, so each entry gets exactly one
            // despawn attempt once its tick is reached.
            it.remove();
        }
    }

    /** Wipe sans animation. */
    public static void clearAll(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        for (Pending p : PENDING) {
            Entity e = WsVillagers.findAnywhere(server, p.id);
            if (e != null && e.m_6084_()) e.m_146870_();
        }
        // Cleared after the loop, because removing entries inside a for-each would throw
        // ConcurrentModificationException.
        PENDING.clear();
    }
}

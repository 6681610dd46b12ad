package com.torlavel.horde.merchant;

import com.torlavel.TorlaVelMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Clés et helpers autour des villageois générés par le mod.
 *
 * - Les villageois posés reçoivent le tag {@link #TAG} et un tag de suivi
 *   basé sur leur UUID pour les retrouver.
 * - Si un autre mod remplace un villageois juste après son spawn, le
 *   remplaçant est repéré par position, reprend l'état de l'original et
 *   l'UUID suivi est redirigé vers lui.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class WsVillagers {

    private WsVillagers() {}

    /** Raison de spawn utilisée pour les villageois générés. */
    public static final MobSpawnType SPAWN_TYPE = MobSpawnType.MOB_SUMMONED;

    /** Tag porté par les villageois générés. */
    public static final String TAG = "ws_villager";

    private static final String TRACK = "ws_vk_";

    public static String trackTag(UUID id) {
        return TRACK + id;
    }

    /**
     * Spawn manuel. On finalise le spawn via
     * {@link ForgeEventFactory#onFinalizeSpawn} et on marque l'entité AVANT
     * {@code addFreshEntity}, puis on la suit pendant {@link #WINDOW} ticks au
     * cas où un autre mod la remplacerait.
     */
    public static Entity summon(ServerLevel sl, Entity e) {
        if (e instanceof Mob m) {
            ForgeEventFactory.onFinalizeSpawn(m, sl, sl.m_6436_(m.m_20183_()), SPAWN_TYPE, null, null);
        }
        // Tags are set before the add, so adopt copies them, track tag included, onto any
        // replacement.
        e.m_20049_(TAG);
        e.m_20049_(trackTag(e.m_20148_())); // tag de suivi, recopié sur un éventuel remplaçant
        if (e instanceof Mob m) {
            // Registered before the add, because a replacement can join during the add itself, and
            // onJoin only reacts to entries already pending.
            PENDING.add(new Pending(sl.m_46472_(), m, sl.m_7654_().m_129921_() + WINDOW));
        }
        boolean spawned = sl.m_7967_(e);
        if (!spawned) {
            // Ajout refusé : une entrée encore en attente n'a plus rien à surveiller.
            PENDING.removeIf(p -> p.original() == e);
        }
        // Looked up after the add, so an alias made during the add already points to the
        // replacement.
        Entity found = find(sl, e.m_20148_());
        if (found != null) {
            return found;
        }
        // Introuvable : l'entité elle-même si l'ajout a réussi, sinon null.
        return spawned ? e : null;
    }

    /** Retrouve l'entité suivie, même si un autre mod l'a remplacée. */
    public static Entity find(ServerLevel sl, UUID uuid) {
        if (sl == null || uuid == null) {
            return null;
        }
        Entity direct = sl.m_8791_(uuid);
        if (direct != null && direct.m_6084_()) {
            return direct;
        }
        UUID aliased = ALIAS.get(uuid);
        if (aliased != null) {
            Entity mapped = sl.m_8791_(aliased);
            if (mapped != null && mapped.m_6084_()) {
                return mapped;
            }
        }
        return direct; // un mort reste renvoyé à l'appelant
    }

    /** Retrouve l'entité suivie dans toutes les dimensions. */
    public static Entity findAnywhere(MinecraftServer server, UUID uuid) {
        for (ServerLevel sl : server.m_129785_()) {
            Entity e = find(sl, uuid);
            if (e != null && e.m_6084_()) {
                return e;
            }
        }
        // À défaut, recherche par le tag de suivi dans tous les niveaux.
        String track = trackTag(uuid);
        for (ServerLevel sl : server.m_129785_()) {
            for (Entity e : sl.m_8583_()) {
                // This fallback still finds a replacement after a restart, when ALIAS is empty,
                // because adopt copied the track tag onto it.
                if (e.m_6084_() && e.m_19880_().contains(track)) {
                    return e;
                }
            }
        }
        return null;
    }

    // --- filet anti-remplacement par un autre mod ---------------------------

    /** Durée, en ticks, pendant laquelle un spawn reste surveillé. */
    private static final int WINDOW = 100;

    /** UUID suivi → UUID actuel (après remplacement par un autre mod). Session seulement. */
    private static final Map<UUID, UUID> ALIAS = new ConcurrentHashMap<>();

    private record Pending(ResourceKey<Level> dim, Mob original, long until) {}

    /** Spawns en attente d'un remplacement possible. Purgée en fin de tick. */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** Marchand tiers (sans {@link #TAG}), autre que l'original, à 2 blocs au plus de celui-ci. */
    private static boolean candidate(Entity cand, Pending p) {
        // Parsed as (villager or merchant) ? checks : false. The squared distance is compared with
        // 4.0, which is 2 blocks squared.
        return cand instanceof AbstractVillager
                || cand instanceof Merchant
            ? cand instanceof Mob
                && !cand.m_19880_().contains(TAG)
                && cand != p.original
                && cand.m_20182_().m_82557_(p.original.m_20182_()) <= 4.0D
            : false;
    }

    /** L'original a quitté le monde sans avoir été tué. */
    private static boolean replaced(ServerLevel level, Pending p) {
        // Une mort réelle n'est jamais un remplacement.
        return p.original.m_146911_() != Entity.RemovalReason.KILLED
            && (p.original.m_213877_() || level.m_8791_(p.original.m_20148_()) != p.original);
    }

    /** Adopte un marchand tiers qui rejoint le monde à la place d'un original en attente. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Entities loaded from disk are never new replacements, so chunk loads cannot be adopted
        // by mistake.
        if (PENDING.isEmpty() || event.loadedFromDisk()) return;
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        Entity joined = event.getEntity();
        // Iterates over a copy, since the matching entry is removed inside the loop. The break
        // lets one joined entity adopt at most one original.
        for (Pending p : new ArrayList<>(PENDING)) {
            // Adoption needs all three: the same dimension, a fitting candidate, and the original
            // already gone.
            if (p.dim() == sl.m_46472_() && candidate(joined, p) && replaced(sl, p)) {
                adopt(p, (Mob) joined);
                PENDING.remove(p);
                break;
            }
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (!PENDING.isEmpty() && event.phase == TickEvent.Phase.END) {
            long now = event.getServer().m_129921_();
            // A copy again, so entries can be removed while iterating.
            for (Pending p : new ArrayList<>(PENDING)) {
                ServerLevel sl = event.getServer().m_129880_(p.dim());
                // An entry lives while now <= until. A spawn at tick 1000 gets until 1100 and is
                // dropped at tick 1101 if nothing was adopted.
                if (sl == null || now > p.until()) {
                    // Fenêtre expirée ou dimension absente : on abandonne le suivi.
                    PENDING.remove(p);
                } else if (replaced(sl, p)) {
                    // The box grows by 2, matching the 2-block radius that candidate checks.
                    AABB box = p.original.m_20191_().m_82400_(2.0D);
                    List<Mob> hits = sl.m_6443_(Mob.class, box,
                        c -> candidate(c, p));
                    // With no candidate yet, the entry stays and is checked again next tick until
                    // its window runs out.
                    if (!hits.isEmpty()) {
                        adopt(p, hits.get(0));
                        PENDING.remove(p);
                    }
                }
            }
        }
    }

    /** Reporte l'état de l'original sur le remplaçant et redirige l'UUID suivi vers lui. */
    private static void adopt(Pending p, Mob repl) {
        Mob orig = p.original;
        repl.m_6593_(orig.m_7770_());
        repl.m_20340_(orig.m_20151_());
        repl.m_20331_(orig.m_20147_());
        repl.m_21557_(orig.m_21525_());
        repl.m_21530_();
        repl.m_7678_(orig.m_20185_(), orig.m_20186_(), orig.m_20189_(), orig.m_146908_(), orig.m_146909_());
        repl.m_5616_(orig.m_6080_());
        for (String tag : orig.m_19880_()) {
            repl.m_20049_(tag);
        }
        repl.getPersistentData().m_128391_(orig.getPersistentData().m_6426_());
        // Profession, niveau et expérience.
        if (orig instanceof Villager a
                && repl instanceof Villager b) {
            b.m_34375_(a.m_7141_());
            b.m_35546_(a.m_7809_());
        }
        // Offres recopiées une à une.
        if (orig instanceof AbstractVillager oa
                && repl instanceof AbstractVillager rb) {
            MerchantOffers no = oa.m_6616_();
            MerchantOffers ro = rb.m_6616_();
            // Cleared first, so the replacement ends with exactly the original's offers and none
            // of its own.
            ro.clear();
            for (MerchantOffer o : no) {
                ro.add(new MerchantOffer(o.m_45384_()));
            }
        }
        // Délai de disparition du marchand ambulant.
        if (repl instanceof WanderingTrader wt) {
            // If the original was not a wandering trader, the replacement gets 0.
            wt.m_35891_(orig instanceof WanderingTrader ow
                ? ow.m_35876_() : 0);
        }
        // Keyed by the original UUID, so find and findAnywhere work with the UUID callers already
        // hold.
        ALIAS.put(orig.m_20148_(), repl.m_20148_());
        TorlaVelMod.LOGGER.info("[Villageois] {} a été remplacé par un autre mod ({}) : remplaçant repris (ventes, immobilité, disparition).",
            orig.m_20148_(), BuiltInRegistries.f_256780_.m_7981_(repl.m_6095_()));
    }

}

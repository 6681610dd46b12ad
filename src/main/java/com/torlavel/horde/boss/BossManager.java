/*
 * Spawns wave bosses, scales them, connects them to the skill, affix, loot and mob registries, and
 * tracks each one with a server boss bar in an insertion-ordered map guarded by the class lock.
 * spawnBoss builds the creature from custom data or a plain type, applies stats, registers it and
 * announces it. Every 10 ticks, onTick refreshes each bar's progress and viewers, and finds the
 * creature again by UUID if the held reference was removed. onDeath and onTick end bosses through
 * onBossDeath, which removes the bar, skills and affixes. clearAll ends every boss at once, and
 * onLogin resends bar metadata to joining players.
 */
package com.torlavel.horde.boss;

import com.torlavel.TorlaVelMod;
import com.torlavel.arena.ArenaSession;
import com.torlavel.compat.PehkuiCompat;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.endless.Endless;
import com.torlavel.horde.loot.HordeLootHandler;
import com.torlavel.horde.model.BossWave;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.roulette.SealedKey;
import com.torlavel.horde.skill.SkillManager;
import com.torlavel.horde.spawn.CustomEntityRegistry;
import com.torlavel.horde.spawn.CustomEntitySpawner;
import com.torlavel.horde.spawn.HordeSpawner;
import com.torlavel.horde.spawn.MobRegistry;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RiftRelics;
import com.torlavel.network.BossBarMetaPacket;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Boss des vagues : apparition d'après une {@link BossWave} (créature, statistiques, compétences,
 * affixes, butin), barre de boss suivie, et fin du boss (tué ou retiré).
 */
public final class BossManager {

    /** Vie en plus par joueur au-delà du premier. */
    private static final double HEALTH_PER_PLAYER = 0.5;
    /** Les joueurs à moins de cette distance voient la barre. */
    private static final double BAR_RANGE = 96.0;

    /**
     * One tracked boss: the bar and name are fixed at spawn, while entity is replaced by onTick
     * when the held reference has been removed but the same UUID turns up again.
     */
    private static final class Boss {
        final UUID id;
        final ServerBossEvent bar;
        final String name;
        Entity entity;
        Boss(UUID id, ServerBossEvent bar, String name, Entity entity) {
            this.id = id; this.bar = bar; this.name = name; this.entity = entity;
        }
    }

    /**
     * LinkedHashMap keeps spawn order; every access goes through a synchronized method or a block
     * synchronized on BossManager.class, because the map itself is not thread-safe.
     */
    private static final Map<UUID, Boss> BOSSES = new LinkedHashMap<>();

    /** Instance handler (tick, death, login): register an instance on the Forge bus. */
    public BossManager() {}

    public static synchronized boolean isBoss(UUID id) {
        return id != null && BOSSES.containsKey(id);
    }

    public static synchronized int activeBossCount() {
        return BOSSES.size();
    }

    public static synchronized List<UUID> activeBossIds() {
        // Returns a copy, so callers can iterate while bosses are added or removed; BossRush
        // compares two such snapshots to find a newly spawned boss.
        return new ArrayList<>(BOSSES.keySet());
    }

    /**
     * Fait apparaître le boss près de {@code at} (point du boss de l'arène s'il y en a un, sinon un
     * emplacement libre à {@code radius} blocs). Renvoie true si le boss est dans le monde.
     */
    public static boolean spawnBoss(ServerLevel l, BossWave bw, BlockPos at, int radius, MinecraftServer server) {
        if (l == null || bw == null || at == null) return false;
        MinecraftServer srv = server != null ? server : l.m_7654_();
        String id = bw.entityType == null ? "" : bw.entityType.trim();
        // An id containing a namespace colon always goes to vanilla types. A bare id is first
        // looked up as a custom entity and, if none exists, passed to typeOf as it is. An empty id
        // falls back to the zombie type.
        CustomEntityData ce = id.isEmpty() || id.contains(":") ? null : CustomEntityRegistry.get(id);
        EntityType<?> type = ce != null ? null : HordeSpawner.typeOf(id.isEmpty() ? "minecraft:zombie" : id);
        if (ce == null && type == null) {
            TorlaVelMod.LOGGER.warn("[Boss] Type d'entité inconnu : '{}'", bw.entityType);
            return false;
        }
        // The arena's boss point takes priority, and a free spot near at is searched only when it
        // returns null; type is null on the custom path.
        BlockPos pos = ArenaSession.pickBoss(l, at, radius, type);
        if (pos == null) pos = HordeSpawner.spot(l, at, radius);

        LivingEntity le;
        if (ce != null) {
            // On the custom path spawning is delegated, and stats are applied to the returned
            // creature afterwards; a null result returns false with nothing tracked.
            le = CustomEntitySpawner.spawnBoss(l, ce, pos, 0, bw);
            if (le == null) return false;
            if (ce.skills != null && !ce.skills.isEmpty()) SkillManager.register(le.m_20148_(), ce);
            applyStats(le, bw, players(l));
        } else {
            Entity e = type.m_20615_(l);
            if (!(e instanceof LivingEntity created)) {
                if (e != null) e.m_146870_();
                return false;
            }
            le = created;
            // The creature is centred on the block with a random yaw. The mob initialisation call
            // runs before applyStats, so the wave's stats override whatever it set, and the
            // equipment override is applied after both.
            le.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, (float) (l.f_46441_.m_188500_() * 360.0), 0f);
            if (le instanceof Mob m) m.m_6518_(l, l.m_6436_(pos), MobSpawnType.EVENT, null, null);
            applyStats(le, bw, players(l));
            if (le instanceof Mob m && bw.equipment != null) CustomEntitySpawner.applyEquipmentOverride(m, bw.equipment);
            le.getPersistentData().m_128379_("ws_horde_unit", true);
            // If the world refuses the creature, false is returned before any registration or bar
            // is created.
            if (!l.m_7967_(le)) return false;
        }
        if (bw.scale > 0 && bw.scale != 1.0) PehkuiCompat.setScale(le, bw.scale);
        // Every boss, custom or not, gets this persistent flag; scale is applied only for a
        // positive value other than 1.
        le.getPersistentData().m_128379_("ws_horde_boss", true);
        if (le instanceof Mob m) m.m_21530_();
        Endless.applyToBoss(le);

        // A minimal template carrying only the type id and custom name is registered with
        // MobRegistry.
        HordeEntity tpl = new HordeEntity();
        tpl.entityType = id;
        tpl.customName = bw.customName;
        MobRegistry.register(le, tpl);
        if (bw.skills != null && !bw.skills.isEmpty())
            SkillManager.registerUnitSkills(le.m_20148_(), le.m_7755_().getString(), bw.skills, null);
        // byId drops unknown affix names silently; a list that is entirely unknown still reaches
        // registerAffixes, which returns on an empty list.
        if (bw.affixes != null && !bw.affixes.isEmpty()) {
            List<BossDirector.Affix> af = new ArrayList<>();
            for (String s : bw.affixes) {
                BossDirector.Affix a = BossDirector.Affix.byId(s);
                if (a != null) af.add(a);
            }
            BossDirector.registerAffixes(le, af);
        }
        if (bw.lootTable != null && !bw.lootTable.isEmpty()) HordeLootHandler.registerBossLoot(le, bw.lootTable);

        Component name = le.m_5446_();
        // The bar title is the display name read after applyStats set any custom name, and the bar
        // starts full.
        ServerBossEvent bar = new ServerBossEvent(name, color(bw.barColor), BossEvent.BossBarOverlay.NOTCHED_10);
        bar.m_142711_(1.0f);
        // Only the map write is locked; the bar viewers and packets are handled outside the lock.
        synchronized (BossManager.class) {
            BOSSES.put(le.m_20148_(), new Boss(le.m_20148_(), bar, name.getString(), le));
        }
        // The first viewers are players in this level within 96 blocks, compared on squared
        // distance (9216).
        for (ServerPlayer p : l.m_6907_()) if (p.m_20280_(le) <= BAR_RANGE * BAR_RANGE) bar.m_6543_(p);
        BossBarMetaPacket.announce(srv, bar.m_18860_(), le, BossDirector.affixLine(le.m_20148_()),
                BossBarMetaPacket.mode(bw.barMode));

        // Targets the nearest living player who is neither a spectator nor in creative; with none
        // found, the mob keeps its own target.
        if (le instanceof Mob m) {
            ServerPlayer near = null;
            double bd = Double.MAX_VALUE;
            for (ServerPlayer p : l.m_6907_()) {
                if (!p.m_6084_() || p.m_5833_() || p.m_7500_()) continue;
                double d = p.m_20280_(m);
                if (d < bd) { bd = d; near = p; }
            }
            if (near != null) m.m_6710_(near);
        }
        l.m_8767_(ParticleTypes.f_123760_, le.m_20185_(), le.m_20186_() + 1, le.m_20189_(), 60, 0.8, 1.2, 0.8, 0.2);
        l.m_5594_(null, le.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 2.0f, 0.7f);
        EventFeedPacket.toAll(srv, WSLang.c("boss.spawned", name.getString()),
                "minecraft:wither_skeleton_skull", 0xFFB040FF, true);
        TorlaVelMod.LOGGER.info("[Boss] {} apparu en {}.", name.getString(), le.m_20183_().m_123344_());
        return true;
    }

    /**
     * Counts the non-spectator players in the level, with a floor of 1, so an empty level still
     * scales as one player.
     */
    private static int players(ServerLevel l) {
        int n = 0;
        for (ServerPlayer p : l.m_6907_()) if (!p.m_5833_()) n++;
        return Math.max(1, n);
    }

    /** Statistiques de la fiche, puis multiplicateurs de difficulté et du nombre de joueurs. */
    private static void applyStats(LivingEntity le, BossWave bw, int players) {
        // Health is the wave value, or the current max when unset, times 1 plus 0.5 per extra
        // player, times the difficulty multiplier: 200 with 3 players and a multiplier of 1.2
        // gives 200*2.0*1.2 = 480.
        double hp = (bw.maxHealth > 0 ? bw.maxHealth : le.m_21233_())
                * (1.0 + HEALTH_PER_PLAYER * Math.max(0, players - 1)) * HordeDifficulty.bossHealthMult();
        set(le, Attributes.f_22276_, hp);
        AttributeInstance dmg = le.m_21051_(Attributes.f_22281_);
        // Damage is the wave value, or the current base when unset, times the difficulty damage
        // multiplier; a creature without this attribute is left alone.
        if (dmg != null) dmg.m_22100_((bw.attackDamage > 0 ? bw.attackDamage : dmg.m_22115_()) * HordeDifficulty.bossDamageMult());
        // Speed and knockback resistance change only when the wave gives a positive value.
        if (bw.movementSpeed > 0) set(le, Attributes.f_22279_, bw.movementSpeed);
        if (bw.knockbackResistance > 0) set(le, Attributes.f_22278_, bw.knockbackResistance);
        // Refills health to the new max, so the boss does not start below full after its max was
        // raised.
        le.m_21153_(le.m_21233_());
        if (bw.customName != null && !bw.customName.isBlank()) {
            // customName is treated as a translation key and resolved before use, and the name is
            // made always visible.
            le.m_6593_(Component.m_237113_(WSLang.t(bw.customName)));
            le.m_20340_(true);
        }
    }

    /**
     * Silently skips attributes the creature does not have.
     */
    private static void set(LivingEntity le, net.minecraft.world.entity.ai.attributes.Attribute a, double v) {
        AttributeInstance i = le.m_21051_(a);
        if (i != null) i.m_22100_(v);
    }

    private static BossEvent.BossBarColor color(String s) {
        if (s != null && !s.isBlank()) {
            try {
                // Enum names match without regard to case, so "purple" gives PURPLE; null, blank
                // or unknown names fall through to RED.
                return BossEvent.BossBarColor.valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // couleur inconnue : rouge
            }
        }
        return BossEvent.BossBarColor.RED;
    }

    /** Le boss n'est plus là (tué ou retiré) : barre retirée, boss oublié. */
    public static void onBossDeath(UUID id) {
        // The map removal decides, so a second call for the same id, from onDeath and onTick for
        // example, returns without effect; the cleanup runs after the lock is released.
        Boss b;
        synchronized (BossManager.class) {
            b = id == null ? null : BOSSES.remove(id);
        }
        if (b == null) return;
        b.bar.m_7706_();
        BossBarMetaPacket.forget(b.bar.m_18860_());
        SkillManager.unregister(id);
        BossDirector.forget(id);
    }

    /** Retire tous les boss (fin de horde) : entités comprises si {@code discard}. */
    public static void clearAll(boolean discard) {
        // Iterates a snapshot because onBossDeath removes from the map; with discard false, the
        // creatures stay in the world but lose their bar, skills and affixes.
        for (UUID id : activeBossIds()) {
            Boss b;
            synchronized (BossManager.class) { b = BOSSES.get(id); }
            if (discard && b != null && b.entity != null && !b.entity.m_213877_()) b.entity.m_146870_();
            onBossDeath(id);
        }
    }

    /**
     * LOW priority lets handlers at normal priority, such as the death handler of BossDirector,
     * run first on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onDeath(LivingDeathEvent e) {
        LivingEntity le = e.getEntity();
        if (le.m_9236_().f_46443_ || !isBoss(le.m_20148_())) return;
        MinecraftServer srv = le.m_20194_();
        // SealedKey is notified even without a server reference; only the relic reward and the
        // feed message need one.
        SealedKey.onBossKilled(le);
        if (srv != null) {
            RiftRelics.onBossDefeated(srv, le.m_20148_());
            EventFeedPacket.toAll(srv, WSLang.c("boss.killed", le.m_5446_().getString()),
                    "minecraft:nether_star", 0xFFFFD24A, true);
        }
        onBossDeath(le.m_20148_());
    }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        // Runs at the end of every 10th server tick.
        if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 10 != 0) return;
        List<Boss> all;
        // The snapshot is taken under the lock, so the loop can call onBossDeath without changing
        // the collection it iterates.
        synchronized (BossManager.class) {
            if (BOSSES.isEmpty()) return;
            all = new ArrayList<>(BOSSES.values());
        }
        for (Boss b : all) {
            Entity ent = b.entity;
            // L'entité a pu être remplacée (rechargement) : on la retrouve par UUID.
            if (ent == null || ent.m_213877_()) {
                ent = null;
                for (ServerLevel l : e.getServer().m_129785_()) {
                    Entity f = l.m_8791_(b.id);
                    if (f != null) { ent = f; break; }
                }
                // When the entity is still missing, the boss is ended only if the old reference
                // was removed for a reason other than unloading to a chunk; an unloaded boss stays
                // tracked so it can be found again once its chunk reloads.
                if (ent == null) {
                    if (b.entity != null && b.entity.m_213877_()
                            && b.entity.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) onBossDeath(b.id);
                    continue;
                }
                b.entity = ent;
            }
            // A creature that is found but is not living, or is no longer alive, ends the boss.
            if (!(ent instanceof LivingEntity le) || !le.m_6084_()) { onBossDeath(b.id); continue; }
            // Progress is health over max health clamped to 0..1, so 150 of 200 shows 0.75.
            b.bar.m_142711_(Math.max(0f, Math.min(1f, le.m_21223_() / le.m_21233_())));
            // Every online player is checked again: added when in the same level within 96 blocks,
            // removed otherwise, so the bar follows players moving in and out of range and between
            // levels.
            for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
                if (p.m_9236_() == le.m_9236_() && p.m_20280_(le) <= BAR_RANGE * BAR_RANGE) b.bar.m_6543_(p);
                else b.bar.m_6539_(p);
            }
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // The joining player gets BossBarMetaPacket's stored metadata resent.
        if (e.getEntity() instanceof ServerPlayer p) BossBarMetaPacket.sendAll(p);
    }
}

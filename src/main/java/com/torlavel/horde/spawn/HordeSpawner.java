package com.torlavel.horde.spawn;

import com.torlavel.TorlaVelMod;
import com.torlavel.arena.ArenaSession;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.endless.Endless;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Fait apparaître les unités de la horde d'après leur fiche ({@link HordeEntity}) : type (vanilla,
 * d'un mod, ou créature personnalisée), statistiques, nom, équipement ; chaque unité est marquée
 * {@code ws_horde_unit}, gardée (pas de disparition naturelle) et suivie dans {@link MobRegistry}.
 */
public final class HordeSpawner {

    private HordeSpawner() {}

    private static final Random RNG = new Random();
    /** Points de vie en plus par joueur au-delà du premier. */
    private static final double HEALTH_PER_PLAYER = 0.25;

    /** {@code count} unités de la fiche, réparties sur un cercle de {@code radius} blocs autour de {@code center}. */
    public static List<Entity> spawnMobs(ServerLevel l, HordeEntity t, BlockPos center, int radius, int count, int players) {
        List<Entity> out = new ArrayList<>();
        if (l == null || t == null || center == null || count <= 0) return out;
        CustomEntityData ce = custom(t);
        if (ce != null) {
            out.addAll(CustomEntitySpawner.spawnMobs(l, ce, center, radius, count, t));
            return out;
        }
        EntityType<?> type = typeOf(t.entityType);
        if (type == null) {
            TorlaVelMod.LOGGER.warn("[Horde] Type d'entité inconnu : '{}'", t.entityType);
            return out;
        }
        for (int i = 0; i < count; i++) {
            BlockPos at = ArenaSession.pick(l, center, radius, type);
            if (at == null) at = spot(l, center, radius);
            Entity e = create(l, t, type, at, players, true);
            if (e != null) out.add(e);
        }
        return out;
    }

    /**
     * Une créature de la fiche exactement à {@code at}, hors des vagues : ni marquée ni suivie
     * (l'appelant la marque à sa façon).
     */
    public static Entity spawnOne(ServerLevel l, HordeEntity t, BlockPos at, int players) {
        if (l == null || t == null || at == null) return null;
        CustomEntityData ce = custom(t);
        if (ce != null) {
            List<LivingEntity> one = CustomEntitySpawner.spawnMobs(l, ce, at, 0, 1, null);
            return one.isEmpty() ? null : one.get(0);
        }
        EntityType<?> type = typeOf(t.entityType);
        return type == null ? null : create(l, t, type, at, players, false);
    }

    /**
     * Une invocation faite d'après la fiche, posée sur un emplacement libre près de {@code pos} :
     * marquée {@code ws_summon}, elle ne compte comme unité de la horde que si une horde tourne.
     */
    public static Entity spawnSummonFromTemplate(ServerLevel l, HordeEntity t, BlockPos pos, int players) {
        if (l == null || t == null || pos == null) return null;
        boolean unit = com.torlavel.horde.HordeManager.get().isRunning();
        CustomEntityData ce = custom(t);
        Entity e;
        if (ce != null) {
            List<LivingEntity> one = CustomEntitySpawner.spawnMobs(l, ce, spot(l, pos, 2), 0, 1, unit ? t : null);
            e = one.isEmpty() ? null : one.get(0);
        } else {
            EntityType<?> type = typeOf(t.entityType);
            e = type == null ? null : create(l, t, type, spot(l, pos, 2), players, unit);
        }
        if (e != null) e.getPersistentData().m_128379_("ws_summon", true);
        return e;
    }

    /* ───────────── création ───────────── */

    private static CustomEntityData custom(HordeEntity t) {
        String id = t.entityType == null ? "" : t.entityType.trim();
        return id.isEmpty() || id.contains(":") ? null : CustomEntityRegistry.get(id);
    }

    /** Type d'entité d'un identifiant (sans espace de noms : minecraft), ou null. */
    public static EntityType<?> typeOf(String id) {
        if (id == null || id.isBlank()) return null;
        String s = id.trim();
        ResourceLocation key = ResourceLocation.m_135820_(s.contains(":") ? s : "minecraft:" + s);
        if (key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)) return null;
        return ForgeRegistries.ENTITY_TYPES.getValue(key);
    }

    private static Entity create(ServerLevel l, HordeEntity t, EntityType<?> type, BlockPos at, int players, boolean unit) {
        Entity e = type.m_20615_(l);
        if (e == null) return null;
        e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, RNG.nextFloat() * 360f, 0f);
        if (e instanceof Mob m) m.m_6518_(l, l.m_6436_(at), MobSpawnType.EVENT, null, null);
        if (e instanceof LivingEntity le) applyTemplate(le, t, players);
        if (unit) e.getPersistentData().m_128379_("ws_horde_unit", true);
        if (!l.m_7967_(e)) return null;
        if (e instanceof LivingEntity le) {
            HordeDifficulty.applyToUnit(le);
            Endless.applyToUnit(le);
        }
        if (unit) MobRegistry.register(e, t);
        if (e instanceof Mob m) aim(l, m);
        l.m_8767_(ParticleTypes.f_123759_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 6, 0.3, 0.3, 0.3, 0.02);
        return e;
    }

    /** Statistiques, nom et équipement de la fiche ; la vie grandit avec le nombre de joueurs. */
    static void applyTemplate(LivingEntity le, HordeEntity t, int players) {
        double hpFactor = 1.0 + HEALTH_PER_PLAYER * Math.max(0, players - 1);
        if (t.maxHealth > 0) set(le, Attributes.f_22276_, t.maxHealth * hpFactor);
        else if (hpFactor != 1.0) set(le, Attributes.f_22276_, le.m_21233_() * hpFactor);
        if (t.attackDamage > 0) set(le, Attributes.f_22281_, t.attackDamage);
        if (t.movementSpeed > 0) set(le, Attributes.f_22279_, t.movementSpeed);
        if (t.followRange > 0) set(le, Attributes.f_22277_, t.followRange);
        if (t.knockbackResistance > 0) set(le, Attributes.f_22278_, t.knockbackResistance);
        le.m_21153_(le.m_21233_());
        if (t.customName != null && !t.customName.isBlank()) {
            le.m_6593_(Component.m_237113_(WSLang.t(t.customName)));
        }
        if (le instanceof Mob m) {
            m.m_21530_();
            if (t.equipment != null) CustomEntitySpawner.applyEquipmentOverride(m, t.equipment);
            if (t.noWeaponDrop) {
                m.m_21409_(EquipmentSlot.MAINHAND, 0f);
                m.m_21409_(EquipmentSlot.OFFHAND, 0f);
            }
            if (t.noArmorDrop) {
                for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                        EquipmentSlot.LEGS, EquipmentSlot.FEET}) m.m_21409_(s, 0f);
            }
        }
    }

    static void set(LivingEntity e, Attribute a, double v) {
        AttributeInstance i = e.m_21051_(a);
        if (i != null) i.m_22100_(v);
    }

    /** La nouvelle unité vise le joueur le plus proche (hors créatif et spectateur). */
    static void aim(ServerLevel l, Mob m) {
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : l.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || p.m_7500_()) continue;
            double d = p.m_20280_(m);
            if (d < bd) { bd = d; best = p; }
        }
        if (best != null) m.m_6710_(best);
    }

    /* ───────────── emplacements ───────────── */

    /**
     * Un emplacement libre (deux blocs d'air sur un sol solide) au hasard dans le cercle ; à défaut,
     * le bloc au-dessus du centre.
     */
    public static BlockPos spot(ServerLevel l, BlockPos center, int radius) {
        int r = Math.max(0, radius);
        for (int attempt = 0; attempt < 10; attempt++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            // Sur l'anneau extérieur en priorité : les unités n'apparaissent pas sur les joueurs.
            double d = r <= 2 ? RNG.nextDouble() * r : r * (0.5 + RNG.nextDouble() * 0.5);
            int x = center.m_123341_() + (int) Math.round(Math.cos(a) * d);
            int z = center.m_123343_() + (int) Math.round(Math.sin(a) * d);
            BlockPos p = standable(l, x, center.m_123342_(), z);
            if (p != null) return p;
        }
        return center.m_7494_();
    }

    /** Cherche, de 6 blocs au-dessus à 8 en dessous de {@code y}, deux blocs d'air posés sur un bloc solide. */
    static BlockPos standable(ServerLevel l, int x, int y, int z) {
        for (int dy = 6; dy >= -8; dy--) {
            BlockPos q = new BlockPos(x, y + dy, z);
            if (l.m_8055_(q).m_60795_() && l.m_8055_(q.m_7494_()).m_60795_()
                    && !l.m_8055_(q.m_7495_()).m_60812_(l, q.m_7495_()).m_83281_()) return q;
        }
        return null;
    }
}

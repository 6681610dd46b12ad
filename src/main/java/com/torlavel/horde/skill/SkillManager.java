/*
 * Keeps an in-memory table from entity UUID to a Unit holding its skills, a ready tick per skill
 * and a shared next-cast tick. register and registerUnitSkills fill the table, and unregister or
 * clear empty it. An instance must be on the event bus for onTick to run. Every tenth server tick
 * it copies the table under the class lock, finds each entity across all levels, drops units that
 * are missing too long or fail the m_6084_ check, then picks a target and calls cast. cast draws
 * one ready skill at random, starts its cooldown and GLOBAL_COOLDOWN, then runs it, logging any
 * exception instead of passing it on.
 */
package com.torlavel.horde.skill;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.config.model.CustomSkillData;
import com.torlavel.horde.spawn.CustomSkillRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Compétences des créatures (boss, élites, unités personnalisées) : chaque créature suivie lance,
 * quand elle a une cible à portée, une de ses compétences prêtes, puis attend sa recharge.
 * Mémoire seulement.
 */
public final class SkillManager {

    /**
     * Shared Gson that resolve uses to turn a skill record into a JSON tree and back.
     */
    private static final Gson GSON = new Gson();
    /** Pause minimale entre deux compétences d'une même créature. */
    private static final int GLOBAL_COOLDOWN = 40;
    /** Une créature introuvable aussi longtemps (chunk déchargé) est oubliée. */
    private static final long LOST_AFTER = 1200L;

    private static final class Unit {
        String name;
        final List<BossSkill> skills = new ArrayList<>();
        /**
         * Tick at which each skill may fire again; a skill with no entry counts as ready from tick
         * 0.
         */
        final Map<BossSkill, Long> readyAt = new HashMap<>();
        /**
         * Earliest tick for the unit's next cast of any skill; a cast at tick 1000 blocks the unit
         * until tick 1040.
         */
        long nextCast;
        /**
         * -1 until the first miss; afterwards the last tick the entity was found, or the tick of
         * its first miss. Seen at 5000 and then gone, the unit is dropped on the first pass where
         * now - 5000 exceeds 1200, which is tick 6210.
         */
        long lastSeen = -1;
    }

    /**
     * Insertion order makes snapshot list units in registration order; the synchronized statics
     * and onTick's block all lock on the class.
     */
    private static final Map<UUID, Unit> UNITS = new LinkedHashMap<>();

    /** Instance handler (onTick): register an instance on the Forge bus. */
    public SkillManager() {}

    /** Compétences d'une créature personnalisée (sa liste {@code skills}). */
    public static void register(UUID id, CustomEntityData ce) {
        // Custom creatures bring no overrides; their name is passed only for the debug log.
        if (id == null || ce == null || ce.skills == null) return;
        registerUnitSkills(id, ce.name, ce.skills, null);
    }

    /**
     * Ajoute les compétences nommées à la créature (sans doublon). {@code overrides} : réglages
     * propres par nom de compétence, fusionnés champ par champ sur la fiche (peut être null).
     */
    public static synchronized void registerUnitSkills(UUID id, String name, List<String> skills,
                                                       Map<String, JsonObject> overrides) {
        if (id == null || skills == null || skills.isEmpty()) return;
        // A second call for the same UUID adds to the existing unit instead of replacing it.
        Unit u = UNITS.computeIfAbsent(id, k -> new Unit());
        if (name != null) u.name = name;
        for (String s : skills) {
            if (s == null || s.isBlank()) continue;
            boolean dup = false;
            // Duplicates are matched case-insensitively against getName() of the skills already
            // held.
            for (BossSkill have : u.skills) if (have.getName().equalsIgnoreCase(s.trim())) { dup = true; break; }
            if (dup) continue;
            // The trimmed name serves both for the registry lookup and as the overrides key, so
            // override keys must match that spelling exactly, case included.
            CustomSkillData d = resolve(s.trim(), overrides);
            BossSkill sk = d == null ? null : SkillFactory.create(d);
            // Unknown names and records SkillFactory cannot build are skipped, so one bad entry
            // does not cancel the rest.
            if (sk == null) {
                TorlaVelMod.LOGGER.debug("[Compétences] '{}' inconnue pour {}", s, name);
                continue;
            }
            u.skills.add(sk);
        }
        // A unit left with no skills, including a new one whose names all failed, is removed so
        // onTick never visits an empty entry.
        if (u.skills.isEmpty()) UNITS.remove(id);
    }

    private static CustomSkillData resolve(String name, Map<String, JsonObject> overrides) {
        CustomSkillData base = CustomSkillRegistry.getSkill(name);
        JsonObject ov = overrides == null ? null : overrides.get(name);
        // Without overrides the registry record itself is returned.
        if (base == null || ov == null || ov.size() == 0) return base;
        try {
            JsonObject merged = GSON.toJsonTree(base).getAsJsonObject();
            // Each override key replaces the whole base value, so a nested object in the override
            // is not merged into the base one.
            for (Map.Entry<String, JsonElement> en : ov.entrySet()) merged.add(en.getKey(), en.getValue());
            return GSON.fromJson(merged, CustomSkillData.class);
        } catch (Exception ex) {
            TorlaVelMod.LOGGER.warn("[Compétences] Réglages propres invalides pour '{}' : {}", name, ex.getMessage());
            // A failed merge or parse falls back to the unmodified base record.
            return base;
        }
    }

    /** Copie : créature → noms de ses compétences. */
    public static synchronized Map<UUID, List<String>> snapshot() {
        // Fresh lists let callers keep the result after the lock is released.
        Map<UUID, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<UUID, Unit> en : UNITS.entrySet()) {
            List<String> names = new ArrayList<>();
            for (BossSkill s : en.getValue().skills) names.add(s.getName());
            out.put(en.getKey(), names);
        }
        return out;
    }

    public static synchronized void unregister(UUID id) {
        if (id != null) UNITS.remove(id);
    }

    public static synchronized void clear() {
        UNITS.clear();
    }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        // Only the END phase is handled, so the loop runs at most once per server tick.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer srv = e.getServer();
        long now = srv.m_129921_();
        // Work runs only on ticks divisible by 10, so cooldowns and LOST_AFTER are checked in
        // 10-tick steps.
        if (now % 10 != 0) return;
        List<Map.Entry<UUID, Unit>> units;
        synchronized (SkillManager.class) {
            if (UNITS.isEmpty()) return;
            // Iterating a copy lets unregister remove entries during the loop.
            units = new ArrayList<>(UNITS.entrySet());
        }
        for (Map.Entry<UUID, Unit> en : units) {
            Unit u = en.getValue();
            Entity ent = find(srv, en.getKey());
            if (ent == null) {
                if (u.lastSeen < 0) u.lastSeen = now;
                else if (now - u.lastSeen > LOST_AFTER) unregister(en.getKey());
                continue;
            }
            u.lastSeen = now;
            // A found entity that fails the m_6084_ check is dropped at once, without waiting for
            // LOST_AFTER.
            if (!ent.m_6084_()) { unregister(en.getKey()); continue; }
            // Entities that are not a Mob stay tracked but never cast, and a unit still in its
            // global cooldown skips the target search.
            if (!(ent instanceof Mob m) || !(m.m_9236_() instanceof ServerLevel l) || now < u.nextCast) continue;
            LivingEntity target = target(m, l);
            // With no target, no skill is tried and no cooldown is spent.
            if (target == null) continue;
            cast(u, m, target, l, now);
        }
    }

    private static void cast(Unit u, Mob m, LivingEntity target, ServerLevel l, long now) {
        List<BossSkill> ready = new ArrayList<>();
        for (BossSkill s : u.skills)
            if (now >= u.readyAt.getOrDefault(s, 0L) && s.canUse(m, target)) ready.add(s);
        // With nothing ready, both cooldowns stay as they were, so the unit tries again on the
        // next 10-tick pass.
        if (ready.isEmpty()) return;
        // Uniform draw with the level's random source; with three ready skills each has a
        // one-in-three chance.
        BossSkill s = ready.get(l.f_46441_.m_188503_(ready.size()));
        // Both cooldowns are set before execute, so a skill that throws still waits out its
        // cooldown.
        u.readyAt.put(s, now + s.getCooldownTicks());
        u.nextCast = now + GLOBAL_COOLDOWN;
        try {
            s.execute(m, target, l);
        } catch (Exception ex) {
            TorlaVelMod.LOGGER.warn("[Compétences] '{}' de {} : {}", s.getName(), u.name, ex.toString());
        }
    }

    /** La cible de la créature, sinon le joueur le plus proche à 16 blocs (qui devient sa cible). */
    private static LivingEntity target(Mob m, ServerLevel l) {
        // The current target is kept if it passes m_6084_, is in this level and is not a
        // ServerPlayer passing m_5833_ or m_7500_; otherwise the nearest eligible player is
        // searched.
        LivingEntity t = m.m_5448_();
        if (t != null && t.m_6084_() && t.m_9236_() == l
                && !(t instanceof ServerPlayer sp && (sp.m_5833_() || sp.m_7500_()))) return t;
        ServerPlayer best = null;
        // The bound is 16*16 = 256 in the units m_20280_ returns, and the test is strict, so 225
        // qualifies while 256 does not.
        double bd = 16 * 16;
        for (ServerPlayer p : l.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_() || p.m_7500_()) continue;
            double d = p.m_20280_(m);
            if (d < bd) { bd = d; best = p; }
        }
        // The chosen player is handed to m_6710_, so later passes can keep it through the first
        // check.
        if (best != null) m.m_6710_(best);
        return best;
    }

    private static Entity find(MinecraftServer srv, UUID id) {
        // Levels are searched in turn and the first match wins; null means no level returned the
        // UUID.
        for (ServerLevel l : srv.m_129785_()) {
            Entity e = l.m_8791_(id);
            if (e != null) return e;
        }
        return null;
    }
}

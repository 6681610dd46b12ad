package com.torlavel.horde.difficulty;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Difficulté de la partie en cours : choisie au lancement ({@link #setPending}), validée par
 * {@link #begin}, lue par les spawns, les boss et les récompenses. Sans difficulté active,
 * tous les multiplicateurs valent 1.
 */
public final class HordeDifficulty {
    private HordeDifficulty() {}

    /** Marqueur posé sur une unité déjà durcie. */
    private static final String TAG = "ws_difficulty";

    private static Difficulty pending;
    private static Difficulty active;

    /** Difficulté choisie pour la prochaine partie (null = aucune). */
    public static void setPending(Difficulty d) { pending = d; }

    /** La partie démarre : la difficulté choisie devient active et est annoncée. */
    public static void begin(MinecraftServer server) {
        active = pending;
        pending = null;
        if (server == null || active == null || active == Difficulty.NORMAL) return;
        Component msg = Component.m_237113_(WSLang.t("difficulty.begin", WSLang.t("difficulty." + active.id)));
        for (ServerPlayer p : server.m_6846_().m_11314_()) EventFeedPacket.say(p, msg);
    }

    /** Réapplique une difficulté sans annonce (reprise d'une partie). */
    public static void restore(Difficulty d) { active = d; }

    /** Fin de partie : plus de difficulté active ni choisie. */
    public static void clear() {
        active = null;
        pending = null;
    }

    public static Difficulty active() { return active; }

    private static Difficulty eff() { return active == null ? Difficulty.NORMAL : active; }

    public static double countMultiplier() { return eff().count; }

    public static double rewardMultiplier() { return eff().reward; }

    public static double bossHealthMult() { return eff().bossHealth; }

    public static double bossDamageMult() { return eff().bossDamage; }

    /** Durcit une unité (PV et dégâts) selon la difficulté active, une seule fois par unité. */
    public static void applyToUnit(Entity e) {
        if (!(e instanceof LivingEntity le)) return;
        Difficulty d = eff();
        if (d.unitHealth == 1.0 && d.unitDamage == 1.0) return;
        CompoundTag tag = le.getPersistentData();
        if (tag.m_128471_(TAG)) return; // déjà durcie
        tag.m_128379_(TAG, true);
        scale(le, Attributes.f_22276_, d.unitHealth);
        scale(le, Attributes.f_22281_, d.unitDamage);
        // Unit health follows the new maximum.
        le.m_21153_(le.m_21233_());
    }

    private static void scale(LivingEntity le, Attribute a, double factor) {
        AttributeInstance i = le.m_21051_(a);
        if (i != null && factor != 1.0) i.m_22100_(Math.max(0.5, i.m_22115_() * factor));
    }
}

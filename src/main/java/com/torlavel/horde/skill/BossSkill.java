package com.torlavel.horde.skill;

import com.torlavel.config.model.CustomSkillData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Une compétence lancée par une créature de la horde (boss, élite, unité) sur sa cible. Les réglages
 * viennent de la fiche {@link CustomSkillData} ; un réglage nul ou négatif prend la valeur par défaut
 * de la compétence.
 */
public abstract class BossSkill {

    protected final CustomSkillData data;

    protected BossSkill(CustomSkillData data) {
        this.data = data != null ? data : new CustomSkillData();
    }

    /** Nom de la compétence (clé de langue ou texte affiché). */
    public String getName() {
        return data.skillName != null && !data.skillName.isBlank() ? data.skillName : getType();
    }

    public String getType() {
        return data.skillType == null ? "" : data.skillType;
    }

    /** Recharge en ticks (cooldown en secondes, 10 s par défaut). */
    public int getCooldownTicks() {
        return (data.cooldown > 0 ? data.cooldown : defaultCooldown()) * 20;
    }

    protected int defaultCooldown() { return 10; }

    /** Portée de lancement en blocs. */
    public double getRange() {
        return data.range > 0 ? data.range : defaultRange();
    }

    protected double defaultRange() { return 16.0; }

    protected float damage(float dflt) { return data.damage > 0 ? (float) data.damage : dflt; }

    protected double radius(double dflt) { return data.radius > 0 ? data.radius : dflt; }

    /** Durée en ticks (duration en secondes). */
    protected int durationTicks(int dfltSeconds) { return (data.duration > 0 ? data.duration : dfltSeconds) * 20; }

    protected int count(int dflt) { return data.count > 0 ? data.count : dflt; }

    /** La compétence peut-elle partir maintenant (cible vivante, à portée) ? */
    public boolean canUse(Mob caster, LivingEntity target) {
        if (caster == null || target == null || !caster.m_6084_() || !target.m_6084_()) return false;
        if (caster.m_9236_() != target.m_9236_()) return false;
        double r = getRange();
        return caster.m_20280_(target) <= r * r;
    }

    /** Lance la compétence. */
    public abstract void execute(Mob caster, LivingEntity target, ServerLevel level);
}

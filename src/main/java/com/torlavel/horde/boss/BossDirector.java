/*
 * Keeps a per-creature set of combat affixes in a concurrent map keyed by the creature's UUID, and
 * applies them through three Forge handlers on an instance registered on the bus. registerAffixes
 * fills the map and applies the one-time speed boost. onHurt changes damage both when an affixed
 * creature is hit and when it hits. onLivingTick heals regenerating creatures, and onDeath sets
 * off the volatile blast and then drops the entry. affixesOf and affixLine read the map for
 * display, while forget and clear remove entries, so a creature keeps its affixes only until one
 * of those runs.
 */
package com.torlavel.horde.boss;

import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Affixes des boss : traits de combat ajoutés à une créature (reflet des projectiles, armure,
 * feu, clignement, explosion à la mort, gel, vol de vie, régénération, rage, vitesse).
 */
public final class BossDirector {

    /**
     * Each constant carries a lowercase id, used both for lookup in byId and as the suffix of the
     * translation key in label.
     */
    public enum Affix {
        REFLECTOR("reflector"),
        ARMORED("armored"),
        INFERNAL("infernal"),
        BLINKING("blinking"),
        VOLATILE("volatile"),
        GLACIAL("glacial"),
        VAMPIRIC("vampiric"),
        REGENERATING("regenerating"),
        BERSERKER("berserker"),
        SWIFT("swift");

        public final String id;

        Affix(String id) { this.id = id; }

        /** Nom affiché de l'affixe. */
        public String label() { return WSLang.t("boss.affix." + id); }

        /** L'affixe d'un identifiant ou d'un nom (sans casse), ou null. */
        public static Affix byId(String s) {
            if (s == null) return null;
            // Matching ignores case and surrounding whitespace, so " Swift " becomes "swift" and
            // returns SWIFT; an unknown id gives null, which the callers filter out.
            String k = s.trim().toLowerCase(Locale.ROOT);
            for (Affix a : values()) if (a.id.equals(k)) return a;
            return null;
        }
    }

    /**
     * Values are EnumSets created on first registration; a creature absent from the map has no
     * affixes, and has() answers false for it.
     */
    private static final Map<UUID, Set<Affix>> AFFIXES = new ConcurrentHashMap<>();

    /** Instance handler (hurt, tick, death): register an instance on the Forge bus. */
    public BossDirector() {}

    /** Donne les affixes à la créature (ajoutés à ceux qu'elle a déjà). */
    public static void registerAffixes(LivingEntity le, List<Affix> affixes) {
        if (le == null || affixes == null || affixes.isEmpty()) return;
        // computeIfAbsent keeps any affixes already registered, so repeated calls merge with the
        // existing set instead of replacing it.
        Set<Affix> set = AFFIXES.computeIfAbsent(le.m_20148_(), k -> EnumSet.noneOf(Affix.class));
        for (Affix a : affixes) {
            // set.add returns false for an affix already present, so a duplicate is skipped
            // entirely; this is what keeps SWIFT from multiplying speed again on a second
            // registration.
            if (a == null || !set.add(a)) continue;
            // Vitesse : une fois, à l'ajout de l'affixe.
            if (a == Affix.SWIFT) {
                AttributeInstance sp = le.m_21051_(Attributes.f_22279_);
                // Multiplies the current base speed by 1.3, so 0.23 becomes 0.299; removing the
                // entry with forget or clear does not undo it.
                if (sp != null) sp.m_22100_(sp.m_22115_() * 1.3);
            }
        }
    }

    /** Les affixes de la créature (copie, vide si aucun). */
    public static List<Affix> affixesOf(UUID id) {
        Set<Affix> s = id == null ? null : AFFIXES.get(id);
        // Returns a new list, so callers may change it without touching the stored set; entries
        // come in enum declaration order, as EnumSet iterates.
        return s == null ? List.of() : new ArrayList<>(s);
    }

    /** Ligne d'affixes affichée sous la barre de boss (vide si aucun). */
    public static String affixLine(UUID id) {
        List<Affix> l = affixesOf(id);
        if (l.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // The separator goes only between labels: with REFLECTOR and SWIFT the line reads the
        // reflector label, " · ", then the swift label.
        for (Affix a : l) sb.append(sb.length() > 0 ? " · " : "").append(a.label());
        return sb.toString();
    }

    /**
     * Drops a creature's affixes and ignores null; it is called from onDeath below and when
     * BossManager ends a boss.
     */
    public static void forget(UUID id) {
        if (id != null) AFFIXES.remove(id);
    }

    public static void clear() {
        AFFIXES.clear();
    }

    /**
     * A null creature and an unregistered one both answer false, so the handlers can ask about any
     * participant in an event.
     */
    private static boolean has(Entity e, Affix a) {
        if (e == null) return false;
        Set<Affix> s = AFFIXES.get(e.m_20148_());
        return s != null && s.contains(a);
    }

    /**
     * Looks up a vanilla effect by its path in the Forge registry; callers treat a null result as
     * the effect being absent and skip it.
     */
    private static MobEffect effect(String id) {
        return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("minecraft", id));
    }

    /**
     * Runs two independent passes on one event: first the victim's defensive affixes, then the
     * attacker's offensive ones. When both are affixed creatures both passes run, and the second
     * starts from the amount already reduced by the first.
     */
    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        LivingEntity victim = e.getEntity();
        if (victim.m_9236_().f_46443_) return;
        DamageSource src = e.getSource();
        Entity attacker = src.m_7639_();
        // A hit counts as a projectile by its damage tag or by its direct entity being a
        // Projectile; melee needs the direct entity to be the attacker itself, so a projectile hit
        // is never melee and damage with no attacker is neither.
        boolean projectile = src.m_269533_(DamageTypeTags.f_268524_) || src.m_7640_() instanceof Projectile;
        boolean melee = !projectile && attacker != null && src.m_7640_() == attacker;

        // Le boss est touché.
        if (!AFFIXES.isEmpty() && AFFIXES.containsKey(victim.m_20148_())) {
            float amount = e.getAmount();
            // An infernal creature ignores damage carrying this tag entirely; cancelling and
            // returning here also skips the attacker pass below.
            if (has(victim, Affix.INFERNAL) && src.m_269533_(DamageTypeTags.f_268745_)) {
                e.setCanceled(true);
                return;
            }
            if (projectile && has(victim, Affix.REFLECTOR)) {
                // La moitié est renvoyée au tireur.
                if (attacker instanceof LivingEntity shooter && shooter != victim)
                    shooter.m_6469_(victim.m_9236_().m_269111_().m_269036_(victim, victim), amount * 0.5f);
                // The boss takes half even when there is no living shooter to send the other half
                // to; with 10 incoming, the shooter takes 5 and the boss takes 5.
                amount *= 0.5f;
            }
            // Armored cuts melee damage by 35 percent, so 10 becomes 6.5; it never stacks with the
            // reflector cut, because a hit is never both melee and projectile.
            if (melee && has(victim, Affix.ARMORED)) amount *= 0.65f;
            // Retaliation against melee attackers: infernal sets them burning for 3 seconds, and
            // glacial gives 60 ticks of slowness at amplifier 1, which is level II.
            if (melee && attacker instanceof LivingEntity la) {
                if (has(victim, Affix.INFERNAL)) la.m_20254_(3);
                if (has(victim, Affix.GLACIAL)) {
                    MobEffect slow = effect("slowness");
                    if (slow != null) la.m_7292_(new MobEffectInstance(slow, 60, 1));
                }
            }
            // There is a 20 percent chance per hit to teleport, rolled after the damage changes
            // above; the attacker may be null, and blink handles that case.
            if (has(victim, Affix.BLINKING) && victim.m_9236_() instanceof ServerLevel l
                    && l.f_46441_.m_188500_() < 0.2) blink(l, victim, attacker);
            // The adjusted amount is written back once, so all the multipliers above compound;
            // with a projectile on an armored reflector, only the reflector halving applies.
            e.setAmount(amount);
        }

        // Le boss frappe.
        if (attacker instanceof LivingEntity boss && AFFIXES.containsKey(boss.m_20148_())) {
            float amount = e.getAmount();
            // Berserker adds 50 percent while the creature is below half its max health; 8 damage
            // becomes 12 when it is at 40 of 100 health.
            if (has(boss, Affix.BERSERKER) && boss.m_21223_() < boss.m_21233_() * 0.5f) amount *= 1.5f;
            if (has(boss, Affix.INFERNAL)) victim.m_20254_(4);
            if (has(boss, Affix.GLACIAL)) {
                MobEffect slow = effect("slowness");
                if (slow != null) victim.m_7292_(new MobEffectInstance(slow, 60, 1));
            }
            // Vampiric heals half the amount including any berserker bonus, so 12 damage heals 6.
            if (has(boss, Affix.VAMPIRIC)) boss.m_5634_(amount * 0.5f);
            e.setAmount(amount);
        }
    }

    /** Clignement : le boss réapparaît à quelques blocs, derrière son agresseur s'il en a un. */
    private static void blink(ServerLevel l, LivingEntity boss, Entity from) {
        // With an attacker, the new spot mirrors the boss across the attacker at 0.6 of their
        // horizontal gap: boss at x=10 and attacker at x=0 give dx=10 and x=-6, behind the
        // attacker. With no attacker, a random point on a circle of radius 5 is used. Height is
        // kept in both cases.
        double x, z;
        if (from != null) {
            double dx = boss.m_20185_() - from.m_20185_(), dz = boss.m_20189_() - from.m_20189_();
            x = from.m_20185_() - dx * 0.6;
            z = from.m_20189_() - dz * 0.6;
        } else {
            double a = l.f_46441_.m_188500_() * Math.PI * 2;
            x = boss.m_20185_() + Math.cos(a) * 5;
            z = boss.m_20189_() + Math.sin(a) * 5;
        }
        // Particles are spawned at the departure point before the move, and the sound plays at the
        // arrival point after it.
        l.m_8767_(ParticleTypes.f_123789_, boss.m_20185_(), boss.m_20186_() + 1, boss.m_20189_(), 30, 0.4, 0.8, 0.4, 0.2);
        boss.m_6021_(x, boss.m_20186_(), z);
        l.m_5594_(null, boss.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 0.8f, 1.8f);
    }

    @SubscribeEvent
    public void onLivingTick(LivingEvent.LivingTickEvent e) {
        LivingEntity le = e.getEntity();
        // This runs once every 20 ticks of the creature's own tick counter, which is one second,
        // and does nothing while no affixes are registered at all.
        if (AFFIXES.isEmpty() || le.m_9236_().f_46443_ || le.f_19797_ % 20 != 0) return;
        // Régénération : 1 % de la vie max par seconde.
        if (has(le, Affix.REGENERATING) && le.m_6084_() && le.m_21223_() < le.m_21233_())
            le.m_5634_(le.m_21233_() * 0.01f);
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent e) {
        LivingEntity le = e.getEntity();
        // Only affixed creatures are handled, and each of them is forgotten at the end, volatile
        // or not.
        if (le.m_9236_().f_46443_ || !AFFIXES.containsKey(le.m_20148_())) return;
        if (has(le, Affix.VOLATILE) && le.m_9236_() instanceof ServerLevel l) {
            // Explosion sans casse de blocs : les joueurs proches sont touchés, moins de loin.
            l.m_8767_(ParticleTypes.f_123812_, le.m_20185_(), le.m_20186_() + 1, le.m_20189_(), 1, 0, 0, 0, 0);
            l.m_5594_(null, le.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 3.0f, 0.8f);
            double r = 5.0;
            // The box search covers a cube, so the explicit distance check below trims its
            // corners; spectators and creative players are skipped.
            for (Player p : l.m_45976_(Player.class, new AABB(le.m_20183_()).m_82400_(r))) {
                if (p.m_5833_() || p.m_7500_()) continue;
                double d = Math.sqrt(p.m_20280_(le));
                if (d > r) continue;
                // Damage falls linearly from 12 at the centre to 4.8 at the 5-block edge; at d=2.5
                // it is 12*(1-0.6*0.5)=8.4.
                p.m_6469_(l.m_269111_().m_269036_(le, le), (float) (12.0 * (1.0 - 0.6 * d / r)));
            }
        }
        forget(le.m_20148_());
    }
}

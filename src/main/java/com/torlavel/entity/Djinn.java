/*
 * Adds two spells to an Evoker subclass, and both run on the server from the per-step override.
 * The first sends three orbs that circle the caster and then home in on its target. The second
 * charges up and then teleports the caster next to its target. Each step first advances any live
 * orbs and any running charge, then swaps nearby fangs it owns, then counts down three cooldowns
 * and starts at most one new spell. The orb list and blinkCharge are the state that the cast
 * methods and tick methods share. A nested event handler cancels fangs and Vex entities whose
 * m_19749_() is a Djinn as they join a server level, and spawns replacements in a later server
 * task.
 */
package com.torlavel.entity;

import com.torlavel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * Génie des sables — Evoker à deux sorts propres :
 *
 * <ul>
 *   <li><b>Les Trois Orbes (ORB_COOLDOWN)</b> : 3 sphères de sable dorées
 *       tournent autour de lui, puis filent vers la cible en la poursuivant.
 *       Elles avancent de ORB_SPEED bloc/tick et éclatent sans dégâts contre
 *       un bloc solide ou au bout de ORB_LIFE ticks. Contact joueur ou cible
 *       = burst (4 dmg + Lenteur).
 *   <li><b>Sand Dash (BLINK_COOLDOWN)</b> : 10 ticks de charge (spirale de
 *       sable), puis téléportation autour de la cible.
 * </ul>
 *
 * <p>Ses crocs et ses Vexes sont remplacés par des DjinnFangs et DjinnSpirit.
 */
public class Djinn extends Evoker {

    /**
     * Dust options take an RGB colour in 0..1 and a size, so BIG_GOLD at 1.8 is twice the size of
     * GOLD and TURQ at 0.9.
     */
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.25f), 0.9f);
    private static final DustParticleOptions TURQ = new DustParticleOptions(new Vector3f(0.30f, 0.95f, 0.90f), 0.9f);
    private static final DustParticleOptions BIG_GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.30f), 1.8f);
    /**
     * Each ORB particle fades from the first colour to the second over its life.
     */
    private static final DustColorTransitionOptions ORB = new DustColorTransitionOptions(
            new Vector3f(1.0f, 0.92f, 0.45f), new Vector3f(1.0f, 0.45f, 0.10f), 1.6f);
    /**
     * SAND and SAND_BURST carry the same block state and differ only in particle type: trails and
     * spirals use SAND, bursts use SAND_BURST.
     */
    private static final BlockParticleOption SAND = new BlockParticleOption(ParticleTypes.f_123814_,
            net.minecraft.world.level.block.Blocks.f_49992_.m_49966_());
    private static final BlockParticleOption SAND_BURST = new BlockParticleOption(ParticleTypes.f_123794_,
            net.minecraft.world.level.block.Blocks.f_49992_.m_49966_());

    // Durée de vie max des orbes : 140 ticks (7 s), sinon elles éclatent.
    private static final int ORB_COOLDOWN = 170, BLINK_COOLDOWN = 130, GAP = 40;
    /**
     * ORB_RANGE is compared with the distance in blocks. ORBIT is the number of ticks of age an
     * orb spends circling before it homes. ORB_LIFE is the highest age at which an orb that has
     * hit nothing keeps flying.
     */
    private static final int ORB_RANGE = 26, ORB_LIFE = 140, ORBIT = 12;
    private static final float ORB_DAMAGE = 4f;
    /** ≈0,38 bloc/tick. */
    private static final double ORB_SPEED = 0.38;

    /**
     * Each counter is in ticks and drops by one per step while the spells can run. The starting
     * values of 60 and 100 delay the first orb cast and the first dash after spawn. gapCd blocks
     * every new spell for GAP ticks after either spell starts.
     */
    private int orbCd = 60, blinkCd = 100, gapCd = 0;
    private int blinkCharge = -1; // ticks de sand dash restants (-1 = inactif)
    /**
     * castOrbs adds orbs three at a time, they leave the list one by one as they burst, and the
     * whole list is cleared when the Djinn is removed.
     */
    private final List<Orb> orbs = new ArrayList<>();

    /**
     * pos and vel are replaced each tick, since Vec3 is immutable. vel starts at zero. angle0
     * spaces the three orbs 120° apart while they circle, and age counts ticks since the cast.
     */
    private static final class Orb {
        Vec3 pos; Vec3 vel; final LivingEntity target; final double angle0; int age;
        Orb(Vec3 pos, LivingEntity target, double angle0) {
            this.pos = pos; this.vel = Vec3.f_82478_; this.target = target; this.angle0 = angle0;
        }
    }

    public Djinn(EntityType<? extends Evoker> type, net.minecraft.world.level.Level level) {
        super(type, level);
        this.f_21364_ = 15;
    }

    /**
     * Starts from the Evoker's attribute set and overrides two entries, with 40.0 and 0.36.
     */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_32657_() {
        return Evoker.m_32657_().m_22268_(Attributes.f_22276_, 40.0).m_22268_(Attributes.f_22279_, 0.36);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // On a client level the step stops right after the Evoker's own logic.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        // Ambient dust on every 4th value of f_19797_, gold or turquoise at random. Because 20 is
        // a multiple of 4, the extra particle on every 20th value sits inside this branch.
        if (this.f_19797_ % 4 == 0) {
            sl.m_8767_(this.f_19796_.m_188499_() ? GOLD : TURQ,
                    this.m_20185_(), this.m_20186_() + 0.9, this.m_20189_(), 2, 0.5, 0.8, 0.5, 0);
            if (this.f_19797_ % 20 == 0) {
                sl.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(),
                        1, 0.4, 0.4, 0.4, 0.01);
            }
        }
        // Orbs and the dash charge advance before the m_6084_/m_21525_ check below. Spells already
        // in flight therefore keep going even when that check stops cooldowns and new casts.
        tickOrbs(sl);
        tickBlink(sl);
        // Les crocs d'Evoker de ce génie sont convertis en DjinnFangs.
        replaceFangs(sl);

        if (!this.m_6084_() || this.m_21525_()) return;
        if (orbCd > 0) orbCd--;
        if (blinkCd > 0) blinkCd--;
        if (gapCd > 0) gapCd--;

        LivingEntity t = this.m_5448_();
        // No new spell is started while the target is missing or fails m_6084_, while gapCd is
        // running, or while a dash is charging (blinkCharge >= 0).
        if (t == null || !t.m_6084_() || gapCd > 0 || blinkCharge >= 0) return;
        double d = this.m_20270_(t);
        // Orbs take priority when their cooldown is 0, the target is within 26 blocks and
        // m_142582_ passes. Otherwise the dash fires once its cooldown is 0, at any distance.
        // Example: with the target 30 blocks away and both cooldowns at 0, the Djinn dashes, and
        // orbCd stays at 0 for the next chance once the 40-tick gap ends.
        if (orbCd == 0 && d <= ORB_RANGE && this.m_142582_(t)) castOrbs(sl, t);
        else if (blinkCd == 0) startBlink(sl);
    }

    // ─────────────────────────────── 1) LES TROIS ORBES ───────────────────────────────

    private void castOrbs(ServerLevel sl, LivingEntity t) {
        // After a cast, orbs are blocked for 170 ticks and every spell for 40.
        orbCd = ORB_COOLDOWN;
        gapCd = GAP;
        this.m_33727_(net.minecraft.world.entity.monster.SpellcasterIllager.IllagerSpell.FANGS);
        this.f_33719_ = 20;
        Vec3 c = this.m_20182_().m_82520_(0, 1.4, 0);
        // All three orbs start at the same point, 1.4 above the Djinn, with start angles 0, 2π/3
        // and 4π/3.
        for (int i = 0; i < 3; i++)
            orbs.add(new Orb(c, t, i * Math.PI * 2 / 3));
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11862_, SoundSource.HOSTILE, 1.2f, 1.2f);
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.5f, 0.8f);
        sl.m_8767_(BIG_GOLD, c.f_82479_, c.f_82480_, c.f_82481_, 25, 0.6, 0.4, 0.6, 0);
        sl.m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_, c.f_82481_, 12, 0.3, 0.3, 0.3, 0.08);
    }

    private void tickOrbs(ServerLevel sl) {
        if (orbs.isEmpty()) return;
        // The loop runs over a copy because orbs are removed mid-loop. Removing from the live
        // ArrayList while iterating over it would throw ConcurrentModificationException.
        for (Orb o : new ArrayList<>(orbs)) {
            // This check runs before every orb, so once m_213877_() holds for the Djinn, no orb
            // moves or hits again.
            if (this.m_213877_()) { orbs.clear(); return; }
            o.age++;
            Vec3 prev = o.pos;
            if (o.age <= ORBIT) {
                // Phase d'orbite autour du génie.
                double a = o.angle0 + o.age * 0.55;
                // The orb circles at radius 1.3, advancing 0.55 rad per tick, and bobs ±0.25
                // around a height of 1.5. Setting vel to the last step lets homing start from the
                // orbit's own motion.
                o.pos = this.m_20182_().m_82520_(Math.cos(a) * 1.3, 1.5 + Math.sin(o.age * 0.4) * 0.25, Math.sin(a) * 1.3);
                o.vel = o.pos.m_82546_(prev);
            } else {
                // Poursuite : la vitesse s'oriente progressivement vers la cible,
                // à norme constante. Cible morte ou perdue → l'orbe éclate.
                if (o.target == null || !o.target.m_6084_()) {
                    burst(sl, o.pos, false);
                    orbs.remove(o);
                    continue;
                }
                // Aims at a point 60% of the target's m_20206_() above its position, with the
                // direction scaled to ORB_SPEED.
                Vec3 aim = o.target.m_20182_().m_82520_(0, o.target.m_20206_() * 0.6, 0)
                        .m_82546_(o.pos).m_82541_().m_82490_(ORB_SPEED);
                // A near-zero velocity (squared length under 1e-4) takes the aim directly.
                // Otherwise the new velocity is 86% of the old plus 14% of the aim. Example: if
                // vel is (0.38,0,0) and aim is (0,0,0.38), the blend is (0.327,0,0.053), so the
                // orb turns about 9° toward the target that tick.
                Vec3 v = (o.vel.m_82556_() < 1.0E-4) ? aim
                        : o.vel.m_82490_(0.86).m_82549_(aim.m_82490_(0.14));
                // Renormalising keeps the speed at exactly 0.38 whatever the blend.
                o.vel = v.m_82541_().m_82490_(ORB_SPEED);
                o.pos = o.pos.m_82549_(o.vel);
            }

            // Orb dust is drawn at the new position and sand at the previous one, so the trail
            // lags one step behind.
            sl.m_8767_(ORB, o.pos.f_82479_, o.pos.f_82480_, o.pos.f_82481_,
                    2, 0.05, 0.05, 0.05, 0);
            sl.m_8767_(SAND, prev.f_82479_, prev.f_82480_, prev.f_82481_, 2, 0.08, 0.08, 0.08, 0);
            if (o.age % 3 == 0)
                sl.m_8767_(ParticleTypes.f_123810_, o.pos.f_82479_, o.pos.f_82480_, o.pos.f_82481_,
                        1, 0.05, 0.05, 0.05, 0.01);
            // No hit checks happen while circling, so an orb cannot touch anything during its
            // first 12 ticks.
            if (o.age <= ORBIT) continue;

            // Touche un joueur proche (hors spectateur/créatif) ou sa cible ;
            // les autres mobs sont ignorés.
            Player hit = null;
            // Any player within 0.8 of the orb who is neither spectator nor creative is hit, even
            // one that is not the target. The first player the query returns wins.
            for (Player p : sl.m_45976_(Player.class, new AABB(o.pos, o.pos).m_82400_(0.8))) {
                if (p.m_5833_() || p.m_7500_()) continue;
                hit = p;
                break;
            }
            // When no player is hit, the target counts only if the orb lies inside its bounding
            // box inflated by 0.3.
            LivingEntity victim = hit != null ? hit
                    : (o.target.m_20191_().m_82400_(0.3).m_82390_(o.pos) ? o.target : null);
            if (victim != null) {
                // The orb leaves the list before the damage call. The m_213877_() check after it
                // ends the loop if the Djinn has been removed by then.
                orbs.remove(o);
                burst(sl, o.pos, true);
                // Deals 4 damage with this Djinn as both source entities. The 40-tick effect at
                // amplifier 1 is applied only if the victim still passes m_6084_.
                victim.m_6469_(m_269291_().m_269104_(this, this), ORB_DAMAGE);
                if (victim.m_6084_())
                    victim.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                            MobEffects.f_19597_, 40, 1, false, true));
                if (this.m_213877_()) { orbs.clear(); return; }
            } else {
                // Bloc solide ou durée de vie dépassée : elle éclate sur place,
                // inoffensive.
                BlockPos bp = net.minecraft.core.BlockPos.m_274446_(o.pos);
                // The orb keeps flying while the shape test on its block passes and its age is at
                // most 140. Homing covers ages 13 to 140, which is 128 ticks and about 48.6 blocks
                // at 0.38 per tick. At age 141 the orb bursts even in open air.
                if (sl.m_8055_(bp).m_60812_(sl, bp).m_83281_() && o.age <= ORB_LIFE) continue;
                burst(sl, o.pos, false);
                orbs.remove(o);
            }
        }
    }

    private void burst(ServerLevel sl, Vec3 p, boolean onTarget) {
        // A hit doubles the particle counts (30 and 18 against 15 and 8), adds one single
        // particle, and uses louder, lower-pitched sound settings.
        sl.m_8767_(SAND_BURST, p.f_82479_, p.f_82480_, p.f_82481_,
                onTarget ? 30 : 15, 0.3, 0.3, 0.3, 0.15);
        sl.m_8767_(BIG_GOLD, p.f_82479_, p.f_82480_, p.f_82481_, onTarget ? 18 : 8, 0.35, 0.35, 0.35, 0);
        if (onTarget)
            sl.m_8767_(ParticleTypes.f_123747_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        sl.m_5594_(null, net.minecraft.core.BlockPos.m_274446_(p),
                onTarget ? SoundEvents.f_11928_ : SoundEvents.f_12331_,
                SoundSource.HOSTILE, onTarget ? 1.0f : 0.8f, onTarget ? 0.8f : 1.2f);
    }

    // ─────────────────────────────── 2) SAND DASH ───────────────────────────────

    private void startBlink(ServerLevel sl) {
        // Like castOrbs, this sets the spell's own cooldown and the shared 40-tick gap.
        blinkCd = BLINK_COOLDOWN;
        gapCd = GAP;
        blinkCharge = 10;
        this.m_33727_(net.minecraft.world.entity.monster.SpellcasterIllager.IllagerSpell.DISAPPEAR);
        this.f_33719_ = 12;
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12054_, SoundSource.HOSTILE, 1.2f, 1.0f);
    }

    private void tickBlink(ServerLevel sl) {
        // startBlink runs after tickBlink in the same step, so the first spiral frame appears on
        // the following step.
        if (blinkCharge < 0) return;
        // Charge : spirale de sable dont le rayon rétrécit et qui remonte
        // le long du corps au fil des ticks.
        int k = 10 - blinkCharge;
        for (int i = 0; i < 3; i++) {
            // The radius shrinks from 1.4 at k=0 to 0.4 at k=10. Height rises 0.18 per frame, 1.8
            // in total, and the three arms sit 120° apart.
            double a = k * 0.7 + i * Math.PI * 2 / 3, r = 1.4 - k * 0.10;
            sl.m_8767_(SAND, this.m_20185_() + Math.cos(a) * r, this.m_20186_() + 0.2 + k * 0.18,
                    this.m_20189_() + Math.sin(a) * r, 2, 0.05, 0.05, 0.05, 0);
            sl.m_8767_(GOLD, this.m_20185_() + Math.cos(a + 0.4) * r, this.m_20186_() + 0.4 + k * 0.18,
                    this.m_20189_() + Math.sin(a + 0.4) * r, 1, 0, 0, 0, 0);
        }
        if (--blinkCharge >= 0) return;

        LivingEntity t = this.m_5448_();
        // If the target is lost by release time, the dash ends without teleporting and the
        // cooldowns stay spent.
        if (t == null || !t.m_6084_()) return;
        Vec3 from = this.m_20182_();
        sl.m_8767_(SAND_BURST, from.f_82479_, from.f_82480_ + 1, from.f_82481_, 25, 0.4, 0.6, 0.4, 0.10);
        sl.m_8767_(BIG_GOLD, from.f_82479_, from.f_82480_ + 1, from.f_82481_, 20, 0.4, 0.7, 0.4, 0);

        // Réapparaît autour de la cible, à 3-4 blocs sous un angle aléatoire.
        // 8 essais, sinon pas de téléportation.
        boolean moved = false;
        for (int tries = 0; tries < 8 && !moved; tries++) {
            // Each try picks a random angle and a radius of 3 to 4 blocks, one block above the
            // target. The loop stops as soon as m_20984_ returns true.
            double a = this.f_19796_.m_188500_() * Math.PI * 2, r = 3.0 + this.f_19796_.m_188500_();
            moved = this.m_20984_(t.m_20185_() + Math.cos(a) * r, t.m_20186_() + 1.0,
                    t.m_20189_() + Math.sin(a) * r, false);
        }
        // After 8 failed tries, no arrival effects play; the departure burst above has already
        // been shown.
        if (!moved) return;
        // Se tourne vers la cible.
        this.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, t.m_146892_());
        // This position is read after the move, so the ring is centred on the arrival point.
        Vec3 at = this.m_20182_();
        // Anneau de particules projetées vers l'extérieur.
        for (int i = 0; i < 24; i++) {
            // The 24 angles are 15° apart.
            double a = i * Math.PI * 2 / 24;
            // With a count of 0, sendParticles treats the three offsets as a direction and the
            // last argument as a speed, so each particle flies outward along its own angle.
            sl.m_8767_(BIG_GOLD, at.f_82479_ + Math.cos(a) * 0.6, at.f_82480_ + 0.2,
                    at.f_82481_ + Math.sin(a) * 0.6, 0, Math.cos(a), 0.05, Math.sin(a), 0.25);
            sl.m_8767_(ParticleTypes.f_123810_, at.f_82479_ + Math.cos(a) * 0.4, at.f_82480_ + 0.3,
                    at.f_82481_ + Math.sin(a) * 0.4, 0, Math.cos(a), 0.02, Math.sin(a), 0.18);
        }
        sl.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 1, 0, 0, 0, 0);
        sl.m_8767_(SAND_BURST, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 30, 0.6, 0.4, 0.6, 0.12);
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12052_, SoundSource.HOSTILE, 1.3f, 1.0f);
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 0.9f, 0.6f);
    }

    /** Les crocs d'Evoker lancés par ce génie sont remplacés par des DjinnFangs. */
    private void replaceFangs(ServerLevel sl) {
        // This is a sweep alongside the join event. It runs on every step while m_33736_() holds,
        // and otherwise on every 5th value of f_19797_. Each time it replaces fangs within 24
        // blocks that this Djinn owns and that are not already DjinnFangs.
        if (!this.m_33736_() && this.f_19797_ % 5 != 0) return;
        for (var f : sl.m_6443_(EvokerFangs.class,
                this.m_20191_().m_82400_(24),
                x -> !(x instanceof DjinnFangs) && x.m_19749_() == this)) {
            // The fang's state is copied without "UUID", so the replacement keeps its own freshly
            // created id. The original is discarded before the copy is loaded.
            CompoundTag tag = new CompoundTag();
            f.m_20240_(tag);
            tag.m_128473_("UUID");
            f.m_146870_();
            DjinnFangs df = ModEntities.DJINN_FANGS.get().m_20615_(sl);
            // If the factory returns null, nothing replaces the fang, which is already discarded.
            if (df != null) { df.m_20258_(tag); sl.m_7967_(df); }
        }
    }

    /** Les orbes disparaissent avec le génie. */
    @Override
    public void m_142687_(Entity.RemovalReason reason) { orbs.clear(); super.m_142687_(reason); }

    // ─────────────────────────────── EVENTS ───────────────────────────────

    public static class Events {
        /** Remplace, au tick serveur suivant, les crocs et Vexes invoqués par un
         *  Djinn par des DjinnFangs et DjinnSpirit. Les DjinnFangs/DjinnSpirit
         *  eux-mêmes sont exclus pour ne pas être re-remplacés en boucle. */
        @SubscribeEvent
        public void onJoin(EntityJoinLevelEvent e) {
            // Join events on client levels are ignored.
            if (!(e.getLevel() instanceof ServerLevel sl)) return;
            if (e.getEntity() instanceof EvokerFangs fangs
                    && !(fangs instanceof DjinnFangs)
                    && fangs.m_19749_() instanceof Djinn) {
                // Cancelling keeps the original out of the level. The tag is copied now because
                // the spawn happens later, in a task on the m_7654_() executor.
                e.setCanceled(true);
                CompoundTag tag = new CompoundTag();
                fangs.m_20240_(tag);
                tag.m_128473_("UUID");
                sl.m_7654_().execute(() -> {
                    DjinnFangs df = ModEntities.DJINN_FANGS.get().m_20615_(sl);
                    if (df == null) return;
                    df.m_20258_(tag);
                    sl.m_7967_(df);
                });
            } else if (e.getEntity() instanceof Vex vex
                    && !(vex instanceof DjinnSpirit)
                    && vex.m_19749_() instanceof Djinn djinn) {
                // Le Vex est annulé et remplacé par un DjinnSpirit reprenant sa
                // position, son maître, son point d'ancrage et la cible du génie.
                e.setCanceled(true);
                // The task reads the cancelled Vex later. Only its position, yaw and m_34027_ are
                // reused, not its whole saved state.
                sl.m_7654_().execute(() -> {
                    DjinnSpirit s = ModEntities.DJINN_SPIRIT.get().m_20615_(sl);
                    if (s == null) return;
                    // Pitch is set to 0 rather than copied.
                    s.m_7678_(vex.m_20185_(), vex.m_20186_(), vex.m_20189_(),
                            vex.m_146908_(), 0f);
                    s.m_6518_(sl, sl.m_6436_(vex.m_20183_()),
                            net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED, null, null);
                    s.m_33994_(djinn);
                    // m_34033_ is called only when the Vex's m_34027_ is non-null; otherwise the
                    // spirit keeps its own value.
                    if (vex.m_34027_() != null) s.m_34033_(vex.m_34027_());
                    // Durée de vie limitée : 30 à 119 s.
                    s.m_33987_(20 * (30 + djinn.m_217043_().m_188503_(90)));
                    // The spirit takes the Djinn's current target, if it has one, at the moment
                    // the task runs.
                    if (djinn.m_5448_() != null) s.m_6710_(djinn.m_5448_());
                    sl.m_47205_(s);
                    sl.m_8767_(TURQ, s.m_20185_(), s.m_20186_() + 0.4, s.m_20189_(),
                            12, 0.25, 0.25, 0.25, 0);
                });
            }
        }
    }
}

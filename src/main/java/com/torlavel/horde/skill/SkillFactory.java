/*
 * Turns a skill record into a runnable BossSkill and holds the shared helpers that every skill
 * here uses. create() normalises the record's type and picks one nested subclass. Each subclass
 * reads its settings through BossSkill's defaulting accessors and applies its effect in execute().
 * Area skills pick their players with victims() and damage them with hurt(). The ice spikes and
 * the leap defer part of their work through DelayedActionScheduler, and ice spikes draw their
 * visuals with IceFx displays, which are removed later by a scheduled task.
 */
package com.torlavel.horde.skill;

import com.torlavel.config.model.CustomSkillData;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.spawn.HordeSpawner;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/**
 * Fabrique les compétences régulières (types non titan) à partir de leur fiche. Types reconnus :
 * fireball, lightning, frost_nova, ice_spikes, sandstorm, shockwave, blink, leap, pull, summon,
 * heal, curse (effet sur les joueurs proches de la cible) et buff (effet sur le lanceur).
 */
public final class SkillFactory {

    private SkillFactory() {}

    /** Types de compétence connus (en minuscules). */
    public static final Set<String> TYPES = Set.of("fireball", "lightning", "frost_nova", "ice_spikes",
            "sandstorm", "shockwave", "blink", "leap", "pull", "summon", "heal", "curse", "buff");

    /**
     * Trims and lower-cases the same way create() does, so " Fireball " counts as known. A type
     * added to TYPES also needs a case in create(), or create() returns null for it.
     */
    public static boolean known(String type) {
        return type != null && TYPES.contains(type.trim().toLowerCase(Locale.ROOT));
    }

    /** La compétence décrite par la fiche, ou null si son type est inconnu. */
    public static BossSkill create(CustomSkillData d) {
        // A null record, a null type and an unknown type (through the default branch) all give
        // null, so callers must check the result.
        if (d == null || d.skillType == null) return null;
        return switch (d.skillType.trim().toLowerCase(Locale.ROOT)) {
            case "fireball" -> new Fireball(d);
            case "lightning" -> new Lightning(d);
            case "frost_nova" -> new FrostNova(d);
            case "ice_spikes" -> new IceSpikes(d);
            case "sandstorm" -> new Sandstorm(d);
            case "shockwave" -> new Shockwave(d);
            case "blink" -> new Blink(d);
            case "leap" -> new Leap(d);
            case "pull" -> new Pull(d);
            case "summon" -> new Summon(d);
            case "heal" -> new Heal(d);
            case "curse" -> new Curse(d);
            case "buff" -> new Buff(d);
            default -> null;
        };
    }

    /* ───────────── outils communs ───────────── */

    static MobEffect effect(String id, String dflt) {
        // A blank id falls back to dflt, and a bare name gets the minecraft namespace, so
        // "slowness" becomes "minecraft:slowness". The result can be null, and every caller checks
        // for that before using it.
        String s = id != null && !id.isBlank() ? id.trim() : dflt;
        ResourceLocation key = ResourceLocation.m_135820_(s.contains(":") ? s : "minecraft:" + s);
        return key == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(key);
    }

    /** Créatures touchées par une compétence de horde : les joueurs (hors créatif/spectateur). */
    static List<Player> victims(ServerLevel l, Vec3 c, double r) {
        // The box query is only a coarse filter. The predicate then keeps players inside the
        // sphere of radius r, so with r = 5 a player at a box corner (about 8.66 blocks away) is
        // left out. Players that are dead, in creative or in spectator mode are skipped.
        return l.m_6443_(Player.class, new AABB(c.f_82479_ - r, c.f_82480_ - r, c.f_82481_ - r,
                        c.f_82479_ + r, c.f_82480_ + r, c.f_82481_ + r),
                p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_() && p.m_20238_(c) <= r * r);
    }

    /**
     * Nothing happens at zero or below. Pull's damage(0f) therefore deals no damage unless the
     * record sets one. The damage source is built with the caster passed for both of its entity
     * arguments.
     */
    static void hurt(ServerLevel l, Mob caster, LivingEntity t, float dmg) {
        if (dmg > 0) t.m_6469_(l.m_269111_().m_269036_(caster, caster), dmg);
    }

    static BlockPos ground(ServerLevel l, double x, double z) {
        // Math.floor, not a cast, so negative coordinates map to the right block: x = -0.3 gives
        // -1, where a cast would give 0.
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        return new BlockPos(ix, l.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz), iz);
    }

    /* ───────────── compétences ───────────── */

    /** Boule de feu : explosion de flammes sur la cible, brûle et blesse autour d'elle. */
    static final class Fireball extends BossSkill {
        Fireball(CustomSkillData d) { super(d); }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            Vec3 c = target.m_20182_();
            // The same radius sets both the particle spread (r / 2) and the victim sphere.
            double r = radius(2.5);
            l.m_8767_(ParticleTypes.f_123744_, c.f_82479_, c.f_82480_ + 1, c.f_82481_, 40, r / 2, 0.6, r / 2, 0.05);
            l.m_5594_(null, target.m_20183_(), SoundEvents.f_11860_, SoundSource.HOSTILE, 1f, 1.4f);
            for (Player p : victims(l, c, r)) {
                // durationTicks returns ticks, but fire time is set in seconds, so it is divided
                // back by 20. The default of 4 s gives 80 ticks and then 4 seconds. The floor of 1
                // keeps a short setting from setting no fire at all.
                p.m_20254_(Math.max(1, durationTicks(4) / 20));
                hurt(l, caster, p, damage(6f));
            }
        }
    }

    /** Foudre : un éclair (visuel) frappe la cible, les dégâts touchent le rayon. */
    static final class Lightning extends BossSkill {
        Lightning(CustomSkillData d) { super(d); }
        @Override protected double defaultRange() { return 24.0; }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            int n = count(1);
            for (int i = 0; i < n; i++) {
                // The first strike lands on the target. Each further strike is shifted at random
                // by up to 3 blocks in X and in Z.
                Vec3 c = i == 0 ? target.m_20182_()
                        : target.m_20182_().m_82520_((l.f_46441_.m_188500_() - 0.5) * 6, 0, (l.f_46441_.m_188500_() - 0.5) * 6);
                LightningBolt b = EntityType.f_20465_.m_20615_(l);
                // The bolt is only visual, so all of the damage comes from the loop below.
                if (b != null) { b.m_20219_(c); b.m_20874_(true); l.m_7967_(b); }
                // Each strike has its own sphere, so a player inside two of them is hurt twice.
                for (Player p : victims(l, c, radius(2.0))) hurt(l, caster, p, damage(7f));
            }
        }
    }

    /** Nova de glace : anneau de pics de glace autour du lanceur, ralentit et blesse. */
    static final class FrostNova extends BossSkill {
        FrostNova(CustomSkillData d) { super(d); }
        @Override protected double defaultRange() { return 6.0; }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            double r = radius(5.0);
            Vec3 c = caster.m_20182_();
            int spikes = count(10);
            for (int i = 0; i < spikes; i++) {
                // Spikes are spread evenly around the caster at 0.8 of the radius: count 10 with r
                // = 5 places one every 36 degrees, 4 blocks out.
                double a = i * Math.PI * 2 / spikes;
                spike(l, c.f_82479_ + Math.cos(a) * r * 0.8, c.f_82481_ + Math.sin(a) * r * 0.8, 1.6f, 30);
            }
            MobEffect slow = effect(data.effect, "slowness");
            for (Player p : victims(l, c, r)) {
                // The amplifier is at least 1, so the effect is always level II or higher.
                if (slow != null) p.m_7292_(new MobEffectInstance(slow, durationTicks(4), Math.max(1, data.amplifier)));
                hurt(l, caster, p, damage(5f));
            }
            l.m_5594_(null, caster.m_20183_(), SoundEvents.f_12057_, SoundSource.HOSTILE, 1f, 1.6f);
        }
    }

    /** Pics de glace : une ligne de pics du lanceur vers la cible. */
    static final class IceSpikes extends BossSkill {
        IceSpikes(CustomSkillData d) { super(d); }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            Vec3 from = caster.m_20182_(), to = target.m_20182_();
            int n = count(6);
            float dmg = damage(6f);
            for (int i = 1; i <= n; i++) {
                // Points run along the caster-to-target line, with the last one (i = n) on the
                // target. Positions are fixed at cast time, so a target that moves away escapes
                // the later spikes.
                Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(i / (double) n));
                // Spikes rise one after another, 3 ticks apart: with n = 6 they appear at ticks 3,
                // 6, … 18.
                int delay = i * 3;
                DelayedActionScheduler.schedule(l.m_7654_(), delay, () -> {
                    spike(l, at.f_82479_, at.f_82481_, 1.2f, 24);
                    // radius() is read when the task runs, but dmg was captured at cast time.
                    for (Player p : victims(l, at, radius(1.5))) hurt(l, caster, p, dmg);
                }, "skill ice spikes");
            }
        }
    }

    /** Un pic de glace qui jaillit du sol puis disparaît. */
    static void spike(ServerLevel l, double x, double z, float h, int life) {
        BlockPos g = ground(l, x, z);
        // The spike starts flat (0.1 high) and 0.1 below the ground top, with a random yaw between
        // 0 and π.
        Display.BlockDisplay d = IceFx.spawn(l, x, g.m_123342_(), z, Blocks.f_50354_.m_49966_(),
                new Quaternionf().rotationY((float) (l.f_46441_.m_188500_() * Math.PI)), 0.5f, 0.1f, 0.5f, -0.1f);
        // If the level refused the display, there is nothing to animate or to remove later.
        if (d == null) return;
        // The display grows to height h over 4 ticks. The target pose uses the identity rotation,
        // so the random yaw is not kept.
        IceFx.animate(d, new Quaternionf(), 0.5f, h, 0.5f, 0f, 4);
        // The display is removed life ticks later. IceFx.remove does nothing if the display is
        // already gone.
        DelayedActionScheduler.schedule(l.m_7654_(), life, () -> IceFx.remove(d), "skill ice spike");
    }

    /** Tempête de sable : aveugle, ralentit et use les joueurs autour de la cible. */
    static final class Sandstorm extends BossSkill {
        Sandstorm(CustomSkillData d) { super(d); }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            Vec3 c = target.m_20182_();
            double r = radius(6.0);
            l.m_8767_(SandFx.SAND, c.f_82479_, c.f_82480_ + 1, c.f_82481_, 120, r / 2, 1.0, r / 2, 0.1);
            // These effects are fixed, so data.effect is ignored for this skill.
            MobEffect blind = effect("blindness", "blindness"), slow = effect("slowness", "slowness");
            for (Player p : victims(l, c, r)) {
                // A player protected by that item or effect id skips the whole skill, damage
                // included.
                if (p instanceof ServerPlayer sp && SandFx.immune(sp, "torlavel:voile_desert")) continue;
                if (blind != null) p.m_7292_(new MobEffectInstance(blind, durationTicks(3), 0));
                if (slow != null) p.m_7292_(new MobEffectInstance(slow, durationTicks(3), 0));
                hurt(l, caster, p, damage(3f));
            }
        }
    }

    /** Onde de choc : repousse et blesse tout ce qui entoure le lanceur. */
    static final class Shockwave extends BossSkill {
        Shockwave(CustomSkillData d) { super(d); }
        /**
         * With a default range of 5, the skill is only cast when the target is within 5 blocks.
         */
        @Override protected double defaultRange() { return 5.0; }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            Vec3 c = caster.m_20182_();
            double r = radius(5.0);
            l.m_8767_(ParticleTypes.f_123796_, c.f_82479_, c.f_82480_ + 0.2, c.f_82481_, 40, r / 2, 0.2, r / 2, 0.1);
            for (Player p : victims(l, c, r)) {
                // The arguments point from the player toward the centre, and knockback pushes the
                // opposite way, so players are driven outward.
                p.m_147240_(1.5, c.f_82479_ - p.m_20185_(), c.f_82481_ - p.m_20189_());
                // Flags the entity so its changed motion is sent to the client.
                p.f_19864_ = true;
                hurt(l, caster, p, damage(5f));
            }
        }
    }

    /** Clignement : le lanceur réapparaît derrière sa cible. */
    static final class Blink extends BossSkill {
        Blink(CustomSkillData d) { super(d); }
        @Override protected double defaultRange() { return 24.0; }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            Vec3 look = target.m_20154_();
            // The caster lands 2 blocks behind the target, against its look direction. Only the X
            // and Z parts are used, so a target looking straight up or down draws the caster close
            // to itself.
            double x = target.m_20185_() - look.f_82479_ * 2, z = target.m_20189_() - look.f_82481_ * 2;
            l.m_8767_(ParticleTypes.f_123789_, caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(), 30, 0.4, 0.8, 0.4, 0.2);
            caster.m_6021_(x, target.m_20186_(), z);
            l.m_8767_(ParticleTypes.f_123789_, x, target.m_20186_() + 1, z, 30, 0.4, 0.8, 0.4, 0.2);
            caster.m_6710_(target);
        }
    }

    /** Bond : le lanceur saute sur sa cible et blesse à l'atterrissage. */
    static final class Leap extends BossSkill {
        Leap(CustomSkillData d) { super(d); }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            Vec3 d = target.m_20182_().m_82546_(caster.m_20182_());
            // The horizontal distance is floored at 1. A target at 4 blocks gets a full 1.2 push,
            // while one at 0.5 blocks gets only 0.6.
            double h = Math.max(1, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_));
            caster.m_20334_(d.f_82479_ / h * 1.2, 0.7, d.f_82481_ / h * 1.2);
            caster.f_19864_ = true;
            float dmg = damage(6f);
            // The landing damage is centred on wherever the caster stands 15 ticks later. It is
            // skipped if the caster died in between.
            DelayedActionScheduler.schedule(l.m_7654_(), 15, () -> {
                if (!caster.m_6084_()) return;
                for (Player p : victims(l, caster.m_20182_(), radius(3.0))) hurt(l, caster, p, dmg);
            }, "skill leap");
        }
    }

    /** Attraction : la cible est tirée vers le lanceur. */
    static final class Pull extends BossSkill {
        Pull(CustomSkillData d) { super(d); }
        @Override protected double defaultRange() { return 20.0; }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            Vec3 d = caster.m_20182_().m_82546_(target.m_20182_());
            // Uses the full 3D length, floored at 1, so a large height difference weakens the
            // horizontal pull. The vertical speed is always 0.5.
            double len = Math.max(1, d.m_82553_());
            target.m_20334_(d.f_82479_ / len * 1.6, 0.5, d.f_82481_ / len * 1.6);
            target.f_19864_ = true;
            hurt(l, caster, target, damage(0f));
        }
    }

    /** Invocation : des renforts autour du lanceur (unités de la horde si elle tourne). */
    static final class Summon extends BossSkill {
        Summon(CustomSkillData d) { super(d); }
        @Override protected int defaultCooldown() { return 20; }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            HordeEntity t = new HordeEntity();
            t.entityType = data.entity != null && !data.entity.isBlank() ? data.entity.trim() : "minecraft:zombie";
            int n = count(2);
            BlockPos at = caster.m_20183_();
            // While the horde runs, the summons go through the horde spawner. Otherwise they are
            // spawned one by one from the template and each is aimed at the target.
            if (HordeManager.get().isRunning()) {
                HordeSpawner.spawnMobs(l, t, at, 3, n, 1);
            } else {
                for (int i = 0; i < n; i++) {
                    Entity e = HordeSpawner.spawnSummonFromTemplate(l, t, at, 1);
                    if (e instanceof Mob m) m.m_6710_(target);
                }
            }
            l.m_5594_(null, at, SoundEvents.f_11860_, SoundSource.HOSTILE, 1.2f, 0.8f);
        }
    }

    /** Soin : le lanceur regagne des points de vie (damage = montant, sinon 15 % de sa vie). */
    static final class Heal extends BossSkill {
        Heal(CustomSkillData d) { super(d); }
        @Override protected int defaultCooldown() { return 20; }
        @Override public boolean canUse(Mob caster, LivingEntity target) {
            // The skill only fires below 75 % health: with 40 max health, only under 30.
            return super.canUse(caster, target) && caster.m_21223_() < caster.m_21233_() * 0.75f;
        }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            // A configured damage value is the heal amount; otherwise 15 % of max health, so 6 for
            // 40 max.
            caster.m_5634_(damage(caster.m_21233_() * 0.15f));
            l.m_8767_(ParticleTypes.f_123750_, caster.m_20185_(), caster.m_20186_() + 1.5, caster.m_20189_(), 12, 0.5, 0.5, 0.5, 0.05);
        }
    }

    /** Malédiction : un effet (poison par défaut) sur les joueurs proches de la cible. */
    static final class Curse extends BossSkill {
        Curse(CustomSkillData d) { super(d); }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            MobEffect fx = effect(data.effect, "poison");
            // If no effect resolves, the skill does nothing, not even the particles.
            if (fx == null) return;
            // Only players near the target are affected. The default radius is 3, and the
            // amplifier is floored at 0 (level I).
            for (Player p : victims(l, target.m_20182_(), radius(3.0)))
                p.m_7292_(new MobEffectInstance(fx, durationTicks(5), Math.max(0, data.amplifier)));
            l.m_8767_(ParticleTypes.f_123759_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 20, 1, 0.5, 1, 0.02);
        }
    }

    /** Renfort : un effet (force par défaut) sur le lanceur. */
    static final class Buff extends BossSkill {
        Buff(CustomSkillData d) { super(d); }
        @Override protected int defaultCooldown() { return 25; }
        @Override public void execute(Mob caster, LivingEntity target, ServerLevel l) {
            MobEffect fx = effect(data.effect, "strength");
            // The effect defaults to strength for 8 s. If it cannot be resolved, the skill is
            // silently skipped.
            if (fx != null) caster.m_7292_(new MobEffectInstance(fx, durationTicks(8), Math.max(0, data.amplifier)));
        }
    }
}

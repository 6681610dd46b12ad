/*
 * A hostile monster with a dust aura, a leap toward its target on a cooldown, a chance to relocate
 * when hurt below a health fraction, and a swing animation that is kept in step between server and
 * client. On the server, m_8107_ counts down both cooldowns and launches the leap, and m_6469_
 * tries up to ten random positions after it takes damage. m_7327_ broadcasts an event byte;
 * m_7822_ turns that byte into a countdown, m_8119_ decrements the countdown, and
 * getAttackProgress turns it into a 0–1 fraction for rendering.
 */
package com.torlavel.entity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Neantide extends Monster {

    /**
     * Dust particle with a scale of 1.2, shared by the aura, the leap, the hit and the relocation
     * bursts.
     */
    private static final DustParticleOptions VOID = new DustParticleOptions(
            new Vector3f(0.73f, 0.36f, 1.0f), 1.2f);

    /**
     * Starts at 80, so no leap happens until 80 countdown steps after creation; it is reset to 120
     * after each leap.
     */
    private int leapCd = 80;
    /**
     * Zero means the first hit that qualifies can trigger a relocation; a successful relocation
     * sets it to 100.
     */
    private int blinkCd = 0;

    // Server->client melee swing counter; drives the render-side attack animation.
    private static final byte ATTACK_EVENT = 4;
    /**
     * Length of the swing in ticks, and the denominator of the progress fraction.
     */
    public static final int ATTACK_ANIM_TICKS = 16;
    /**
     * Counts down from ATTACK_ANIM_TICKS to 0; 0 means no swing is playing.
     */
    private int attackAnim = 0;

    /**
     * Example: attackAnim 12 and partialTick 0.5 give (16 - 12 + 0.5) / 16 = 0.28125. With no
     * swing it returns 0, and Math.min caps the result at 1.
     */
    public float getAttackProgress(float partialTick) {
        if (this.attackAnim <= 0) return 0f;
        return Math.min(1f, ((ATTACK_ANIM_TICKS - this.attackAnim) + partialTick) / ATTACK_ANIM_TICKS);
    }

    @Override
    public void m_7822_(byte id) {
        // Any other id goes to super so that the inherited event handling still works.
        if (id == ATTACK_EVENT) this.attackAnim = ATTACK_ANIM_TICKS;
        else super.m_7822_(id);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The decrement comes after super and runs on whichever side calls this method, so the
        // countdown ends on both sides.
        if (this.attackAnim > 0) this.attackAnim--;
    }

    public Neantide(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 15;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 34.0D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22284_, 4.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        // In the goal selector a lower priority number wins when goals conflict, so floating (1)
        // outranks melee (3), which outranks strolling and looking.
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.15D, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.85D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // From here on everything runs only on the server, including the cooldown countdowns.
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        // One aura particle is spawned each time f_19797_ is a multiple of 8, at 1.4 above the
        // feet.
        if (this.f_19797_ % 8 == 0) {
            server.m_8767_(VOID, this.m_20185_(), this.m_20186_() + 1.4, this.m_20189_() + 0,
                    1, 0.3, 0.4, 0.3, 0);
        }

        // The cooldowns tick before the target check, so they still run down while the monster has
        // no target.
        if (leapCd > 0) leapCd--;
        if (blinkCd > 0) blinkCd--;

        LivingEntity t = this.m_5448_();
        if (t == null || !t.m_6084_()) return;

        if (leapCd == 0 && this.m_20096_()) {
            double distance = this.m_20270_(t);
            // The leap needs a distance from 4 to 12 inclusive and a true result from m_142582_;
            // otherwise leapCd stays at 0 and the check repeats on the next call.
            if (distance >= 4.0 && distance <= 12.0 && this.m_142582_(t)) {
                leapCd = 120;
                Vec3 dir = t.m_20182_().m_82546_(this.m_20182_()).m_82541_();
                // Only the x and z parts of dir are used, and the vertical speed is fixed at 0.55.
                // The horizontal scale grows with distance: at 4 it is 0.45 + 0.24 = 0.69, and at
                // 12 it is 1.17.
                this.m_20334_(dir.f_82479_ * (0.45 + distance * 0.06), 0.55, dir.f_82481_ * (0.45 + distance * 0.06));
                this.f_19812_ = true;
                server.m_8767_(ParticleTypes.f_123760_, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                        30, 0.4, 0.3, 0.4, 0.3);
                server.m_8767_(VOID, this.m_20185_(), this.m_20186_() + 0.8, this.m_20189_(),
                        15, 0.4, 0.4, 0.4, 0);
                server.m_5594_(null, this.m_20183_(), SoundEvents.f_12230_,
                        SoundSource.HOSTILE, 1.2f, 0.6f);
            }
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Broadcast the swing so clients render it.
        this.m_9236_().m_7605_(this, ATTACK_EVENT);
        this.attackAnim = ATTACK_ANIM_TICKS;
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            // The effect (duration 60, amplifier 0, this as the source) is applied only when super
            // reports a hit on a LivingEntity.
            living.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 60, 0), this);
            if (this.m_9236_() instanceof ServerLevel server) {
                server.m_8767_(VOID, living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(),
                        10, 0.3, 0.4, 0.3, 0);
            }
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // super runs first, so the health read below already includes this damage.
        boolean hit = super.m_6469_(source, amount);
        // All five conditions must hold. With the m_21233_ value at 34, health must drop below
        // 20.4, and even then the random check passes only about a third of the time.
        if (hit && this.m_6084_() && blinkCd == 0
                && this.m_21223_() < this.m_21233_() * 0.6f
                && this.f_19796_.m_188501_() < 0.33f
                && this.m_9236_() instanceof ServerLevel server) {

            double ox = this.m_20185_();
            double oy = this.m_20186_();
            double oz = this.m_20189_();
            // At most ten tries. The x and z offsets are (m_188500_() - 0.5) * 12, so a draw of
            // 0.9 gives +4.8, and y gets m_188503_(4) - 1.
            for (int i = 0; i < 10; i++) {
                double tx = ox + (this.f_19796_.m_188500_() - 0.5) * 12;
                double ty = oy + this.f_19796_.m_188503_(4) - 1;
                double tz = oz + (this.f_19796_.m_188500_() - 0.5) * 12;
                // The first position that returns true sets the cooldown and breaks out of the
                // loop. If all ten fail, blinkCd stays 0 and the next qualifying hit tries again.
                if (this.m_20984_(tx, ty, tz, true)) {
                    blinkCd = 100;
                    // The first burst uses the saved origin and the second uses the position read
                    // after the move, so effects mark both ends.
                    server.m_8767_(ParticleTypes.f_123760_, ox, oy + 1.0, oz,
                            40, 0.4, 0.8, 0.4, 0.4);
                    server.m_8767_(VOID, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                            20, 0.4, 0.6, 0.4, 0);
                    server.m_5594_(null, this.m_20183_(), SoundEvents.f_11852_,
                            SoundSource.HOSTILE, 1.0f, 0.7f);
                    break;
                }
            }
        }
        return hit;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21642_;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12419_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11854_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11855_;
    }

    @Override
    public float m_6100_() {
        // Halves whatever super returns.
        return super.m_6100_() * 0.5f;
    }
}

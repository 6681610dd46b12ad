/*
 * Geodon runs a three-state cycle, WALK to ROLL to GEODE and back to WALK, through the
 * superclass's setState and failleState, with stateAge timing each state. The update override
 * decides what happens in each state. In WALK it may call startCharge. In ROLL it moves the body
 * along rollDir and damages what it touches, then hands off to startGeode. In GEODE it pins the
 * body in place until GEODE_TICKS runs out. The damage override reads geodeYaw through fromBehind,
 * so frontal damage is reduced only against the facing that startGeode stored.
 */
package com.torlavel.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Геодон — геодный монстр.
 *
 * Поведение:
 *  - Каждые 5 тиков проверяет цель: если она на расстоянии 3..16 и в прямой
 *    видимости, начинает ПРОКАТЫВАНИЕ: 12 тиков замаха, затем катится вперёд,
 *    нанося 10 урона (с учётом сложности) и отбрасывая, пока не ударится в стену
 *    или не пройдёт 50 тиков.
 *  - После катка — СВОД (geode) на 4с: стоит на месте, урон спереди снижен до 25%;
 *    удары сзади и некоторые типы урона проходят полностью.
 *  - Откат между прокатываниями — 10с.
 */
public class Geodon extends FailleMonster {

    /**
     * State codes passed to setState and compared with failleState; stateTicks maps each one to a
     * length.
     */
    public static final int WALK = 0;
    public static final int ROLL = 1;
    public static final int GEODE = 2;

    /**
     * ROLL_TICKS and GEODE_TICKS are compared with stateAge(), while CHARGE_COOLDOWN is added to
     * the level's game time.
     */
    public static final int ROLL_TICKS = 50;
    public static final int GEODE_TICKS = 80;
    public static final int CHARGE_COOLDOWN = 200;
    public static final double CHARGE_MIN = 3.0D;
    public static final double CHARGE_MAX = 16.0D;
    public static final double ROLL_SPEED = 0.38D;
    public static final float CHARGE_DAMAGE = 10.0F;

    private static final net.minecraft.core.particles.DustParticleOptions AMETHYST =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.72F, 0.42F, 1.0F), 1.1F);

    /**
     * Game time from which a new charge is allowed; the initial 0 means the first charge is never
     * held back by cooldown.
     */
    private long chargeReadyAt = 0L;
    /**
     * Horizontal unit vector set in startCharge and reused on every roll tick; it is zero until
     * the first charge.
     */
    private Vec3 rollDir = Vec3.f_82478_;
    /**
     * Yaw captured in startGeode; it keeps the facing fixed during GEODE and defines "front" for
     * fromBehind.
     */
    private float geodeYaw;
    /**
     * UUIDs already struck during the current roll; startCharge clears the set.
     */
    private final Set<UUID> rollHits = new HashSet<>();

    public Geodon(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.22D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22278_, 0.7D);
    }

    /**
     * Any other state, WALK included, gets 20.
     */
    @Override protected int stateTicks(int state) {
        return state == ROLL ? ROLL_TICKS : state == GEODE ? GEODE_TICKS : 20;
    }

    /**
     * Returns false and changes nothing when the level's f_46443_ flag is set, the target is null,
     * or the state is not WALK.
     */
    public boolean startCharge(LivingEntity target) {
        if (this.m_9236_().f_46443_ || target == null) return false;
        if (failleState() != WALK) return false;
        // Y is dropped so the roll stays horizontal; a target 3 east and 4 south gives (3,0,4),
        // which normalizes to (0.6,0,0.8).
        Vec3 d = new Vec3(target.m_20185_() - this.m_20185_(), 0, target.m_20189_() - this.m_20189_());
        // When the target sits almost exactly on top (squared length below 1e-4), the current
        // facing is used so a zero vector is never normalized.
        if (d.m_82556_() < 1.0E-4) d = Vec3.m_82498_(0.0F, this.m_146908_());
        rollDir = d.m_82541_();
        // Yaw is atan2(-x, z) in degrees; for (0.6,0,0.8) that is about -36.9, and body yaw is
        // copied to match.
        this.m_146922_((float) Math.toDegrees(Math.atan2(-rollDir.f_82479_, rollDir.f_82481_)));
        this.f_20883_ = this.m_146908_();
        rollHits.clear();
        // Cooldown counts from roll start, so a full 50-tick roll plus the 80-tick geode still
        // leaves 70 ticks before the next charge.
        chargeReadyAt = this.m_9236_().m_46467_() + CHARGE_COOLDOWN;
        this.m_21573_().m_26573_();
        setState(ROLL);
        this.m_5496_(SoundEvents.f_144243_, 1.6f, 0.6f);
        return true;
    }

    public void startGeode() {
        if (this.m_9236_().f_46443_) return;
        geodeYaw = this.m_146908_();
        this.m_20334_(0, this.m_20184_().f_82480_, 0);
        setState(GEODE);
        this.m_5496_(SoundEvents.f_144053_, 1.6f, 0.7f);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        int st = failleState();
        long t = stateAge();
        if (st == WALK) {
            LivingEntity tg = this.m_5448_();
            // The target is checked only when the tick count is a multiple of 5; the 3..16
            // distance bounds are inclusive.
            if (this.f_19797_ % 5 == 0 && validTarget(tg) && sl.m_46467_() >= chargeReadyAt) {
                double d = this.m_20270_(tg);
                if (d >= CHARGE_MIN && d <= CHARGE_MAX && this.m_142582_(tg)) {
                    startCharge(tg);
                }
            }
        } else if (st == ROLL) {
            this.m_21573_().m_26573_();
            // During the first 12 ticks horizontal velocity is zeroed as a windup, while vertical
            // velocity is kept so gravity still acts.
            if (t < 12) {
                this.m_20334_(0, this.m_20184_().f_82480_, 0);
                return;
            }
            // Travels 0.38 blocks per tick along rollDir and re-faces that direction each tick.
            this.m_20334_(rollDir.f_82479_ * ROLL_SPEED, this.m_20184_().f_82480_, rollDir.f_82481_ * ROLL_SPEED);
            this.m_146922_((float) Math.toDegrees(Math.atan2(-rollDir.f_82479_, rollDir.f_82481_)));
            this.f_20883_ = this.m_146908_();
            if (t % 2 == 0) {
                sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50080_.m_49966_()),
                        this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(), 6, 0.5, 0.05, 0.5, 0.1);
                sl.m_8767_(AMETHYST, this.m_20185_(), this.m_20186_() + 0.6, this.m_20189_(), 3, 0.5, 0.4, 0.5, 0);
            }
            if (t % 6 == 0) this.m_5496_(SoundEvents.f_12450_, 1.2f, 0.5f);
            // The bounding box grows by 0.4 on each side; Enemy instances are excluded, so other
            // monsters are never struck.
            List<LivingEntity> hits = sl.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(0.4),
                    e -> e != this && e.m_6084_() && !(e instanceof Enemy));
            for (LivingEntity e : hits) {
                // Each entity is hit at most once per roll
                if (!rollHits.add(e.m_20148_())) continue;
                // The UUID is recorded before this check, so a skipped creative or spectator
                // player is also marked for the rest of the roll.
                if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
                // Damage is CHARGE_DAMAGE scaled by diff(); knockback adds 1.6 times rollDir
                // horizontally plus 0.45 upward.
                e.m_6469_(this.m_269291_().m_269333_(this), CHARGE_DAMAGE * diff());
                e.m_20256_(e.m_20184_().m_82520_(rollDir.f_82479_ * 1.6, 0.45, rollDir.f_82481_ * 1.6));
                e.f_19864_ = true;
                this.m_5496_(SoundEvents.f_11668_, 0.8f, 0.6f);
            }
            // A collision counts only from tick 17, five ticks after movement begins at 12;
            // otherwise the roll ends at tick 50, after 38 moving ticks.
            if ((t > 16 && this.f_19862_) || t >= ROLL_TICKS) {
                if (this.f_19862_) {
                    sl.m_8767_(ParticleTypes.f_123797_, this.m_20185_(), this.m_20186_() + 0.8,
                            this.m_20189_(), 14, 0.6, 0.4, 0.6, 0.2);
                }
                startGeode();
            }
        } else if (st == GEODE) {
            this.m_21573_().m_26573_();
            // Horizontal velocity and yaw are reset every tick, so knockback or turning cannot
            // shift the creature while in geode.
            this.m_20334_(0, this.m_20184_().f_82480_, 0);
            this.m_146922_(geodeYaw);
            this.f_20883_ = geodeYaw;
            if (t % 10 == 0) sl.m_8767_(AMETHYST, this.m_20185_(), this.m_20186_() + 0.9, this.m_20189_(), 4, 0.6, 0.5, 0.6, 0);
            if (t >= GEODE_TICKS) {
                setState(WALK);
                this.m_5496_(SoundEvents.f_144242_, 1.2f, 0.8f);
            }
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // No melee attacks while rolling or in geode.
        if (failleState() != WALK) return false;
        return super.m_7327_(target);
    }

    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        // СВОД: урон спереди снижается до 25%.
        if (failleState() == GEODE) {
            // Damage with either tag, or from behind, passes in full; anything else is quartered,
            // so 8 becomes 2.
            boolean reflect = src.m_269533_(DamageTypeTags.f_268415_) || src.m_269533_(DamageTypeTags.f_268738_) || fromBehind(src);
            if (!reflect) {
                amount *= 0.25F;
                if (this.m_9236_() instanceof ServerLevel sl) {
                    sl.m_8767_(ParticleTypes.f_123808_, this.m_20185_(), this.m_20186_() + 1.0,
                            this.m_20189_(), 6, 0.5, 0.4, 0.5, 0.1);
                }
                this.m_5496_(SoundEvents.f_144245_, 1.0f, 1.2f);
            }
        }
        return super.m_6469_(src, amount);
    }

    /**
     * Uses geodeYaw rather than the current yaw; a source with no position, or one directly on
     * top, counts as frontal.
     */
    private boolean fromBehind(DamageSource src) {
        Vec3 from = src.m_7270_();
        if (from == null) return false;
        Vec3 look = Vec3.m_82498_(0, geodeYaw);
        Vec3 to = new Vec3(from.f_82479_ - this.m_20185_(), 0, from.f_82481_ - this.m_20189_());
        if (to.m_82556_() < 1.0E-4) return false;
        // A dot product below -0.35 means the source lies more than about 110 degrees from the
        // facing, a rear arc roughly 139 degrees wide.
        return look.m_82526_(to.m_82541_()) < -0.35;
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_276532_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_144245_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_144050_; }
    /**
     * Plays one fixed sound at 0.6 volume and 0.7 pitch whatever the block state is.
     */
    @Override protected void m_7355_(BlockPos pos, BlockState st) {
        this.m_5496_(SoundEvents.f_12450_, 0.6f, 0.7f);
    }
}

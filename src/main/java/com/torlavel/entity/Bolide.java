/*
 * Runs a scripted meteor-like entity: on its first server tick it records its spot as the landing
 * point, lifts itself FALL_HEIGHT up and is placed along a quadratic curve back down, or lands at
 * once when landFromMeteor was called first. land() starts the IMPACT state and stamps the synced
 * HEAT_START tick, from which failleHeat counts down over HEAT_TICKS. Once heat drops under 0.5,
 * applyHeatStats scales speed and attack to two thirds. Heat also gates fire on hit and a 1.3x
 * damage taken. Landing and the pre-cooling stats are saved so a reload resumes the fall or the
 * cooled state.
 */
package com.torlavel.entity;

import com.torlavel.network.ShakePacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * Bolide cosmique. Descend du ciel à vitesse croissante jusqu'à son point
 * d'impact (position imposée à chaque tick), puis inflige des dégâts de zone.
 * Arrivant par météore (fromMeteor) il s'écrase directement, sans descente.
 * Le corps reste chaud ~15 s puis refroidit pour le reste de la partie
 * (vitesse et attaque x2/3).
 */
@SuppressWarnings("deprecation")
public class Bolide extends FailleMonster {
    public static final int FALL = 0, IMPACT = 1, ACTIVE = 2, PUNCH = 3;
    /**
     * HEAT_TICKS is 300 ticks, so heat reaches 0.5 after 150 ticks and 0 after 300.
     */
    public static final int FALL_TICKS = 30, IMPACT_TICKS = 30, PUNCH_TICKS = 12, HEAT_TICKS = 300;
    public static final double FALL_HEIGHT = 26.0;
    public static final double IMPACT_RADIUS = 3.0;
    public static final float IMPACT_DAMAGE = 8f;

    private static final net.minecraft.core.particles.DustParticleOptions PINK =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(1f, 0.35f, 0.75f), 1.6f);
    private static final net.minecraft.core.particles.DustParticleOptions VIOLET =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.62f, 0.3f, 1f), 1.4f);

    /**
     * Game tick of the landing, shared with clients; -1 means not yet landed, which failleHeat
     * reads as fully hot.
     */
    private static final EntityDataAccessor<Integer> HEAT_START = SynchedEntityData.m_135353_(
            Bolide.class, EntityDataSerializers.f_135028_);

    /**
     * Impact point {x, y, z}; null until the first fall tick, or after restartFall, fills it from
     * the current position.
     */
    private double[] landing;
    private boolean fromMeteor;
    private boolean cooled;
    /**
     * Base speed and attack captured before any cooling; -1 means not yet captured.
     */
    private double hotSpeed = -1, hotAttack = -1;

    public Bolide(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 50.0D).m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22281_, 9.0D).m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 32.0D).m_22268_(Attributes.f_22278_, 0.5D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starts at -1 so a fresh bolide reads as hot for its whole descent.
        this.f_19804_.m_135372_(HEAT_START, -1);
    }

    @Override
    protected int stateTicks(int state) {
        return switch (state) {
            case FALL -> FALL_TICKS;
            case IMPACT -> IMPACT_TICKS;
            case PUNCH -> PUNCH_TICKS;
            // ACTIVE and any other state fall back to 20 ticks.
            default -> 20;
        };
    }

    /** 1 = brûlant (départ), 0 = froid. */
    @Override
    public float failleHeat() {
        int start = this.f_19804_.m_135370_(HEAT_START);
        if (start < 0) return 1f;
        // Example: landed at tick 1000, read at 1150, gives 1 - 150/300 = 0.5; clamped so it stays
        // in 0..1 past 300 ticks.
        return Math.max(0f, Math.min(1f, 1f
                - (this.m_9236_().m_46467_() - start) / (float) HEAT_TICKS));
    }

    /** Atterrit via la passe du météore (s'écrase, pas de descente scriptée). */
    public void landFromMeteor() { this.fromMeteor = true; }

    /** Relance une cinématique de chute. */
    public void restartFall() {
        // Clearing landing makes the next fallTick re-run its setup from wherever the bolide
        // stands now.
        this.landing = null;
        this.fromMeteor = false;
        this.cooled = false;
        this.f_19804_.m_135381_(HEAT_START, -1);
        // Restores the captured hot speed and attack, undoing any cooling.
        applyHeatStats(false);
        setState(FALL);
    }

    /** Le bolide est "refroidi" d'office. */
    public void coolNow() {
        // Only a landed bolide is affected; during a fall HEAT_START is -1 and nothing changes.
        if (this.f_19804_.m_135370_(HEAT_START) >= 0) {
            // Backdating the start by HEAT_TICKS makes failleHeat return 0, so the next tick
            // triggers the one-time cooling.
            this.f_19804_.m_135381_(HEAT_START,
                    (int) this.m_9236_().m_46467_() - HEAT_TICKS);
        }
    }

    @Override
    public void m_8107_() {
        // While falling on the server the super call is skipped entirely, so nothing but fallTick
        // moves the bolide.
        if (this.m_9236_() instanceof ServerLevel level && failleState() == FALL) {
            fallTick(level);
            return;
        }
        super.m_8107_();
        if (this.m_9236_() instanceof ServerLevel level) {
            int st = failleState();
            long t = stateAge();
            if (st == IMPACT) {
                this.m_21573_().m_26573_();
                // Horizontal velocity is zeroed and the vertical kept, pinning it in place while
                // it can still settle.
                this.m_20334_(0, this.m_20184_().f_82480_, 0);
                if (t % 4 == 0) {
                    level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 0.3,
                            this.m_20189_(), 3, 0.8, 0.1, 0.8, 0.02);
                }
                if (t >= IMPACT_TICKS) setState(ACTIVE);
            } else if (st == PUNCH && t >= PUNCH_TICKS) {
                setState(ACTIVE);
            }
            // Corps à cœur chaud, puis refroidissement définitif
            float heat = failleHeat();
            if (heat > 0.5f && this.f_19797_ % 4 == 0) {
                // The particle kind switches once heat drops to 0.8 or below, 60 ticks after
                // landing.
                level.m_8767_(heat > 0.8f ? ParticleTypes.f_123744_ : ParticleTypes.f_123762_,
                        this.m_20185_(), this.m_20186_() + 1.4, this.m_20189_(), 2, 0.4, 0.6, 0.4, 0.01);
            }
            // cooled makes this one-shot: stats are cut and the burst and sound play once, until
            // restartFall resets it.
            if (!cooled && heat < 0.5f) {
                cooled = true;
                applyHeatStats(true);
                level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 1.2,
                        this.m_20189_(), 16, 0.5, 0.6, 0.5, 0.02);
                this.m_5496_(SoundEvents.f_11937_, 1.2f, 0.6f);
            }
        }
    }

    private void applyHeatStats(boolean cool) {
        AttributeInstance spd = this.m_21051_(Attributes.f_22279_);
        AttributeInstance atk = this.m_21051_(Attributes.f_22281_);
        if (spd == null || atk == null) return;
        // Bases are read only on the first call, so repeated cooling never compounds: speed 0.3
        // gives 0.2 and attack 9 gives 6 from createAttributes.
        if (hotSpeed < 0) { hotSpeed = spd.m_22115_(); hotAttack = atk.m_22115_(); }
        spd.m_22100_(cool ? hotSpeed * 2.0 / 3.0 : hotSpeed);
        atk.m_22100_(cool ? hotAttack * 2.0 / 3.0 : hotAttack);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // WsLanded is true in every state but FALL.
        tag.m_128379_("WsLanded", failleState() != FALL);
        // Persisting the hot values lets a reloaded bolide scale from them instead of re-reading
        // whatever base it then carries.
        if (hotSpeed >= 0) {
            tag.m_128347_("WsHotSpeed", hotSpeed);
            tag.m_128347_("WsHotAttack", hotAttack);
        }
        // The impact point is stored only mid-fall; a landed bolide relies on its own position.
        if (landing != null && failleState() == FALL) {
            tag.m_128347_("WsLandX", landing[0]);
            tag.m_128347_("WsLandY", landing[1]);
            tag.m_128347_("WsLandZ", landing[2]);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("WsHotSpeed")) {
            hotSpeed = tag.m_128459_("WsHotSpeed");
            hotAttack = tag.m_128459_("WsHotAttack");
        }
        if (tag.m_128471_("WsLanded")) {
            // A landed bolide comes back ACTIVE and backdated to zero heat, so its first tick
            // applies the cooled stats again from the saved hot values.
            this.landing = new double[]{this.m_20185_(), this.m_20186_(), this.m_20189_()};
            setState(ACTIVE);
            this.f_19804_.m_135381_(HEAT_START, (int) this.m_9236_().m_46467_() - HEAT_TICKS);
        } else if (tag.m_128441_("WsLandX")) {
            // A bolide saved mid-fall keeps its original impact point.
            this.landing = new double[]{tag.m_128459_("WsLandX"), tag.m_128459_("WsLandY"),
                    tag.m_128459_("WsLandZ")};
            this.f_19794_ = true;
        }
    }

    /** Descente scriptée : position imposée à chaque tick. */
    private void fallTick(ServerLevel level) {
        // First tick only: the current position becomes the impact point, and m_20242_ and
        // f_19794_ are set true until land() clears them.
        if (this.landing == null) {
            this.landing = new double[]{this.m_20185_(), this.m_20186_(), this.m_20189_()};
            this.m_20242_(true);
            this.f_19794_ = true;
            if (fromMeteor) {
                // A meteor arrival skips the lift and the scripted curve and lands with damage =
                // false.
                land(level, false); // s'écrase depuis sa passe, pas de son supplémentaire
                return;
            }
            this.m_6034_(this.m_20185_(), this.m_20186_() + FALL_HEIGHT, this.m_20189_());
            setState(FALL);
            level.m_6263_(null, landing[0], landing[1], landing[2],
                    SoundEvents.f_11874_, net.minecraft.sounds.SoundSource.HOSTILE, 2f, 0.5f);
        }
        long t = stateAge();
        // t is stateAge(); k grows from 0 to 1 over FALL_TICKS and is capped so y never passes
        // below the landing point.
        double k = Math.min(1.0, t / (double) FALL_TICKS);
        // Example: t = 15 gives k = 0.5 and y = landing + 26 * 0.75 = landing + 19.5; t = 30 gives
        // the landing height.
        double y = landing[1] + FALL_HEIGHT * (1.0 - k * k); // accélération quadratique
        this.m_20334_(0, 0, 0);
        this.m_6034_(landing[0], y, landing[2]);

        // Cercle d'impact au sol et traînée autour du bolide
        if (t % 2 == 0) {
            for (int i = 0; i < 16; i++) {
                double a = (Math.PI * 2 * i / 16) + t * 0.1;
                level.m_8767_(PINK, landing[0] + Math.cos(a) * IMPACT_RADIUS, landing[1] + 0.15,
                        landing[2] + Math.sin(a) * IMPACT_RADIUS, 1, 0, 0, 0, 0);
            }
        }
        level.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                4, 0.4, 0.6, 0.4, 0.02);
        level.m_8767_(VIOLET, this.m_20185_(), this.m_20186_() + 1.6, this.m_20189_(),
                4, 0.4, 0.8, 0.4, 0);
        level.m_8767_(PINK, this.m_20185_(), this.m_20186_() + 2.2, this.m_20189_(),
                3, 0.3, 1.0, 0.3, 0);

        // Landing happens on the tick t reaches FALL_TICKS, right after the position is set to the
        // landing height.
        if (t >= FALL_TICKS) land(level, true);
    }

    private void land(ServerLevel level, boolean damage) {
        // Snaps exactly to the impact point and clears the flags fallTick set, ending the scripted
        // flight.
        this.m_6034_(landing[0], landing[1], landing[2]);
        this.m_20242_(false);
        this.f_19794_ = false;
        double x = landing[0], y = landing[1], z = landing[2];
        if (damage) {
            level.m_8767_(ParticleTypes.f_123813_, x, y + 0.5, z, 3, 0.8, 0.2, 0.8, 0);
            level.m_8767_(ParticleTypes.f_123756_, x, y + 0.5, z, 14, 1.2, 0.2, 1.2, 0);
            for (int i = 0; i < 28; i++) {
                double a = Math.PI * 2 * i / 28;
                level.m_8767_(i % 2 == 0 ? PINK : VIOLET,
                        x + Math.cos(a) * IMPACT_RADIUS, y + 0.2, z + Math.sin(a) * IMPACT_RADIUS,
                        2, 0.1, 0.1, 0.1, 0);
            }
            level.m_6263_(null, x, y, z, SoundEvents.f_11913_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 2.5f, 0.7f);
            // Dégâts de zone sur tout vivant non hostile proche du point d'impact
            for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    this.m_20191_().m_82377_(IMPACT_RADIUS, 1.5, IMPACT_RADIUS),
                    e2 -> e2 != this && e2.m_6084_() && !(e2 instanceof Enemy)
                            && e2.m_20275_(x, y, z) <= 12.25)) {
                // Players for whom m_7500_ or m_5833_ is true are left unhurt.
                if (e instanceof net.minecraft.world.entity.player.Player pl
                        && (pl.m_7500_() || pl.m_5833_())) continue;
                // IMPACT_DAMAGE of 8 is scaled by diff().
                e.m_6469_(this.m_269291_().m_269333_(this), IMPACT_DAMAGE * diff());
            }
            for (ServerPlayer sp : level.m_6907_()) {
                // The shake goes to any server player whose m_20275_ to the impact point is under
                // 400, 20 squared.
                if (sp.m_20275_(x, y, z) < 400) {
                    com.torlavel.network.ShakePacket.send(sp, 14, 0.6f);
                }
            }
        } else {
            level.m_8767_(ParticleTypes.f_123755_, x, y + 0.5, z, 10, 0.8, 0.3, 0.8, 0.02);
        }
        // Both landing paths start the heat clock here, so heat counts down from 1 from this tick.
        this.f_19804_.m_135381_(HEAT_START, (int) level.m_46467_());
        setState(IMPACT);
    }

    @Override
    public boolean m_7327_(Entity target) {
        int st = failleState();
        // No melee while falling or during the impact pause.
        if (st == FALL || st == IMPACT) return false;
        boolean ok = super.m_7327_(target);
        if (ok) {
            // A landed hit switches to PUNCH, which the tick returns to ACTIVE after PUNCH_TICKS.
            setState(PUNCH);
            // Fire is added only in the first 150 ticks after landing, while heat is at least 0.5.
            if (failleHeat() >= 0.5f) target.m_20254_(3); // feu résiduel
        }
        return ok;
    }

    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        if (failleState() == FALL && !src.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) {
            return false; // en descente il est hors d'atteinte (mort admin exceptée)
        }
        // Example: 10 damage on a cooled bolide becomes 13.
        if (failleHeat() < 0.5f) amount *= 1.3f; // refroidi : un peu plus fragile
        return super.m_6469_(src, amount);
    }

    @Override
    public boolean m_5825_() { return true; }

    /**
     * Returns false whatever the fall distance.
     */
    @Override
    public boolean m_142535_(float dist, float mult, DamageSource src) { return false; }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11729_;
    }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_11726_; }

    @Override
    protected void m_7355_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState st) {
        // Plays f_11727_ at volume 0.8 and pitch 0.6 on every call, ignoring pos and st.
        this.m_5496_(SoundEvents.f_11727_, 0.8f, 0.6f);
    }
}

/*
 * A hostile iron-golem variant that fights in melee and also runs a timed rock throw. The
 * server-side aiStep calls throwTick every tick. While idle it tests canThrow every fifth tick and
 * calls startThrow, which writes the current game tick into the synced THROW_START value. During
 * the throw the mob is held still, and at tick 21 release launches a block display along an arc
 * through DelayedActionScheduler callbacks. The throw ends at tick 30, when THROW_START goes back
 * to -1. The scheduled impact deals area damage where the target stood at release, and clients
 * read the throw only through getThrowProgress and isThrowing.
 */
package com.torlavel.entity;

import com.torlavel.horde.benediction.RogueUpgradeManager;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.horde.skill.IceFx;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Taş Yamyamı — vanilla Demir Golem'ini temel alan, ağır zırhlı düşman.
 * Yakın dövüşün yanında uzaktaki hedeflere yay çizerek uçan bir kaya fırlatır.
 */
public class StoneBrute extends IronGolem implements Enemy {

    /* ---- Menzilli saldırı (Taş Yağmuru) ---- */
    private static final EntityDataAccessor<Integer> THROW_START =
            SynchedEntityData.m_135353_(StoneBrute.class, EntityDataSerializers.f_135028_);
    /**
     * All timings are game ticks counted from the value in THROW_START, so a release at tick 21 of
     * 30 is progress 0.7 on the client.
     */
    public static final int THROW_TICKS = 30;      // 1,5 sn hazırlık
    public static final int THROW_RELEASE = 21;     // salıverişte kaya havalanır
    public static final int THROW_COOLDOWN = 240;   // 12 sn soluklanma
    /**
     * canThrow compares the m_20270_ distance against these bounds, so targets nearer than 7 or
     * farther than 20 blocks are never thrown at.
     */
    public static final double THROW_MIN = 7.0;
    public static final double THROW_MAX = 20.0;
    /**
     * The impact box is widened by this amount horizontally, and a squared-distance cap of 8.5 in
     * impact then trims it to about 2.9 blocks.
     */
    public static final double THROW_RADIUS = 2.5;
    public static final float THROW_DAMAGE = 8f;

    /**
     * Server-side gate read by canThrow: no throw can start before this game tick, and startThrow
     * moves it forward.
     */
    private long throwReadyAt = 0;
    /**
     * The target chosen at startThrow; release falls back to the current attack target when it is
     * no longer alive, and throwTick clears it when the throw ends.
     */
    private LivingEntity throwTarget;

    private static final BlockParticleOption STONE =
            new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50079_.m_49966_());
    private static final DustParticleOptions CORRUPTION =
            new DustParticleOptions(new Vector3f(1.0f, 0.28f, 0.8f), 1.2f);

    public StoneBrute(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
        this.f_21364_ = 20;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // -1 means no throw is running; any value of 0 or more is the game tick the throw began,
        // synced so the client can animate it.
        this.f_19804_.m_135372_(THROW_START, -1);
    }

    /** Fırlatma ilerlemesi: 0->1 (kayayı salıveriş ~0,7de), uygun değilse -1. */
    public float getThrowProgress(float ageInTicks) {
        int start = this.f_19804_.m_135370_(THROW_START);
        if (start < 0) return -1f;
        // Adds the partial tick, clamped to 0..1, to the whole ticks elapsed; e.g. 15 ticks after
        // the start with a 0.5 partial gives 15.5 / 30 ≈ 0.52, and tick 21 gives 0.7.
        float t = ((int) this.m_9236_().m_46467_() - start
                + Math.max(0f, Math.min(1f, ageInTicks - this.f_19797_))) / THROW_TICKS;
        // A client clock behind or ahead of the synced start can push t outside 0..1, and those
        // values are reported as -1, the same as no throw.
        return (t < 0f || t > 1f) ? -1f : t;
    }

    public boolean isThrowing() {
        return this.f_19804_.m_135370_(THROW_START) >= 0;
    }

    /** Geç açılabilirlik kapısı: fırlatma doğrudan çağrıldığında da aynı bekleme süresini korur. */
    public boolean startThrow(LivingEntity target) {
        // Refuses on the client and while a throw runs, but range, sight and cooldown are checked
        // only by canThrow in throwTick, not here.
        if (target == null || isThrowing() || this.m_9236_().f_46443_) return false;
        this.throwTarget = target;
        this.f_19804_.m_135381_(THROW_START, (int) this.m_9236_().m_46467_());
        // The cooldown counts from the start, so 30 of the 240 ticks are the throw itself, leaving
        // 210 ticks before canThrow can pass again.
        this.throwReadyAt = this.m_9236_().m_46467_() + THROW_COOLDOWN;
        this.m_21573_().m_26573_();
        return true;
    }

    private boolean canThrow(LivingEntity t) {
        // A null or dead target, a positive m_28874_ value or an unexpired cooldown each block the
        // throw.
        if (t == null || !t.m_6084_() || this.m_28874_() > 0 || this.m_9236_().m_46467_() < throwReadyAt) return false;
        if (t instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) return false;
        double d = this.m_20270_(t);
        // Example: a target 12 blocks away passes the 7..20 window, and the final m_142582_ check
        // must also hold.
        return d >= THROW_MIN && d <= THROW_MAX && this.m_142582_(t);
    }

    /** Üç faz: kayayı kucakla -> göster -> sal (kaya uçarken konturlanır). */
    private void throwTick(ServerLevel sl) {
        int start = this.f_19804_.m_135370_(THROW_START);
        if (start < 0) {
            // While idle, the checks run only when f_19797_ is a multiple of 5, so a throw starts
            // at most five ticks after it first becomes possible.
            if (f_19797_ % 5 == 0 && canThrow(this.m_5448_()))
                startThrow(this.m_5448_());
            return;
        }

        long t = sl.m_46467_() - start;
        // Navigation is stopped and horizontal velocity zeroed on every tick of the throw, with
        // vertical speed kept, so the mob stays in place for all 30 ticks.
        this.m_21573_().m_26573_();
        this.m_20334_(0, this.m_20184_().f_82480_, 0);
        if (throwTarget != null && throwTarget.m_6084_())
            this.m_21563_().m_24960_(throwTarget, 30f, 30f);
        // Ground-burst particles appear on the odd ticks 3, 5, 7 and 9, and the sound plays once,
        // at tick 3.
        if (t >= 3 && t <= 10 && t % 2 == 1) {
            sl.m_8767_(STONE, this.m_20185_(), this.m_20186_() + 0.2, this.m_20189_(), 12,
                    0.8, 0.1, 0.8, 0.15);
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()),
                    this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(), 8, 0.7, 0.05, 0.7, 0.10);
            if (t == 3)
                sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12442_, SoundSource.HOSTILE, 2f, 0.5f);
        }

        // Release fires only on the tick where elapsed time equals 21.
        if (t == THROW_RELEASE)
            release(sl);

        // Uses >= rather than == so the throw still resets if elapsed time has already passed 30.
        if (t >= THROW_TICKS) {
            this.f_19804_.m_135381_(THROW_START, -1);
            throwTarget = null;
        }
    }

    /** Kaya yükselip uçuşla hedefe düşüyor; havadayken gerçek bir blok görüntüsü olarak
     *  konturlanıyor. */
    private void release(ServerLevel sl) {
        LivingEntity tg = (throwTarget != null && throwTarget.m_6084_()) ? throwTarget : this.m_5448_();
        if (tg == null) return;
        // The launch point is 0.6 above the head; the landing point is the target's position now,
        // so the target's later movement does not redirect the rock.
        Vec3 from = new Vec3(this.m_20185_(), this.m_20186_() + this.m_20206_() + 0.6, this.m_20189_());
        Vec3 to = tg.m_20182_();

        double dist = from.m_82554_(to);
        // Example: a 15-block shot gives a flight of round(12 + 9) = 21 ticks and an arc of 3 +
        // 3.75 = 6.75 extra blocks at mid-flight.
        int flight = (int) Math.round(12 + dist * 0.60);
        double arc = 3.0 + dist * 0.25;
        final float size = 1.4f;

        Quaternionf rotation = new Quaternionf();
        // The display entity is spawned at the landing point and stays there; rockStep moves only
        // its translation, offset back toward the launch point.
        Display.BlockDisplay rock = IceFx.spawn(sl, to.f_82479_, to.f_82480_, to.f_82481_, Blocks.f_50079_.m_49966_(),
                rotation, size, size, size, 0f);
        if (rock == null) return;
        // The first pose is at fraction 0 with no interpolation, so the rock appears at the launch
        // point at once.
        rockStep(rock, from, to, arc, 0, flight, size);

        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12057_, SoundSource.HOSTILE, 1.6f, 0.6f);
        // The callback for step tick runs tick - 2 ticks from now with a 2-tick interpolation, so
        // the client reaches that pose when it is due. With a flight of 21, the last step is 20
        // and the impact comes at 21.
        for (int tick = 2; tick <= flight; tick += 2) {
            int progress = Math.min(tick, flight);
            DelayedActionScheduler.schedule(sl.m_7654_(), tick - 2, () -> {
                rockStep(rock, from, to, arc, progress, flight, size);
                Vec3 pos = along(from, to, arc, progress / (double) flight);
                sl.m_8767_(STONE, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.2, 0.2, 0.2, 0.02);
            }, "stone brute boulder");
        }
        // After flight ticks, the display is removed and impact hits the landing point fixed at
        // release.
        DelayedActionScheduler.schedule(sl.m_7654_(), flight, () -> {
            IceFx.remove(rock);
            impact(sl, to);
        }, "stone brute boulder impact");
    }

    private static Vec3 along(Vec3 from, Vec3 to, double arc, double fraction) {
        // Linear interpolation plus a Y bump of arc * 4f(1 - f), which is 0 at both ends and
        // equals arc at f = 0.5; e.g. an arc of 6.75 at f = 0.25 adds about 5.06.
        return new Vec3(from.f_82479_ + (to.f_82479_ - from.f_82479_) * fraction,
                from.f_82480_ + (to.f_82480_ - from.f_82480_) * fraction + arc * 4.0 * fraction * (1.0 - fraction),
                from.f_82481_ + (to.f_82481_ - from.f_82481_) * fraction);
    }

    private static void rockStep(Display.BlockDisplay rock, Vec3 from, Vec3 to, double arc, int tick, int flight, float size) {
        // Callbacks that arrive after the display is removed do nothing.
        if (rock == null || rock.m_213877_()) return;
        Vec3 pos = along(from, to, arc, tick / (double) flight);
        // The spin grows with tick: 0.35 rad around X and 0.20 rad around Y per tick.
        Quaternionf truePose = new Quaternionf().rotateXYZ(tick * 0.35f, tick * 0.20f, 0f);
        // The block model spans 0..size from its origin, so the rotated negative half-size corner
        // is added to the translation to make the rock turn about its centre.
        Vector3f corner = new Vector3f(-size * 0.5f, -size * 0.5f, -size * 0.5f);
        corner = truePose.transform(corner);
        CompoundTag tr = new CompoundTag();
        // The translation is relative to the entity, which stays at to, hence pos - to.
        tr.m_128365_("translation", floats((float) (pos.f_82479_ - to.f_82479_) + corner.x,
                (float) (pos.f_82480_ - to.f_82480_) + corner.y, (float) (pos.f_82481_ - to.f_82481_) + corner.z));
        tr.m_128365_("left_rotation", floats(truePose.x, truePose.y, truePose.z, truePose.w));
        tr.m_128365_("scale", floats(size, size, size));
        tr.m_128365_("right_rotation", floats(0f, 0f, 0f, 1f));
        // Saves the display's full NBT, swaps in the new transformation and interpolation keys,
        // and loads it back. A duration of 0 on step 0 snaps the rock into place, and later steps
        // interpolate over 2 ticks.
        CompoundTag livePose = rock.m_20240_(new CompoundTag());
        livePose.m_128365_("transformation", tr);
        livePose.m_128405_("interpolation_duration", tick == 0 ? 0 : 2);
        livePose.m_128405_("start_interpolation", 0);
        rock.m_20258_(livePose);
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float value : values) list.add(FloatTag.m_128566_(value));
        return list;
    }

    /** Darbe: parçacık ve ses, yarıçap içindekilere hasar ve yavaşlatma. */
    private void impact(ServerLevel sl, Vec3 at) {
        sl.m_8767_(STONE, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 70, 0.9, 0.5, 0.9, 0.30);
        sl.m_8767_(CORRUPTION, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 30, 1.2, 0.4, 1.2, 0.0);
        sl.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 1, 0, 0, 0, 0);
        sl.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12442_, SoundSource.HOSTILE, 2f, 0.4f);
        sl.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.8f, 1.3f);

        // The base of 8 is scaled by the global difficulty multiplier; e.g. a multiplier of 1.5
        // gives 12.
        float dmg = (float) (THROW_DAMAGE * RogueUpgradeManager.difficultyMult());
        // The box is 5 blocks wide and 3 tall around the landing point; the filter drops this
        // brute, dead entities and anything implementing Enemy.
        AABB box = new AABB(at, at).m_82377_(THROW_RADIUS, 1.5, THROW_RADIUS);
        for (LivingEntity v : sl.m_6443_(LivingEntity.class, box,
                x -> x != this && x.m_6084_() && !(x instanceof Enemy))) {
            // A squared distance of 8.5 cuts off the box corners, keeping victims within about 2.9
            // blocks of the point.
            if (v.m_20238_(at) > 8.5) continue;
            if (v instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) continue;
            v.m_6469_(this.m_269291_().m_269333_(this), dmg);
            // Each victim gets the effect for 60 ticks at amplifier 1.
            v.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
        }
    }

    /* ---- Statlar + AI ---- */
    public static AttributeSupplier.Builder m_28883_() {
        return IronGolem.m_28883_()
                .m_22268_(Attributes.f_22276_, 120.0D)        // golemin 100'ü üstünde
                .m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22278_, 1.0D) // geri itilemez
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22285_, 2.0D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8099_() {
        // Replaces the inherited goal setup without calling it. Lower numbers take precedence:
        // melee at 2 comes before moving toward the target at 3, and targeting tries retaliation
        // first, then the nearest player.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(3, new MoveTowardsTargetGoal(this, 0.9D, 32.0f));
        // Köye bağlı golem hedefleri yerine rastgele dolaşma.
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Hits above 6 keep only 60% of the excess; e.g. 16 becomes 6 + 10 * 0.6 = 12 before the
     * inherited handling, while 6 or less passes unchanged.
     */
    @Override
    public boolean m_6469_(DamageSource src, float amt) {
        // Ağır zırh: 6'nın üstündeki hasarı bastır.
        if (amt > 6.0f) amt = 6.0f + (amt - 6.0f) * 0.6f;
        boolean ok = super.m_6469_(src, amt);
        // Particles appear only when the inherited handler accepted the hit.
        if (ok && this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(STONE, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.6,
                    this.m_20189_(), 10, 0.4, 0.5, 0.4, 0.1);
        }
        return ok;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Reports no attack while a throw runs, so melee hits cannot land while the rock is being
        // readied.
        if (isThrowing()) return false;
        boolean ok = super.m_7327_(target);
        if (ok && this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(STONE, target.m_20185_(), target.m_20186_() + 0.3, target.m_20189_(),
                    25, 0.5, 0.2, 0.5, 0.15);
            sl.m_8767_(CORRUPTION, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
                    12, 0.5, 0.3, 0.5, 0.0);
        }
        return ok;
    }

    @Override
    public void m_8107_() {
        // The inherited aiStep runs before the throw logic.
        super.m_8107_();
        // Fırlatma yalnızca sunucuda ve canlıyken ilerler.
        if (this.m_9236_() instanceof ServerLevel sl && this.m_6084_()) throwTick(sl);
        // The ambient corruption wisp appears every 10 ticks and, unlike throwTick, has no alive
        // check.
        if (this.m_9236_() instanceof ServerLevel sl && this.f_19797_ % 10 == 0) {
            sl.m_8767_(CORRUPTION, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.65,
                    this.m_20189_(), 1, 0.4, 0.4, 0.4, 0.0);
        }
    }

    // Ağır, derin adım sesi ve ayak altından blok parçacıkları.
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        this.m_5496_(SoundEvents.f_12010_, 1.6f, 0.55f);
        if (this.m_9236_() instanceof ServerLevel sl) {
            // When the state under the feet satisfies m_60795_, the fixed fallback block is used
            // for the step particles instead.
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                            state.m_60795_() ? Blocks.f_50493_.m_49966_() : state),
                    this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(),
                    14, 0.7, 0.05, 0.7, 0.12);
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Returning false means falls never deal damage.
        return false; // düşme hasarı almaz
    }

    @Override
    public float m_6100_() {
        // Scales the inherited value by 0.6.
        return super.m_6100_() * 0.6f;
    }
}

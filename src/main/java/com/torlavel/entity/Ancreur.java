package com.torlavel.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * ANCREUR — plants an anchor in front of itself, chains the nearest player to it and drags
 * them back whenever they stray beyond the chain length, keeping them slowed meanwhile.
 *
 * The anchor and the chain links are invisible Interaction hitboxes tagged with ANCHOR_TAG;
 * hitting any of them breaks the chain and releases the player.
 */
public class Ancreur extends FailleMonster {

    // --- phases ---
    public static final int CARRY = 0;   // walks toward the target, waits for the cooldown
    /**
     * PLANT ends once the state age reaches PLANT_TICKS; the anchor lands at tick 11 and the chain
     * is cast at tick 20.
     */
    public static final int PLANT = 1;   // 1s: plants the anchor, then chains a player
    public static final int HOLD  = 2;   // 8s: holds and drags the chained player

    public static final int PLANT_TICKS = 20;    // 1s
    public static final int HOLD_TICKS  = 160;   // 8s
    /**
     * The cooldown is counted from the start of the cast, so it includes the 20 PLANT and up to
     * 160 HOLD ticks. After a full hold only 120 ticks of it remain.
     */
    public static final int ANCHOR_COOLDOWN = 300; // 15s between casts
    public static final double ANCHOR_RANGE = 12.0;
    public static final double CHAIN_PICK   = 10.0; // radius around the anchor to grab
    /**
     * HOLD works on horizontal distance only. Between 6 and 8.5 blocks the player is pulled back,
     * and beyond 8.5 they are teleported.
     */
    public static final double CHAIN_LEN    = 6.0;  // held rope length
    public static final double ANCHOR_AHEAD = 2.2;  // anchor lands in front of the caster
    public static final String ANCHOR_TAG = "ws_ancreur_anchor";
    /** Teal dust used for the anchor particles. */
    private static final net.minecraft.core.particles.DustParticleOptions TEAL =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.25f, 0.95f, 0.85f), 1.0f);
    /** Slowness amplifier while pinned. */
    private static final int SLOW_AMP = 4;

    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> CHAINED =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(Ancreur.class,
                    net.minecraft.network.syncher.EntityDataSerializers.f_135028_);
    // Anchor position, synced to clients
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> ANCHOR_X =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(Ancreur.class,
                    net.minecraft.network.syncher.EntityDataSerializers.f_135029_);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> ANCHOR_Y =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(Ancreur.class,
                    net.minecraft.network.syncher.EntityDataSerializers.f_135029_);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> ANCHOR_Z =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(Ancreur.class,
                    net.minecraft.network.syncher.EntityDataSerializers.f_135029_);

    /**
     * This is a level game-time tick. At 0 the first cast is allowed as soon as a target is in
     * range.
     */
    private long anchorReadyAt = 0L;
    private boolean planted;           // whether the anchor was planted during this cast
    private java.util.UUID hitbox;
    /** Hitboxes placed along the chain between the anchor and the chained player. */
    private final java.util.List<java.util.UUID> links = new java.util.ArrayList<>();
    /**
     * Fractions along the rope where the three link hitboxes sit, from the anchor end (0) to the
     * player end (1).
     */
    private static final double[] LINK_AT = {0.30, 0.55, 0.80};

    public Ancreur(EntityType<? extends net.minecraft.world.entity.monster.Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 14;
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.monster.Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 80.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22285_, 2.0)
                .m_22268_(Attributes.f_22281_, 9.0)
                .m_22268_(Attributes.f_22279_, 0.20)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22278_, 0.8);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // -1 means nobody is chained. chained() treats any negative id as none.
        this.f_19804_.m_135372_(CHAINED, -1);
        this.f_19804_.m_135372_(ANCHOR_X, 0f);
        this.f_19804_.m_135372_(ANCHOR_Y, 0f);
        this.f_19804_.m_135372_(ANCHOR_Z, 0f);
    }

    @Override
    protected int stateTicks(int state) {
        // Every state other than HOLD, CARRY included, gets PLANT_TICKS.
        return state == PLANT ? PLANT_TICKS : state == HOLD ? HOLD_TICKS : PLANT_TICKS;
    }

    /** The chained entity, or null. */
    public net.minecraft.world.entity.Entity chained() {
        int id = this.f_19804_.m_135370_(CHAINED);
        // Returns null if the id no longer resolves in this level.
        return id < 0 ? null : this.m_9236_().m_6815_(id);
    }

    /** Synced anchor position. */
    public net.minecraft.world.phys.Vec3 anchorPos() {
        return new net.minecraft.world.phys.Vec3(
                this.f_19804_.m_135370_(ANCHOR_X), this.f_19804_.m_135370_(ANCHOR_Y), this.f_19804_.m_135370_(ANCHOR_Z));
    }

    /** Starts the anchor cast. Returns false on the client or when not in CARRY. */
    public boolean startAnchor() {
        // The cooldown is only consumed when the cast actually starts.
        if (this.m_9236_().f_46443_ || failleState() != CARRY) return false;
        this.anchorReadyAt = this.m_9236_().m_46467_() + ANCHOR_COOLDOWN;
        this.m_21573_().m_26573_();
        net.minecraft.world.entity.LivingEntity tg = this.m_5448_();
        if (tg != null) {
            this.m_21563_().m_24960_(tg, 60.0f, 60.0f);
            // Yaw is atan2(-dx, dz) in degrees. A target straight along +Z gives 0°, and one along
            // +X gives -90°.
            this.m_146922_((float) Math.toDegrees(Math.atan2(
                    -(tg.m_20185_() - this.m_20185_()), tg.m_20189_() - this.m_20189_())));
            this.f_20883_ = this.m_146908_();
        }
        this.planted = false;
        setState(PLANT);
        // chain sound as the cast telegraph
        this.m_5496_(net.minecraft.sounds.SoundEvents.f_11745_, 1.6f, 0.6f);
        return true;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        int st = failleState();
        long t = stateAge();

        if (st == CARRY) {
            LivingEntity tg = this.m_5448_();
            // Only checked every 5 ticks, so a cast can start up to 4 ticks after the cooldown
            // ends.
            if (this.f_19797_ % 5 == 0 && validTarget(tg)
                    && level.m_46467_() >= this.anchorReadyAt
                    && this.m_20270_(tg) <= ANCHOR_RANGE) {
                startAnchor();
            }
            // Nothing below runs in CARRY, so the AI keeps control of movement there.
            return; // walking to the target is left to the AI goals
        }

        // PLANT / HOLD : stand still, keeping only vertical motion
        this.m_21573_().m_26573_();
        this.m_20334_(0, this.m_20184_().f_82480_, 0);

        if (st == PLANT) {
            this.f_20883_ = this.m_146908_();
            // plant the anchor partway through the phase
            if (t >= 11 && !planted) plant(level);
            // chain() always leaves PLANT, either to HOLD or back to CARRY, so this branch runs
            // once per cast.
            if (t >= PLANT_TICKS) {
                if (!planted) plant(level); // safety — plant if it has not happened yet
                chain(level);
            }
        } else if (st == HOLD) {
            this.f_20883_ = this.m_146908_();
            hold(level, t);
        }
    }

    /** Plants the anchor ahead of the caster: stores its position, plays the effects and
     *  spawns the anchor hitbox. */
    private void plant(ServerLevel level) {
        // The anchor is placed 2.2 blocks along the caster's yaw, at the caster's feet height.
        net.minecraft.world.phys.Vec3 fwd = net.minecraft.world.phys.Vec3.m_82498_(0, this.m_146908_());
        net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(
                this.m_20185_() + fwd.f_82479_ * ANCHOR_AHEAD, this.m_20186_(), this.m_20189_() + fwd.f_82481_ * ANCHOR_AHEAD);
        planted = true;
        this.f_19804_.m_135381_(ANCHOR_X, (float) p.f_82479_);
        this.f_19804_.m_135381_(ANCHOR_Y, (float) p.f_82480_);
        this.f_19804_.m_135381_(ANCHOR_Z, (float) p.f_82481_);
        level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.f_123794_, Blocks.f_50080_.m_49966_()),
                p.f_82479_, p.f_82480_ + 0.1, p.f_82481_, 24, 0.6, 0.1, 0.6, 0.15);
        level.m_8767_(TEAL, p.f_82479_, p.f_82480_ + 0.4, p.f_82481_, 12, 0.5, 0.3, 0.5, 0.0);
        level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_, SoundEvents.f_11668_, SoundSource.HOSTILE, 1.4f, 0.5f);
        // Clears any previous anchor and links first, so a caster never owns more than one anchor
        // hitbox.
        removeHitbox(level);
        this.hitbox = spawnTarget(level, p, 1.1f, 1.8f);
    }

    /** Spawns a non-responding Interaction hitbox of the given size at p, tagged with
     *  ANCHOR_TAG. Returns its UUID, or null if it could not be spawned. */
    private static java.util.UUID spawnTarget(ServerLevel level, net.minecraft.world.phys.Vec3 p, float w, float h) {
        net.minecraft.world.entity.Interaction hb =
                net.minecraft.world.entity.EntityType.f_271243_.m_20615_(level);
        if (hb == null) return null;
        hb.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, 0, 0);
        // Width, height and response are written as saved-data keys and read back into the hitbox.
        // This is how its size is set.
        net.minecraft.nbt.CompoundTag tag = hb.m_20240_(new net.minecraft.nbt.CompoundTag());
        tag.m_128350_("width", w);
        tag.m_128350_("height", h);
        tag.m_128379_("response", false);
        hb.m_20258_(tag);
        hb.m_20049_(ANCHOR_TAG); // anchor and chain hitboxes share the same tag
        // The UUID is returned only if the level accepted the entity.
        return level.m_7967_(hb) ? hb.m_20148_() : null;
    }

    /** Places the chain hitboxes along the line from the anchor to the player's middle,
     *  spawning the ones that are missing. */
    private void moveLinks(ServerLevel level, net.minecraft.world.phys.Vec3 playerMid) {
        // The rope starts 1.1 above the anchor's base.
        net.minecraft.world.phys.Vec3 from = anchorPos().m_82520_(0, 1.1, 0);
        for (int i = 0; i < LINK_AT.length; i++) {
            // 0.35 is half the 0.7 link height, so each link box is centred on its rope point.
            net.minecraft.world.phys.Vec3 q = from.m_165921_(playerMid, LINK_AT[i]).m_82492_(0, 0.35, 0);
            // Links that failed to spawn are retried on every call.
            if (i >= links.size()) {
                java.util.UUID id = spawnTarget(level, q, 0.7f, 0.7f);
                if (id != null) links.add(id);
            } else {
                net.minecraft.world.entity.Entity e = level.m_8791_(links.get(i));
                if (e != null) e.m_6027_(q.f_82479_, q.f_82480_, q.f_82481_);
            }
        }
    }

    /** CHAIN: grab the nearest valid player within CHAIN_PICK of the anchor and start HOLD.
     *  No-one in range → release (wasted cast). */
    private void chain(ServerLevel level) {
        net.minecraft.world.phys.Vec3 a = anchorPos();
        net.minecraft.server.level.ServerPlayer best = null;
        // 100 is CHAIN_PICK squared. With `<=`, the player found last wins a tie.
        double bd = 100;
        for (net.minecraft.server.level.ServerPlayer p : level.m_6907_()) {
            if (!validTarget(p)) continue;
            double d = p.m_20238_(a);
            if (d <= bd) { bd = d; best = p; }
        }
        // With nobody in range the cast is wasted, because the cooldown was already set in
        // startAnchor().
        if (best == null) { release(level); return; }
        this.f_19804_.m_135381_(CHAINED, best.m_19879_());
        setState(HOLD);
        level.m_5594_(null, best.m_20183_(),
                net.minecraft.sounds.SoundEvents.f_11745_, SoundSource.HOSTILE, 1.6f, 0.5f);
        slow(best);
        moveLinks(level, best.m_20182_().m_82520_(0, best.m_20206_() * 0.5, 0));
        // particle line of chain blocks from the anchor to the player
        net.minecraft.world.phys.Vec3 from = a.m_82520_(0, 1.0, 0);
        net.minecraft.world.phys.Vec3 to = best.m_20182_().m_82520_(0, 1.0, 0);
        // 11 points, i = 0..10, including both ends of the line.
        for (int i = 0; i <= 10; i++) {
            net.minecraft.world.phys.Vec3 q = from.m_165921_(to, i / 10.0);
            level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.f_123794_, Blocks.f_50184_.m_49966_()),
                    q.f_82479_, q.f_82480_, q.f_82481_, 3, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /** HOLD: keep the chained player slowed and within the chain length, dragging them back
     *  when they stray. Releases once the player is invalid, elsewhere, or the phase ends. */
    private void hold(ServerLevel level, long t) {
        net.minecraft.world.entity.Entity e = chained();
        if (!(e instanceof net.minecraft.server.level.ServerPlayer player)
                || !validTarget(player) || player.m_9236_() != level || t >= HOLD_TICKS) {
            release(level);
            return;
        }
        this.m_21563_().m_24960_(player, 30.0f, 30.0f);
        moveLinks(level, player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0)); // rope to chest
        // slow() lasts 25 ticks and is refreshed every 10, so it never lapses during HOLD.
        if (t % 10 == 0) slow(player); // refresh the slowness

        net.minecraft.world.phys.Vec3 a = anchorPos();
        net.minecraft.world.phys.Vec3 d = new net.minecraft.world.phys.Vec3(
                player.m_20185_() - a.f_82479_, 0, player.m_20189_() - a.f_82481_);
        // Only horizontal distance counts, because the y component was zeroed.
        double dist = d.m_82553_();
        if (dist > CHAIN_LEN) {
            // Unit vector from the player toward the anchor.
            net.minecraft.world.phys.Vec3 back = d.m_82541_().m_82490_(-1);
            if (dist > 8.5) {
                // too far: teleport back onto the rope's edge
                net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(a.f_82479_, 0, a.f_82481_)
                        .m_82549_(d.m_82541_().m_82490_(CHAIN_LEN - 0.3));
                player.m_6021_(to.f_82479_, player.m_20186_(), to.f_82481_);
            } else {
                // pull back toward the anchor, stronger the further past the chain length
                double k = 0.25 + (dist - CHAIN_LEN) * 0.35;
                // Vertical speed is never below 0.02 while being dragged.
                player.m_20334_(back.f_82479_ * k, Math.max(player.m_20184_().f_82480_, 0.02), back.f_82481_ * k);
                player.f_19864_ = true;
            }
            if (t % 6 == 0)
                level.m_5594_(null, player.m_20183_(),
                        net.minecraft.sounds.SoundEvents.f_11746_,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.6f);
        }
        // teal particles at the anchor
        if (t % 8 == 0) {
            level.m_8767_(TEAL, a.f_82479_, a.f_82480_ + 1.0, a.f_82481_, 2, 0.2, 0.3, 0.2, 0.0);
        }
    }

    // --- restraint + release ---

    /** Applies the short pinning slowness. */
    private static void slow(net.minecraft.world.entity.LivingEntity p) {
        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, SLOW_AMP, false, true, true));
    }

    /** Removes the slowness only if it is the one applied by slow(). */
    private static void unslow(net.minecraft.world.entity.Entity e) {
        if (e instanceof net.minecraft.world.entity.LivingEntity le) {
            MobEffectInstance eff = le.m_21124_(MobEffects.f_19597_);
            // The 25 matches the duration set in slow(), and the amplifier must match SLOW_AMP. A
            // stronger or longer slowness from elsewhere is kept.
            if (eff != null && eff.m_19564_() == SLOW_AMP && eff.m_19557_() <= 25) {
                le.m_21195_(MobEffects.f_19597_);
            }
        }
    }

    /** Drop the rope: lift the slowness, despawn the hitboxes, back to CARRY. */
    private void release(ServerLevel level) {
        net.minecraft.world.entity.Entity was = chained();
        // Must run before CHAINED is reset, since chained() reads it.
        if (was != null) unslow(was);
        this.f_19804_.m_135381_(CHAINED, -1);
        removeHitbox(level);
        // setState is skipped when already in CARRY.
        if (failleState() != CARRY) setState(CARRY);
    }

    private void removeHitbox(ServerLevel level) {
        if (hitbox != null) {
            net.minecraft.world.entity.Entity h = level.m_8791_(hitbox);
            if (h != null) h.m_146870_();
            hitbox = null;
        }
        // Link ids are dropped even if their entity is no longer found.
        for (java.util.UUID id : links) {
            net.minecraft.world.entity.Entity h = level.m_8791_(id);
            if (h != null) h.m_146870_();
        }
        links.clear();
    }

    /** Breaks the chain: burst of particles and sounds at the hit point, then release. */
    private void breakChain(ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123797_, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 10, 0.3, 0.3, 0.3, 0.1);
        level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.f_123794_, Blocks.f_50184_.m_49966_()),
                at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 30, 0.4, 0.4, 0.4, 0.2);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, net.minecraft.sounds.SoundEvents.f_11794_, SoundSource.HOSTILE, 2.0f, 0.6f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, net.minecraft.sounds.SoundEvents.f_11667_, SoundSource.HOSTILE, 0.8f, 1.4f);
        release(level);
    }

    // --- overrides ---

    /** No knockback while planting or holding. */
    @Override
    public void m_147240_(double strength, double x, double z) {
        // Knockback is ignored in PLANT and HOLD, so the caster stays put while the anchor is out.
        if (failleState() != CARRY) return;
        super.m_147240_(strength, x, z);
    }

    /** Melee only in CARRY. */
    @Override
    public boolean m_7327_(Entity target) {
        // No melee hits while planting or holding.
        return failleState() == CARRY && super.m_7327_(target);
    }

    /**
     * On removal, lift the chained player's slowness and despawn the hitboxes so nothing
     * is left behind.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Same cleanup as release(), without the state change. Only possible on the server level.
        if (this.m_9236_() instanceof ServerLevel level) {
            net.minecraft.world.entity.Entity was = chained();
            if (was != null) unslow(was);
            this.f_19804_.m_135381_(CHAINED, -1);
            removeHitbox(level);
        }
        super.m_142687_(reason);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_7515_() { return SoundEvents.f_11746_; }

    @Override
    protected net.minecraft.sounds.SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12008_; }

    @Override
    protected net.minecraft.sounds.SoundEvent m_5592_() { return SoundEvents.f_12059_; }

    /** Hitting any hitbox of an Ancreur's anchor or chain breaks that Ancreur's chain;
     *  anchor hitboxes are never restored from disk. */
    public static class AnchorEvents {
        @net.minecraftforge.eventbus.api.SubscribeEvent
        public void onAnchorAttack(net.minecraftforge.event.entity.player.AttackEntityEvent e) {
            net.minecraft.world.entity.Entity t = e.getTarget();
            if (!(t instanceof net.minecraft.world.entity.Interaction)
                    || !t.m_19880_().contains(ANCHOR_TAG)) return;
            // Cancelled before the server check, so the hit is suppressed on both sides.
            e.setCanceled(true); // the hitbox never takes the hit
            if (!(t.m_9236_() instanceof ServerLevel level)) return;
            // The owning caster must be within 16 blocks of the hit box. Otherwise the hitbox is
            // treated as orphaned below.
            for (Ancreur a : level.m_45976_(Ancreur.class,
                    t.m_20191_().m_82400_(16.0))) {
                // Only the caster that owns this UUID breaks its chain. Another Ancreur nearby is
                // left alone.
                if (t.m_20148_().equals(a.hitbox) || a.links.contains(t.m_20148_())) {
                    a.breakChain(level, t.m_20182_());
                    return;
                }
            }
            t.m_146870_(); // orphaned hitbox (caster gone): just remove it
        }

        /**
         * Anchor hitboxes are transient: cancel any that would be loaded back from disk.
         * Freshly spawned ones have loadedFromDisk() == false.
         */
        @net.minecraftforge.eventbus.api.SubscribeEvent
        public void onAnchorJoin(net.minecraftforge.event.entity.EntityJoinLevelEvent e) {
            // A tagged hitbox read back from disk is not in any caster's hitbox or links here, so
            // it could never be broken.
            if (e.loadedFromDisk() && e.getEntity() instanceof net.minecraft.world.entity.Interaction
                    && e.getEntity().m_19880_().contains(ANCHOR_TAG)) {
                e.setCanceled(true);
            }
        }
    }
}

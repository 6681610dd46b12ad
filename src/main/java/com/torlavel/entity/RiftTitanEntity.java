/*
 * An abstract base for large monsters that animate through poses kept in three synced data
 * entries: pose ordinal, start time and length. Only the server writes them, through playPose;
 * titanPose and titanPoseProgress read them on either side. titanPose reports IDLE once the pose
 * outlasts its length, and titanPoseProgress clamps the elapsed fraction to 0–1. The class adds no
 * goals, and its other overrides return constants.
 */
package com.torlavel.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class RiftTitanEntity extends Monster implements TitanAnimated {

    /**
     * Holds Pose.ordinal(), so reordering the Pose constants changes what a stored value means.
     */
    private static final EntityDataAccessor<Integer> POSE =
            SynchedEntityData.m_135353_(RiftTitanEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The m_46467_() value at the moment the pose began.
     */
    private static final EntityDataAccessor<Long> POSE_START =
            SynchedEntityData.m_135353_(RiftTitanEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Defaults to 1, and playPose never stores less, so the progress division never divides by
     * zero.
     */
    private static final EntityDataAccessor<Integer> POSE_LEN =
            SynchedEntityData.m_135353_(RiftTitanEntity.class, EntityDataSerializers.f_135028_);

    protected RiftTitanEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_19811_ = true;
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 3000.0D)
                .m_22268_(Attributes.f_22281_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22284_, 10.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // super runs first, then the three entries are defined with their defaults before anything
        // reads them.
        this.f_19804_.m_135372_(POSE, 0);
        this.f_19804_.m_135372_(POSE_START, 0L);
        this.f_19804_.m_135372_(POSE_LEN, 1);
    }

    @Override
    protected void m_8099_() {
    }

    public void playPose(Pose pose, int durationTicks) {
        // Returns without writing when f_46443_ is true or pose is null; a durationTicks of zero
        // or less is stored as 1.
        if (this.m_9236_().f_46443_ || pose == null) return;
        this.f_19804_.m_135381_(POSE, pose.ordinal());
        this.f_19804_.m_135381_(POSE_START, this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(POSE_LEN, Math.max(1, durationTicks));
    }

    @Override
    public Pose titanPose() {
        int o = this.f_19804_.m_135370_(POSE);
        Pose[] values = Pose.values();
        // An ordinal outside the enum falls back to IDLE instead of throwing.
        Pose p = (o >= 0 && o < values.length) ? values[o] : Pose.IDLE;
        // Example: start 1000 and length 40. At time 1040 the difference of 40 is not greater than
        // 40, so the pose holds; at 1041 the result is IDLE.
        if (p != Pose.IDLE
                && this.m_9236_().m_46467_() - this.f_19804_.m_135370_(POSE_START) > this.f_19804_.m_135370_(POSE_LEN)) {
            return Pose.IDLE;
        }
        return p;
    }

    @Override
    public float titanPoseProgress(float ageInTicks) {
        // The sub-tick fraction is taken from ageInTicks minus f_19797_. Example: start 1000,
        // length 40, time 1010 and partial 0.5 give 10.5 / 40 = 0.2625.
        float partial = ageInTicks - this.f_19797_;
        long start = this.f_19804_.m_135370_(POSE_START);
        int len = this.f_19804_.m_135370_(POSE_LEN);
        float raw = (this.m_9236_().m_46467_() - start + partial) / (float) Math.max(1, len);
        return Math.max(0f, Math.min(1f, raw));
    }

    @Override
    public boolean m_6783_(double distance) {
        // Compares against 640 * 640 = 409600.
        return distance < 640 * 640;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11891_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only delegates to super; the three pose entries are not written to the tag here.
        super.m_7380_(tag);
    }
}

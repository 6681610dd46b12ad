/*
 * A small monster that leaps at its target before closing into melee, trails dust particles on the
 * server, and bursts into block and dust particles when it dies. The goal priorities put floating
 * first, the leap (3) ahead of melee (4), and idle wandering and looking last. Its sounds,
 * footstep sound and the m_6100_ result are fixed replacements for the inherited ones, and every
 * particle call is guarded so it runs only on a ServerLevel.
 */
package com.torlavel.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public class Rootling extends Monster {

    /**
     * Block-breaking style particles that use the default states of two blocks, spawned only in
     * the death burst.
     */
    private static final BlockParticleOption WOOD = new BlockParticleOption(
            ParticleTypes.f_123794_, Blocks.f_50004_.m_49966_());
    private static final BlockParticleOption MOSS = new BlockParticleOption(
            ParticleTypes.f_123794_, Blocks.f_152544_.m_49966_());
    /**
     * Dust with a scale of 1.0, used both for the periodic trail and in the death burst.
     */
    private static final DustParticleOptions CORRUPTION = new DustParticleOptions(
            new Vector3f(1.0f, 0.25f, 0.8f), 1.0f);

    public Rootling(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Sets the inherited f_21364_ to 3, the same field Neantide sets to 15.
        this.f_21364_ = 3;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 10.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.36D)
                .m_22268_(Attributes.f_22277_, 40.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        // At priority 3 the leap is checked before melee at priority 4, with a strength argument
        // of 0.35.
        this.f_21345_.m_25352_(3, new LeapAtTargetGoal(this, 0.35f));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.2D, false));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        // The hurt-by goal is adjusted by m_26044_ before it is registered.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        // One trail particle is spawned each time f_19797_ is a multiple of 12, at 0.8 above the
        // feet.
        if (this.f_19797_ % 12 == 0) {
            server.m_8767_(CORRUPTION, this.m_20185_(), this.m_20186_() + 0.8, this.m_20189_(),
                    1, 0.2, 0.3, 0.2, 0);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        // super handles the death first; the three bursts (30, 10 and 15 particles) then spawn
        // only on the server.
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(WOOD, this.m_20185_(), this.m_20186_() + 0.6, this.m_20189_(),
                    30, 0.3, 0.4, 0.3, 0.15);
            server.m_8767_(MOSS, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                    10, 0.3, 0.3, 0.3, 0.1);
            server.m_8767_(CORRUPTION, this.m_20185_(), this.m_20186_() + 0.8, this.m_20189_(),
                    15, 0.3, 0.4, 0.3, 0);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11853_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12630_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12634_;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Ignores pos and state and always plays the same sound at volume 0.4 and pitch 1.2.
        this.m_5496_(SoundEvents.f_144058_, 0.4f, 1.2f);
    }

    @Override
    public float m_6100_() {
        // Scales super's value by 0.7.
        return super.m_6100_() * 0.7f;
    }
}

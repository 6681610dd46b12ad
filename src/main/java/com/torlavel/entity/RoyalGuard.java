/*
 * Defines a melee mob bound to a gate position. It targets whoever hurts it, then the nearest
 * Player. Every 20 server ticks, once it strays more than 20 blocks from its gate, it drops its
 * target and paths home. The gate is saved under "ws_gate", and reloading runs guard again so that
 * the m_21446_ binding is restored too.
 */
package com.torlavel.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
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

/**
 * Garde d'une porte ennemie du royaume : il reste près de sa porte et la défend. Tant qu'un garde
 * vit, la porte ne peut pas être abattue.
 */
public class RoyalGuard extends Monster {

    /** Au-delà, le garde lâche sa cible et rentre. */
    private static final double LEASH = 20.0;

    /**
     * While null, the leash check in m_8107_ never runs.
     */
    private BlockPos home;

    public RoyalGuard(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // The fixed value 10 is set on the inherited f_21364_ field at construction.
        this.f_21364_ = 10;
        this.m_21530_();
    }

    /**
     * Adds six attribute values on top of the base Monster attribute set.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.27D)
                .m_22268_(Attributes.f_22277_, 24.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22278_, 0.5D);
    }

    /** Attache le garde à sa porte. */
    public void guard(BlockPos gate) {
        this.home = gate == null ? null : gate.m_7949_();
        // Binds the gate with radius 10, half the leash distance.
        if (home != null) this.m_21446_(home, 10);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.1D, false));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Retaliation comes before seeking players.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Skips when the level's f_46443_ flag is set, when no gate is bound, and on all but every
        // twentieth tick.
        if (this.m_9236_().f_46443_ || home == null || this.f_19797_ % 20 != 0) return;
        // The check uses squared distance, so a guard 21 blocks away (441) exceeds the limit of
        // 400 and turns back, while one at 19 blocks (361) keeps fighting.
        if (this.m_20275_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5) > LEASH * LEASH) {
            this.m_6710_(null);
            // Aims one block above the gate center, at speed 1.1.
            this.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_() + 1.0, home.m_123343_() + 0.5, 1.1D);
        }
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Answers false whatever the player distance is.
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (home != null) tag.m_128356_("ws_gate", home.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Without the key, home stays null and no leash applies.
        if (tag.m_128441_("ws_gate")) guard(BlockPos.m_122022_(tag.m_128454_("ws_gate")));
    }
}

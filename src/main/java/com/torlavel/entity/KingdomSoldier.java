/*
 * Defines a soldier mob that runs its own targeting on the server. Every 10 ticks, if it has no
 * living target, it looks for the nearest living Enemy around it, skipping GisementEntity, and
 * takes it as target. With no enemy found, it walks back toward its post once it is more than 12
 * blocks away and idle. The post is kept across saves under "ws_post".
 */
package com.torlavel.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Soldat du royaume, levé par une caserne pour l'Assaut : il s'en prend au premier ennemi à
 * portée et revient près de sa caserne quand il n'a plus personne à combattre.
 */
public class KingdomSoldier extends PathfinderMob {

    /** Distance de repérage des ennemis. */
    private static final double SIGHT = 16.0;

    /**
     * Null means the soldier never walks back anywhere.
     */
    private BlockPos post;

    /**
     * Equips a main-hand item and sets a zero value for that slot before the entity is used.
     */
    public KingdomSoldier(EntityType<? extends KingdomSoldier> type, Level level) {
        super(type, level);
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        this.m_21409_(EquipmentSlot.MAINHAND, 0f);
        this.m_21530_();
    }

    /**
     * Layers five attribute values over the base Mob attribute set.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 24.0D)
                .m_22268_(Attributes.f_22284_, 4.0D);
    }

    /** Caserne de rattachement. */
    public void setPost(BlockPos p) {
        // Passing null clears the post and turns off the return walk.
        this.post = p == null ? null : p.m_7949_();
    }

    public BlockPos post() {
        return post;
    }

    /**
     * Lower numbers take priority, so floating comes first, then melee, then wandering and looking
     * around.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15D, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Skips when the level's f_46443_ flag is set, and on all but every tenth f_19797_ value.
        if (this.m_9236_().f_46443_ || this.f_19797_ % 10 != 0) return;
        LivingEntity t = this.m_5448_();
        // A living target is kept, so the soldier only re-scans after its current foe dies or is
        // lost.
        if (t == null || !t.m_6084_()) {
            LivingEntity best = null;
            // Squared distances avoid square roots. For example, the cap of 256 drops box corners
            // beyond 16 blocks, and an enemy at 10 blocks (100) beats one at 14 blocks (196).
            double bd = SIGHT * SIGHT;
            for (LivingEntity e : this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(SIGHT),
                    en -> en instanceof Enemy && en.m_6084_() && !(en instanceof GisementEntity))) {
                double d = e.m_20280_(this);
                if (d < bd) { bd = d; best = e; }
            }
            // A null target here clears any stale target.
            this.m_6710_(best);
            // Sans ennemi, retour à la caserne.
            if (best == null && post != null
                    && this.m_20275_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5) > 144.0
                    && this.m_21573_().m_26571_())
                this.m_21573_().m_26519_(post.m_123341_() + 0.5, post.m_123342_() + 1.0, post.m_123343_() + 0.5, 1.0D);
        }
    }

    /**
     * Answers false whatever the player distance is.
     */
    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The post is stored as one packed long.
        if (post != null) tag.m_128356_("ws_post", post.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // With no key, the post becomes null instead of keeping an older value.
        post = tag.m_128441_("ws_post") ? BlockPos.m_122022_(tag.m_128454_("ws_post")) : null;
    }
}

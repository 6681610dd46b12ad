package com.torlavel.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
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
 * Base des monstres de la Faille : animation pilotée par l'état. L'état et son
 * tick de début sont synchronisés au client ; les sous-classes passent par
 * setState() et donnent la durée de chaque état via stateTicks().
 */
public abstract class FailleMonster extends Monster implements FailleAnimated {

    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.m_135353_(FailleMonster.class, EntityDataSerializers.f_135028_);
    /** Tick de passage à l'état. */
    private static final EntityDataAccessor<Integer> STATE_START =
            SynchedEntityData.m_135353_(FailleMonster.class, EntityDataSerializers.f_135028_);

    protected FailleMonster(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Until the first setState call, STATE_START is 0, so progress measured against the
        // current game time is normally clamped to 1.
        this.f_19804_.m_135372_(STATE, initialState());
        this.f_19804_.m_135372_(STATE_START, 0);
    }

    protected int initialState() { return 0; }

    /** Durée totale de l'état, en ticks. */
    protected abstract int stateTicks(int state);

    /** Goals par défaut : mêlée, errance, regard ; cible les joueurs et
     *  riposte à qui l'attaque. */
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public int failleState() {
        return this.f_19804_.m_135370_(STATE);
    }

    @Override
    public float failleProgress(float ageInTicks) {
        // Fraction de tick (ageInTicks - f_19797_) pour une progression continue,
        // résultat clampé à [0,1].
        float partial = Math.max(0f, Math.min(1f, ageInTicks - this.f_19797_));
        // Example: the state starts at tick 1000, the time is now 1005, the partial tick is 0.5
        // and the state lasts 20 ticks, giving 5.5 / 20 = 0.275.
        float p = ((float) ((int) this.m_9236_().m_46467_() - this.f_19804_.m_135370_(STATE_START)) + partial)
                / Math.max(1, stateTicks(failleState()));
        return Math.max(0f, Math.min(1f, p));
    }

    protected void setState(int s) {
        this.f_19804_.m_135381_(STATE, s);
        // The start tick is rewritten even when the state is unchanged, so setting the same state
        // again restarts its progress.
        this.f_19804_.m_135381_(STATE_START, (int) this.m_9236_().m_46467_());
    }

    protected long stateAge() {
        // The age is not clamped and can exceed stateTicks.
        return this.m_9236_().m_46467_() - this.f_19804_.m_135370_(STATE_START);
    }

    /** Multiplicateur de difficulté de RogueUpgradeManager. */
    protected static float diff() {
        return (float) com.torlavel.horde.benediction.RogueUpgradeManager.difficultyMult();
    }

    /** Cible vivante, et si c'est un joueur, ni créatif ni spectateur. */
    protected static boolean validTarget(net.minecraft.world.entity.LivingEntity t) {
        if (t == null || !t.m_6084_()) return false;
        if (t instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        return true;
    }

    /** Ne disparaît jamais par éloignement du joueur. */
    @Override public boolean m_6785_(double d) { return false; }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob f_25540_;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followWithoutSight) {
        this.f_25540_ = mob;
    }

    /** Attacks when the mob has a live target. */
    @Override
    public boolean m_8036_() {
        return f_25540_.m_5448_() != null && f_25540_.m_5448_().m_6084_();
    }
}

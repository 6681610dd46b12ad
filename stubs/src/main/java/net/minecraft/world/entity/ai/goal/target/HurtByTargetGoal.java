// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;

/** Targets whatever last hurt the mob. */
public class HurtByTargetGoal extends TargetGoal {
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignore) {
        super(mob);
    }

    @Override
    public boolean m_8036_() {
        return f_26135_.m_21188_() != null;
    }

    /** Also alerts others of its kind: no AI here, so nothing more. */
    public HurtByTargetGoal m_26044_(Class<?>... reinforcements) {
        return this;
    }
}

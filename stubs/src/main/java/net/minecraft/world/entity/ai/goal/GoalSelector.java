// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.ai.goal;

/** A mob's goals by priority; none is kept or run (no AI here). */
public class GoalSelector {
    public void m_25352_(int priority, Goal goal) {
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** Something a mob may do; nothing drives goals here (no AI). */
public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    public abstract boolean m_8036_();

    public boolean m_8045_() {
        return m_8036_();
    }

    public boolean m_183429_() {
        return false;
    }

    /** One tick of the goal while it runs. */
    public void m_8037_() {
    }

    /** What the goal takes over (moving, looking...); goals are not run here, so nothing uses it. */
    public void m_7021_(EnumSet<Flag> value) {
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head toward a point: done at once here (no smoothing). */
public class LookControl {
    protected final Mob f_24937_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24946_(double x, double y, double z) {
        double dx = x - f_24937_.m_20185_();
        double dz = z - f_24937_.m_20189_();
        if (dx * dx + dz * dz > 1.0E-8) f_24937_.m_5616_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
    }

    public void m_24960_(Entity target, float maxYaw, float maxPitch) {
        m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
    }
}

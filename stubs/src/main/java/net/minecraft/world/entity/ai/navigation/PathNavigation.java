// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.ai.navigation;

/** Where a mob walks to; no pathfinding here, so it is always done. */
public class PathNavigation {
    public boolean m_26571_() {
        return true;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return false;
    }

    public void m_26573_() {
    }
}

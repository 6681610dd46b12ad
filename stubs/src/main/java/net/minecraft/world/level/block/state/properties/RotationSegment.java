// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.block.state.properties;

/** Turns a yaw into one of 16 rotation steps. */
public final class RotationSegment {
    private RotationSegment() {
    }

    public static int m_246374_(float yaw) {
        return Math.floorMod(Math.round(yaw / 22.5f), 16);
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The camera: where it is and where it looks. Nothing moves it here: it stays at the origin, turned to yaw 0. */
public class Camera {

    public Vec3 m_90583_() {
        return Vec3.f_82478_;
    }

    public float m_90590_() {
        return 0f;
    }
}

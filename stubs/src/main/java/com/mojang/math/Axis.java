// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: gives the quaternion turning by an angle around it. */
@FunctionalInterface
public interface Axis {
    Axis f_252529_ = rad -> new Quaternionf().rotationX(rad);
    Axis f_252436_ = rad -> new Quaternionf().rotationY(rad);
    Axis f_252403_ = rad -> new Quaternionf().rotationZ(rad);

    /** Turn by an angle in radians. */
    Quaternionf m_252961_(float rad);

    /** Turn by an angle in degrees. */
    default Quaternionf m_252977_(float deg) {
        return m_252961_((float) Math.toRadians(deg));
    }
}

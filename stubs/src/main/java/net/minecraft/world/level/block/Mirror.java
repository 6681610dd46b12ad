// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A flip of the horizontal plane. */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The rotation that turns a facing the way this mirror flips it. */
    public Rotation m_54846_(Direction d) {
        return m_54848_(d) == d ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }

    public Direction m_54848_(Direction d) {
        return switch (this) {
            case LEFT_RIGHT -> d.m_122434_() == Direction.Axis.Z ? d.m_122424_() : d;
            case FRONT_BACK -> d.m_122434_() == Direction.Axis.X ? d.m_122424_() : d;
            default -> d;
        };
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level;

/** The vertical extent of a world. */
public interface LevelHeightAccessor {
    int m_141937_();

    int m_141928_();
}

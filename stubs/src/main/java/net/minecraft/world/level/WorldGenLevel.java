// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level;

/** The level a structure piece is placed into. */
public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_();
}

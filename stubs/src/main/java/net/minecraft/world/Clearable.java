// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world;

public interface Clearable {
    void m_6211_();
}

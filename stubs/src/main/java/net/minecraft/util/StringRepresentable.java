// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}

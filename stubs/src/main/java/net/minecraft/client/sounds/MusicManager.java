// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.sounds;

/** The background music (none plays here). */
public class MusicManager {
    public void m_120186_() {
    }
}

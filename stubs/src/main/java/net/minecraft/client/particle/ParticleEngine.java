// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.particle;

/** Ticks and draws particles (none are kept or drawn here). */
public class ParticleEngine {
    public void m_107344_(Particle particle) {
    }
}

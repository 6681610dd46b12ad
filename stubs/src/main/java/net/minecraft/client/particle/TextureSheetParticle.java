// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A particle drawn as one square sprite. */
public abstract class TextureSheetParticle extends Particle {
    protected float f_107663_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107663_ = 0.1f;
    }

    /** Shows that sprite (nothing is drawn here). */
    protected void m_108337_(TextureAtlasSprite sprite) {
    }
}

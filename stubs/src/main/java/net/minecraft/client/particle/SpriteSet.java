// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** The sprites of one particle type. */
public interface SpriteSet {
    /** The sprite for that age out of that lifetime. */
    TextureAtlasSprite m_5819_(int age, int lifetime);
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

/** Render types over the block atlas. */
public final class Sheets {
    private static final RenderType CUTOUT_BLOCK = RenderType.m_110452_(TextureAtlas.f_118259_);

    private Sheets() {
    }

    public static RenderType m_110790_() {
        return CUTOUT_BLOCK;
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer.texture;

/** The hurt / flash overlay: coordinates into it, packed as u | v << 16. */
public final class OverlayTexture {
    /** No overlay: the untinted row. */
    public static final int f_118083_ = 10 << 16;

    private OverlayTexture() {
    }
}

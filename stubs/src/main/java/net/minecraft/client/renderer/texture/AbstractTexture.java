// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer.texture;

/** A texture the client knows (nothing is uploaded here). */
public abstract class AbstractTexture implements AutoCloseable {

    /** Sets blur / mipmap filtering: only drawing would use it. */
    public void m_117960_(boolean blur, boolean mipmap) {
    }

    @Override
    public void close() {
    }
}

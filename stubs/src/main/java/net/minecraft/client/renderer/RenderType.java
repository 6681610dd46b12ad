// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** How a batch of vertices would be drawn, and with which texture (nothing is drawn here). */
public class RenderType {
    private static final RenderType SOLID = new RenderType(null);

    private final ResourceLocation texture;

    protected RenderType(ResourceLocation texture) {
        this.texture = texture;
    }

    /** Opaque blocks. */
    public static RenderType m_110463_() {
        return SOLID;
    }

    /** Full-bright overlay (glowing eyes). */
    public static RenderType m_110488_(ResourceLocation texture) {
        return new RenderType(texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return new RenderType(texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType(texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType(texture);
    }

    @Override
    public String toString() {
        return "RenderType[" + texture + "]";
    }
}

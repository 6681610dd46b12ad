// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package com.mojang.blaze3d.vertex;

/** The vertex layouts the mod names. */
public final class DefaultVertexFormat {
    /** Position, texture. */
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex");
    /** Position, texture, colour. */
    public static final VertexFormat f_85819_ = new VertexFormat("position_tex_color");

    private DefaultVertexFormat() {
    }
}

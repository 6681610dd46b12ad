// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package com.mojang.blaze3d.vertex;

/** Where vertices would be drawn: nothing is drawn here. */
public interface VertexConsumer {
}

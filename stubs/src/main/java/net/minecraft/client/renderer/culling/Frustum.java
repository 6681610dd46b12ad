// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer.culling;

/** The view volume used to skip what is off screen (nothing is culled here). */
public class Frustum {
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer.block.model;

/** One baked face of a model (none are baked here). */
public class BakedQuad {
}

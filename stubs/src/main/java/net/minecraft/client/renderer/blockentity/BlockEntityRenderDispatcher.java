// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer.blockentity;

/** Finds the renderer of each block entity (nothing is drawn here). */
public class BlockEntityRenderDispatcher {
}

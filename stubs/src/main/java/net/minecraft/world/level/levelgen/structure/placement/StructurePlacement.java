// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

/** How the starts of a structure set are spread over the world. */
public abstract class StructurePlacement {
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure that world generation can place (no generation runs here). */
public interface StructureType<S> {
}

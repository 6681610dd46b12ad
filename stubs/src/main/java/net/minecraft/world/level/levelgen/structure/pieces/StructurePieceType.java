// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

/** A kind of saved structure piece (no generation runs here). */
public interface StructurePieceType {
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

/** What a structure piece needs to be saved or read back (nothing is used here). */
public record StructurePieceSerializationContext() {
}

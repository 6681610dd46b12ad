// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** A kind of saved structure piece: reads a piece back from its tag. */
public interface StructurePieceType {
    StructurePiece m_210055_(StructurePieceSerializationContext ctx, CompoundTag tag);
}

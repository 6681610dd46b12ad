/*
 * Stores one arena placement as a world-generation structure piece and builds it as chunks are
 * generated. The first constructor takes the placement and derives a bounding box padded around
 * the arena's footprint. The second constructor rebuilds the fields from a saved tag, and the save
 * method writes the same keys back. For each chunk, the blueprint is loaded by name and built
 * within that chunk's box, the arena's centre is recorded with the registry, and the altar is
 * installed.
 */
package com.torlavel.arena;

import com.torlavel.registry.ModStructures;
import com.torlavel.vestige.VestigeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * A single arena placement, saved with the structure so it survives reloads. Only the arena name,
 * origin, rotation and size are stored; the blocks are built from the {@link ArenaBlueprint} when the
 * piece is placed into a chunk.
 */
public class ArenaPiece extends StructurePiece {
    private final String arena;
    private final int rot;
    private final int ox, oz, y0, width, depth;

    /**
     * Box example: ox=100, width=20, pad=3 spans x from 95 to 124, with the same padding on z;
     * vertically it runs from y0 - below up to 10 above y0 + clear.
     */
    public ArenaPiece(String arena, Rotation rot, int ox, int oz, int y0, int width, int depth, int clear, int below, int pad) {
        super(ModStructures.ARENA_PIECE.get(), 0,
                new BoundingBox(ox - pad - 2, y0 - below, oz - pad - 2,
                        ox + width + pad + 1, y0 + clear + 10, oz + depth + pad + 1));
        this.arena = arena;
        // The rotation is kept as its ordinal so it can be saved as an int; rotation() converts it
        // back.
        this.rot = rot.ordinal();
        this.ox = ox; this.oz = oz; this.y0 = y0; this.width = width; this.depth = depth;
    }

    public ArenaPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(ModStructures.ARENA_PIECE.get(), tag);
        // These keys must match the ones written by the save method below, or reloaded pieces lose
        // their placement.
        this.arena = tag.m_128461_("Arena");
        this.rot = tag.m_128451_("Rot");
        this.ox = tag.m_128451_("Ox"); this.oz = tag.m_128451_("Oz"); this.y0 = tag.m_128451_("Y0");
        this.width = tag.m_128451_("W"); this.depth = tag.m_128451_("D");
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.m_128359_("Arena", arena);
        tag.m_128405_("Rot", rot);
        tag.m_128405_("Ox", ox); tag.m_128405_("Oz", oz); tag.m_128405_("Y0", y0);
        tag.m_128405_("W", width); tag.m_128405_("D", depth);
    }

    public String arena() { return arena; }
    public int ox() { return ox; }
    public int oz() { return oz; }
    public int y0() { return y0; }

    public Rotation rotation() {
        Rotation[] r = Rotation.values();
        // The ordinal is clamped to 0..3, so an out-of-range saved value maps to the first or last
        // rotation instead of failing on the array index.
        return r[Math.max(0, Math.min(3, rot))];
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator gen,
                          RandomSource rand, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        ArenaBlueprint bp = ArenaBlueprint.load(arena);
        // An unknown arena name builds nothing in this chunk and also skips the registry record
        // and the altar.
        if (bp == null) return;
        // Only the current chunk's box is passed, so the build is limited to that chunk while the
        // origin and rotation stay the same for every chunk.
        bp.build(level, ox, oz, y0, rotation(), chunkBox, true);
        // records the arena's centre for this level
        VestigeRegistry.recordArena(level.m_6018_(), arena, m_73547_().m_162394_());
        ArenaAltar.install(level, bp, ox, oz, y0, rotation(), chunkBox);
    }
}

/*
 * Builds one ruined shrine during world generation. The piece keeps only a base height and a
 * facing number, and saves both as integer tags so a reloaded piece rebuilds the same layout. At
 * placement it derives the center column from its own box, then works in a fixed order: record the
 * spot, clear a disc, lay foundations and paving, raise corner pilasters, and set the shrine block
 * with its colliders. Because the steps run in that order, later ones overwrite earlier ones where
 * they share a cell.
 */
package com.torlavel.shrine;

import com.torlavel.registry.ModBlocks;
import com.torlavel.registry.ModStructures;
import com.torlavel.vestige.VestigeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * Sanctuaire ruiné : volume dégagé, fondations et pavage, pilastres aux coins,
 * et le bloc du Sanctuaire au centre.
 *
 * <p>Reste dans 11×11 colonnes autour du centre.
 */
public class SeraphShrinePiece extends StructurePiece
{
    private final int baseY;
    /** Orientation du Sanctuaire (valeur 2D d'une {@link Direction}). */
    private final int facing;

    public SeraphShrinePiece(BlockPos center, int facing)
    {
        // Five blocks either side of the center on the two horizontal axes gives the 11×11
        // footprint, and the box runs from 14 below to 12 above the base height. put drops
        // anything outside this box, so it caps how deep foundations and how high clearing can
        // reach.
        super(ModStructures.SERAPH_SHRINE_PIECE.get(), 0, new BoundingBox(
            center.m_123341_() - 5, center.m_123342_() - 14, center.m_123343_() - 5,
            center.m_123341_() + 5, center.m_123342_() + 12, center.m_123343_() + 5));
        this.baseY  = center.m_123342_();
        this.facing = facing;
    }

    /**
     * Rebuilds a saved piece from the BaseY and Facing keys written by m_183620_, so those key
     * names must stay in step with the writer.
     */
    public SeraphShrinePiece(StructurePieceSerializationContext ctx, CompoundTag tag)
    {
        super(ModStructures.SERAPH_SHRINE_PIECE.get(), tag);
        this.baseY  = tag.m_128451_("BaseY");
        this.facing = tag.m_128451_("Facing");
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext ctx, CompoundTag tag)
    {
        tag.m_128405_("BaseY",  this.baseY);
        tag.m_128405_("Facing", this.facing);
    }

    private void put(WorldGenLevel level, BlockState state, int x, int y, int z)
    {
        BlockPos p = new BlockPos(x, y, z);
        if (this.f_73383_.m_71051_(p)) level.m_7731_(p, state, 2);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures,
        ChunkGenerator gen, RandomSource rand, BoundingBox box, ChunkPos chunk, BlockPos chunkCorner)
    {
        // Takes the midpoint of two extents of f_73383_. With the constructor's ±5 box this gives
        // back the center column: for example, 95 and 105 give 100.
        int cx = (this.f_73383_.m_162395_() + this.f_73383_.m_162399_()) / 2;
        int cz = (this.f_73383_.m_162398_() + this.f_73383_.m_162401_()) / 2;
        int y  = this.baseY;

        // Registers the shrine position under "seraph_shrine" before any block is changed.
        VestigeRegistry.record(level.m_6018_(), 1, "seraph_shrine",
            new BlockPos(cx, y, cz));

        // ── Dégagement du volume au-dessus du plancher ──────────────────────
        BlockState[] floor = {
            Blocks.f_50472_.m_49966_(), Blocks.f_152497_.m_49966_(),
            Blocks.f_50714_.m_49966_(), Blocks.f_50223_.m_49966_(),
            Blocks.f_50224_.m_49966_() };
        // Clears a disc of radius 5.3. Offset (5,1), at about 5.10, is inside; (5,2), at about
        // 5.39, and the (5,5) corners are outside. Each kept column is cleared over 12 layers,
        // from y to y+11.
        for (int dx = -5; dx <= 5; dx++)
        for (int dz = -5; dz <= 5; dz++)
            if (Math.sqrt(dx * dx + dz * dz) <= 5.3)
                for (int yy = y; yy <= y + 11; yy++)
                {
                    BlockPos p = new BlockPos(cx + dx, yy, cz + dz);
                    // Seuls les blocs non vides sont remplacés par de l'air
                    if (!level.m_8055_(p).m_60795_())
                        put(level, Blocks.f_50016_.m_49966_(), p.m_123341_(), p.m_123342_(), p.m_123343_());
                }

        // ── Fondations pleines + pavage à fleur du terrain ──────────────────
        for (int dx = -4; dx <= 4; dx++)
        for (int dz = -4; dz <= 4; dz++)
        {
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > 4.3) continue;
            int x = cx + dx, z = cz + dz;
            // gy is one below this column's surface height, read after the clearing pass.
            int gy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
            // The inner disc goes up to 3.6. Offset (3,1), at 3.16, is inside, while (3,2), at
            // about 3.61, falls to the outer ring along with (3,3) and (4,0).
            if (d <= 3.6)
            {
                // Quelques colonnes manquent, comme dans une ruine
                if (rand.m_188503_(9) != 0)
                {
                    // Fills from one below the lower of gy and y-1 up to y-1, so there are always
                    // at least two blocks. With gy 60 and y 64 it fills 59 to 63; with gy 70 it
                    // fills 62 to 63. The top block is then replaced by a random floor state.
                    for (int yy = Math.min(gy, y - 1) - 1; yy < y; yy++)
                        put(level, Blocks.f_50222_.m_49966_(), x, yy, z);
                    put(level, floor[rand.m_188503_(floor.length)], x, y - 1, z);
                    if (rand.m_188503_(4) == 0) put(level, Blocks.f_152543_.m_49966_(), x, y, z);
                }
            }
            else if (rand.m_188503_(3) == 0)
            {
                // Outer ring cells get only a scattered block at gy, one time in three, and half
                // of those are topped at gy+1. These heights follow the terrain, not y.
                put(level, Blocks.f_152544_.m_49966_(), x, gy, z);
                if (rand.m_188503_(2) == 0) put(level, Blocks.f_152543_.m_49966_(), x, gy + 1, z);
            }
        }

        // ── Pilastres aux 4 coins ───────────────────────────────────────────
        int[][] corners = { {-3, -3}, {3, -3}, {-3, 3}, {3, 3} };
        for (int[] c : corners)
        {
            // Height is 1 to 4, and the optional slab then sits on top at y+h.
            int h = 1 + rand.m_188503_(4);
            for (int i = 0; i < h; i++)
                put(level, rand.m_188503_(3) == 0
                    ? Blocks.f_152497_.m_49966_() : Blocks.f_50283_.m_49966_(),
                    cx + c[0], y + i, cz + c[1]);
            if (rand.m_188499_())
                put(level, Blocks.f_50413_.m_49966_().m_61124_(
                    SlabBlock.f_56353_, SlabType.BOTTOM), cx + c[0], y + h, cz + c[1]);
            // The extra block sits one step outward on the first axis, beside the pilaster's base.
            if (rand.m_188503_(3) == 0)
                put(level, Blocks.f_50191_.m_49966_(), cx + c[0] + (c[0] > 0 ? 1 : -1), y, cz + c[1]);
        }

        // ── Le Sanctuaire lui-même, orienté selon facing ────────────────────
        Direction dir = Direction.m_122407_(this.facing);
        // facing, 0 to 3 as drawn by the structure, becomes a Direction set on
        // SeraphShrineBlock.FACING.
        BlockState shrine = ModBlocks.SERAPH_SHRINE.get().m_49966_()
            .m_61124_(SeraphShrineBlock.FACING, dir);
        put(level, shrine, cx, y, cz);
        SeraphShrineBlock.placeColliders(level, new BlockPos(cx, y, cz));
    }
}

/*
 * Decides whether a shrine may start in a chunk and, if so, gives generation a single
 * SeraphShrinePiece. The start column comes from the chunk position and its surface height. That
 * column and its neighbours five blocks away are sampled, so the site can be refused for fluid or
 * uneven ground before any piece exists. The facing is drawn here from the context's random
 * source, so it is fixed when the piece is created.
 */
package com.torlavel.shrine;

import com.mojang.serialization.Codec;
import com.torlavel.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Structure du Sanctuaire : posée sur un sol solide, sans fluide et assez plan.
 */
public class SeraphShrineStructure extends Structure
{
    public static final Codec<SeraphShrineStructure> CODEC =
        m_226607_(SeraphShrineStructure::new);

    public SeraphShrineStructure(StructureSettings settings)
    {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext ctx)
    {
        ChunkPos cp = ctx.f_226628_();
        int x = cp.m_151390_(), z = cp.m_151393_();
        int y = ctx.f_226622_().m_223235_(x, z, Heightmap.Types.WORLD_SURFACE_WG,
            ctx.f_226629_(), ctx.f_226624_());

        NoiseColumn col = ctx.f_226622_().m_214184_(x, z, ctx.f_226629_(), ctx.f_226624_());
        BlockState ground = col.m_183556_(y - 1);
        // Refuses the start when the block under the surface holds fluid or is empty, as the class
        // note requires.
        if (!ground.m_60819_().m_76178_() || ground.m_60795_()) return Optional.empty();

        // Terrain sans fluide et assez plan (écart ≤ 3) sur l'emprise 11×11
        int min = y, max = y;
        // Steps of 5 give a 3×3 grid of samples: the corners, edge midpoints and center of the
        // footprint. min and max start at the center height, so sampling the center twice cannot
        // widen the range.
        for (int dx = -5; dx <= 5; dx += 5)
        for (int dz = -5; dz <= 5; dz += 5)
        {
            int h = ctx.f_226622_().m_223235_(x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG,
                ctx.f_226629_(), ctx.f_226624_());
            NoiseColumn c = ctx.f_226622_().m_214184_(x + dx, z + dz, ctx.f_226629_(), ctx.f_226624_());
            if (!c.m_183556_(h - 1).m_60819_().m_76178_()) return Optional.empty();
            min = Math.min(min, h); max = Math.max(max, h);
        }
        // For example, heights from 64 to 67 differ by 3 and pass, but one sample at 68 makes the
        // spread 4 and refuses the start.
        if (max - min > 3) return Optional.empty();

        BlockPos center = new BlockPos(x, y, z);
        // m_188503_(4) supplies the 0 to 3 facing that the piece later turns into a Direction.
        return Optional.of(new GenerationStub(center, builder ->
            builder.m_142679_(new SeraphShrinePiece(center, ctx.f_226626_().m_188503_(4)))));
    }

    @Override
    public StructureType<?> m_213658_()
    {
        return ModStructures.SERAPH_SHRINE.get();
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** The game's ruined portal: it starts on the surface of the chunk's middle; its templates are not laid here. */
public class RuinedPortalStructure extends Structure {
    public static final Codec<RuinedPortalStructure> CODEC = m_226607_(RuinedPortalStructure::new);
    private static final StructureType<RuinedPortalStructure> TYPE = () -> CODEC;

    public RuinedPortalStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext ctx) {
        ChunkPos chunk = ctx.f_226628_();
        int y = ctx.f_226622_().m_223235_(chunk.m_151390_(), chunk.m_151393_(), Heightmap.Types.WORLD_SURFACE_WG,
                ctx.f_226629_(), ctx.f_226624_());
        return Optional.of(new GenerationStub(new BlockPos(chunk.m_151390_(), y, chunk.m_151393_()), builder -> { }));
    }

    @Override
    public StructureType<?> m_213658_() {
        return TYPE;
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of placed structure: finds where it starts in a chunk and which pieces it lays. */
public abstract class Structure {
    protected final StructureSettings f_226555_;

    protected Structure(StructureSettings settings) {
        this.f_226555_ = settings;
    }

    /** The settings field of a structure's codec. */
    protected static <S extends Structure> RecordCodecBuilder<S, StructureSettings> m_226567_(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.f_226555_);
    }

    /** A codec for a structure made from its settings alone. */
    protected static <S extends Structure> Codec<S> m_226607_(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.create(i -> i.group(m_226567_(i)).apply(i, factory));
    }

    public HolderSet<Biome> m_226559_() {
        return f_226555_.f_226688_();
    }

    public GenerationStep.Decoration m_226619_() {
        return f_226555_.f_226690_();
    }

    protected abstract Optional<GenerationStub> m_214086_(GenerationContext ctx);

    public abstract StructureType<?> m_213658_();

    /** The start point, if this structure generates in the context's chunk. */
    public Optional<GenerationStub> m_262864_(GenerationContext ctx) {
        return m_214086_(ctx);
    }

    /** Builds the start of this structure in a chunk; an invalid start when it does not generate there. */
    public StructureStart m_226596_(RegistryAccess access, ChunkGenerator generator, BiomeSource biomes, RandomState random,
                                    StructureTemplateManager templates, long seed, ChunkPos chunk, int references,
                                    LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        GenerationContext ctx = new GenerationContext(access, generator, biomes, random, templates,
                RandomSource.m_216335_(seed ^ chunk.m_45588_()), seed, chunk, height, validBiome);
        Optional<GenerationStub> stub = m_262864_(ctx);
        if (stub.isEmpty()) return StructureStart.f_73561_;
        StructurePiecesBuilder builder = stub.get().m_226675_();
        StructureStart start = new StructureStart(this, chunk, references, builder.pieces());
        return start.m_73603_() ? start : StructureStart.f_73561_;
    }

    /** The biomes a structure may start in and its generation step (spawns and terrain adaptation are not kept). */
    public record StructureSettings(HolderSet<Biome> f_226688_, GenerationStep.Decoration f_226690_) {
        /** Only the step is read and written here: no biomes or spawns are loaded. */
        public static final MapCodec<StructureSettings> CODEC = new MapCodec<>() {
            @Override
            public void encode(StructureSettings value, Map<String, Object> out) {
                out.put("step", value.f_226690_().name().toLowerCase(java.util.Locale.ROOT));
            }

            @Override
            public StructureSettings decode(Map<?, ?> in) {
                Object step = in.get("step");
                return new StructureSettings(HolderSet.m_205800_(List.of()),
                        step == null ? GenerationStep.Decoration.SURFACE_STRUCTURES
                                : GenerationStep.Decoration.valueOf(step.toString().toUpperCase(java.util.Locale.ROOT)));
            }
        };
    }

    /** Everything a structure may look at to decide where it starts. */
    public record GenerationContext(RegistryAccess f_226621_, ChunkGenerator f_226622_, BiomeSource f_226623_,
                                    RandomState f_226624_, StructureTemplateManager f_226625_, RandomSource f_226626_,
                                    long f_226627_, ChunkPos f_226628_, LevelHeightAccessor f_226629_,
                                    Predicate<Holder<Biome>> f_226630_) {
    }

    /** Where a structure starts and how its pieces are laid. */
    public record GenerationStub(BlockPos f_226669_, Consumer<StructurePiecesBuilder> f_226670_) {
        public StructurePiecesBuilder m_226675_() {
            StructurePiecesBuilder b = new StructurePiecesBuilder();
            f_226670_.accept(b);
            return b;
        }
    }
}

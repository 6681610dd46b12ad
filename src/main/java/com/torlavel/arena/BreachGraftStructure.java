package com.torlavel.arena;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.torlavel.TorlaVelMod;
import com.torlavel.registry.ModStructures;

import java.util.Optional;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Le Portail infernal greffé. Cette structure génère d'abord la
 * structure déléguée (le portail en ruine vanilla), puis, si les
 * garde-fous d'une Arène le permettent, la remplace par l'Arène
 * configurée, planifiée par ArenaStructure.plan.
 *
 * Garde-fous : chance de greffe, Arènes activées, Arène non
 * désactivée, blueprint chargé, portail non enterré, biome du tag
 * éligible et terrain accepté. Sinon le portail vanilla reste.
 */
public class BreachGraftStructure extends Structure
{
    /**
     * The serialised form is the structure settings plus two string ids: the Arena to graft and
     * the delegate structure.
     */
    public static final Codec<BreachGraftStructure> CODEC =
        RecordCodecBuilder.<BreachGraftStructure>mapCodec(inst -> inst.group(
            m_226567_(inst),
            Codec.STRING.fieldOf("arena").forGetter(s -> s.arena),
            Codec.STRING.fieldOf("delegate").forGetter(s -> s.delegate)
        ).apply(inst, BreachGraftStructure::new)).codec();

    /** Biomes où la greffe est permise. */
    private static final TagKey<Biome> ELIGIBLE = TagKey.m_203882_(
            Registries.f_256952_,
            new ResourceLocation("torlavel", "has_structure/infernal_breach"));

    private final String arena;
    private final String delegate;

    public BreachGraftStructure(Structure.StructureSettings settings,
                                String arena, String delegate)
    {
        super(settings);
        this.arena = arena;
        this.delegate = delegate;
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(
        Structure.GenerationContext ctx)
    {
        // 1. le portail ruiné vanilla, juste pour son origine
        Structure original = ctx.f_226621_()
            .m_175515_(Registries.f_256944_)
            .m_7745_(new ResourceLocation(delegate));
        // An unregistered delegate id yields no structure here at all, not even the vanilla one.
        if (original == null) return Optional.empty();
        Optional<Structure.GenerationStub> vanilla =
            original.m_262864_(ctx);
        // The graft only ever replaces a delegate placement. It never adds an Arena where the
        // delegate would not generate.
        if (vanilla.isEmpty()) return vanilla;

        // 2. les garde-fous d'une Arène custom
        double chance = ArenaSettings.graftChance(arena);
        // These cheap checks run before the blueprint load. A chance of zero or less never grafts.
        if (chance <= 0 || !ArenaSettings.enabled()
            || ArenaSettings.isDisabled(arena))
        {
            return vanilla;
        }
        ArenaBlueprint bp = ArenaBlueprint.load(arena);
        if (bp == null) return vanilla;

        ChunkPos chunk = ctx.f_226628_();
        // graine propre au monde, au chunk et à l'Arène
        Random rnd = new Random(ctx.f_226627_()
            ^ (chunk.f_45578_ * 341873128712L)
            ^ (chunk.f_45579_ * 132897987541L)
            ^ arena.hashCode());
        // The seed depends only on world seed, chunk and Arena, so regenerating a chunk always
        // gives the same decision. With chance 0.25, about one chunk in four passes. With 1.0 or
        // more, every chunk passes.
        if (rnd.nextDouble() >= chance) return vanilla;

        int bx = chunk.m_151390_();
        int bz = chunk.m_151393_();
        // hauteur de surface de la colonne au centre du chunk
        int baseX = ctx.f_226622_().m_223235_(bx, bz,
            Heightmap.Types
                .WORLD_SURFACE_WG,
            ctx.f_226629_(), ctx.f_226624_());
        // baseX holds the surface height here. With a surface at 70, a portal at y 53 is refused
        // and one at y 54 is kept.
        int vy = vanilla.get().f_226669_().m_123342_();
        // un portail plus de 16 blocs sous la surface n'est pas greffé
        if (vy < baseX - 16)
        {
            TorlaVelMod.LOGGER.info("[Arènes] Greffe « {} » refusée "
                + "en {},{} : portail souterrain (y {} pour une surface "
                + "à {}).", arena, chunk.f_45578_, chunk.f_45579_, vy,
                baseX);
            return vanilla;
        }
        // biome à la surface du centre du chunk
        Holder<Biome> biome = ctx.f_226623_().m_203407_(
            QuartPos.m_175400_(bx), QuartPos.m_175400_(baseX),
            QuartPos.m_175400_(bz), ctx.f_226624_().m_224579_());

        // seuls les biomes du tag acceptent la greffe
        if (!biome.m_203656_(ELIGIBLE))
        {
            TorlaVelMod.LOGGER.info("[Arènes] Greffe « {} » refusée "
                + "en {},{} : biome non éligible ({}).", arena,
                chunk.f_45578_, chunk.f_45579_,
                biome.m_203543_().map(k -> k.m_135782_().toString())
                    .orElse("?"));
            return vanilla;
        }

        // 3. variante x terrain via tout le codepath Arena
        Rotation rot = ArenaSettings.randomRotation()
            ? Rotation.values()[rnd.nextInt(4)] : Rotation.NONE;
        // An empty plan means the terrain was refused. The vanilla portal is then kept rather than
        // leaving nothing.
        Optional<Structure.GenerationStub> grafted =
            ArenaStructure.plan(ctx, bp, arena, rot);
        if (grafted.isEmpty())
        {
            // A negative blueprint slope means the global setting applies, which is the value
            // reported here.
            TorlaVelMod.LOGGER.info("[Arènes] Greffe « {} » refusée "
                + "en {},{} : terrain refusé (eau ou pente de plus de "
                + "{} blocs).", arena, chunk.f_45578_, chunk.f_45579_,
                bp.maxSlope() >= 0 ? bp.maxSlope()
                    : ArenaSettings.maxSlope());
            return vanilla;
        }
        TorlaVelMod.LOGGER.info("[Arènes] « {} » greffée à la place "
            + "du portail en ruine, chunk {},{} (x {} z {}).", arena,
            chunk.f_45578_, chunk.f_45579_, bx, bz);
        return grafted;
    }

    @Override
    public StructureType<?> m_213658_()
    {
        return ModStructures.BREACH_GRAFT.get();
    }
}

package com.torlavel.registry;

import com.mojang.serialization.Codec;
import com.torlavel.altar.MonolithMoteOptions;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the mod's {@link ParticleType} objects.
 */
public final class ModParticles {

    private ModParticles() {}

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "torlavel");

    /** Parameterless gold flame particle. */
    public static final RegistryObject<SimpleParticleType> GOLD_FLAME =
            PARTICLES.register("gold_flame", () -> new SimpleParticleType(false));

    /**
     * Monolith mote particle. Unlike {@link #GOLD_FLAME} it carries a per-mote
     * {@link MonolithMoteOptions}, so it is a param-typed particle with its own codec.
     */
    public static final RegistryObject<ParticleType<MonolithMoteOptions>> MONOLITH_MOTE =
            PARTICLES.register("monolith_mote", () -> new ParticleType<MonolithMoteOptions>(false,
                    MonolithMoteOptions.DESERIALIZER) {
                // ParticleType leaves its codec to subclasses, so this anonymous subclass returns
                // the options codec that encodes each mote's MonolithMoteOptions.
                @Override
                public Codec<MonolithMoteOptions> m_7652_() {
                    return MonolithMoteOptions.CODEC;
                }
            });

    /**
     * Call with the mod event bus during mod construction; until registration fires, GOLD_FLAME
     * and MONOLITH_MOTE hold no particle type.
     */
    public static void register(IEventBus modEventBus) {
        PARTICLES.register(modEventBus);
    }
}

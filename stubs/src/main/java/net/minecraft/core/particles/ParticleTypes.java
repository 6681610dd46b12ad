// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core.particles;

import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The game's particle types that the mod names, registered in BuiltInRegistries under the game's ids. */
public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = simple("flame");
    public static final SimpleParticleType f_123745_ = simple("soul_fire_flame");
    public static final SimpleParticleType f_123746_ = simple("soul");
    public static final SimpleParticleType f_123747_ = simple("flash");
    public static final SimpleParticleType f_123748_ = simple("happy_villager");
    public static final SimpleParticleType f_123750_ = simple("heart");
    public static final ParticleType<ItemParticleOption> f_123752_ = options("item", ItemParticleOption.DESERIALIZER, ItemParticleOption::codec);
    public static final SimpleParticleType f_123753_ = simple("item_slime");
    public static final SimpleParticleType f_123755_ = simple("large_smoke");
    public static final SimpleParticleType f_123756_ = simple("lava");
    public static final SimpleParticleType f_123758_ = simple("note");
    public static final SimpleParticleType f_123759_ = simple("poof");
    public static final SimpleParticleType f_123760_ = simple("portal");
    public static final SimpleParticleType f_123762_ = simple("smoke");
    public static final SimpleParticleType f_123763_ = simple("sneeze");
    public static final SimpleParticleType f_123765_ = simple("squid_ink");
    public static final SimpleParticleType f_123766_ = simple("sweep_attack");
    public static final SimpleParticleType f_123767_ = simple("totem_of_undying");
    public static final SimpleParticleType f_123769_ = simple("splash");
    public static final SimpleParticleType f_123771_ = simple("witch");
    public static final SimpleParticleType f_123777_ = simple("campfire_cosy_smoke");
    public static final SimpleParticleType f_123778_ = simple("campfire_signal_smoke");
    public static final SimpleParticleType f_123783_ = simple("ash");
    public static final SimpleParticleType f_123787_ = simple("falling_obsidian_tear");
    public static final SimpleParticleType f_123789_ = simple("reverse_portal");
    public static final SimpleParticleType f_123790_ = simple("white_ash");
    public static final SimpleParticleType f_123792_ = simple("angry_villager");
    public static final ParticleType<BlockParticleOption> f_123794_ = options("block", BlockParticleOption.DESERIALIZER, BlockParticleOption::codec);
    public static final SimpleParticleType f_123795_ = simple("bubble");
    public static final SimpleParticleType f_123796_ = simple("cloud");
    public static final SimpleParticleType f_123797_ = simple("crit");
    public static final SimpleParticleType f_123804_ = simple("falling_water");
    public static final SimpleParticleType f_123808_ = simple("enchanted_hit");
    public static final SimpleParticleType f_123809_ = simple("enchant");
    public static final SimpleParticleType f_123810_ = simple("end_rod");
    public static final SimpleParticleType f_123812_ = simple("explosion_emitter");
    public static final SimpleParticleType f_123813_ = simple("explosion");
    public static final ParticleType<BlockParticleOption> f_123814_ = options("falling_dust", BlockParticleOption.DESERIALIZER, BlockParticleOption::codec);
    public static final SimpleParticleType f_123815_ = simple("firework");
    public static final SimpleParticleType f_175821_ = simple("snowflake");
    public static final SimpleParticleType f_175827_ = simple("glow");
    public static final SimpleParticleType f_175828_ = simple("wax_on");
    public static final SimpleParticleType f_175829_ = simple("wax_off");
    public static final SimpleParticleType f_175830_ = simple("electric_spark");
    public static final SimpleParticleType f_175834_ = simple("small_flame");
    public static final SimpleParticleType f_235902_ = simple("sonic_boom");
    public static final SimpleParticleType f_276452_ = simple("cherry_leaves");
    /**
     * These two fields are package-private here, while the game's ParticleTypes fields for dust
     * and dust_color_transition are public.
     */
    static final ParticleType<DustParticleOptions> DUST =
            options("dust", DustParticleOptions.DESERIALIZER, t -> DustParticleOptions.CODEC);
    static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION =
            options("dust_color_transition", DustColorTransitionOptions.DESERIALIZER, t -> DustColorTransitionOptions.CODEC);

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String name) {
        // Every type here is made with the limiter override off, and this ParticleType constructor
        // keeps neither of its arguments; the game turns the override on for some types, such as
        // explosion and explosion_emitter.
        SimpleParticleType type = new SimpleParticleType(false);
        BuiltInRegistries.f_257034_.register(new ResourceLocation(name), type);
        return type;
    }

    private static <T extends ParticleOptions> ParticleType<T> options(String name, ParticleOptions.Deserializer<T> deserializer,
                                                                      Function<ParticleType<T>, Codec<T>> codec) {
        ParticleType<T> type = new ParticleType<>(false, deserializer) {
            @Override
            public Codec<T> m_7652_() {
                return codec.apply(this);
            }
        };
        BuiltInRegistries.f_257034_.register(new ResourceLocation(name), type);
        return type;
    }
}

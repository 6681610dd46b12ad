// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core.particles;

import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * The game's particle types, registered in BuiltInRegistries under their field name (no name table
 * here); the two dust types go by the names the mod gives them ("dust", "dust_color_transition").
 */
public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = simple("f_123744_");
    public static final SimpleParticleType f_123745_ = simple("f_123745_");
    public static final SimpleParticleType f_123746_ = simple("f_123746_");
    public static final SimpleParticleType f_123747_ = simple("f_123747_");
    public static final SimpleParticleType f_123748_ = simple("f_123748_");
    public static final SimpleParticleType f_123750_ = simple("f_123750_");
    public static final ParticleType<ItemParticleOption> f_123752_ = options("f_123752_", ItemParticleOption.DESERIALIZER, ItemParticleOption::codec);
    public static final SimpleParticleType f_123753_ = simple("f_123753_");
    public static final SimpleParticleType f_123755_ = simple("f_123755_");
    public static final SimpleParticleType f_123756_ = simple("f_123756_");
    public static final SimpleParticleType f_123758_ = simple("f_123758_");
    public static final SimpleParticleType f_123759_ = simple("f_123759_");
    public static final SimpleParticleType f_123760_ = simple("f_123760_");
    public static final SimpleParticleType f_123762_ = simple("f_123762_");
    public static final SimpleParticleType f_123763_ = simple("f_123763_");
    public static final SimpleParticleType f_123765_ = simple("f_123765_");
    public static final SimpleParticleType f_123766_ = simple("f_123766_");
    public static final SimpleParticleType f_123767_ = simple("f_123767_");
    public static final SimpleParticleType f_123769_ = simple("f_123769_");
    public static final SimpleParticleType f_123771_ = simple("f_123771_");
    public static final SimpleParticleType f_123777_ = simple("f_123777_");
    public static final SimpleParticleType f_123778_ = simple("f_123778_");
    public static final SimpleParticleType f_123783_ = simple("f_123783_");
    public static final SimpleParticleType f_123787_ = simple("f_123787_");
    public static final SimpleParticleType f_123789_ = simple("f_123789_");
    public static final SimpleParticleType f_123790_ = simple("f_123790_");
    public static final SimpleParticleType f_123792_ = simple("f_123792_");
    public static final ParticleType<BlockParticleOption> f_123794_ = options("f_123794_", BlockParticleOption.DESERIALIZER, BlockParticleOption::codec);
    public static final SimpleParticleType f_123795_ = simple("f_123795_");
    public static final SimpleParticleType f_123796_ = simple("f_123796_");
    public static final SimpleParticleType f_123797_ = simple("f_123797_");
    public static final SimpleParticleType f_123804_ = simple("f_123804_");
    public static final SimpleParticleType f_123808_ = simple("f_123808_");
    public static final SimpleParticleType f_123809_ = simple("f_123809_");
    public static final SimpleParticleType f_123810_ = simple("f_123810_");
    public static final SimpleParticleType f_123812_ = simple("f_123812_");
    public static final SimpleParticleType f_123813_ = simple("f_123813_");
    public static final ParticleType<BlockParticleOption> f_123814_ = options("f_123814_", BlockParticleOption.DESERIALIZER, BlockParticleOption::codec);
    public static final SimpleParticleType f_123815_ = simple("f_123815_");
    public static final SimpleParticleType f_175821_ = simple("f_175821_");
    public static final SimpleParticleType f_175827_ = simple("f_175827_");
    public static final SimpleParticleType f_175828_ = simple("f_175828_");
    public static final SimpleParticleType f_175829_ = simple("f_175829_");
    public static final SimpleParticleType f_175830_ = simple("f_175830_");
    public static final SimpleParticleType f_175834_ = simple("f_175834_");
    public static final SimpleParticleType f_235902_ = simple("f_235902_");
    public static final SimpleParticleType f_276452_ = simple("f_276452_");
    static final ParticleType<DustParticleOptions> DUST =
            options("dust", DustParticleOptions.DESERIALIZER, t -> DustParticleOptions.CODEC);
    static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION =
            options("dust_color_transition", DustColorTransitionOptions.DESERIALIZER, t -> DustColorTransitionOptions.CODEC);

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String name) {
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

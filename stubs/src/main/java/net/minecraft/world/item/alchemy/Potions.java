// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** The vanilla potions the mod and its data name, under the game's ids, with their strong forms and effects. */
public final class Potions {
    /** The potion of a stack that names none. */
    static final Potion EMPTY = register("empty", new Potion());
    public static final Potion f_43582_ = register("harming", new Potion(new MobEffectInstance(MobEffects.f_19602_, 1)));

    static {
        register("strong_harming", new Potion(new MobEffectInstance(MobEffects.f_19602_, 1, 1)));
        register("healing", new Potion(new MobEffectInstance(MobEffects.f_19601_, 1)));
        register("strong_healing", new Potion(new MobEffectInstance(MobEffects.f_19601_, 1, 1)));
        timed("swiftness", MobEffects.f_19596_);
        timed("strength", MobEffects.f_19600_);
        register("fire_resistance", new Potion(new MobEffectInstance(MobEffects.f_19607_, 3600)));
    }

    private Potions() {
    }

    /** A potion of 3 minutes and its strong form: level II for 1 min 30 s. */
    private static void timed(String name, MobEffect effect) {
        register(name, new Potion(new MobEffectInstance(effect, 3600)));
        register("strong_" + name, new Potion(new MobEffectInstance(effect, 1800, 1)));
    }

    private static Potion register(String name, Potion potion) {
        BuiltInRegistries.f_256980_.register(new ResourceLocation(name), potion);
        return potion;
    }
}

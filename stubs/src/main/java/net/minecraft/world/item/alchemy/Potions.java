// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla potions the mod names (their effects are not modelled here). */
public final class Potions {
    /** The potion of a stack that names none. */
    static final Potion EMPTY = register("empty", new Potion());
    public static final Potion f_43582_ = register("f_43582_", new Potion());

    private Potions() {
    }

    private static Potion register(String name, Potion potion) {
        BuiltInRegistries.f_256980_.register(new ResourceLocation(name), potion);
        return potion;
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid f_76191_ = register("empty", new Fluid(0));
    public static final FlowingFluid f_76192_ = register("flowing_water", new FlowingFluid(5));
    public static final FlowingFluid f_76193_ = register("water", new FlowingFluid(5));
    /**
     * Lava always waits 30 ticks here; the game uses 10 in ultrawarm dimensions.
     */
    public static final FlowingFluid f_76194_ = register("flowing_lava", new FlowingFluid(30));
    public static final FlowingFluid f_76195_ = register("lava", new FlowingFluid(30));

    private Fluids() {
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        BuiltInRegistries.f_257020_.register(new ResourceLocation(name), fluid);
        return fluid;
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.npc;

/** The biome look of a villager. */
public record VillagerType(String name) {
    public static final VillagerType f_35821_ = new VillagerType("plains");
}

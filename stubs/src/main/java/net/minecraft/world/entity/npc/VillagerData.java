// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.npc;

/** A villager's biome type, profession and trade level. */
public record VillagerData(String type, String profession, int level) {
}

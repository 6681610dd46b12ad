// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.npc;

/** A villager's biome type, profession and trade level. */
public record VillagerData(VillagerType type, VillagerProfession profession, int level) {
    public VillagerData m_35567_(VillagerType value) {
        return new VillagerData(value, profession, level);
    }

    public VillagerData m_35565_(VillagerProfession value) {
        return new VillagerData(type, value, level);
    }

    public VillagerData m_35561_(int value) {
        return new VillagerData(type, profession, value);
    }
}

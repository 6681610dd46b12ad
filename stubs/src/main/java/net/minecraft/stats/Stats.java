// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

/** The statistic kinds the mod awards. */
public final class Stats {
    /** Items used. */
    public static final StatType<Item> f_12982_ = new StatType<>("used");

    private Stats() {
    }
}

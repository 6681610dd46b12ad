// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Fires advancements on an item consumed; there are no advancements here, so it does nothing. */
public class ConsumeItemTrigger {
    public void m_23682_(ServerPlayer player, ItemStack stack) {
    }
}

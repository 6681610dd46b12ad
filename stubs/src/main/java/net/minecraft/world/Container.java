// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container extends Clearable {
    int m_6643_();

    boolean m_7983_();

    ItemStack m_8020_(int index);

    /** Takes up to amount items out of a slot. */
    ItemStack m_7407_(int index, int amount);

    /** Takes a whole slot out, without notifying. */
    ItemStack m_8016_(int index);

    void m_6836_(int index, ItemStack stack);

    /** Marks the contents changed. */
    void m_6596_();

    boolean m_6542_(Player player);

    default int m_6893_() {
        return 64;
    }

    default boolean m_7013_(int index, ItemStack stack) {
        return true;
    }

    default void m_5856_(Player player) {
    }

    default void m_5785_(Player player) {
    }
}

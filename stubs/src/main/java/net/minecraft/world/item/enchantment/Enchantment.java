// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** A kind of enchantment: its level range, which items take it, which others it excludes. */
public class Enchantment {
    private final int maxLevel;
    private final boolean curse;
    private final java.util.function.Predicate<ItemStack> canEnchant;

    public Enchantment(int maxLevel, boolean curse, java.util.function.Predicate<ItemStack> canEnchant) {
        this.maxLevel = maxLevel;
        this.curse = curse;
        this.canEnchant = canEnchant;
    }

    public int m_44702_() {
        return 1;
    }

    public int m_6586_() {
        return maxLevel;
    }

    public boolean m_6589_() {
        return curse;
    }

    public boolean m_6081_(ItemStack stack) {
        return canEnchant.test(stack);
    }

    /** Two enchantments go together unless they are the same. */
    public boolean m_44695_(Enchantment other) {
        return this != other;
    }
}

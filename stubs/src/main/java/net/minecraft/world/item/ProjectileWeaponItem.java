// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item;

import java.util.function.Predicate;

/** A weapon that shoots ammunition from the inventory. */
public abstract class ProjectileWeaponItem extends Item {
    static final Predicate<ItemStack> ARROWS = s -> s.m_41720_() instanceof ArrowItem;

    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    public abstract Predicate<ItemStack> m_6437_();
}

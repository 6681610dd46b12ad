// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.SwordItem;

/** The vanilla enchantments the mod names, for the weapons it puts them on. */
public final class Enchantments {
    public static final Enchantment f_44977_ = register("f_44977_", new Enchantment(5, false, s -> s.m_41720_() instanceof AxeItem || s.m_41720_() instanceof SwordItem));
    public static final Enchantment f_44978_ = register("f_44978_", new Enchantment(5, false, s -> s.m_41720_() instanceof AxeItem || s.m_41720_() instanceof SwordItem));
    public static final Enchantment f_44988_ = register("f_44988_", new Enchantment(5, false, s -> s.m_41720_() instanceof BowItem));

    private Enchantments() {
    }

    private static Enchantment register(String name, Enchantment e) {
        BuiltInRegistries.f_256876_.register(new ResourceLocation(name), e);
        return e;
    }
}

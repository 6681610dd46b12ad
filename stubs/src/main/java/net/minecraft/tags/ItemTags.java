// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Item tags the mod names; named here by their field (their members come from data). */
public final class ItemTags {
    public static final TagKey<Item> f_13182_ = create(new ResourceLocation("f_13182_"));
    public static final TagKey<Item> f_13160_ = create(new ResourceLocation("f_13160_"));

    private ItemTags() {
    }

    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_256913_, id);
    }
}

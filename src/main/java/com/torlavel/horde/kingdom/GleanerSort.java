package com.torlavel.horde.kingdom;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Gleaner's category vocabulary and classifier: which bucket an item falls into.
 * A filter is a bitmask (a bit per category); a stack is accepted when its category
 * bit is set, or when the mask is zero.
 */
public final class GleanerSort {

    private GleanerSort() {}

    /** Item buckets a collector can specialize in. Order fixes the bit index. */
    public enum Category { RESOURCES, EQUIPMENT, KEYS, FOOD, BLOCKS, OTHER }

    /** Mask with every category bit set = a general (accept-all) Gleaner. */
    public static final int ALL = (1 << Category.values().length) - 1;

    /**
     * These tags live in the forge namespace, for example forge:ingots.
     */
    private static final TagKey<Item> INGOTS =
            tag("ingots"), RAW = tag("raw_materials"), GEMS = tag("gems"), ORES = tag("ores"),
            NUGGETS = tag("nuggets"), DUSTS = tag("dusts");

    private static TagKey<Item> tag(String path) {
        return ItemTags.create(
                new ResourceLocation("forge", path));
    }

    /** Classify an item. Keys come first (anything from the roulettechest namespace or with
     *  "key" in its id); then equipment (gear or any damageable thing); then food, resources
     *  and block items; everything unmatched is {@link Category#OTHER}. */
    public static Category of(ItemStack s) {
        var it = s.m_41720_();
        ResourceLocation id =
                ForgeRegistries.ITEMS.getKey(it);
        // With no registry id, the path is empty and the key test is skipped.
        String path = id == null ? "" : id.m_135815_();
        // Keys are checked first, so a key-named tool lands in KEYS rather than EQUIPMENT. Any
        // path containing "key" matches, even one like "turkey_leg".
        if (id != null && ("roulettechest".equals(id.m_135827_()) || path.contains("key")))
            return Category.KEYS;
        // The first match wins: a damageable item is EQUIPMENT even if it is edible or a block
        // item.
        if (it instanceof ArmorItem
                || it instanceof TieredItem
                || it instanceof BowItem
                || it instanceof CrossbowItem
                || it instanceof ShieldItem
                || it instanceof TridentItem || s.m_41763_())
            return Category.EQUIPMENT;
        if (s.m_41614_()) return Category.FOOD;
        // Resources by material tag (ingots/ores/dusts/nuggets/gems/raw), plus a few
        // item tags and specific items.
        if (s.m_204117_(INGOTS) || s.m_204117_(RAW) || s.m_204117_(GEMS) || s.m_204117_(ORES)
                || s.m_204117_(NUGGETS) || s.m_204117_(DUSTS)
                || s.m_204117_(ItemTags.f_13182_)
                || s.m_204117_(ItemTags.f_13160_)
                || s.m_150930_(Items.f_42451_)
                || s.m_150930_(Items.f_42534_)
                || s.m_150930_(Items.f_42500_)
                || s.m_150930_(Items.f_42401_)
                || s.m_150930_(Items.f_42403_)
                || s.m_150930_(Items.f_42454_)
                || s.m_150930_(Items.f_42402_)
                || s.m_150930_(Items.f_42584_)
                || s.m_150930_(Items.f_42585_)
                || s.m_150930_(Items.f_42518_))
            return Category.RESOURCES;
        // Block items in a resource tag, such as ores, were already classed as RESOURCES above.
        if (it instanceof BlockItem) return Category.BLOCKS;
        return Category.OTHER;
    }

    /** Whether a Gleaner with the given filter mask accepts this stack. A zero mask means
     *  "no filter" (accept all) so unconfigured/general Gleaners behave. */
    public static boolean accepts(int filter, ItemStack s) {
        // The bit is the Category ordinal, so reordering the enum changes what stored masks mean.
        // With 6 categories ALL is 63, which accepts the same stacks as 0. Example: filter
        // 0b000010 (EQUIPMENT) accepts a sword but rejects food (bit 0b001000).
        return filter == 0 || (filter & (1 << of(s).ordinal())) != 0;
    }
}

/*
 * Supplies the shared stats for the Seraph armour pieces. Per-piece numbers come from arrays
 * indexed by the ArmorItem.Type ordinal, and the repair ingredient is a Grace fragment resolved
 * lazily.
 */
package com.torlavel.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

/** Matériau de l'armure Séraphin (quatre pièces), réparé avec un fragment de Grace. */
public enum SeraphArmorMaterial implements ArmorMaterial {
    SERAPH;

    /**
     * Each value is multiplied by 42 in m_266425_, so the chestplate (ordinal 1) gets 16 * 42 =
     * 672 and the boots get 13 * 42 = 546.
     */
    private static final int[] BASE_DURABILITY = {11, 16, 15, 13};
    private static final int[] DEFENSE = {3, 8, 6, 3}; // helmet, chestplate, leggings, boots
    /**
     * Lazy defers reading ModItems.GRACE_FRAGMENT until the first m_6230_ call, so the registry
     * object is not touched while the enum initialises.
     */
    private static final net.minecraftforge.common.util.Lazy<net.minecraft.world.item.crafting.Ingredient> REPAIR = net.minecraftforge.common.util.Lazy.of(
            () -> net.minecraft.world.item.crafting.Ingredient.m_43929_(
                    ((net.minecraft.world.level.ItemLike) com.torlavel.registry.ModItems.GRACE_FRAGMENT.get())));

    /**
     * Relies on the four array entries matching the ArmorItem.Type ordinals in helmet, chestplate,
     * leggings, boots order.
     */
    @Override public int m_266425_(ArmorItem.Type slot) { return BASE_DURABILITY[slot.ordinal()] * 42; }
    @Override public int m_7366_(ArmorItem.Type slot) { return DEFENSE[slot.ordinal()]; }
    @Override public int m_6646_() { return 18; }
    @Override public SoundEvent m_7344_() { return SoundEvents.f_11676_; }
    @Override public Ingredient m_6230_() { return REPAIR.get(); }
    @Override public String m_6082_() { return "torlavel:seraph"; }
    @Override public float m_6651_() { return 3.0F; }
    @Override public float m_6649_() { return 0.1F; }
}

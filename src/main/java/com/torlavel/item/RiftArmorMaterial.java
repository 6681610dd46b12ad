/*
 * Supplies one armor material, RIFT, whose per-piece numbers come from two four-entry tables
 * indexed by the armor type's ordinal, with a repair ingredient built from a registered item.
 */
package com.torlavel.item;

import com.torlavel.registry.ModItems;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.Lazy;

public enum RiftArmorMaterial implements ArmorMaterial {
    RIFT;

    private static final int[] BASE_DURABILITY = {11, 16, 15, 13};
    private static final int[] DEFENSE = {2, 6, 5, 2};
    /**
     * Lazy defers the registry lookup until the ingredient is first requested, not when the enum
     * initialises.
     */
    private static final Lazy<Ingredient> REPAIR = Lazy.of(() -> Ingredient.m_43929_(new ItemLike[]{ModItems.POUSSIERE_FAILLE.get()}));

    /**
     * Ordinal 1 gives 16 x 37 = 592, so table order must follow ArmorItem.Type's declaration
     * order.
     */
    @Override public int m_266425_(ArmorItem.Type type) { return BASE_DURABILITY[type.ordinal()] * 37; }
    @Override public int m_7366_(ArmorItem.Type type) { return DEFENSE[type.ordinal()]; }
    @Override public int m_6646_() { return 15; }
    @Override public SoundEvent m_7344_() { return SoundEvents.f_11679_; }
    @Override public Ingredient m_6230_() { return REPAIR.get(); }
    @Override public String m_6082_() { return "torlavel:rift"; }
    @Override public float m_6649_() { return 0f; }
    @Override public float m_6651_() { return 0f; }
}

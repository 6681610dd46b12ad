// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

/** The vanilla armour materials: durability factor, defense per piece (helmet, chestplate, leggings, boots). */
public enum ArmorMaterials implements ArmorMaterial {
    LEATHER("leather", 5, new int[]{1, 3, 2, 1}, 15, 0f, 0f),
    CHAIN("chainmail", 15, new int[]{2, 5, 4, 1}, 12, 0f, 0f),
    IRON("iron", 15, new int[]{2, 6, 5, 2}, 9, 0f, 0f),
    GOLD("gold", 7, new int[]{2, 5, 3, 1}, 25, 0f, 0f),
    DIAMOND("diamond", 33, new int[]{3, 8, 6, 3}, 10, 2f, 0f),
    TURTLE("turtle", 25, new int[]{2, 6, 5, 2}, 9, 0f, 0f),
    NETHERITE("netherite", 37, new int[]{3, 8, 6, 3}, 15, 3f, 0.1f);

    private static final int[] BASE_DURABILITY = {11, 16, 15, 13};

    private final String name;
    private final int durabilityFactor;
    private final int[] defense;
    private final int enchantmentValue;
    private final float toughness;
    private final float knockbackResistance;

    ArmorMaterials(String name, int durabilityFactor, int[] defense, int enchantmentValue, float toughness,
                   float knockbackResistance) {
        this.name = name;
        this.durabilityFactor = durabilityFactor;
        this.defense = defense;
        this.enchantmentValue = enchantmentValue;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return BASE_DURABILITY[type.ordinal()] * durabilityFactor;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return defense[type.ordinal()];
    }

    @Override
    public int m_6646_() {
        return enchantmentValue;
    }

    /** Equip sounds are not told apart here: one for every material. */
    @Override
    public SoundEvent m_7344_() {
        // Vanilla returns each material's own equip sound; this stub gives one event for all
        // seven.
        return SoundEvents.f_11679_;
    }

    /** Repair materials are not modelled here. */
    @Override
    public Ingredient m_6230_() {
        // Vanilla repairs with the material's item, such as iron ingots; this stub returns one
        // fixed ingredient instead.
        return Ingredient.f_43901_;
    }

    @Override
    public String m_6082_() {
        return name;
    }

    @Override
    public float m_6651_() {
        return toughness;
    }

    @Override
    public float m_6649_() {
        return knockbackResistance;
    }
}

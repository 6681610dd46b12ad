/*
 * Armor material whose durability, defense, enchantability, toughness and knockback resistance all
 * delegate to SeraphArmorMaterial.SERAPH, so changes there carry over. Only the equip sound,
 * repair ingredient and name are its own.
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

/** Matériau du set Séraphin déchu : reprend les statistiques du matériau
 *  Séraphin, réparable à l'enclume avec taint_fragment. */
public enum FallenSeraphArmorMaterial implements ArmorMaterial {
  FALLEN_SERAPH;

  /**
   * Lazy defers reading the registered fragment item until a repair ingredient is first requested,
   * rather than when the enum class loads.
   */
  private static final Lazy<Ingredient> REPAIR =
      Lazy.of(
          () -> Ingredient.m_43929_(new ItemLike[] {ModItems.TAINT_FRAGMENT.get()}));

  @Override public int m_266425_(ArmorItem.Type type) { return SeraphArmorMaterial.SERAPH.m_266425_(type); }
  @Override public int m_7366_(ArmorItem.Type type) { return SeraphArmorMaterial.SERAPH.m_7366_(type); }
  @Override public int m_6646_() { return SeraphArmorMaterial.SERAPH.m_6646_(); }
  @Override public SoundEvent m_7344_() { return SoundEvents.f_11679_; }
  @Override public Ingredient m_6230_() { return REPAIR.get(); }
  @Override public String m_6082_() { return "torlavel:fallen_seraph"; }
  @Override public float m_6651_() { return SeraphArmorMaterial.SERAPH.m_6651_(); }
  @Override public float m_6649_() { return SeraphArmorMaterial.SERAPH.m_6649_(); }
}

/*
 * Shapeless crafting rule that fuses exactly two full elixirs of the same item and level into one
 * elixir of the next level. pair() does every check, and both matches and assemble call it, so a
 * grid that matches yields the same pair on assembly.
 */
package com.torlavel.item;

import com.torlavel.registry.ModRecipes;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Combiner DEUX élixirs DU MÊME TYPE au même niveau (et pleins) les fusionne
 * en un élixir du niveau supérieur (max 3).
 */
public class ElixirRecipe extends CustomRecipe {

  public ElixirRecipe(ResourceLocation id, CraftingBookCategory cat) {
    super(id, cat);
  }

  /** Retourne les deux élixirs éligibles, ou null. */
  private static ItemStack[] pair(CraftingContainer inv) {
    // Empty-stack sentinels mark which of the two slots is still free.
    ItemStack a = ItemStack.f_41583_;
    ItemStack b = ItemStack.f_41583_;
    for (int i = 0; i < inv.m_6643_(); i++) {
      ItemStack s = inv.m_8020_(i);
      if (s.m_41619_()) continue;
      // Any non-elixir item in the grid rejects the whole recipe, and so does a third elixir.
      if (!VoidMerchantItem.isElixir(s)) return null;
      if (a.m_41619_()) a = s; else if (b.m_41619_()) b = s; else return null;
    }
    if (a.m_41619_() || b.m_41619_()) return null;
    if (a.m_41720_() != b.m_41720_()) return null; // même type uniquement
    int la = VoidMerchantItem.level(a);
    int lb = VoidMerchantItem.level(b);
    // Level 3 is the ceiling, so two level-3 elixirs never match; differing levels never match
    // either.
    if (la != lb || la >= 3) return null;
    // Uniquement des élixirs PLEINS (3 charges).
    if (VoidMerchantItem.charges(a) < 3
        || VoidMerchantItem.charges(b) < 3) return null;
    return new ItemStack[] {a, b};
  }

  public boolean matches(CraftingContainer inv, Level level) {
    return pair(inv) != null;
  }

  public ItemStack assemble(CraftingContainer inv, RegistryAccess access) {
    ItemStack[] p = pair(inv);
    if (p == null) return ItemStack.f_41583_;
    // A fresh stack of the same item; e.g. two full level-2 elixirs give a level-3 one. Only the
    // level is set here.
    ItemStack result = new ItemStack(p[0].m_41720_());
    VoidMerchantItem.setLevel(result, VoidMerchantItem.level(p[0]) + 1);
    return result;
  }

  @Override
  public boolean m_8004_(int w, int h) {
    // Any grid with at least two slots fits, since the two elixirs may sit in any slots.
    return w * h >= 2;
  }

  @Override
  public RecipeSerializer<?> m_7707_() {
    return ModRecipes.ELIXIR_COMBINE.get();
  }

  // Variantes sur Container : délèguent aux versions CraftingContainer.
  @Override
  public ItemStack m_5874_(Container inv, RegistryAccess access) {
    // Expects a crafting grid: the container is cast and handed to the CraftingContainer version.
    return assemble((CraftingContainer) inv, access);
  }

  @Override
  public boolean m_5818_(Container inv, Level level) {
    return matches((CraftingContainer) inv, level);
  }
}

package com.torlavel.item;

import com.torlavel.i18n.WSLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Relique LÉGENDAIRE issue d'une fusion. Comme une {@link RelicItem} mais :
 * le marqueur {P} des effets est remplacé par le niveau des reliques parentes,
 * nom doré en gras, et tooltip détaillant les deux parentes (Maj maintenue).
 */
public class LegendaryRelicItem extends RelicItem {

  public LegendaryRelicItem(String name, String slot, String lore, String... blocks) {
    super(Rarity.EPIC, name, slot, lore, blocks);
  }

  @Override
  public List<String> effectTexts(int tier) {
    // Every "{P}" in each effect line becomes the roman numeral of the parent level for this tier.
    String roman = RelicEffects.roman(RelicFusions.parentLevel(tier));
    return super.effectTexts(tier).stream()
        .map(line -> line.replace("{P}", roman))
        .toList();
  }

  @Override
  protected void appendDetails(ItemStack stack, List<Component> tip) {
    RelicFusions.Fusion f = RelicFusions.ofResult(this);
    // Items not registered as a fusion result show no details.
    if (f == null) return;
    // Le détail des parentes ne s'affiche qu'avec Maj enfoncée.
    if (!shiftDown()) {
      tip.add(Component.m_237113_(WSLang.t("relic.shift_hint"))
          .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
      return;
    }
    // Parent effects are shown at the level derived from this stack's own level.
    int parentLevel = RelicFusions.parentLevel(RelicEffects.levelOf(stack));
    for (Item part : List.of(f.a().get(), f.b().get())) {
      // Parts that are not RelicItems are skipped without any line.
      if (!(part instanceof RelicItem rel)) continue;
      tip.add(Component.m_237113_(WSLang.t("relic.parent_line",
              new ItemStack(part).m_41786_().getString()))
          .m_130940_(ChatFormatting.GOLD));
      for (String line : rel.effectTexts(parentLevel))
        tip.add(Component.m_237113_("   " + line).m_130940_(ChatFormatting.YELLOW));
    }
  }

  @Override
  public Component m_7626_(ItemStack stack) {
    return Component.m_237115_(m_5671_(stack))
        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
  }
}

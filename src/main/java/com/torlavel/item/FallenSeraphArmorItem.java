/*
 * Armor piece whose attribute set is built on each query. For its own slot it starts from the
 * ArmorItem modifiers and lets ArmorAttributeGuard.withDefaults restore the material armor values
 * if the armor attribute is missing. It then adds blood spell power and max mana bonuses read from
 * CraftConfig. Other slots get the base set unchanged. On the client it uses a model from
 * FallenSeraphArmorClient and a fixed texture path.
 */
package com.torlavel.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.torlavel.client.armor.FallenSeraphArmorClient;
import com.torlavel.craft.CraftConfig;
import com.torlavel.craft.CraftGearItems;
import com.torlavel.i18n.WSLang;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.Nullable;

/**
 * Pièce du set Séraphin déchu (alignement profané). Stats VANILLA du matériau,
 * plus, si Iron's Spells est présent : Puissance de sang % et +Mana max.
 */
public class FallenSeraphArmorItem extends ArmorItem implements CraftGearItems.FixedAlign {

  public static final String TEXTURE = "torlavel:textures/models/armor/fallen_seraph_armor.png";

  public FallenSeraphArmorItem(Type type, Properties props) {
    super(FallenSeraphArmorMaterial.FALLEN_SERAPH, type, props.m_41497_(Rarity.EPIC));
  }

  /**
   * Four fixed ids indexed by the armor type's ordinal, so each piece gets the same modifier id on
   * every query and does not stack with itself.
   */
  private static final UUID[] UUIDS = {
      UUID.fromString("7c1a5f20-5a0e-4d51-9a11-0e5a1f0000d1"),
      UUID.fromString("7c1a5f20-5a0e-4d51-9a11-0e5a1f0000d2"),
      UUID.fromString("7c1a5f20-5a0e-4d51-9a11-0e5a1f0000d3"),
      UUID.fromString("7c1a5f20-5a0e-4d51-9a11-0e5a1f0000d4"),
  };

  @Override
  public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
    Multimap<Attribute, AttributeModifier> base = super.getAttributeModifiers(slot, stack);
    // Bonuses apply only when the stack is queried for the slot this piece is worn in.
    if (slot != this.f_265916_.m_266308_()) return base;
    // Rétablit les modifiers d'armure du matériau s'ils manquent.
    base = ArmorAttributeGuard.withDefaults(this, base);
    // The bonuses go into a new immutable builder because the map returned by withDefaults may
    // already be immutable.
    ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
    b.putAll(base);
    IForgeRegistry<Attribute> reg = ForgeRegistries.ATTRIBUTES;
    Attribute power = reg.getValue(new ResourceLocation("irons_spellbooks", "blood_spell_power"));
    Attribute mana  = reg.getValue(new ResourceLocation("irons_spellbooks", "max_mana"));
    UUID id = UUIDS[this.f_265916_.ordinal()];
    // The config values default to 6 percent and 25 mana; a value of 0 drops that bonus.
    double pct = CraftConfig.equipNum("fallen_seraph_set", "bloodSpellPowerPercent", 6.0);
    double mp = CraftConfig.equipNum("fallen_seraph_set", "maxMana", 25.0);
    if (power != null && pct != 0) {
      // The percent becomes a fraction of the base value, e.g. 6.0 gives 0.06 with MULTIPLY_BASE.
      b.put(power, new AttributeModifier(id, "torlavel_fallen_seraph_blood", pct / 100.0,
          AttributeModifier.Operation.MULTIPLY_BASE));
    }
    if (mana != null && mp != 0) {
      // Mana uses the next id in the table, wrapping at four, so the four pieces still get
      // distinct ids within each attribute; e.g. boots (ordinal 3) use the first id for mana.
      b.put(mana, new AttributeModifier(UUIDS[(this.f_265916_.ordinal()+1)%4],
          "torlavel_fallen_seraph_mana_" + this.f_265916_.m_266355_(), mp, AttributeModifier.Operation.ADDITION));
    }
    return b.build();
  }

  /**
   * Fixed alignment reported through CraftGearItems.FixedAlign.
   */
  @Override public String align() { return "profaned"; }

  @Override
  public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
    return TEXTURE;
  }

  /** Modèle d'armure fourni côté client. */
  @Override
  public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    consumer.accept(new IClientItemExtensions() {
      @Override
      public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
          EquipmentSlot slot, HumanoidModel<?> original) {
        return FallenSeraphArmorClient.model(slot, original);
      }
    });
  }

  @Override
  public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
    // The translated text is split on newlines so each line becomes its own tooltip row.
    for (String l : WSLang.t("craft.item.fallen_seraph_armor").split("\n"))
      tip.add(Component.m_237113_(l));
  }
}

package com.torlavel.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.torlavel.TorlaVelMod;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Garantit que nos pièces d'armure gardent leurs attributs d'armure.
 *
 * Correctifs :
 *  - withDefaults : pose Armor/toughness/KB depuis le matériau si le multimap
 *    de base n'a aucun modifier d'armure.
 *  - Garde LOWEST : si le slot attendu n'a plus son modifier d'armure (après
 *    les autres mods), on le remet avec les valeurs de
 *    getAttributeModifiers(slot, stack).
 */
public final class ArmorAttributeGuard {

  private ArmorAttributeGuard() {}

  /** UUID d'armure stable par type de pièce. */
  public static UUID armorId(ArmorItem.Type type) {
    // Name-based UUID: the same type always gives the same id, across restarts and between pieces
    // of different sets, so a re-applied modifier replaces the old one instead of stacking.
    return UUID.nameUUIDFromBytes(("torlavel_armor_" + type.m_266355_()).getBytes(StandardCharsets.UTF_8));
  }

  /** Si aucun modifier d'armure n'est posé dans le multimap de base, on pose
   *  nous-mêmes ceux du matériau (armure, robustesse, résistance au recul). */
  public static Multimap<Attribute, AttributeModifier> withDefaults(
      ArmorItem item, Multimap<Attribute, AttributeModifier> base) {
    // Any f_22284_ modifier already in base counts, whatever its source. The base is then returned
    // unchanged and no toughness or knockback values are added.
    if (base.containsKey(Attributes.f_22284_)) return base;
    ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
    b.putAll(base);
    // All three defaults share one id. They sit on different attributes, so they do not collide.
    UUID id = armorId(item.m_266204_());
    ArmorMaterial mat = item.m_40401_();
    b.put(Attributes.f_22284_, new AttributeModifier(
        id, "Armor modifier", mat.m_7366_(item.m_266204_()), AttributeModifier.Operation.ADDITION));
    // Toughness and knockback are only added when the material value is strictly positive. At 0
    // the multimap gets no entry at all.
    if (mat.m_6651_() > 0) {
      b.put(Attributes.f_22285_, new AttributeModifier(
          id, "Armor toughness", mat.m_6651_(), AttributeModifier.Operation.ADDITION));
    }
    if (mat.m_6649_() > 0) {
      b.put(Attributes.f_22278_, new AttributeModifier(
          id, "Armor knockback resistance", mat.m_6649_(), AttributeModifier.Operation.ADDITION));
    }
    log(item, "base");
    return b.build();
  }

  /**
   * Only these three armor classes are guarded. Other ArmorItems pass through untouched.
   */
  private static boolean ours(Object it) {
    return it instanceof SeraphArmorItem || it instanceof FallenSeraphArmorItem
        || it instanceof RiftArmorItem;
  }

  /**
   * LOWEST so this handler runs after higher-priority handlers have edited the modifiers. A
   * removal made at the same priority may still come later.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onAttributes(ItemAttributeModifierEvent event) {
    ItemStack stack = event.getItemStack();
    if (!(stack.m_41720_() instanceof ArmorItem armor) || !ours(armor)) return;
    EquipmentSlot slot = event.getSlotType();
    // Only the piece's own slot is handled. Other slots are expected to carry no armor modifiers.
    if (slot != armor.m_266204_().m_266308_()) return;
    Multimap<Attribute, AttributeModifier> mods = event.getModifiers();
    // Modifier d'armure encore présent : rien à rétablir.
    if (mods.containsKey(Attributes.f_22284_)) return;
    // Le modifier a été retiré : on repose le lot complet calculé par la pièce.
    Multimap<Attribute, AttributeModifier> full = armor.getAttributeModifiers(slot, stack);
    // containsEntry skips pairs already present, so modifiers other handlers kept are not added
    // twice.
    for (Map.Entry<Attribute, AttributeModifier> e : full.entries()) {
      if (!event.getModifiers().containsEntry(e.getKey(), e.getValue())) event.addModifier(e.getKey(), e.getValue());
    }
    log(armor, "event");
  }

  /**
   * Keys are "registry name/where", so each item warns at most once per place for the life of the
   * process.
   */
  private static final Set<String> LOGGED = new HashSet<>();
  private static void log(ArmorItem a, String where) {
    String k = BuiltInRegistries.f_257033_.m_7981_(a) + "/" + where;
    if (LOGGED.add(k)) {
      TorlaVelMod.LOGGER.warn(
          "[Armure] Attributs de {} absents ({}) : rétablis par Wave Survivor "
              + "(un autre mod les retirait).",
          BuiltInRegistries.f_257033_.m_7981_(a),
          where.equals("base") ? "valeurs par défaut vides" : "retirés après calcul");
    }
  }
}

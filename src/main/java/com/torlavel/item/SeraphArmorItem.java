/*
 * Defines one armour piece of a set whose stats come from SeraphArmorMaterial.SERAPH, and which
 * reports the "consecrated" alignment to CraftGearItems. getAttributeModifiers adds two bonuses
 * only when the queried slot is the piece's own slot. The bonuses are a holy spell power
 * multiplier and a flat max mana bonus, read from the "seraph_set" config, on top of the parent
 * modifiers filtered through ArmorAttributeGuard.withDefaults. Every slot and layer shares one
 * texture. On the client, the humanoid model is supplied by SeraphArmorClient, and the tooltip
 * comes from a translated, multi-line string.
 */
package com.torlavel.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.torlavel.craft.CraftGearItems;
import com.torlavel.i18n.WSLang;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Une pièce de l'armure Séraphin. Sur son propre emplacement, chaque pièce ajoute
 * Puissance Holy + Mana max (irons_spellbooks) si ces attributs existent.
 */
public class SeraphArmorItem extends ArmorItem implements CraftGearItems.FixedAlign {

    /**
     * getArmorTexture returns this path whatever the stack, entity, slot or layer type.
     */
    public static final String TEXTURE = "torlavel:textures/models/armor/seraph_armor.png";

    public SeraphArmorItem(ArmorItem.Type type, Item.Properties props) {
        // The caller's properties are reused with EPIC rarity forced onto them, so callers need
        // not set it.
        super(SeraphArmorMaterial.SERAPH, type, props.m_41497_(Rarity.EPIC));
    }

    /** Un UUID par type de pièce ; par défaut 6 % Puissance Holy et 25 Mana max (configurables). */
    private static final java.util.UUID[] UUIDS = {
            UUID.fromString("7c1a5f20-5a0e-4d51-9a11-0e5a1f000001"),
            UUID.fromString("7c1a5f20-5a0e-4d51-9a11-0e5a1f000002"),
            UUID.fromString("7c1a5f20-5a0e-4d51-9a11-0e5a1f000003"),
            UUID.fromString("7c1a5f20-5a0e-4d51-9a11-0e5a1f000004"),
    };

    @Override
    public com.google.common.collect.Multimap<Attribute, AttributeModifier> getAttributeModifiers(
            EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> base = super.getAttributeModifiers(slot, stack);
        // A query for any slot other than the one from this.f_265916_.m_266308_() gets the parent
        // map back untouched, without the guard or the bonuses.
        if (slot != this.f_265916_.m_266308_()) return base;
        base = ArmorAttributeGuard.withDefaults(this, base);

        // An immutable copy is rebuilt because the incoming multimap may not accept additions.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
        b.putAll(base);
        net.minecraftforge.registries.IForgeRegistry<Attribute> reg = ForgeRegistries.ATTRIBUTES;
        // Each lookup may yield null when those irons_spellbooks attributes are not registered;
        // the matching modifier is then skipped, as it also is when its configured value is 0.
        Attribute power = reg.getValue(new ResourceLocation("irons_spellbooks", "holy_spell_power"));
        Attribute mana = reg.getValue(new ResourceLocation("irons_spellbooks", "max_mana"));
        // The ordinal indexes the four-entry UUIDS array, so each piece has a fixed identity for
        // its holy modifier.
        UUID id = UUIDS[this.f_265916_.ordinal()];
        double pct = com.torlavel.craft.CraftConfig.equipNum("seraph_set", "holySpellPowerPercent", 6.0);
        double mp = com.torlavel.craft.CraftConfig.equipNum("seraph_set", "maxMana", 25.0);
        // The percentage becomes a MULTIPLY_BASE factor: the default 6.0 gives 0.06, so a base
        // holy power of 1.0 gains 0.06 per worn piece.
        if (power != null && pct != 0)
            b.put(power, new AttributeModifier(id, "torlavel_seraph_holy",
                    pct / 100.0, AttributeModifier.Operation.MULTIPLY_BASE));
        // The mana modifier takes the next UUID round-robin, for example ordinal 3 uses UUIDS[0];
        // (ordinal + 1) % 4 still gives four distinct ids, so the four pieces' max-mana modifiers
        // remain separate entries.
        if (mana != null && mp != 0)
            b.put(mana, new AttributeModifier(UUIDS[(this.f_265916_.ordinal() + 1) % 4],
                    "torlavel_seraph_mana_" + this.f_265916_.m_266355_(), mp,
                    AttributeModifier.Operation.ADDITION));
        return b.build();
    }

    @Override public String align() { return "consecrated"; }

    @Override
    public String getArmorTexture(ItemStack stack, net.minecraft.world.entity.Entity entity,
                                  EquipmentSlot slot, String type) {
        return TEXTURE;
    }

    @Override
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
        consumer.accept(new net.minecraftforge.client.extensions.common.IClientItemExtensions() {
            @Override
            public net.minecraft.client.model.HumanoidModel<?> getHumanoidArmorModel(
                    net.minecraft.world.entity.LivingEntity entity, ItemStack stack,
                    EquipmentSlot slot, net.minecraft.client.model.HumanoidModel<?> original) {
                // Model selection for every slot is delegated to SeraphArmorClient.model, which
                // receives the vanilla model as a fallback.
                return com.torlavel.client.armor.SeraphArmorClient.model(slot, original);
            }
        });
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable net.minecraft.world.level.Level level,
                        java.util.List<Component> tip,
                        net.minecraft.world.item.TooltipFlag flag) {
        // The translated text may hold several lines separated by "\n"; each one becomes its own
        // tooltip component.
        for (String line : WSLang.t("craft.item.seraph_armor").split("\n"))
            tip.add(Component.m_237113_(line));
    }
}

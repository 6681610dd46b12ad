/*
 * Defines the Rift armor item, whose stats, name, rarity, texture and tooltip all come from the
 * upgrade state that RiftArmor reads off each stack. getAttributeModifiers drops the inherited
 * armor, toughness and knockback modifiers and rebuilds them from tier and branch tunables. It
 * then adds branch health, damage and attack-speed bonuses, plus spell-power and mana bonuses when
 * the irons_spellbooks attributes resolve. The tooltip joins the piece's own progression with a
 * set bonus read from the local player's worn armor on the client.
 */
package com.torlavel.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.torlavel.client.armor.RiftArmorClient;
import com.torlavel.craft.CraftConfig;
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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** One upgradeable item per slot: fixed model, changing stats and look. */
public class RiftArmorItem extends ArmorItem {

    /**
     * Every piece shares the RIFT material, but getAttributeModifiers replaces its defense values
     * with tier-based ones.
     */
    public RiftArmorItem(ArmorItem.Type type, Item.Properties props) {
        super(RiftArmorMaterial.RIFT, type, props);
    }

    private UUID uuid(String key) {
        // Name-based UUIDs are the same on every run and differ per key and per armor type, so
        // each slot's bonus is a separate modifier and the pieces stack.
        return UUID.nameUUIDFromBytes(("torlavel:rift_armor/" + key + "/"
                + f_265916_.m_266355_()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static Attribute irons(String path) {
        // Callers check for null before use, so an attribute that does not resolve simply skips
        // its bonus.
        return ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("irons_spellbooks", path));
    }

    /** Attribute modifiers scale with tier; branch level adds further bonuses. */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot,
                                                                       ItemStack stack) {
        Multimap<Attribute, AttributeModifier> base = super.getAttributeModifiers(slot, stack);
        // Only the piece's own slot gets the rebuilt map; any other slot returns the inherited
        // modifiers.
        if (slot != f_265916_.m_266308_()) {
            return base;
        }
        UUID id = null;
        // Reuses the id of the inherited armor modifier, the last one if there are several, so the
        // replacement carries that id.
        for (AttributeModifier m : base.get(Attributes.f_22284_)) {
            id = m.m_22209_();
        }
        if (id == null) {
            // No armor modifier from super: fall back to the guard's id for this type.
            id = ArmorAttributeGuard.armorId(f_265916_);
        }
        int tier = RiftArmor.tier(stack);
        int lv = RiftArmor.level(stack);
        RiftArmor.Branch br = RiftArmor.branch(stack);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
        // Rebuild defense stats instead of keeping the base armor, toughness and
        // knockback modifiers.
        base.forEach((a, m) -> {
            // Every other inherited modifier is carried over unchanged.
            if (a != Attributes.f_22284_ && a != Attributes.f_22285_
                    && a != Attributes.f_22278_) {
                b.put(a, m);
            }
        });
        // For example, a Blessed level 2 chestplate counts as Tier 3, giving 8 by default, plus
        // the armorPerPiece value for level 2.
        double armor = RiftArmor.tierArmor(tier, f_265916_)
                + RiftArmor.byLevel(br, "armorPerPiece", lv, 0);
        // Defaults by tier 1, 2 and 3 are toughness 0, 2 and 3 and knockback resistance 0, 0 and
        // 0.1.
        double tough = RiftArmor.byTier("tierToughness", tier, tier == 1 ? 0 : tier == 2 ? 2 : 3);
        double kb = RiftArmor.byTier("tierKnockback", tier, tier >= 3 ? 0.1 : 0);
        AttributeModifier.Operation add = AttributeModifier.Operation.ADDITION;
        AttributeModifier.Operation mul = AttributeModifier.Operation.MULTIPLY_BASE;
        // Armor is always added, even when it is 0, while toughness and knockback are added only
        // when nonzero.
        b.put(Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", armor, add));
        if (tough != 0) b.put(Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", tough, add));
        if (kb != 0) b.put(Attributes.f_22278_, new AttributeModifier(id, "Armor knockback resistance", kb, add));
        // byLevel returns 0 for BASE, so unbranched pieces skip all three of these bonuses.
        double hp = RiftArmor.byLevel(br, "healthPerPiece", lv, 0);
        double dmg = RiftArmor.byLevel(br, "damagePercentPerPiece", lv, 0);
        double spd = RiftArmor.byLevel(br, "attackSpeedPercentPerPiece", lv, 0);
        if (hp != 0) b.put(Attributes.f_22276_, new AttributeModifier(uuid("hp"),
                "torlavel_rift_hp", hp, add));
        // Percent tunables are divided by 100 for MULTIPLY_BASE, so 10 becomes 0.1, a tenth of the
        // base value.
        if (dmg != 0) b.put(Attributes.f_22281_, new AttributeModifier(uuid("dmg"),
                "torlavel_rift_dmg", dmg / 100.0, mul));
        if (spd != 0) b.put(Attributes.f_22283_, new AttributeModifier(uuid("spd"),
                "torlavel_rift_spd", spd / 100.0, mul));
        // Applies from Tier 3 on, which includes every branched piece because they all report Tier
        // 3.
        if (tier >= 3) {
            Attribute ender = irons("ender_spell_power");
            double pe = RiftArmor.num("enderSpellPowerPercent", 6);
            if (ender != null && pe != 0) {
                b.put(ender, new AttributeModifier(uuid("ender"), "torlavel_rift_ender",
                        pe / 100.0, mul));
            }
        }
        if (br != RiftArmor.Branch.BASE) {
            boolean blessed = br == RiftArmor.Branch.BLESSED;
            // Blessed boosts holy spell power and Corrupted boosts blood spell power, each
            // defaulting to 6 percent.
            Attribute school = irons(blessed ? "holy_spell_power" : "blood_spell_power");
            double ps = RiftArmor.branchNum(br, blessed ? "holySpellPowerPercent"
                    : "bloodSpellPowerPercent", 6);
            if (school != null && ps != 0) {
                b.put(school, new AttributeModifier(uuid("school"), "torlavel_rift_school",
                        ps / 100.0, mul));
            }
            Attribute mana = irons("max_mana");
            // A flat max-mana bonus, default 25, added by each branched piece.
            double mp = RiftArmor.branchNum(br, "maxMana", 25);
            if (mana != null && mp != 0) b.put(mana, new AttributeModifier(uuid("mana"),
                    "torlavel_rift_mana", mp, add));
        }
        return b.build();
    }

    /** Branched pieces use a per-branch translation key. */
    @Override
    public Component m_7626_(ItemStack stack) {
        RiftArmor.Branch br = RiftArmor.branch(stack);
        // A Corrupted piece, for example, uses its description id followed by ".corrupted".
        return br == RiftArmor.Branch.BASE
                ? super.m_7626_(stack)
                : Component.m_237115_(this.m_5671_(stack) + "." + br.id);
    }

    @Override
    public net.minecraft.world.item.Rarity m_41460_(ItemStack stack) {
        // Branched or Tier 3 is EPIC, Tier 2 is RARE and Tier 1 is UNCOMMON.
        if (RiftArmor.branch(stack) != RiftArmor.Branch.BASE || RiftArmor.tier(stack) >= 3) {
            return net.minecraft.world.item.Rarity.EPIC;
        }
        return RiftArmor.tier(stack) == 2 ? net.minecraft.world.item.Rarity.RARE
                : net.minecraft.world.item.Rarity.UNCOMMON;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The client helper chooses the texture from the stack alone; slot and layer type are not
        // used.
        return RiftArmorClient.texture(stack);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> orig) {
                // The model is chosen from the slot and stack, starting from the default model
                // passed in.
                return RiftArmorClient.model(slot, orig, stack);
            }
        });
    }

    private static void lines(List<Component> tip, String text) {
        // Translated text may span several lines, and each tooltip entry holds one line.
        for (String l : text.split("\n")) {
            tip.add(Component.m_237113_(l));
        }
    }

    /** Tooltip: upgrade progress, set bonus and Iron's Spellbooks bonuses. */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        RiftArmor.Branch br = RiftArmor.branch(stack);
        int tier = RiftArmor.tier(stack);
        int lv = RiftArmor.level(stack);

        // --- Progression: forge Tier 1..3, then shrine branch Level 1..3.
        tip.add(Component.m_237113_(RiftArmor.tierName(stack)));
        // Shows the forge cost below Tier 3, the shrine cost of the next level on branched pieces
        // and a max note at branch level 3; an unbranched Tier 3 piece gets the branch-choice text
        // below instead.
        if (br == RiftArmor.Branch.BASE && tier < 3) {
            List<CraftConfig.Cost> c = RiftArmor.tierCost(stack);
            if (c != null) {
                tip.add(Component.m_237113_(WSLang.t("rift_armor.next",
                        WSLang.t("rift_armor.next.forge"), RiftArmor.costText(c))));
            }
        } else if (br != RiftArmor.Branch.BASE && lv < 3) {
            tip.add(Component.m_237113_(WSLang.t("rift_armor.next",
                    WSLang.t("rift_armor.next.shrine"),
                    RiftArmor.costText(RiftArmor.branchCost(br, lv + 1)))));
        } else if (br != RiftArmor.Branch.BASE) {
            tip.add(Component.m_237113_(WSLang.t("rift_armor.max")));
        }
        if (br == RiftArmor.Branch.BASE && tier >= 3) {
            lines(tip, WSLang.t("rift_armor.choice"));
        }

        // --- Set bonus: anchor by tier, plus the branch passive.
        Player p = switch (FMLEnvironment.dist) {
            // Only the client has a local player; elsewhere p stays null and set returns NONE.
            case CLIENT -> RiftArmorClient.localPlayer();
            default -> null;
        };
        RiftArmor.SetInfo s = RiftArmor.set(p);
        // Shows the active state only when a full set is worn and this stack is in the worn armor
        // list.
        boolean worn = s.full() && p != null && p.m_150109_().f_35975_.contains(stack);
        // Unworn pieces show a dimmed preview of their own state; a worn full set shows the active state.
        int sTier = worn ? s.tier() : tier;
        RiftArmor.Branch sBr = worn ? s.branch() : br;
        int sLv = worn ? s.level() : lv;
        String dim = worn ? "" : "§8";
        // Unworn pieces append how many Rift pieces are worn, for example (2/4), and (0/4) when
        // there is no player.
        tip.add(Component.m_237113_(dim + WSLang.t("rift_armor.set.anchor")
                + (worn ? "" : " §8(" + (p == null ? 0 : s.count()) + "/4)")));
        for (String l : WSLang.t("rift_armor.set.anchor." + sTier).split("\n")) {
            // Dimmed lines strip their own formatting codes, each § plus one character, and take
            // the dark gray prefix instead.
            tip.add(Component.m_237113_(worn ? l : "§8" + l.replaceAll("§.", "")));
        }
        if (sBr == RiftArmor.Branch.BLESSED) {
            // Blessed healing defaults to 5 percent per level, so level 3 gives 15.
            String t = WSLang.t("rift_armor.set.grace",
                    fmt(RiftArmor.byLevel(RiftArmor.Branch.BLESSED,
                            "healingReceivedPercent", sLv, 5.0 * sLv)));
            for (String l : t.split("\n")) {
                tip.add(Component.m_237113_(worn ? l : "§8" + l.replaceAll("§.", "")));
            }
        } else if (sBr == RiftArmor.Branch.CORRUPTED) {
            // Corrupted lifesteal defaults to 0 when it is not configured.
            String t = WSLang.t("rift_armor.set.hunger",
                    fmt(RiftArmor.byLevel(RiftArmor.Branch.CORRUPTED,
                            "lifestealPercent", sLv, 0)));
            for (String l : t.split("\n")) {
                tip.add(Component.m_237113_(worn ? l : "§8" + l.replaceAll("§.", "")));
            }
        }
        // These lines use the piece's own branch and tier, not the set's.
        if (ModList.get().isLoaded("irons_spellbooks")) {
            if (br == RiftArmor.Branch.BLESSED) {
                tip.add(Component.m_237113_(WSLang.t("rift_armor.irons.blessed")));
            } else if (br == RiftArmor.Branch.CORRUPTED) {
                tip.add(Component.m_237113_(WSLang.t("rift_armor.irons.corrupted")));
            }
            if (tier >= 3) {
                tip.add(Component.m_237113_(WSLang.t("rift_armor.irons")));
            }
        }
    }

    private static String fmt(double v) {
        // Whole numbers print without a decimal part, so 15.0 shows as "15" while 7.5 stays "7.5".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}

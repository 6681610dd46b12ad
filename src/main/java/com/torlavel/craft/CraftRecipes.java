package com.torlavel.craft;

import com.torlavel.item.RiftArmor;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITag;

/**
 * Résolution des recettes d'autel — une source commune pour le client et le
 * serveur : mêmes matchings, même décompte live.
 *
 * <p>Un ingrédient de recette matche un ITEM exact (« minecraft:apple »)
 * ou une TAG (« #c:raw_beef »).
 */
public final class CraftRecipes {

    private CraftRecipes() {}

    /** L'item correspond-il au spec ? ("#ns:tag" → tag, sinon id exact). */
    public static boolean matches(ItemStack stack, String spec) {
        // An empty stack never matches, so count() ignores empty slots.
        if (stack.m_41619_()) return false;
        if (spec.startsWith("#")) {
            // The "#" is stripped. A tag id that does not parse gives false instead of throwing.
            ResourceLocation tagId = ResourceLocation.m_135820_(spec.substring(1));
            return tagId != null && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, tagId));
        }
        ResourceLocation id = ResourceLocation.m_135820_(spec);
        return id != null && id.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /** Nombre d'items possédés qui matchent le spec (décompte live). */
    public static int count(Player player, String spec) {
        int n = 0;
        // Only the list iterated here is counted. craft() debits that same list, so the count and
        // the debit agree.
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (matches(s, spec)) n += s.m_41613_();
        }
        return n;
    }

    /** Le joueur a-t-il tous les ingrédients du craft ? (upgrade : il faut aussi l'armure à améliorer) */
    public static boolean canAfford(Player player, CraftConfig.Craft craft) {
        if (craft.upgrade() && target(player, craft).m_41619_()) return false; // pas d'armure à améliorer
        for (CraftConfig.Cost c : craft.cost()) {
            if (count(player, c.item()) < c.count()) return false;
        }
        // An empty cost list never counts as affordable, so a recipe whose ingredients all failed
        // to parse cannot be made for nothing.
        return !craft.cost().isEmpty();
    }

    /** Item pour l'affichage : un id d'item OU la 1re entrée d'une tag. */
    public static ItemStack icon(String spec) {
        if (spec.startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.m_135820_(spec.substring(1));
            if (tagId == null) return ItemStack.f_41583_;
            // Prendre la première entrée de la TAG.
            ITag<Item> tag = ForgeRegistries.ITEMS.tags().getTag(
                    TagKey.m_203882_(Registries.f_256913_, tagId));
            // The first entry in the tag's iteration order. An empty or unknown tag gives an empty
            // stack.
            return tag.stream().findFirst().map(ItemStack::new).orElse(ItemStack.f_41583_);
        }
        ResourceLocation id = ResourceLocation.m_135820_(spec);
        Item it = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // The containsKey check makes an id missing from the registry yield an empty stack,
        // whatever getValue returns for it.
        return it == null || id == null || !ForgeRegistries.ITEMS.containsKey(id)
                ? ItemStack.f_41583_ : new ItemStack(it);
    }

    /**
     * L'objet que craft() améliorerait pour cette recette, selon la branche et le
     * niveau (cf. RiftArmor.branchTarget). Vide si aucun objet ne convient.
     */
    public static ItemStack target(Player player, CraftConfig.Craft craft) {
        return RiftArmor.branchTarget(player, RiftArmor.Branch.of(craft.branch()), craft.level());
    }

    /**
     * L'objet AFFICHÉ pour cette recette. Un craft classique affiche son
     * {@code result} ; un upgrade affiche une copie de l'armure du joueur au niveau
     * résultant, ou le résultat générique à ce niveau si l'armure manque.
     */
    public static ItemStack preview(Player player, CraftConfig.Craft craft) {
        if (!craft.upgrade()) return result(craft);
        ItemStack target = target(player, craft);
        // Works on a copy, so the preview never changes the player's actual armour.
        ItemStack out = target.m_41619_() ? result(craft) : target.m_41777_();
        if (!out.m_41619_()) RiftArmor.setBranch(out, RiftArmor.Branch.of(craft.branch()), craft.level());
        return out;
    }

    /** Le résultat du craft, à la quantité de la recette. */
    public static ItemStack result(CraftConfig.Craft craft) {
        ItemStack stack = icon(craft.result());
        // The count is set only on a real stack; an unresolved result stays empty.
        if (!stack.m_41619_()) stack.m_41764_(craft.count());
        return stack;
    }

    /**
     * Forge la recette si possible (serveur, autoritaire) : débite les
     * ingrédients par spec (tag respectée) et crédite le résultat. No-op + false
     * si ça ne passe plus.
     */
    public static boolean craft(ServerPlayer player, CraftConfig.Craft craft) {
        if (craft.upgrade()) return craftUpgrade(player, craft);
        ItemStack out = result(craft);
        // Checked again on the server right before the debit. The result is resolved first, so an
        // unknown result id consumes nothing.
        if (out.m_41619_() || !canAfford(player, craft)) return false;
        for (CraftConfig.Cost c : craft.cost()) {
            int left = c.count();
            // Debits in slot order until the count is met. canAfford() has already checked that
            // the total is available.
            for (ItemStack s : player.m_150109_().f_35974_) {
                if (left <= 0) break;
                if (!matches(s, c.item())) continue;
                int take = Math.min(left, s.m_41613_());
                s.m_41774_(take);
                left -= take;
            }
        }
        // Falls back to the second call when adding to the inventory returns false.
        if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
        return true;
    }

    /**
     * Upgrade de la rift_chestplate : vérifie la cible et le coût, débite les
     * ingrédients et monte le niveau de l'armure en place. No-op + false sinon.
     */
    private static boolean craftUpgrade(ServerPlayer player, CraftConfig.Craft craft) {
        // The target is resolved again on the server. If the armour has been moved or changed
        // since the preview, nothing is paid.
        ItemStack target = target(player, craft);
        if (target.m_41619_() || !canAfford(player, craft)) return false;
        RiftArmor.pay(player, craft.cost());
        // Raises the level on the existing stack in place; no new item is created.
        RiftArmor.setBranch(target, RiftArmor.Branch.of(craft.branch()), craft.level());
        player.m_150109_().m_6596_();
        return true;
    }
}

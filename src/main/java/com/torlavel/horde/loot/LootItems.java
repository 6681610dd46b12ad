package com.torlavel.horde.loot;

import com.torlavel.TorlaVelMod;
import com.torlavel.horde.roulette.GameChestKeys;
import com.torlavel.horde.roulette.RouletteChestConfig;
import com.torlavel.horde.roulette.RouletteChestManager;
import com.torlavel.horde.roulette.RouletteChestRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Identifiants d'items des configs de butin : {@code namespace:item}, suivi au besoin de sa
 * donnée NBT en SNBT ({@code minecraft:potion{Potion:"minecraft:healing"}}), ou une clé de
 * coffre roulette {@code roulettechest:key_<coffre>}.
 */
public final class LootItems {
    private LootItems() {}

    private static final String KEY_PREFIX = "roulettechest:key_";

    /** {@code n} × l'item décrit par {@code id} ; vide si l'id est vide ou inconnu. */
    public static ItemStack resolve(String id, int n) {
        if (id == null || id.isBlank()) return ItemStack.f_41583_;
        String s = id.trim();
        int count = Math.max(1, n);
        if (s.startsWith(KEY_PREFIX)) {
            // A key for a chest absent from the game is swapped for one that opens.
            s = GameChestKeys.remap(s).trim();
            RouletteChestConfig cfg = findChestConfig(s.substring(KEY_PREFIX.length()));
            if (cfg == null) {
                TorlaVelMod.LOGGER.warn("[Loot] Coffre inconnu pour la clé '{}'", s);
                return ItemStack.f_41583_;
            }
            ItemStack key = RouletteChestManager.createKeyItem(cfg);
            if (!key.m_41619_()) key.m_41764_(count);
            return key;
        }
        String nbt = null;
        int brace = s.indexOf('{');
        if (brace > 0) {
            nbt = s.substring(brace);
            s = s.substring(0, brace).trim();
        }
        ResourceLocation rl = ResourceLocation.m_135820_(s);
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        // The registry answers unknown ids with air, which counts as unknown.
        if (item == null || item == Items.f_41852_) {
            TorlaVelMod.LOGGER.warn("[Loot] Item inconnu '{}'", id);
            return ItemStack.f_41583_;
        }
        ItemStack st = new ItemStack(item, count);
        if (nbt != null) {
            try {
                st.m_41751_(TagParser.m_129359_(nbt));
            } catch (Exception ex) {
                TorlaVelMod.LOGGER.warn("[Loot] NBT illisible pour '{}' : {}", s, ex.getMessage());
            }
        }
        return st;
    }

    /** Identifiant relu par {@link #resolve} : id de registre, suivi de la donnée NBT s'il y en a. */
    public static String idOf(ItemStack st) {
        if (st == null || st.m_41619_()) return "";
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(st.m_41720_());
        String id = rl == null ? "minecraft:air" : rl.toString();
        CompoundTag tag = st.m_41783_();
        return tag == null || tag.m_128456_() ? id : id + tag;
    }

    /** Config du coffre roulette par clé de config, sinon par nom de coffre ; null si aucun. */
    public static RouletteChestConfig findChestConfig(String name) {
        if (name == null || name.isBlank()) return null;
        String k = name.trim();
        RouletteChestConfig cfg = RouletteChestRegistry.get(k);
        return cfg != null ? cfg : RouletteChestRegistry.getByChestName(k);
    }
}

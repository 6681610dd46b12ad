// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Enchantments kept on a stack as {id, lvl} entries of its "Enchantments" list. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    static CompoundTag entry(Enchantment e, int level) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", String.valueOf(BuiltInRegistries.f_256876_.m_7981_(e)));
        t.m_128405_("lvl", level);
        return t;
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        ListTag list = stack.m_41785_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("id"));
            Enchantment e = id == null ? null : BuiltInRegistries.f_256876_.m_7745_(id);
            if (e != null) out.put(e, t.m_128451_("lvl"));
        }
        return out;
    }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        enchantments.forEach((e, lvl) -> {
            if (e != null && lvl > 0) list.add(entry(e, lvl));
        });
        if (list.isEmpty()) stack.m_41749_("Enchantments");
        else stack.m_41784_().m_128365_("Enchantments", list);
    }

    /**
     * Enchants a stack as an enchanting table of the given power would: each enchantment that fits
     * the item and the ones already picked, at a level scaled by the power, more rarely as the list grows.
     */
    public static ItemStack m_220292_(RandomSource random, ItemStack stack, int power, boolean treasure) {
        List<Enchantment> fit = new ArrayList<>();
        for (Enchantment e : BuiltInRegistries.f_256876_) {
            if ((treasure || !e.m_6589_()) && e.m_6081_(stack)) fit.add(e);
        }
        Map<Enchantment, Integer> picked = new LinkedHashMap<>(m_44831_(stack));
        int budget = Math.max(1, power);
        while (!fit.isEmpty()) {
            Enchantment e = fit.remove(random.m_188503_(fit.size()));
            boolean ok = true;
            for (Enchantment h : picked.keySet()) if (!e.m_44695_(h)) ok = false;
            if (!ok) continue;
            int lvl = Math.max(e.m_44702_(), Math.min(e.m_6586_(), budget / 8 + 1));
            picked.put(e, lvl);
            budget /= 2;
            if (random.m_188503_(50) > budget) break;
        }
        m_44865_(picked, stack);
        return stack;
    }
}

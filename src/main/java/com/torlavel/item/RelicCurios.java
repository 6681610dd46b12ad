package com.torlavel.item;

import com.torlavel.fusion.FusionCurios;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Lecture des emplacements Curios pour les reliques, isolée pour ne charger
 * {@code top.theillusivec4.curios.*} que si Curios est présent ({@link RelicEffects#curiosAvailable}).
 */
final class RelicCurios {

    private RelicCurios() {}

    /** Objets des emplacements Curios du joueur, hors le slot caché des fusions (il n'en porte que des copies). */
    static List<ItemStack> stacks(Player p) {
        List<ItemStack> out = new ArrayList<>();
        CuriosApi.getCuriosInventory(p).ifPresent(h -> {
            for (var en : h.getCurios().entrySet()) {
                if (FusionCurios.PHANTOM.equals(en.getKey())) continue;
                IDynamicStackHandler s = en.getValue().getStacks();
                for (int i = 0; i < s.getSlots(); i++) {
                    ItemStack st = s.getStackInSlot(i);
                    if (!st.m_41619_()) out.add(st);
                }
            }
        });
        return out;
    }
}

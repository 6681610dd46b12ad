package com.torlavel.item;

import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Reliques équipées SANS Curios : une liste d'objets gardée dans les données persistantes du joueur
 * ({@code ws_relic_equip}, une liste de stacks), par emplacement de relique (deux anneaux, un seul
 * de chaque autre emplacement). S'équipe en utilisant la relique en main ; accroupi, on retire
 * celles de son emplacement.
 */
public final class RelicEquip {

    /** Clé (racine des données persistantes) ; la Conquête la met de côté et la restaure telle quelle. */
    public static final String TAG = "ws_relic_equip";

    private RelicEquip() {}

    /** Nombre de reliques portables à la fois dans un emplacement. */
    public static int capacity(String slot) {
        return "ring".equals(slot) ? 2 : 1;
    }

    private static ListTag raw(Player p) {
        CompoundTag root = p.getPersistentData();
        return root.m_128425_(TAG, Tag.f_178202_) ? root.m_128437_(TAG, Tag.f_178203_) : new ListTag();
    }

    /** Copies des reliques équipées (vide sans rien). */
    public static List<ItemStack> list(Player p) {
        List<ItemStack> out = new ArrayList<>();
        if (p == null) return out;
        ListTag l = raw(p);
        for (int i = 0; i < l.size(); i++) {
            ItemStack st = ItemStack.m_41712_(l.m_128728_(i));
            if (!st.m_41619_()) out.add(st);
        }
        return out;
    }

    private static void write(Player p, List<ItemStack> stacks) {
        ListTag l = new ListTag();
        for (ItemStack st : stacks) if (!st.m_41619_()) l.add(st.m_41739_(new CompoundTag()));
        if (l.isEmpty()) p.getPersistentData().m_128473_(TAG);
        else p.getPersistentData().m_128365_(TAG, l);
        RelicEffects.forgetEquipped(p.m_20148_());
    }

    private static String slotOf(ItemStack st) {
        return st.m_41720_() instanceof RelicItem r ? r.slot() : "";
    }

    /**
     * Équipe un exemplaire de {@code held} ; l'emplacement plein, la plus ancienne relique de cet
     * emplacement est rendue. Retourne ce qui revient en main (la relique rendue, ou le reste du
     * stack).
     */
    public static ItemStack equip(Player p, ItemStack held) {
        if (!(held.m_41720_() instanceof RelicItem relic)) return held;
        List<ItemStack> worn = list(p);
        ItemStack one = held.m_41777_();
        one.m_41764_(1);
        ItemStack back = ItemStack.f_41583_;
        int inSlot = 0;
        for (ItemStack w : worn) if (relic.slot().equals(slotOf(w))) inSlot++;
        if (inSlot >= capacity(relic.slot())) {
            for (int i = 0; i < worn.size(); i++) {
                if (relic.slot().equals(slotOf(worn.get(i)))) { back = worn.remove(i); break; }
            }
        }
        worn.add(one);
        write(p, worn);
        p.m_213846_(Component.m_237113_(WSLang.t("relic.equip.on", one.m_41786_().getString())));
        ItemStack rest = held.m_41777_();
        rest.m_41774_(1);
        if (back.m_41619_()) return rest;
        p.m_213846_(Component.m_237113_(WSLang.t("relic.equip.off", back.m_41786_().getString())));
        // Le reste du stack (s'il y en a) va dans l'inventaire ; la relique rendue prend la main.
        if (!rest.m_41619_() && !p.m_150109_().m_36054_(rest)) p.m_36176_(rest, false);
        return back;
    }

    /** Retire toutes les reliques de l'emplacement {@code slot} vers l'inventaire ; leur nombre. */
    public static int unequipSlot(Player p, String slot) {
        List<ItemStack> worn = list(p);
        List<ItemStack> keep = new ArrayList<>();
        int n = 0;
        for (ItemStack w : worn) {
            if (!slot.equals(slotOf(w))) { keep.add(w); continue; }
            n++;
            p.m_213846_(Component.m_237113_(WSLang.t("relic.equip.off", w.m_41786_().getString())));
            if (!p.m_150109_().m_36054_(w)) p.m_36176_(w, false);
        }
        if (n > 0) write(p, keep);
        return n;
    }
}

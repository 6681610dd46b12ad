// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's slots: 36 main ones (0-8 the hotbar; {@link #f_35977_} is the one in hand), then the
 * 4 armor slots (feet, legs, chest, head: 36-39) and the off hand (40).
 */
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** Each stack held ticks (its item's inventory tick), the selected one knowing it is. */
    public void m_36068_() {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++)
                if (!list.get(i).m_41619_()) list.get(i).m_41666_(f_35978_.m_9236_(), f_35978_, i, list == f_35974_ && f_35977_ == i);
    }

    public ItemStack m_36056_() {
        return f_35974_.get(f_35977_);
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> c : compartments) {
            for (ItemStack s : c) if (!s.m_41619_()) return false;
        }
        return true;
    }

    /** The compartment holding a slot index and the index within it, or null when out of range. */
    private NonNullList<ItemStack> compartment(int[] index) {
        for (NonNullList<ItemStack> c : compartments) {
            if (index[0] < c.size()) return c;
            index[0] -= c.size();
        }
        return null;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        int[] i = {slot};
        NonNullList<ItemStack> c = slot < 0 ? null : compartment(i);
        return c == null ? ItemStack.f_41583_ : c.get(i[0]);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        int[] i = {slot};
        NonNullList<ItemStack> c = slot < 0 ? null : compartment(i);
        if (c != null) c.set(i[0], stack);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack out = s.m_41620_(count);
        if (s.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return out;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack s = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return s;
    }

    /** Takes a stack (that very one) out of whichever slot holds it. */
    public void m_36057_(ItemStack stack) {
        for (NonNullList<ItemStack> c : compartments) {
            for (int i = 0; i < c.size(); i++) {
                if (c.get(i) == stack) {
                    c.set(i, ItemStack.f_41583_);
                    return;
                }
            }
        }
    }

    /**
     * Adds a stack to the main slots: first onto stacks of the same item and data, then into empty
     * slots. The given stack shrinks by what went in; true only when all of it did, as in the
     * game, so a caller drops what is left.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && s.m_41753_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
                int n = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(n);
                stack.m_41774_(n);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int n = Math.min(stack.m_41613_(), stack.m_41741_());
                f_35974_.set(i, stack.m_255036_(n));
                stack.m_41774_(n);
            }
        }
        return stack.m_41619_();
    }

    public boolean m_216874_(Predicate<ItemStack> test) {
        for (NonNullList<ItemStack> c : compartments) {
            for (ItemStack s : c) if (!s.m_41619_() && test.test(s)) return true;
        }
        return false;
    }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> c : compartments) {
            for (int i = 0; i < c.size(); i++) c.set(i, ItemStack.f_41583_);
        }
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return player == f_35978_;
    }

    /** Writes the filled slots: main ones by index, armor from 100, the off hand at 150. */
    public ListTag m_36026_(ListTag list) {
        write(list, f_35974_, 0);
        write(list, f_35975_, 100);
        write(list, f_35976_, 150);
        return list;
    }

    private static void write(ListTag list, NonNullList<ItemStack> c, int base) {
        for (int i = 0; i < c.size(); i++) {
            if (c.get(i).m_41619_()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128344_("Slot", (byte) (base + i));
            c.get(i).m_41739_(t);
            list.add(t);
        }
    }

    /** Replaces the contents with those a list from {@link #m_36026_} holds. */
    public void m_36035_(ListTag list) {
        m_6211_();
        for (int k = 0; k < list.size(); k++) {
            CompoundTag t = list.m_128728_(k);
            int slot = t.m_128445_("Slot") & 255;
            ItemStack s = ItemStack.m_41712_(t);
            if (s.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, s);
            else if (slot >= 100 && slot < 100 + f_35975_.size()) f_35975_.set(slot - 100, s);
            else if (slot >= 150 && slot < 150 + f_35976_.size()) f_35976_.set(slot - 150, s);
        }
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * The crafting table's menu: the result slot, the 3x3 grid, then the main inventory and the hotbar.
 * On the server, each change of the grid puts the result of the matching crafting recipe in the result slot.
 */
public class CraftingMenu extends AbstractContainerMenu {
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final Player player;

    public CraftingMenu(int id, Inventory inv) {
        super(MenuType.f_39968_, id);
        this.player = inv.f_35978_;
        m_38897_(new Slot(resultSlots, 0, 124, 35) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }
        });
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) m_38897_(new Slot(craftSlots, c + r * 3, 30 + c * 18, 17 + r * 18));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, 8 + c * 18, 142));
    }

    @Override
    public void m_6199_(Container container) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        resultSlots.m_6836_(0, level.m_7465_().m_44015_(RecipeType.f_44107_, craftSlots, level)
                .map(r -> r.m_5874_(craftSlots, level.m_9598_())).orElse(ItemStack.f_41583_));
    }

    /** The result goes to the inventory and uses up one of each stack of the grid; the others move between grid, inventory and hotbar. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index == 0) {
            if (!m_38903_(stack, 10, 46, true)) return ItemStack.f_41583_;
            slot.m_5852_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
            for (int i = 0; i < craftSlots.m_6643_(); i++) craftSlots.m_7407_(i, 1);
            return copy;
        }
        if (index < 10) {
            if (!m_38903_(stack, 10, 46, false)) return ItemStack.f_41583_;
        } else if (index < 37) {
            if (!m_38903_(stack, 37, 46, false)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 10, 37, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** Closing gives the grid's stacks back. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        m_150411_(player, craftSlots);
    }
}

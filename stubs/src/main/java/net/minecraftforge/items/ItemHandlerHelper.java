// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.items;

import java.util.Objects;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /**
     * Puts the stack in the player's main inventory, first onto stacks of the same item and tag, then
     * into empty slots; what does not fit is dropped at the player's feet.
     */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        if (stack.m_41619_()) return;
        ItemStack rest = stack.m_41777_();
        NonNullList<ItemStack> items = player.m_150109_().f_35974_;
        for (int pass = 0; pass < 2 && !rest.m_41619_(); pass++) {
            for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
                ItemStack in = items.get(i);
                if (pass == 0 && !in.m_41619_() && in.m_41720_() == rest.m_41720_()
                        && Objects.equals(in.m_41783_(), rest.m_41783_())) {
                    int move = Math.min(rest.m_41613_(), in.m_41741_() - in.m_41613_());
                    if (move > 0) {
                        in.m_41769_(move);
                        rest.m_41774_(move);
                    }
                } else if (pass == 1 && in.m_41619_()) {
                    int move = Math.min(rest.m_41613_(), rest.m_41741_());
                    items.set(i, rest.m_255036_(move));
                    rest.m_41774_(move);
                }
            }
        }
        if (!rest.m_41619_()) player.m_36176_(rest, false);
    }
}

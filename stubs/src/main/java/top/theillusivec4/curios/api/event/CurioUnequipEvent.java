// Stand-in for the Curios API (not served here): only what the torlavel mod calls.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import top.theillusivec4.curios.api.SlotContext;

/** Asks whether a stack may be taken out of a slot: DENY refuses, ALLOW forces, DEFAULT leaves it to the item. */
public class CurioUnequipEvent extends LivingEvent {
    private final SlotContext slotContext;

    public CurioUnequipEvent(ItemStack stack, SlotContext slotContext) {
        super(slotContext.entity());
        this.slotContext = slotContext;
    }

    public SlotContext getSlotContext() {
        return slotContext;
    }
}

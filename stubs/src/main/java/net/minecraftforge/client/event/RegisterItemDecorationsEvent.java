// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.client.event;

import net.minecraft.world.level.ItemLike;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.eventbus.api.Event;

/** Posted once on the mod bus: mods add decorators drawn over item stacks in slots (nothing is drawn here). */
public class RegisterItemDecorationsEvent extends Event {
    public void register(ItemLike item, IItemDecorator decorator) {
    }
}

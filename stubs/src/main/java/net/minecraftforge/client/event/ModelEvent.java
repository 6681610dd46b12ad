// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** The model loading events (nothing is loaded or drawn here). */
public abstract class ModelEvent extends Event {

    /** Posted once on the mod bus: mods name the models to load beside those of their blocks and items. */
    public static class RegisterAdditional extends ModelEvent {
        public void register(ResourceLocation model) {
        }
    }
}

// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Posted once on the mod bus: mods add their key mappings (here every mapping is live once built). */
public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) {
    }
}

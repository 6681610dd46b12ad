// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

/** The sounds of one sound event, with its subtitle (nothing is played here). */
public class WeighedSoundEvents {
    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
    }
}

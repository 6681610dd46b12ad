// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.valueproviders.SampledFloat;

/** One sound file of a sound event, with how it plays (nothing is played here). */
public class Sound {
    public Sound(String location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream,
                 boolean preload, int attenuationDistance) {
    }

    public enum Type { FILE, SOUND_EVENT }
}

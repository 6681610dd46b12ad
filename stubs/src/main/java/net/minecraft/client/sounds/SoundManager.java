// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** The sounds playing (nothing is heard here): played ones stay active until stopped. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        if (!playing.contains(sound)) playing.add(sound);
    }

    /** Stops the sounds of that location (null: any) from that source (null: any). */
    public void m_120386_(ResourceLocation location, SoundSource source) {
        playing.removeIf(s -> (location == null || location.equals(s.m_7904_()))
                && (source == null || source == s.m_8070_()));
    }

    /** Whether the sound still plays: played, not stopped, and (ticked ones) not stopped themselves. */
    public boolean m_120403_(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance t && t.m_7801_()) playing.remove(sound);
        return playing.contains(sound);
    }
}

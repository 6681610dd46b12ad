/*
 * Keeps a global camera shake as two static values: start sets the remaining ticks and the
 * intensity, each client tick's END phase counts them down, and each camera-angle event adds
 * random offsets to pitch, yaw and roll while ticks remain.
 */
package com.torlavel.client;

import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "torlavel", value = Dist.CLIENT)
public class CameraShake {
    private static int remaining = 0;
    private static float intensity = 0f;
    private static final RandomSource RNG = RandomSource.m_216327_();

    public static void start(int ticks, float inten) {
        // Taking the max means a shorter request never cuts short a longer running shake.
        // Intensity, however, is replaced by the latest call, with negatives clamped to 0.
        remaining = Math.max(remaining, ticks);
        intensity = Math.max(0f, inten);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && remaining > 0) remaining--;
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (remaining <= 0 || intensity <= 0f) return;
        // Fade out over the last 12 ticks
        float k = intensity * Math.min(1f, remaining / 12f);
        event.setPitch(event.getPitch() + (RNG.m_188501_() - 0.5f) * k * 1.6f);
        event.setYaw(event.getYaw() + (RNG.m_188501_() - 0.5f) * k * 1.6f);
        // Each draw is centred by subtracting 0.5, and roll is weighted 2.6 against 1.6 for pitch
        // and yaw.
        event.setRoll(event.getRoll() + (RNG.m_188501_() - 0.5f) * k * 2.6f);
    }
}

/*
 * Draws a full-screen heat tint over the HUD while the local player has the SCORCHING_SUN effect.
 * The overlay is registered just above the vanilla vignette through the mod event bus. Each draw
 * moves a shared level toward 1 or 0 at most once per game tick, then scales both the pulsing wash
 * and the edge gradients by it.
 */
package com.torlavel.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.torlavel.registry.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Scorching Sun effect: a pulsing hot wash + burning edges across the
 * whole screen while the effect is active, fading out after it lapses.
 */
@Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SunVeilOverlay {

    /**
     * Fade strength between 0 and 1, kept across frames and worlds in a static field.
     */
    private static float level = 0.0F;
    /**
     * Game time of the last fade step, so several frames in one tick step the fade only once.
     */
    private static long lastTick = -1L;

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "desert_sun_veil", (gui, graphics, partialTick, width, height) -> render(graphics, width, height));
    }

    private static void render(GuiGraphics graphics, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or world, the fade resets, so a new world starts untinted.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            level = 0.0F;
            return;
        }
        long gameTime = minecraft.f_91073_.m_46467_();
        // fade in/out once per game tick
        if (gameTime != lastTick) {
            boolean effectOn = minecraft.f_91074_.m_21023_(ModEffects.SCORCHING_SUN.get());
            // Fades in over 20 ticks (1 / 0.05) and out over 40 ticks (1 / 0.025).
            level = effectOn ? Math.min(1.0F, level + 0.05F) : Math.max(0.0F, level - 0.025F);
            lastTick = gameTime;
        }
        if (level <= 0.01F) {
            return;
        }

        double time = gameTime + minecraft.m_91296_();
        // At full level, the wash alpha swings between 7 and 21 out of 255 as the sine moves
        // between -1 and 1.
        int pulse = (int) ((14.0 + 7.0 * Math.sin(time / 25.0)) * level);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // even heat wash
        graphics.m_280509_(0, 0, width, height, (pulse << 24) | 0xFF8C1A);
        // burning edges, top and bottom
        int edge = Math.max(40, height / 4);
        int alpha = (int) (0x70 * level);
        // The second colour carries a zero alpha byte, so each band fades from up to 0x70 alpha at
        // the screen edge to clear toward the middle.
        graphics.m_280024_(0, 0, width, edge, (alpha << 24) | 0xE05A00, 0xE05A00);
        graphics.m_280024_(0, height - edge, width, height, 0xE05A00, (alpha << 24) | 0xE05A00);
        graphics.m_280262_();
        // Restores depth writes and testing after the overlay is drawn.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }
}

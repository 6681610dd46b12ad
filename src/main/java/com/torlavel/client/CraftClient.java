package com.torlavel.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Aide CLIENT : l'heure du jour du monde courant.
 */
@OnlyIn(Dist.CLIENT)
public final class CraftClient {

    private CraftClient() { }

    /** Nuit = heure du jour à partir de 13000 (sur 24000) ; faux sans monde chargé. */
    public static boolean isNight() {
        Minecraft mc = Minecraft.m_91087_();
        // The modulo folds any running count onto one cycle. For example, 37000 reads as 13000,
        // which is night.
        return mc.f_91073_ != null && mc.f_91073_.m_46468_() % 24000L >= 13000L;
    }
}

/*
 * Read-only helpers for display code that look at the local player. With no player, they return 0
 * or false rather than failing.
 */
package com.torlavel.client;

import com.torlavel.item.RelicEffects;
import com.torlavel.item.RelicSets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side : lectures sur le joueur local, purement pour l'affichage.
 */
@OnlyIn(Dist.CLIENT)
public final class RelicClient {
    private RelicClient() {}

    /**
     * Returns RelicSets.countNow for the local player and family f, or 0 when there is no local
     * player.
     */
    public static int count(RelicSets.Family f) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p == null ? 0 : RelicSets.countNow(p, f);
    }

    public static boolean shift() {
        return Screen.m_96638_();
    }

    /** Client : RelicEffects.hasDirect pour le joueur local (false sans joueur). */
    public static boolean equipped(Item item) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && RelicEffects.hasDirect(p, item);
    }
}

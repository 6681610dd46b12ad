package com.torlavel.client.ui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Échelle d'interface forcée À L'INTÉRIEUR des menus de {@code torlavel} : le menu se dessine aussi
 * grand qu'à l'échelle « <b>Normal</b> » (2), et <b>reste à cette taille</b> si tu changes l'échelle dans
 * {@code Options → Vidéo → Échelle d'interface} — celle-ci ne s'applique donc pas aux menus du
 * mod, et les widgets y gardent une taille stable.
 *
 * <p>L'échelle choisie par le joueur continue de s'appliquer au <b>reste du jeu</b>. Quand on
 * ouvre un menu du mod, on force l'échelle Normal et on mémorise que le mod l'a posée, puis on
 * <b>restaure</b> l'échelle du joueur quand le menu se ferme (à l'ouverture d'un autre écran, ou au
 * tick suivant pour tous les autres chemins).
 */
@Mod.EventBusSubscriber(modid = "torlavel", value = Dist.CLIENT)
public final class GuiScaleLock {

    /** Échelle entière demandée pour les menus du mod (= « Normal » / 2). */
    public static final int TARGET = 2;

    /** {@code true} tant que l'échelle forcée (TARGET) est appliquée par le mod. */
    private static boolean active = false;

    /**
     * Static holder only; all state lives in the static fields.
     */
    private GuiScaleLock() {}

    /** {@code true} si l'écran appartient à {@code torlavel} (y compris ses sous-menus). */
    public static boolean ours(Screen s) {
        // Any class whose name starts with this prefix counts, so nested and inner classes of the
        // mod's screens are included. A null screen is never ours.
        return s != null && s.getClass().getName().startsWith("com.torlavel.");
    }

    /** Option « forcer Unicode » du client, qui plafonne l'échelle calculée. */
    private static boolean unicode(Minecraft mc) {
        return mc.f_91066_.m_231819_().m_231551_();
    }

    private static int forced(Minecraft mc) {
        return mc.m_91268_().m_85385_(TARGET, unicode(mc));
    }

    private static int user(Minecraft mc) {
        return mc.m_91268_().m_85385_(mc.f_91066_.m_231928_().m_231551_(), unicode(mc));
    }

    /** Facteur que tout écran du mod voit ; les autres écrans gardent {@code scale}. */
    public static double adjust(double scale) {
        Minecraft mc = Minecraft.m_91087_();
        // Only a mod screen being current changes the factor. Any other screen, or no screen at
        // all, gets the caller's scale back unchanged.
        return ours(mc.f_91080_) ? forced(mc) : scale;
    }

    /** Ouverture / changement de menu : applique ou restaure l'échelle selon {@link #active}. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOpen(ScreenEvent.Opening e) {
        // Lowest priority runs after the other handlers, so a cancelled opening leaves the scale
        // alone and the screen tested is the final one.
        if (e.isCanceled()) return;
        Minecraft mc = Minecraft.m_91087_();
        Window w = mc.m_91268_();
        if (ours(e.getNewScreen())) {
            int f = forced(mc);
            if (w.m_85449_() != f) w.m_85378_(f);
            active = true;
        } else if (active) {
            // Restore only when the mod forced the scale, so ordinary screen changes never rewrite
            // the player's own scale.
            int u = user(mc);
            if (w.m_85449_() != u) w.m_85378_(u);
            active = false;
        }
    }

    /** Fin de tick : garantit la restauration à la fermeture d'un menu du mod. */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean want = ours(mc.f_91080_);
        double expected = want ? forced(mc) : user(mc);
        // Covers closes that fire no opening event. Any mismatch between the flag, or the window's
        // factor, and what the current screen needs triggers m_5741_.
        if (active != want || mc.m_91268_().m_85449_() != expected) {
            active = want;
            mc.m_5741_();
        }
    }
}

/*
 * Registers a client key mapping (default V) and, at the end of each client tick, turns its
 * presses into a ConquestBannerPackets.Key sent to the server. Registration and tick polling are
 * separate subscribers, one on the mod bus and one on the game event bus.
 */
package com.torlavel.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.torlavel.network.ConquestBannerPackets;
import com.torlavel.network.NetworkHandler;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Touche de l'Étendard : envoie une requête au serveur quand le joueur est dans la dimension de conquête. */
public final class StandardKey {

    public static final KeyMapping KEY = new KeyMapping("key.torlavel.standard",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.torlavel");

    private StandardKey() { }

    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class StandardKeyRegistration {
        @SubscribeEvent
        public static void onKeys(RegisterKeyMappingsEvent e) { e.register(KEY); }
    }

    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE,
            value = Dist.CLIENT)
    public static final class StandardKeyTicks {
        @SubscribeEvent
        public static void onTick(TickEvent.ClientTickEvent e) {
            // Only the END phase is handled, so presses are processed once per tick.
            if (e.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            // Each pass of the loop handles one press, so several presses within one tick send
            // several packets, and a press failing the checks below is not retried later.
            while (KEY.m_90859_()) {
                // Sent only with a player present, no screen open, and the player in the
                // torlavel:conquest dimension.
                if (mc.f_91074_ != null && mc.f_91080_ == null
                        && mc.f_91074_.m_9236_().m_46472_().m_135782_().toString()
                            .equals("torlavel:conquest")) {
                    NetworkHandler.CHANNEL.sendToServer(new ConquestBannerPackets.Key());
                }
            }
        }
    }
}

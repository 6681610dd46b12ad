/*
 * Gives the player a key that sends a ReadyPacket to the server. KEY is registered on the mod bus
 * when key mappings are registered. At the end phase of each client tick, every press the key
 * reports produces one packet, as long as a local player exists and no screen is open.
 */
package com.torlavel.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.ReadyPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Key (G by default) that tells the server the player is ready. */
public final class ReadyKey {

    /**
     * 71 is the GLFW key code for G, which makes G the default binding; it is listed under the
     * torlavel category in the controls.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.torlavel.ready",
            InputConstants.Type.KEYSYM,
            71,
            "key.categories.torlavel");

    private ReadyKey() {}

    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ReadyKeyRegistration {
        @SubscribeEvent
        public static void onKeys(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }
    }

    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ReadyKeyTicks {
        @SubscribeEvent
        public static void onTick(TickEvent.ClientTickEvent event) {
            // Client tick events fire in both a start and an end phase, so handling only END keeps
            // the poll to once per tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // The loop runs until KEY.m_90859_() returns false and sends at most one packet for
            // each true result.
            while (KEY.m_90859_()) {
                // Only active in game, with no screen open
                if (mc.f_91074_ != null && mc.f_91080_ == null) {
                    NetworkHandler.CHANNEL.sendToServer(new ReadyPacket());
                }
            }
        }
    }
}

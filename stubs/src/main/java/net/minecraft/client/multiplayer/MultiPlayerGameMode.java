// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The client side of the player's actions, handed to the player on the (in-process) server. */
public class MultiPlayerGameMode {
    /**
     * A button of the open container menu was clicked: the server player's menu of that id runs it
     * and, when it did something, sends its changes.
     */
    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer player = serverPlayer();
        if (player == null || player.f_36096_.f_38840_ != containerId) return;
        if (player.f_36096_.m_6366_(player, buttonId)) player.f_36096_.m_38946_();
    }

    /** The local player's game mode, as the server has it (survival when not in a world). */
    public GameType m_105295_() {
        ServerPlayer player = serverPlayer();
        return player == null ? GameType.SURVIVAL : player.f_8941_.m_9290_();
    }

    /** The server's player for the local player, or null. */
    private static ServerPlayer serverPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft mc = Minecraft.m_91087_();
        if (server == null || mc.f_91074_ == null) return null;
        return server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/** The player at this client: keeps the chat messages shown to it. */
public class LocalPlayer extends AbstractClientPlayer {
    private final List<Component> chat = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** In creative mode, as the game mode on the server says. */
    @Override
    public boolean m_7500_() {
        MultiPlayerGameMode mode = Minecraft.m_91087_().f_91072_;
        return mode != null && mode.m_105295_() == GameType.CREATIVE;
    }

    @Override
    public void m_213846_(Component message) {
        chat.add(message);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (!actionBar) chat.add(message);
    }

    /** The chat lines shown, oldest first. */
    public List<Component> chat() {
        return chat;
    }
}

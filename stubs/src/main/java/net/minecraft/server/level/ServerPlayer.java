// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** A line this player received: in chat, or above the hotbar. */
    public record Received(Component text, boolean actionBar) {}

    public final MinecraftServer f_8924_;
    private final List<Received> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public void m_213846_(Component message) {
        synchronized (received) {
            received.add(new Received(message, false));
        }
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        synchronized (received) {
            received.add(new Received(message, actionBar));
        }
    }

    /** Everything received so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }
}

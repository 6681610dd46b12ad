// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** The game mode of one player (survival by default). */
public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
    }

    public GameType m_9290_() {
        return gameMode;
    }

    /** Switches the mode; false when it already was that mode. */
    public boolean m_143473_(GameType type) {
        if (type == gameMode) return false;
        gameMode = type;
        return true;
    }
}

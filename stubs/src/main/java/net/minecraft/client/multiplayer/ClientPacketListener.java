// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The client's connection: the players it knows of. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    /** The tab-list entry of that player, or null. */
    public PlayerInfo m_104949_(UUID id) {
        return players.get(id);
    }

    /** A player joins the tab list. */
    public void add(PlayerInfo info) {
        players.put(info.m_105312_().getId(), info);
    }
}

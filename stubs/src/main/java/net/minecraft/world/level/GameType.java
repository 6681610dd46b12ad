// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level;

import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final String name;

    /**
     * The id is ignored here, while Minecraft keeps it.
     */
    GameType(int id, String name) {
        this.name = name;
    }

    public String m_46405_() {
        return name;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    public static GameType m_46402_(String name, GameType fallback) {
        for (GameType t : values()) if (t.name.equals(name)) return t;
        return fallback;
    }
}

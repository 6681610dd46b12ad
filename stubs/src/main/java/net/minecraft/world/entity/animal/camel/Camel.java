// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Camel extends Animal {
    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }

    /** Camels only sit by their own AI, which does not run here. */
    public boolean m_264103_() {
        return false;
    }

    /** Between sitting and standing: poses take no time here. */
    public boolean m_245346_() {
        return false;
    }

    public void m_247328_() {
    }
}

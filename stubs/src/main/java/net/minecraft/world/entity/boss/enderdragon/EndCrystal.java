// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    public EndCrystal(Level level, double x, double y, double z) {
        this(EntityType.f_20564_, level);
        m_6034_(x, y, z);
    }

    /**
     * Both setters store nothing here. In the game they keep the beam target and whether the base
     * shows.
     */
    public void m_31052_(BlockPos target) {
    }

    public void m_31056_(boolean value) {
    }
}

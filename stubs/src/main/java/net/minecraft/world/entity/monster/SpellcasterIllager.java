// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class SpellcasterIllager extends AbstractIllager {
    public enum IllagerSpell { NONE, SUMMON_VEX, FANGS, WOLOLO, DISAPPEAR, BLINDNESS }

    protected int f_33719_;

    protected SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) {
        super(type, level);
    }

    /** Casting while the cast ticks last. */
    public boolean m_33736_() {
        return f_33719_ > 0;
    }

    public void m_33727_(IllagerSpell spell) {
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (f_33719_ > 0) f_33719_--;
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A small flying spirit that serves an owner, near a place, for a limited life if one is set. */
public class Vex extends Monster {
    private Mob owner;
    private BlockPos boundOrigin;
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
        this.f_21364_ = 3;
    }

    public Mob m_19749_() {
        return owner;
    }

    public void m_33994_(Mob owner) {
        this.owner = owner;
    }

    public BlockPos m_34027_() {
        return boundOrigin;
    }

    public void m_34033_(BlockPos pos) {
        boundOrigin = pos;
    }

    /** Charging is part of its attack AI, which does not run here. */
    public boolean m_34028_() {
        return false;
    }

    public void m_33987_(int ticks) {
        hasLimitedLife = true;
        limitedLifeTicks = ticks;
    }

    /** Once its life runs out, it takes 1 damage a second. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (hasLimitedLife && --limitedLifeTicks <= 0) {
            limitedLifeTicks = 20;
            m_6469_(m_269291_().m_269264_(), 1.0f);
        }
    }
}

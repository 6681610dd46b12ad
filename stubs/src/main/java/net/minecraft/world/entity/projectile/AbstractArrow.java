// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    /**
     * Crit and pierce level are plain fields in this stub, unlike Minecraft, which keeps them in
     * synced entity data that reaches clients.
     */
    private boolean crit;
    private byte pierceLevel;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** An arrow shot by an entity, from its eyes. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        m_5602_(shooter);
        if (shooter instanceof net.minecraft.world.entity.player.Player) f_36705_ = Pickup.ALLOWED;
    }

    public double m_36789_() {
        return baseDamage;
    }

    public void m_36781_(double value) {
        baseDamage = value;
    }

    public boolean m_36792_() {
        return crit;
    }

    public void m_36762_(boolean value) {
        crit = value;
    }

    public byte m_36796_() {
        return pierceLevel;
    }

    public void m_36767_(byte value) {
        pierceLevel = value;
    }
}

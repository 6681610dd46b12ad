// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Fangs out of the ground: after their warm-up they bite (6 magic damage to the living entities in
 * them, not their caster), show for 22 ticks, then go.
 */
public class EvokerFangs extends Entity {
    private int warmupDelayTicks;
    private boolean attackStarted;
    private int lifeTicks = 22;
    private LivingEntity owner;
    private UUID ownerUUID;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    public LivingEntity m_19749_() {
        if (owner == null && ownerUUID != null && m_9236_() instanceof ServerLevel sl
                && sl.m_8791_(ownerUUID) instanceof LivingEntity le) {
            owner = le;
        }
        return owner;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (--warmupDelayTicks < 0) {
            if (warmupDelayTicks == -8) {
                for (LivingEntity le : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82377_(0.2, 0.0, 0.2), e -> true)) {
                    bite(le);
                }
            }
            attackStarted = true;
            if (--lifeTicks < 0) m_146870_();
        }
    }

    private void bite(LivingEntity target) {
        LivingEntity caster = m_19749_();
        if (!target.m_6084_() || target.m_20147_() || target == caster) return;
        target.m_6469_(m_269291_().m_269104_(this, caster), 6.0f);
    }

    /** How far the fangs have risen, 0 to 1, at a fraction of the tick. */
    public float m_36936_(float partialTick) {
        if (!attackStarted) return 0f;
        int i = lifeTicks - 2;
        return i <= 0 ? 1f : 1f - (i - partialTick) / 20f;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Warmup", warmupDelayTicks);
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        warmupDelayTicks = tag.m_128451_("Warmup");
        if (tag.m_128403_("Owner")) ownerUUID = tag.m_128342_("Owner");
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/** A thrown splash potion: it flies (gravity, drag) and bursts on the first block or living entity in its way. */
public class ThrownPotion extends ThrowableItemProjectile {
    private boolean leftOwner;

    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    /** Thrown from the shooter's eyes. */
    public ThrownPotion(Level level, LivingEntity shooter) {
        this(EntityType.f_20486_, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        m_5602_(shooter);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || m_213877_()) return;
        Vec3 from = m_20182_(), to = from.m_82549_(m_20184_());
        Entity owner = m_19749_();
        if (owner == null || !owner.m_20191_().m_82400_(1).m_82390_(from)) leftOwner = true;
        HitResult hit = hit(from, to);
        if (hit != null && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) {
            m_6034_(hit.m_82450_().f_82479_, hit.m_82450_().f_82480_, hit.m_82450_().f_82481_);
            splash(hit instanceof EntityHitResult e ? e.m_82443_() : null);
            m_146870_();
            return;
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        // Drag here is always 0.99; Minecraft slows a potion by 0.8 instead while it is in water.
        m_20256_(m_20184_().m_82490_(0.99).m_82492_(0, 0.05, 0));
        if (to.f_82480_ < m_9236_().m_141937_() - 64) m_146870_();
    }

    /** The nearer of the first solid block and the first living entity (not the thrower until it left him) on the way. */
    private HitResult hit(Vec3 from, Vec3 to) {
        HitResult best = null;
        double bestD = Double.MAX_VALUE;
        // Samples the path every quarter block and stops at any block that is not air, where
        // Minecraft traces blocks' collision shapes.
        int steps = Math.max(1, (int) Math.ceil(from.m_82554_(to) / 0.25));
        for (int i = 1; i <= steps && best == null; i++) {
            Vec3 p = from.m_165921_(to, i / (double) steps);
            BlockPos pos = BlockPos.m_274446_(p);
            if (!m_9236_().m_8055_(pos).m_60795_()) {
                // The face is always UP here, not the face that was struck.
                best = new BlockHitResult(p, Direction.UP, pos, false);
                bestD = from.m_82557_(p);
            }
        }
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, new AABB(from, to).m_82400_(1),
                e -> e.m_6084_() && (leftOwner || e != m_19749_()))) {
            var at = e.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (at.isPresent() && from.m_82557_(at.get()) < bestD) {
                best = new EntityHitResult(e, at.get());
                bestD = from.m_82557_(at.get());
            }
        }
        return best;
    }

    /** Living entities within 4 blocks get the potion's effects, weaker with distance (full on the one hit). */
    private void splash(Entity direct) {
        var effects = PotionUtils.m_43547_(m_7846_());
        if (effects.isEmpty()) return;
        // Every potion splashes here, unlike Minecraft, which also spawns a cloud for a lingering
        // potion, handles water bottles and skips entities not affected by potions.
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(4, 2, 4))) {
            double d = m_20280_(e);
            if (d >= 16) continue;
            double scale = e == direct ? 1 : 1 - Math.sqrt(d) / 4;
            for (MobEffectInstance m : effects) {
                MobEffect fx = m.m_19544_();
                if (fx.m_8093_()) {
                    fx.m_19461_(this, m_19749_(), e, m.m_19564_(), scale);
                } else {
                    int ticks = (int) (scale * m.m_19557_() + 0.5);
                    if (ticks > 20) e.m_147207_(new MobEffectInstance(fx, ticks, m.m_19564_(), m.m_19571_(), m.m_19572_()), m_19749_());
                }
            }
        }
    }
}

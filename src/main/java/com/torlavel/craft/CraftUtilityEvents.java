/*
 * Applies the grace lantern and votive candle auras in two event handlers, each reading the
 * positions that CraftUtilityBlockEntity.loaded() returns for one kind in the relevant level.
 * onHurt scales damage from qualifying attackers within a lantern's radius, and onSpawnCheck
 * denies natural enemy spawns near a lit candle. Radii and percentages are read from CraftConfig
 * on every event, and both handlers stop at the first block in range, so overlapping blocks never
 * stack.
 */
package com.torlavel.craft;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Passive utility blocks:
 *  - Grace lantern: reduces damage dealt by undead/corrupted attackers
 *    standing inside its radius.
 *  - Votive candle: while lit, natural spawning of enemies inside its
 *    radius is denied.
 */
public class CraftUtilityEvents {

    /** Grace lantern damage reduction, at incoming hurt. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onHurt(LivingHurtEvent e) {
        // Only hurt events whose source yields a LivingEntity attacker count, and distance is
        // measured from the attacker, not the victim.
        if (!(e.getSource().m_7639_() instanceof LivingEntity att)) return;
        // Skipped when the attacker's level has f_46443_ set, since the registry records no
        // positions for such levels.
        if (att.m_9236_().f_46443_) return;
        if (!CraftEquipEvents.undeadOrCorrupted(att)) return;
        double r = CraftConfig.blockNum("grace_lantern", "radius", 8);
        double pct = CraftConfig.blockNum("grace_lantern", "damageReductionPercent", 20);
        for (BlockPos p : CraftUtilityBlockEntity.loaded(
                att.m_9236_(), CraftUtilityBlock.Kind.LANTERN)) {
            if (att.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5) <= r * r) {
                // With the default 20 percent the amount is multiplied by 0.8; a percentage over
                // 100 clamps the factor to 0 rather than letting it go negative.
                e.setAmount(e.getAmount() * (float) Math.max(0.0, 1.0 - pct / 100.0));
                return;
            }
        }
    }

    /** Lit candle aura: deny natural enemy spawns there. */
    @SubscribeEvent
    public void onSpawnCheck(MobSpawnEvent.PositionCheck e) {
        // Any spawn type other than NATURAL passes through untouched.
        if (e.getSpawnType() != MobSpawnType.NATURAL) return;
        if (!(e.getEntity() instanceof Enemy)) return;
        Level level = e.getLevel().m_6018_();
        double r = CraftConfig.blockNum("votive_candle", "radius", 12);
        for (BlockPos p : CraftUtilityBlockEntity.loaded(
                level, CraftUtilityBlock.Kind.CANDLE)) {
            // Candles whose LIT property is false are skipped even though they stay in the
            // registry.
            if (!level.m_8055_(p).m_61143_(CraftUtilityBlock.LIT)) continue;
            double dx = e.getX() - (p.m_123341_() + 0.5);
            double dy = e.getY() - (p.m_123342_() + 0.5);
            double dz = e.getZ() - (p.m_123343_() + 0.5);
            // Compares squared distances from the candidate spawn position to the candle center,
            // which avoids a square root.
            if (dx * dx + dy * dy + dz * dz <= r * r) {
                e.setResult(Event.Result.DENY);
                return;
            }
        }
    }
}

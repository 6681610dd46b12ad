/*
 * Defines an arrow ammo item and a detonation routine. Each arrow it fires is a plain Arrow entity
 * marked with a persistent ws_explosive flag. The static blast, given an arrow and an impact
 * point, damages and pushes nearby living entities that are not players, shows particles and a
 * sound, then removes the arrow. Nothing in this class reads the flag, so deciding when blast runs
 * is left to its package-level caller.
 */
package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Explosive arrows: an {@link ArrowItem} that fires a vanilla arrow tagged {@code ws_explosive};
 * {@link #blast} detonates such an arrow where it hits.
 */
public class ExplosiveArrowItem extends ArrowItem
{
    public ExplosiveArrowItem()
    {
        super(new Item.Properties());
    }

    @Override
    public AbstractArrow m_6394_(Level level, ItemStack pAmmo, LivingEntity pShooter)
    {
        Arrow arrow = new Arrow(level, pShooter);
        // The flag lives in the entity's persistent data, so it belongs to the arrow in flight
        // rather than to the ammo stack.
        arrow.getPersistentData().m_128379_("ws_explosive", true);
        return arrow;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag)
    {
        tip.add(WSLang.c("conquest.item.explosive_arrow.tip").m_6881_().m_130940_(ChatFormatting.GRAY));
    }

    /** Apply the detonation (damage + knockback + FX) at {@code pos} and remove the arrow. */
    static void blast(AbstractArrow arrow, Vec3 pos)
    {
        // On a non-server level it returns at once: no damage, no effects, and the arrow is not
        // removed.
        if (!(arrow.m_9236_() instanceof ServerLevel level)) return;
        // A shooter that is missing or not a LivingEntity leaves owner null, and the damage source
        // is then built with a null attacker.
        LivingEntity owner = arrow.m_19749_() instanceof LivingEntity le ? le : null;
        float radius = 2.0f;
        // The box reaches 2 blocks from pos on every axis, a 4x4x4 cube, as a first cut before the
        // distance check below.
        AABB area = new AABB(pos, pos).m_82400_(radius);
        // Players are filtered out, so neither the shooter nor any other player is hurt or pushed
        // by a blast.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, e -> e.m_6084_() && !(e instanceof Player)))
        {
            double dist = target.m_20238_(pos);
            // Entities inside the box whose distance value from pos is above 4.5 are skipped.
            if (dist > 4.5) continue;
            // Every remaining target takes a flat 6 damage, however close it is.
            target.m_6469_(owner != null ? level.m_269111_().m_269036_(arrow, owner) : level.m_269111_().m_269036_(arrow, null), 6.0f);
            Vec3 push = target.m_20182_().m_82546_(pos);
            // A target sitting almost exactly on pos is left unpushed, since its offset gives no
            // usable direction.
            if (push.m_82556_() > 1.0e-4)
            {
                push = push.m_82541_().m_82490_(0.5);
                // Only the horizontal parts of the scaled offset are used; the upward push is a
                // fixed 0.25 for every target.
                target.m_5997_(push.f_82479_, 0.25, push.f_82481_);
                target.f_19864_ = true;
            }
        }
        level.m_8767_(ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, 0.6, 0.4, 0.6, 0.0);
        level.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 16, 0.8, 0.4, 0.8, 0.03);
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8f, 1.4f);
        // The arrow is removed last, so it can still serve as the damage source above.
        arrow.m_146870_();
    }
}

package com.torlavel.horde.rift;

import com.torlavel.entity.FailleMonster;
import com.torlavel.item.RiftArmor;
import com.torlavel.registry.ModEffects;

import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Faille — l'Effet de Faille : 5 % de chance à chaque coup subi d'un
 * monstre de la Faille, une charge de 5 s est empilée (cap 30 s). Chaque
 * niveau de charge réduit les soins reçus de 10 %.
 *
 * Entité « ciblée » = monstre natif de la dimension Faille
 * ({@link FailleMonster}) ou tout autre monstre présent dans la dimension
 * Faille pendant une Faille active.
 */
public class RiftEffect {

    public static final int CHANCE_PERCENT = 5;
    public static final int MAX_LEVEL = 5;          // cap par défaut (niveaux 0-4)
    public static final int STACK_SECONDS = 5;
    public static final int MAX_SECONDS = 30;
    public static final double HEAL_CUT_PER_LEVEL = 0.10;

    private static final Random RNG = new Random();

    /**
     * Native Faille monsters always count, in any dimension. Any other hostile living mob counts
     * only while a Faille is active and it stands in RIFT_DIM.
     */
    public static boolean isRiftEnemy(Entity e) {
        if (e instanceof FailleMonster) return true;
        return e instanceof Enemy && e instanceof LivingEntity
                && RiftManager.isActive()
                && e.m_9236_().m_46472_() == RiftManager.RIFT_DIM;
    }

    /** Empile une charge ; pour un joueur, le cap vient de son armure de
     *  Faille, qui peut aussi le rendre immunisé — on ne pose alors pas la charge. */
    public static void stack(LivingEntity target) {
        int max = MAX_LEVEL;
        if (target instanceof Player pl) {
            // An immune player gets nothing, not even a longer duration on a charge they already
            // have.
            if (RiftArmor.immune(pl)) return;
            max = RiftArmor.effectCap(pl, MAX_LEVEL);
        }
        MobEffectInstance cur = target.m_21124_(ModEffects.RIFT_EFFECT.get());
        // The first charge is level 0 and each later one adds a level, up to max - 1. With the
        // default cap of 5 that is levels 0 to 4.
        int amp = cur == null ? 0 : Math.min(max - 1, cur.m_19564_() + 1);
        // Each charge adds 100 ticks to what remains, capped at 600 ticks. For example, 550
        // remaining plus 100 gives 600, not 650.
        int dur = Math.min(20 * MAX_SECONDS,
                (cur == null ? 0 : cur.m_19557_()) + 20 * STACK_SECONDS);
        if (cur != null) {
            // on retire l'ancienne instance avant de poser la nouvelle
            target.m_21195_(ModEffects.RIFT_EFFECT.get());
        }
        target.m_7292_(new MobEffectInstance(ModEffects.RIFT_EFFECT.get(),
                dur, amp, false, true, true));
    }

    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || (p.m_7500_() || p.m_5833_())) return;
        // An attacker of null fails both instanceof tests in isRiftEnemy, so it never stacks. Hits
        // of zero damage do not stack either.
        if (e.getAmount() <= 0f || !isRiftEnemy(e.getSource().m_7639_())) return;
        // nextInt(100) returns 0 to 99, so values 0 to 4 pass: 5 chances in 100.
        if (RNG.nextInt(100) < CHANCE_PERCENT) stack(p);
    }

    /** Réduction des soins — pour tout porteur de la charge. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onHeal(LivingHealEvent e) {
        // This applies to any living entity that carries the charge, not only players. At LOW
        // priority it runs after normal-priority handlers and scales whatever amount they left.
        MobEffectInstance cur = e.getEntity().m_21124_(ModEffects.RIFT_EFFECT.get());
        if (cur == null) return;
        // Level 0 keeps 0.9 of the heal and level 4 keeps 0.5. The floor of 0 stops a cap of 10 or
        // more from making the heal negative.
        double keep = Math.max(0.0, 1.0 - HEAL_CUT_PER_LEVEL * (cur.m_19564_() + 1));
        e.setAmount((float) (e.getAmount() * keep));
    }
}

/*
 * Applies the effects of crafted food to players and removes them again. apply clears any earlier
 * record, cleanses harmful effects and applies the immediate effects. It queues the delayed ones
 * and stores per-player state in ACTIVE, keyed by player UUID. onTick applies queued effects when
 * they are due, ends the buff window and drops the record once everything has run out. onHurt and
 * onHeal read that state to scale outgoing damage and block natural regeneration. Death, logout
 * and cloning remove the state through clear.
 */
package com.torlavel.craft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 合成食物的效果管理。
 * <ul>
 *   <li><b>立即 + 延迟</b>：立即净化并上效果；带延迟的效果到时间再上</li>
 *   <li><b>持续</b>：伤害加成 / 禁自然再生 / 扣最大生命，持续到 {@code buffEnd}</li>
 *   <li><b>收干净</b>：食用期结束（{@code end} = max(持续期, 各延迟+时长)）/ 死亡 / 下线 / 克隆 全清</li>
 * </ul>
 */
public final class CraftBuffs {

    /**
     * One record per player; at most one food is active at a time, because apply clears the
     * previous record first.
     */
    private static final class Active {
        String food;
        long end;                                          // 全部效果落完后的截止 tick
        final List<MobEffect> applied = new ArrayList<>(); // 已上过的效果（清时逐一移除）
        final List<Pending> pending = new ArrayList<>();   // 待延迟出现的
        // 持续到 buffEnd
        long buffEnd;
        /**
         * Zero means no damage bonus, and onHurt skips it.
         */
        int damagePct;
        boolean noRegen;
        boolean hpModified;                                // 加了扣最大生命的修饰
    }

    /**
     * An effect built at eating time and applied unchanged once the world time reaches at.
     */
    private static final class Pending {
        final MobEffectInstance effect;
        final long at;

        Pending(MobEffectInstance effect, long at) {
            this.effect = effect;
            this.at = at;
        }
    }

    /**
     * A fixed UUID lets the modifier be removed by id, and removing it before adding keeps it from
     * stacking.
     */
    private static final UUID HP_MODIFIER = UUID.fromString("5d1c6f0a-7b0e-4d1f-9a61-0c8f3b7a2e41");

    private static final Map<UUID, Active> ACTIVE = new HashMap<>();

    /** 该玩家当前生效中的食物 id，无则 null。 */
    public static String activeFood(Player player) {
        Active a = ACTIVE.get(player.m_20148_());
        return a == null ? null : a.food;
    }

    /** 服务端执行进食效果。先清上一次的，避免堆叠。 */
    public static void apply(ServerPlayer player, String foodId, CraftConfig.Food food) {
        // Clearing first removes the previous food's applied effects and its health modifier, so
        // foods never stack.
        clear(player);
        long now = player.m_9236_().m_46467_();
        Active a = new Active();
        a.food = foodId;
        a.end = now;
        // 净化：每次移除一个负面效果
        for (int i = 0; i < food.cleanse(); i++) {
            // The list is copied so that removing an effect does not disturb the loop, and break
            // removes one harmful effect per pass, so a cleanse of 2 removes at most two.
            for (MobEffectInstance inst : new ArrayList<>(player.m_21220_())) {
                if (inst.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                    player.m_21195_(inst.m_19544_());
                    break;
                }
            }
        }
        for (CraftConfig.FoodEffect fe : food.effects()) {
            MobEffect eff = BuiltInRegistries.f_256974_.m_7745_(fe.effect());
            // Effect ids that do not resolve are skipped without error.
            if (eff == null) continue;
            MobEffectInstance inst = new MobEffectInstance(eff, fe.seconds() * 20, fe.amplifier(), false, true, true);
            long at = now + fe.delay() * 20L;
            if (fe.delay() <= 0) {
                player.m_7292_(inst);
                a.applied.add(eff);
            } else {
                a.pending.add(new Pending(inst, at));
            }
            // end covers the latest finishing effect: eaten at tick 1000 with a 10 s delay and 30
            // s duration, at is 1200 and end is at least 1800.
            a.end = Math.max(a.end, at + fe.seconds() * 20L);
        }
        if (food.hasBuff()) {
            a.buffEnd = now + food.buffSeconds() * 20L;
            a.end = Math.max(a.end, a.buffEnd);
            a.damagePct = food.damageBonusPercent();
            a.noRegen = food.noRegen();
            if (food.maxHealthLoss() > 0) {
                AttributeInstance maxHp = player.m_21051_(Attributes.f_22276_);
                if (maxHp != null) {
                    // If current health is above the lowered maximum, it is clamped down to that
                    // maximum.
                    maxHp.m_22120_(HP_MODIFIER);
                    maxHp.m_22118_(new AttributeModifier(HP_MODIFIER, "torlavel_craft_food",
                            -food.maxHealthLoss(), AttributeModifier.Operation.ADDITION));
                    a.hpModified = true;
                    if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
                }
            }
        }
        ACTIVE.put(player.m_20148_(), a);
    }

    /** 清除：移除已上的效果、撤最大生命、收 entry。 */
    public static void clear(ServerPlayer player) {
        Active a = ACTIVE.remove(player.m_20148_());
        if (a == null) return;
        // Only effects that were actually applied are removed; queued ones are simply dropped with
        // the record.
        for (MobEffect eff : a.applied) player.m_21195_(eff);
        if (a.hpModified) {
            AttributeInstance maxHp = player.m_21051_(Attributes.f_22276_);
            if (maxHp != null) maxHp.m_22120_(HP_MODIFIER);
        }
    }

    /** 每 5 tick：上延迟 pending、过期收尾。 */
    @SubscribeEvent
    public void onTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer player)) return;
        // Runs on every fifth value of the player's f_19797_ counter, so a delayed effect can
        // start up to 4 ticks late.
        if (player.f_19797_ % 5 != 0) return;
        Active a = ACTIVE.get(player.m_20148_());
        if (a == null) return;
        long now = player.m_9236_().m_46467_();
        if (!a.pending.isEmpty()) {
            // Due entries are applied, added to applied so that clear can remove them, and removed
            // from the queue.
            a.pending.removeIf(pend -> {
                if (now < pend.at) return false;
                player.m_7292_(pend.effect);
                a.applied.add(pend.effect.m_19544_());
                return true;
            });
        }
        // When the buff window ends, the bonus, the regeneration block and the health modifier are
        // undone, but the record stays until end.
        if (a.buffEnd > 0 && now >= a.buffEnd) {
            a.damagePct = 0;
            a.noRegen = false;
            a.buffEnd = 0;
            if (a.hpModified) {
                AttributeInstance maxHp = player.m_21051_(Attributes.f_22276_);
                if (maxHp != null) maxHp.m_22120_(HP_MODIFIER);
                a.hpModified = false;
            }
        }
        // The record is removed only when end has passed and no delayed effect is still waiting.
        if (now >= a.end && a.pending.isEmpty()) {
            ACTIVE.remove(player.m_20148_());
        }
    }

    /** 持续期内玩家造成的伤害加成。LOW 优先级，在 NORMAL 的监听之后再乘。 */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onHurt(LivingHurtEvent e) {
        // The bonus applies only when the damage is credited to a server player with an active
        // record.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        Active a = ACTIVE.get(p.m_20148_());
        if (a == null || a.damagePct == 0) return;
        // A bonus of 25 turns 8 damage into 8 × 1.25 = 10.
        e.setAmount(e.getAmount() * (1f + a.damagePct / 100f));
    }

    /** 禁自然再生：拦来自 FoodData 的 heal。 */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onHeal(LivingHealEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Active a = ACTIVE.get(p.m_20148_());
        if (a == null || !a.noRegen) return;
        // 只拦自然再生、不碰其它回血源：看调用栈是不是来自 FoodData
        boolean natural = StackWalker.getInstance().walk(frames ->
                frames.anyMatch(f -> f.getClassName().endsWith(".FoodData")));
        if (natural) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent e) {
        // Dying clears the record, so effects and the health modifier do not carry past death.
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logging out clears the record.
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public void onClone(PlayerEvent.Clone e) {
        // 克隆后丢弃旧记录
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
        else ACTIVE.remove(e.getEntity().m_20148_());
    }
}

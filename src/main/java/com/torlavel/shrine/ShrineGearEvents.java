/*
 * Applies ShrineGear's gear totals to server-side hurt, heal, experience-drop, death and
 * player-tick events, and adds weapon damage and attack-speed modifiers when a weapon's mainhand
 * attributes are queried. A hurt event first scales the hit a player deals, then the hit a player
 * takes, and writes the final amount back once. Per-player state lives in the player's persistent
 * data (last-hurt tick, pact cooldown end, kill count) and in two instance maps for durability
 * refunds, which are dropped on logout. Login, respawn and dimension change clear the cached
 * totals before refreshing, so attribute modifiers are reapplied even when the totals have not
 * changed.
 */
package com.torlavel.shrine;

import com.torlavel.i18n.WSLang;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * ShrineGearEvents — APPLICATION of shrine upgrades (server-side events,
 * reading {@code ShrineGear.totals(player)}).
 *
 * What cannot be expressed with an attribute modifier goes here:
 * conditional effects (undead/execution/day-night damage, lifesteal, thorns,
 * kill streaks, out-of-combat regen, durability...).
 */
public class ShrineGearEvents {

    /** Corrupted mobs that count as undead for the undead damage bonus
     *  (torlavel entity ids). */
    private static final Set<String> CORRUPTED = Set.of(
            "torlavel:rootling", "torlavel:stone_brute", "torlavel:neantide");

    /**
     * A missing key reads as 0, so an upgrade the player lacks adds nothing to a multiplier sum.
     */
    private static double t(Map<String, Double> totals, String key) {
        return totals.getOrDefault(key, 0.0);
    }

    // ============================================================
    //  HITS (player outgoing + player incoming)
    // ============================================================

    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        DamageSource src = e.getSource();
        LivingEntity victim = e.getEntity();
        float amt = e.getAmount();

        // ---- OUTGOING ----
        if (src.m_7639_() instanceof ServerPlayer ap && src.m_7640_() == ap && victim != ap) {
            // Totals are rebuilt from the attacker's gear on every hit; an empty map means no
            // upgrades, and every outgoing bonus is skipped.
            Map<String, Double> tt = ShrineGear.totals(ap);
            if (!tt.isEmpty()) {
                // The multiplier starts at 1 and collects signed fractions: an undead bonus of
                // 0.25 and a night penalty of -0.1 give 1.15.
                double mult = 1.0;
                ResourceLocation vid = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
                // The bonus covers the vanilla undead mob type and the listed corrupted entity
                // ids; an entity type with no registry key counts only through the mob type.
                if (victim.m_6336_() == MobType.f_21641_
                        || (vid != null && CORRUPTED.contains(vid.toString()))) {
                    mult += t(tt, "undead_dmg_pct");
                }
                // Only the presence of exec_bonus_pct enables this check; a victim at or below max
                // health times the threshold gets the bonus, any other victim gets the malus.
                if (tt.containsKey("exec_bonus_pct")) {
                    boolean low = victim.m_21223_() <= victim.m_21233_()
                            * ShrineUpgrades.executionThreshold();
                    mult += low ? t(tt, "exec_bonus_pct") : t(tt, "exec_malus_pct");
                }
                if (tt.containsKey("night_dmg_pct") || tt.containsKey("day_dmg_pct")) {
                    // The level's day check picks day_dmg_pct, otherwise night_dmg_pct; either key
                    // alone enables the check.
                    mult += ap.m_9236_().m_46461_() ? t(tt, "day_dmg_pct") : t(tt, "night_dmg_pct");
                }
                // The floor of 0.1 keeps stacked maluses from cancelling or inverting a hit: a
                // multiplier of 0.05 still leaves a tenth of the damage.
                amt *= (float) Math.max(0.1, mult);

                // lifesteal: % of the hit amount
                double steal = t(tt, "lifesteal_pct");
                // Lifesteal uses the already scaled amount: a 10 damage hit with 0.1 steal heals
                // 1.
                if (steal > 0) ap.m_5634_((float) (amt * steal));
                // poison on the target
                double poison = t(tt, "poison_seconds");
                // poison_seconds keeps the highest value across gear and is converted at 20 ticks
                // per second with amplifier 0: 3.5 seconds gives 70 ticks.
                if (poison > 0) victim.m_7292_(new MobEffectInstance(MobEffects.f_19614_, (int) (poison * 20), 0));
                // exhaustion per hit
                double hunger = t(tt, "hunger_per_hit");
                if (hunger > 0) ap.m_36399_((float) hunger);
            }
        }

        // ---- INCOMING ----
        if (victim instanceof ServerPlayer vp) {
            // The current tick count is stored on every incoming hit, even without upgrades; the
            // tick handler measures the out-of-combat delay for regen from it.
            vp.getPersistentData().m_128405_("ws_last_hurt", vp.f_19797_); // breaks regen
            Map<String, Double> tt = ShrineGear.totals(vp);
            if (!tt.isEmpty()) {
                // The fall reduction is capped at 90%: a total of 0.95 still multiplies fall
                // damage by 0.1.
                if (src.m_276093_(DamageTypes.f_268671_)) amt *= (float) (1.0 - Math.min(0.9, t(tt, "fall_reduction_pct")));
                // dmg_taken_pct is signed: 0.2 raises the hit by a fifth, -0.2 lowers it.
                amt *= (float) (1.0 + t(tt, "dmg_taken_pct"));
                // reflection
                double thorns = t(tt, "thorns_pct");
                // Reflection needs a living attacker other than the victim and skips one excluded
                // damage type; it uses the amount after the incoming reductions above.
                if (thorns > 0 && src.m_7639_() instanceof LivingEntity att
                        && att != vp && !src.m_276093_(DamageTypes.f_268440_)) {
                    att.m_6469_(vp.m_269291_().m_269374_(vp), (float) (amt * thorns));
                }
                // pact: survives a lethal hit once per cooldown
                double pact = t(tt, "pact_minutes");
                // pact_minutes keeps the lowest value across gear, and the pact only triggers when
                // this hit would bring health to zero or below.
                if (pact > 0 && amt >= vp.m_21223_()) {
                    long now = vp.m_9236_().m_46467_();
                    // The cooldown end is stored as game time; an absent key reads 0, so the first
                    // lethal hit always qualifies.
                    if (now >= vp.getPersistentData().m_128454_("ws_pact_until")) {
                        // The hit is cut to leave 1 health: at 6 health it becomes 5, and below 1
                        // health it becomes 0.
                        amt = Math.max(0F, vp.m_21223_() - 1F);
                        // Minutes become ticks at 60 × 20: a 2 minute pact blocks the next save
                        // for 2400 ticks.
                        vp.getPersistentData().m_128356_("ws_pact_until", now + (long) (pact * 60 * 20));
                        vp.m_9236_().m_5594_(null, vp.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.7f, 1.2f);
                        vp.m_5661_(Component.m_237113_(
                                WSLang.t("shrine.pact_used", (int) pact)), true);
                    }
                }
            }
        }
        // When one player hits another, both the attacker's and the victim's scalings have been
        // applied to amt before this single write.
        e.setAmount(amt);
    }

    // ============================================================
    //  MODIFIERS
    // ============================================================

    /** Healing amplification. */
    @SubscribeEvent
    public void onHeal(LivingHealEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        double h = t(ShrineGear.totals(p), "heal_received_pct");
        // A negative total shrinks healing, clamped at 0: -0.5 halves it, -1.5 cancels it.
        if (h != 0) e.setAmount((float) Math.max(0, e.getAmount() * (1.0 + h)));
    }

    /** More dropped XP. */
    @SubscribeEvent
    public void onXp(LivingExperienceDropEvent e) {
        if (!(e.getAttackingPlayer() instanceof ServerPlayer p)) return;
        double x = t(ShrineGear.totals(p), "xp_pct");
        // Only bonuses apply and the result is rounded: 7 experience with 0.25 becomes 8.75, then
        // 9.
        if (x > 0) e.setDroppedExperience((int) Math.round(e.getDroppedExperience() * (1.0 + x)));
    }

    // ============================================================
    //  KILLS: blade streak
    // ============================================================

    @SubscribeEvent
    public void onKill(LivingDeathEvent e) {
        // Only kills credited to a server player count, and self-kills are excluded.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p) || e.getEntity() == p) return;
        Map<String, Double> tt = ShrineGear.totals(p);
        // blade_kills keeps the lowest requirement across gear and is truncated to an integer; 0
        // means no streak upgrade.
        int need = (int) t(tt, "blade_kills");
        if (need <= 0) return;
        // With need 3 the stored count goes 1, 2, then the third kill heals blade_heal and stores
        // 0.
        int n = p.getPersistentData().m_128451_("ws_blade_count") + 1;
        if (n >= need) {
            p.m_5634_((float) t(tt, "blade_heal"));
            n = 0;
        }
        p.getPersistentData().m_128405_("ws_blade_count", n);
    }

    // ============================================================
    //  ATTACK (damage/speed on the WEAPON)
    // ============================================================

    /** Weapon damage/speed upgrades, added to the weapon's mainhand
     *  attribute modifiers (vanilla mechanism: ItemAttributeModifierEvent). */
    @SubscribeEvent
    public void onItemAttributes(ItemAttributeModifierEvent e) {
        // Only mainhand queries on stacks carrying an upgrades list are changed.
        if (e.getSlotType() != EquipmentSlot.MAINHAND) return;
        ItemStack st = e.getItemStack();
        if (!st.m_41782_() || !st.m_41783_().m_128441_(ShrineGear.UPGRADES)) return;
        // The attack-damage modifier check limits this to weapons, the same test typesOf uses.
        if (e.getModifiers().containsKey(Attributes.f_22281_)) {
            // Per-item totals are used because these modifiers belong to the stack, not to the
            // wearer's whole loadout.
            double dmg = ShrineGear.itemTotal(st, "damage_pct");
            double spd = ShrineGear.itemTotal(st, "atkspeed_pct");
            // The modifier UUID is derived from the key, so every query produces the same id.
            if (dmg != 0)
                e.addModifier(Attributes.f_22281_, new AttributeModifier(ShrineGear.uuid("damage_pct"),
                        "ws_shrine_damage_pct", dmg, AttributeModifier.Operation.MULTIPLY_TOTAL));
            if (spd != 0)
                e.addModifier(Attributes.f_22283_, new AttributeModifier(ShrineGear.uuid("atkspeed_pct"),
                        "ws_shrine_atkspeed_pct", spd, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    // ============================================================
    //  LOADOUT TRACKING
    // ============================================================

    @SubscribeEvent
    public void onEquipment(LivingEquipmentChangeEvent e) {
        // Every equipment change recomputes; refresh itself does nothing when the totals are
        // unchanged.
        if (e.getEntity() instanceof ServerPlayer p) ShrineGear.refresh(p);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Clearing the cache first makes refresh reapply the modifiers instead of returning
            // early.
            ShrineGear.forget(p.m_20148_());
            ShrineGear.refresh(p);
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            ShrineGear.forget(p.m_20148_());
            ShrineGear.refresh(p);
        }
    }

    @SubscribeEvent
    public void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            ShrineGear.forget(p.m_20148_());
            ShrineGear.refresh(p);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The per-player caches are dropped so they don't outlive the session.
        ShrineGear.forget(e.getEntity().m_20148_());
        // Both durability maps are keyed by the player UUID, so they are dropped here too.
        lastDamage.remove(e.getEntity().m_20148_());
        lastStack.remove(e.getEntity().m_20148_());
    }

    // ============================================================
    //  OUT-OF-COMBAT REGEN + DURABILITY (player tick)
    // ============================================================

    private final Map<UUID, Map<String, Integer>> lastDamage = new HashMap<>();
    /**
     * Remembers which stack object was last seen under each key, so a different stack swapped into
     * the same slot is not compared with old damage.
     */
    private final Map<UUID, Map<String, ItemStack>> lastStack = new HashMap<>();

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // The handler runs only for server players in the end phase of the tick.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // The work runs once every 10 ticks, which the regen amount below assumes.
        if (p.f_19797_ % 10 != 0) return;

        // Safety refresh.
        ShrineGear.refresh(p);

        // The totals are rebuilt here because refresh does not return them.
        Map<String, Double> tt = ShrineGear.totals(p);
        // Regen: only out of combat (enough ticks without being hurt).
        int tier = (int) t(tt, "regen_tier");
        // Regen needs a regen tier, missing health, and either more than the out-of-combat delay
        // since the last hit or a stored hit tick ahead of the current tick count.
        if (tier > 0 && p.m_21223_() < p.m_21233_()
                && (p.f_19797_ - p.getPersistentData().m_128451_("ws_last_hurt") > ShrineUpgrades.outOfCombatTicks()
                        || p.getPersistentData().m_128451_("ws_last_hurt") > p.f_19797_)) {
            // granted every 10 ticks, scaled by the tier's regen interval.
            p.m_5634_(10F / ShrineUpgrades.regenInterval(tier));
        }

        // Durability refunds run after regen on the same 10 tick cadence.
        durability(p);
    }

    /** Durability saving for gear with "durability_pct" upgrades.
     *
     *  Each gear item's CURRENT damage is compared with the value seen at the
     *  previous check; if damage GREW, a fraction of the increase (the SUM of
     *  "durability_pct" on THIS item, capped to 0.9) is refunded, with the
     *  fractional part granted at random. Items are keyed by registry id and
     *  slot (mainhand or armor index). */
    private void durability(ServerPlayer p) {
        // Per-player baselines are created on first use.
        Map<String, Integer> prev = lastDamage.computeIfAbsent(p.m_20148_(), k -> new HashMap<>());
        Map<String, ItemStack> seen = lastStack.computeIfAbsent(p.m_20148_(), k -> new HashMap<>());
        for (ItemStack st : ShrineGear.gearOf(p)) {
            // Only stacks that can take damage are checked.
            if (!st.m_41763_()) continue;
            // Total of the saved fraction over all upgrades of the item.
            double pct = 0;
            for (ShrineGear.Applied a : ShrineGear.upgradesOf(st)) {
                ShrineUpgrades.Def d = ShrineUpgrades.get(a.id());
                if (d == null) continue;
                for (ShrineUpgrades.Fx fx : d.effects())
                    if (fx.key().equals("durability_pct")) pct += fx.at(a.tier());
            }
            // This sum is not limited by the key cap; only the 0.9 limit below applies.
            if (pct <= 0) continue;

            ResourceLocation id = ForgeRegistries.ITEMS.getKey(st.m_41720_());
            // A key looks like an item id plus "#main", or plus the armor slot index, such as
            // "#2".
            String key = (id == null ? "?" : id.toString()) + "#"
                    + (st == p.m_21205_() ? "main"
                            : String.valueOf(p.m_150109_().f_35975_.indexOf(st)));
            int now = st.m_41773_();
            // The old damage is trusted only if this exact stack object was recorded under the
            // key; otherwise this check just sets a new baseline.
            Integer before = seen.get(key) == st ? prev.get(key) : null;
            if (before != null && now > before) {
                // Damage grew: refund a fraction, written back directly.
                double gained = now - before;
                double saved = gained * Math.min(0.9, pct);
                // With 5 new damage and a fraction of 0.3, saved is 1.5, so the refund is 1, plus
                // 1 more with a 50% chance.
                int refund = (int) saved + (p.m_217043_().m_188500_() < (saved - (int) saved) ? 1 : 0);
                if (refund > 0) {
                    now -= refund;
                    // The damage is clamped at 0 so a refund never makes it negative.
                    st.m_41721_(Math.max(0, now));
                }
            }
            // Storing the damage after the refund keeps the refunded amount from counting as new
            // wear at the next check.
            prev.put(key, now);
            seen.put(key, st);
        }
    }
}

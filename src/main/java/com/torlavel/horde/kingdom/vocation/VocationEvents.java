/*
 * Forge event handlers that apply vocation talents during play: extra elite loot, kill rewards,
 * damage reduction and amplification, and a once-per-assault team rescue. The state is static and
 * shared by all players: a single marked target with its expiry tick, a trophy count, and whether
 * the panacea has fired. The kingdom code is expected to call reset() and onAssaultStart() to
 * clear that state. Talent values come from Vocations for the acting player, or from Voc for
 * whoever holds a role. Login also pushes a full vocation sync with the config.
 */
package com.torlavel.horde.kingdom.vocation;

import com.torlavel.entity.GisementEntity;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.chaos.GisementManager;
import com.torlavel.horde.kingdom.KingdomManager;
import com.torlavel.horde.kingdom.KingdomRoleExtras;
import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.kingdom.KingdomTreasury;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class VocationEvents {

    /**
     * Only one creature can be marked at a time for all hunters; markedUntil is the world game
     * time at which the mark lapses.
     */
    private static UUID marked = null;
    private static long markedUntil = 0;
    /**
     * Counts elite kills by hunters who have the collection talent, across every hunter, and never
     * decreases until reset().
     */
    private static int trophies = 0;
    /**
     * Lets the panacea fire at most once between calls to onAssaultStart() or reset().
     */
    private static boolean panaceaUsed = false;

    public static void reset() {
        marked = null; markedUntil = 0; trophies = 0; panaceaUsed = false;
    }

    public static void onAssaultStart() { panaceaUsed = false; }


    /**
     * Lowest priority lets this handler see the drop list after other handlers have altered it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDrops(LivingDropsEvent e) {
        if (!KingdomRoles.active()
                || !(e.getSource().m_7639_() instanceof ServerPlayer p)
                || !KingdomRoles.has(p, KingdomRoles.Role.BOUNTY_HUNTER)) return;
        if (!e.getEntity().getPersistentData().m_128471_("ws_elite")) return;
        double bonus = Vocations.total(p, KingdomRoles.Role.BOUNTY_HUNTER,
                "bounty_hunter.trophies.elite_loot") / 100.0;
        if (bonus <= 0) return;
        RandomSource rnd = e.getEntity().m_217043_();
        for (ItemEntity ie : e.getDrops()) {
            ItemStack st = ie.m_32055_();
            // Example: a stack of 5 with a 30% bonus gives extra 1.5, so 1 item is always added
            // and a second is added half the time.
            double extra = st.m_41613_() * bonus;
            // Whole part always added, fractional part added with matching probability
            int add = (int) Math.floor(extra) + (rnd.m_188500_() < (extra - Math.floor(extra)) ? 1 : 0);
            // The enlarged copy replaces the stack in the entity rather than spawning a new drop.
            if (add > 0) { ItemStack copy = st.m_41777_(); copy.m_41769_(add); ie.m_32045_(copy); }
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) VocationSync.send(p, true);
    }


    @SubscribeEvent
    public void onDeath(LivingDeathEvent e) {
        if (!KingdomRoles.active() || !(e.getEntity().m_9236_() instanceof ServerLevel lvl)) return;
        LivingEntity dead = e.getEntity();
        boolean champion = dead.getPersistentData().m_128471_("ws_obj_champion");
        boolean elite = dead.getPersistentData().m_128471_("ws_elite");

        // Champion and elite rewards go only to the killer, and only if that killer holds the
        // bounty hunter role.
        if (e.getSource().m_7639_() instanceof ServerPlayer p
                && KingdomRoles.has(p, KingdomRoles.Role.BOUNTY_HUNTER)) {
            if (champion) {
                int ess = (int) Vocations.total(p, KingdomRoles.Role.BOUNTY_HUNTER,
                    "bounty_hunter.trophies.champion_essence");
                if (ess > 0) KingdomTreasury.reward(KingdomTreasury.Res.ESSENCE, ess, "voc.reason.champion");
            }
            if (elite) {
                if (Vocations.has(p, KingdomRoles.Role.BOUNTY_HUNTER, "bounty_hunter.trophies.collection"))
                    trophies++;
                double chance = Vocations.total(p, KingdomRoles.Role.BOUNTY_HUNTER,
                    "bounty_hunter.trophies.trophy_chance") / 100.0;
                // The chance is rolled once per elite kill, so a 20% talent value triggers on one
                // roll in five; the effect lasts 1200 ticks, which is one minute.
                if (chance > 0 && lvl.f_46441_.m_188500_() < chance) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 0));
                    p.m_213846_(WSLang.c("voc.trophy"));
                }
                if (Vocations.has(p, KingdomRoles.Role.BOUNTY_HUNTER, "bounty_hunter.ult.great_hunter")) {
                    // This heals every player in the killer's level by 4 health, not only the
                    // hunter.
                    for (ServerPlayer o : lvl.m_6907_()) o.m_5634_(4f);
                }
            }
        }
        // The scavenger bonus goes to whoever holds that role, whoever made the kill. Example: a
        // bonus of 0.5 gives round(6.0)=6, round(4.5)=5 and 6.
        if (champion) {
            ServerPlayer s = Voc.holder(KingdomRoles.Role.SCAVENGER);
            double bonus = s == null ? 0
                : Vocations.total(s, KingdomRoles.Role.SCAVENGER, "scavenger.plunder.champion_loot") / 100.0;
            if (bonus > 0) KingdomRoleExtras.bonusDrop(lvl, dead.m_20185_(), dead.m_20186_(), dead.m_20189_(),
                (int) Math.round(4 * (1 + bonus)), (int) Math.round(3 * (1 + bonus)),
                (int) Math.round(4 * (1 + bonus)));
        }
        // Boss rewards go to the treasury whenever any boss dies while the bounty hunter role
        // holder has the ultimate, whoever made the kill.
        if (BossManager.isBoss(dead.m_20148_())
                && Voc.has(KingdomRoles.Role.BOUNTY_HUNTER, "bounty_hunter.ult.bounty_boss")) {
            KingdomTreasury.reward(KingdomTreasury.Res.MONEY, 150, "voc.reason.bounty_boss");
            KingdomTreasury.reward(KingdomTreasury.Res.ESSENCE, 8, "voc.reason.bounty_boss");
        }
    }


    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        if (!KingdomRoles.active()) return;
        LivingEntity target = e.getEntity();

        // Miners take less damage within 6 blocks of a deposit
        if (target instanceof ServerPlayer v && KingdomRoles.has(v, KingdomRoles.Role.MINER)) {
            double cut = Vocations.total(v, KingdomRoles.Role.MINER, "miner.endurance.resist") / 100.0;
            // Distance is compared squared, so 36 means 6 blocks. Only the first deposit in range
            // applies, and the cut is capped at 80%, so 30% turns 10 damage into 7.
            if (cut > 0) for (GisementEntity g : GisementManager.deposits(v.m_20194_())) {
                if (g.m_9236_() == v.m_9236_() && g.m_20280_(v) < 36) {
                    e.setAmount((float) (e.getAmount() * (1 - Math.min(0.8, cut))));
                    break;
                }
            }
        }

        // The trigger is a hit during an assault that would leave the victim below 30% of max
        // health, whatever the source.
        if (target instanceof ServerPlayer v && !panaceaUsed
                && Voc.has(KingdomRoles.Role.ALCHEMIST, "alchemist.ult.panacea")
                && KingdomManager.phase() == KingdomManager.Phase.ASSAULT
                && v.m_21223_() - e.getAmount() < v.m_21233_() * 0.3f) {
            panaceaUsed = true;
            for (ServerPlayer o : v.m_284548_().m_6907_()) {
                o.m_5634_(o.m_21233_());
                // The effects are copied before the loop, because removing an effect while
                // iterating the live collection would modify it mid-loop.
                for (MobEffectInstance fx : new ArrayList<>(o.m_21220_()))
                    if (fx.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                        o.m_21195_(fx.m_19544_());
                o.m_213846_(WSLang.c("voc.panacea"));
            }
            // Cancelling the hit and returning skips every damage modifier below.
            e.setAmount(0f);
            return;
        }

        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        long now = target.m_9236_().m_46467_();

        // The mark boosts hits from any player, not just hunters, by 25%. The check runs before a
        // new mark is set, so the hit that places a mark is not boosted.
        if (marked != null && now < markedUntil && marked.equals(target.m_20148_()))
            e.setAmount(e.getAmount() * 1.25f);

        if (KingdomRoles.has(p, KingdomRoles.Role.BOUNTY_HUNTER)) {
            // A new mark is placed only when none is active and the target counts as an enemy; it
            // lasts 200 ticks, which is ten seconds.
            if (Vocations.has(p, KingdomRoles.Role.BOUNTY_HUNTER, "bounty_hunter.hunt.mark")
                    && (marked == null || now >= markedUntil) && target instanceof Enemy) {
                marked = target.m_20148_();
                markedUntil = now + 200;
            }
            if (target.getPersistentData().m_128471_("ws_elite")) {
                double bonus = Vocations.total(p, KingdomRoles.Role.BOUNTY_HUNTER,
                    "bounty_hunter.hunt.elite_damage") / 100.0;
                if (bonus > 0) e.setAmount((float) (e.getAmount() * (1 + bonus)));
            }
            // Each trophy adds 1%, up to 15%; for example, 7 trophies multiply damage by 1.07.
            if (trophies > 0) e.setAmount(e.getAmount() * (1f + Math.min(0.15f, trophies * 0.01f)));
        }

        // The magic bonus applies only to the three damage types listed and stacks with the hunter
        // multipliers above.
        if (KingdomRoles.has(p, KingdomRoles.Role.ARCANIST)
                && (e.getSource().m_276093_(DamageTypes.f_268515_) || e.getSource().m_276093_(DamageTypes.f_268530_)
                    || e.getSource().m_276093_(DamageTypes.f_268450_))) {
            double bonus = Vocations.total(p, KingdomRoles.Role.ARCANIST, "arcanist.offense.magic_damage") / 100.0;
            if (bonus > 0) e.setAmount((float) (e.getAmount() * (1 + bonus)));
        }
    }
}

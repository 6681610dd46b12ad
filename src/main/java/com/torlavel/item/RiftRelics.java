package com.torlavel.item;

import com.torlavel.compat.PehkuiCompat;
import com.torlavel.horde.benediction.AbsorptionLayers;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.conquest.ConquestRun;
import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Faille relics: level scaling, tooltip lines and the gameplay hooks (boss marks, Heart strike,
 * Titan crown, Rift set bonuses).
 */
public class RiftRelics {

    // Cap on the Trophy boss marks.
    public static final int MAX_MARKS = 5;
    public static final float HEART_BONUS = 0.25f;          // Heart strike bonus damage
    public static final double CROWN_SCALE = 1.25;          // Titan crown player size
    public static final double CROWN_REACH = 1.5;           // Titan crown reach bonus (blocks)
    public static final double GIANT_RADIUS = 2.0;          // Titan crown splash radius
    public static final float SET3_BOSS = 0.15f;           // Rift set (3) bonus damage against bosses
    public static final float SHIELD = 0.10f;              // Rift set (4) shield, fraction of max HP

    /**
     * Clamps a level to 1..4 and makes it zero-based for the per-level tables: level 0 reads index
     * 0, level 6 reads index 3.
     */
    private static int idx(int lvl) { return Math.max(1, Math.min(4, lvl)) - 1; }

    // ---- Dice of the Faille ---- reroll count + one ban from L3.
    public static int rerolls(int lvl) { return lvl <= 0 ? 0 : new int[]{1, 2, 2, 3}[idx(lvl)]; }
    /**
     * One ban from level 3 up, none below.
     */
    public static int bans(int lvl)    { return lvl >= 3 ? 1 : 0; }

    // ---- Seal of Titan ----
    /** Rarity floor for the given menu at the Seal's level; -1 = no floor for that menu. */
    public static int sealRarity(int lvl, int menu) {
        // Level 0 or below means no Seal is worn, so no menu gets a floor.
        if (lvl <= 0) return -1;
        // Levels above 4 use the level-4 row. For example, level 2 floors menus 0 and 1 at 2;
        // level 4 floors menu 0 at 3 and menu 1 at 2.
        return switch (Math.min(4, lvl)) {
            case 1  -> menu == 0 ? 2 : -1;
            case 2  -> menu <= 1 ? 2 : -1;
            case 3  -> menu == 0 ? 3 : -1;
            default -> menu == 0 ? 3 : menu == 1 ? 2 : -1;
        };
    }
    // ---- Titan Trophy ---- damage per boss mark = 0.03 x mult(lvl); +PR per boss.
    public static double trophyPerMark(int lvl) { return lvl <= 0 ? 0.0 : 0.03 * RelicEffects.mult(lvl); }
    public static int trophyPr(int lvl)        { return lvl <= 0 ? 0 : new int[]{5, 7, 10, 12}[idx(lvl)]; }

    // ---- Titan Heart ---- max HP 0.05 x mult(lvl); counter-strike then cooldown.
    public static double heartHp(int lvl)         { return lvl <= 0 ? 0.0 : 0.05 * RelicEffects.mult(lvl); }
    /**
     * Callers pass a level above 0; through idx, level 0 would read the level-1 value of 30
     * seconds.
     */
    public static int heartCooldown(int lvl)       { return new int[]{30, 22, 15, 10}[idx(lvl)]; }           // strike cooldown, seconds

    // ---- Shard of Destiny ---- uses shown as {U} in the tooltip.
    public static int destinyUses(int lvl)        { return lvl <= 0 ? 0 : (lvl >= 3 ? 2 : 1); }

    // ---- Titan crown ---- splash part of each hit = 0.20 x mult(lvl).
    public static double giantPart(int lvl) { return lvl <= 0 ? 0.0 : 0.20 * RelicEffects.mult(lvl); }

    public static int destiny(Player p) { return RelicEffects.uLevel(p, ModItems.DESTIN_FAILLE.get()); }

    public static int crown(Player p) { return RelicEffects.uLevel(p, ModItems.COURONNE_TITAN.get()); }

    // One decimal, with a comma separator in French.
    public static String num(double v) {
        // Rounds to one decimal first: 12.34 → 12.3, 2.96 → 3.0, which prints as "3" because whole
        // values drop the decimal.
        v = Math.round(v * 10.0) / 10.0;
        String s = (v == Math.rint(v)) ? String.valueOf((long) v) : String.valueOf(v);
        return "fr".equals(WSLang.get()) ? s.replace('.', ',') : s;
    }

    /** Per-relic effect lines for the tooltip, filled from the values above at the given level. */
    public static List<String> effects(String relicId, int lvl) {
        List<String> out = new ArrayList<>();
        // An unknown relic id falls through to an empty list.
        switch (relicId) {
            case "de_faille" -> {
                out.add(WSLang.t("relic.de_faille.rerolls", rerolls(lvl)));
                if (bans(lvl) > 0) out.add(WSLang.t("relic.de_faille.bans", bans(lvl)));
            }
            case "sceau_titan" -> out.add(WSLang.t("relic.sceau_titan.l" + Math.max(1, Math.min(4, lvl)))); // per-level line
            case "trophee_titan" -> {
                // The per-mark fraction is shown as a percentage: 0.03 → "3".
                out.add(WSLang.t("relic.trophee_titan.marks", num(trophyPerMark(lvl) * 100), MAX_MARKS));
                out.add(WSLang.t("relic.trophee_titan.pr", trophyPr(lvl)));
            }
            case "coeur_titan" -> {
                out.add(WSLang.t("relic.coeur_titan.hp", num(heartHp(lvl) * 100)));
                out.add(WSLang.t("relic.coeur_titan.strike", Math.round(HEART_BONUS * 100), heartCooldown(lvl)));
            }
            default -> { }
        }
        return out;
    }

    // ---- relic levels of the worn relics ----
    public static int dice(Player p) { return RelicEffects.level(p, ModItems.DE_FAILLE.get()); }
    public static int seal(Player p) { return RelicEffects.level(p, ModItems.SCEAU_TITAN.get()); }
    public static int trophy(Player p) { return RelicEffects.level(p, ModItems.TROPHEE_TITAN.get()); }
    public static int heart(Player p) { return RelicEffects.level(p, ModItems.COEUR_TITAN.get()); }

    public static int bonusRerolls(Player p) { return rerolls(dice(p)); }
    public static int bonusBans(Player p)    { return bans(dice(p)); }

    /** A boss or Titan kill counts for the Trophy marks: a {@code BossManager} boss, an entity tagged
     *  {@code ws_rift_titan}, or a Conquest boss. */
    public static boolean isBossOrTitan(Entity e) {
        // Null counts as no boss.
        return e != null && (BossManager.isBoss(e.m_20148_())
                || e.getPersistentData().m_128471_("ws_rift_titan")
                || ConquestRun.isBoss(e.m_20148_()));
    }

    /** Immune to shock knockback: immovable entities, and players with the Rift set (3). */
    public static boolean shockImmune(LivingEntity target) {
        return RelicEffects.immovable(target)
                || (target instanceof Player hit && RelicSets.has(hit, RelicSets.Family.RIFT, 3));
    }

    // =================================================================== Trophy — boss-mark counter
    private static int marks = 0;
    /**
     * Marks and counted bosses are shared by every player on the server until resetRun clears
     * them.
     */
    private static final Set<UUID> COUNTED = new HashSet<>();

    public static void resetRun() { marks = 0; COUNTED.clear(); }
    public static int marks() { return marks; }

    /** Record a defeated boss/Titan once (dedup by its UUID), increment the mark count and notify every
     *  player carrying the Trophy. */
    public static void onBossDefeated(MinecraftServer server, UUID bossId) {
        // A UUID already in COUNTED is ignored, so a second death event for the same boss adds no
        // mark.
        if (server == null || bossId == null || !COUNTED.add(bossId)) return;
        marks++;
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // The marks counter keeps rising past MAX_MARKS; only this message and the damage
            // bonus are capped at 5.
            if (trophy(sp) > 0) sp.m_5661_(Component.m_237113_(WSLang.t("relic.trophee_titan.mark", Math.min(MAX_MARKS, marks), MAX_MARKS)), true);
        }
    }

    /** Flat Power Rating gain for {@code p} for {@code bosses} defeated bosses (0 without the Trophy). */
    public static int trophyPrFor(Player p, int bosses) {
        int l = trophy(p);
        // Level 3 with 4 bosses gives 4 × 10 = 40; no Trophy or no bosses gives 0.
        return l > 0 && bosses > 0 ? bosses * trophyPr(l) : 0;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onDeath(LivingDeathEvent e) {
        LivingEntity v = e.getEntity();
        // Client-side deaths are skipped, so each boss is counted on the server only.
        if (v.m_9236_().f_46443_) return;
        if (isBossOrTitan(v)) onBossDefeated(v.m_9236_().m_7654_(), v.m_20148_());
    }

    /**
     * Entries are created on the first charge and removed at logout.
     */
    private static final Map<UUID, long[]> HEART = new ConcurrentHashMap<>();   // uuid → {charged, cooldown end tick}

    // ---- Heart charge/strike, Trophy marks, Rift set boss bonus, Titan crown splash ----
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onHurt(LivingHurtEvent e) {
        // LOW priority runs this after normal and high priority hurt handlers, so the multiplier
        // scales the amount they leave.
        LivingEntity target = e.getEntity();
        if (target.m_9236_().f_46443_) return;
        long now = target.m_9236_().m_46467_();

        // Heart: being hurt by another living entity charges the strike once the cooldown has passed.
        if (target instanceof ServerPlayer hurt && (e.getSource().m_7639_() instanceof LivingEntity) && e.getSource().m_7639_() != hurt) {
            // Only a hit from another living entity charges; self-inflicted and sourceless damage
            // don't.
            int hl = heart(hurt);
            if (hl > 0) {
                long[] h = HEART.computeIfAbsent(hurt.m_20148_(), k -> new long[]{0, 0});
                // A charge is held until spent; while charged or cooling down, further hits change
                // nothing.
                if (h[0] == 0 && now >= h[1]) { h[0] = 1; hurt.m_5661_(Component.m_237113_(WSLang.t("relic.coeur_titan.ready")), true); }
            }
        }
        // From here on only hits a server player deals to another entity get bonuses.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p) || target == p) return;
        float mult = 1f;
        boolean boss = isBossOrTitan(target);
        // Trophy: +damage per boss mark, capped
        int tl = trophy(p);
        // Bonuses multiply: 5 marks at 0.03 give ×1.15, a boss with the Rift set (3) another
        // ×1.15, a Heart strike ×1.25, about ×1.65 together.
        if (tl > 0 && marks > 0) mult *= 1f + (float) (trophyPerMark(tl) * Math.min(MAX_MARKS, marks));
        if (boss && RelicSets.has(p, RelicSets.Family.RIFT, 3)) mult *= 1.15f;
        // Heart: the next hit consumes the charge for a boosted strike, then the cooldown starts.
        long[] h = HEART.get(p.m_20148_());
        if (h != null && h[0] == 1) {
            int hl = heart(p);
            // The charge is spent even if the Heart is no longer worn; that hit then gets no bonus
            // and starts no cooldown.
            h[0] = 0;
            if (hl > 0) {
                mult *= 1f + HEART_BONUS;
                // Seconds to ticks: level 1 gives 30 × 20 = 600 ticks.
                h[1] = now + heartCooldown(hl) * 20L;
                // strike impact effects on the target
                if (p.m_9236_() instanceof ServerLevel sl) {
                    sl.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(), 12, 0.3, 0.3, 0.3, 0.2);
                    sl.m_5594_(null, target.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1f, 0.6f);
                }
            }
        }
        if (mult != 1f) e.setAmount(e.getAmount() * mult);
        // Titan crown: direct hits splash part of the damage onto nearby enemies. Reentrancy-guarded so the splash can't recurse.
        int cl = crown(p);
        // The direct source must be the player itself, so projectile hits don't splash.
        if (cl > 0 && !giant && e.getSource().m_7640_() == p && p.m_9236_() instanceof ServerLevel sl) {
            // The splash uses the amount after the multipliers: 10 damage at a part of 0.20 deals
            // 2 to each nearby enemy.
            float part = (float) (e.getAmount() * giantPart(cl));
            if (part > 0.05f) {
                // Splash hits fire this handler again; the flag stops them from splashing in turn,
                // and finally clears it even if a hurt call throws.
                giant = true;
                try {
                    // Only live Enemy entities within GIANT_RADIUS of the target's box, other than
                    // the target and the attacker.
                    for (LivingEntity le : sl.m_6443_(LivingEntity.class, target.m_20191_().m_82400_(GIANT_RADIUS), a2 -> a2 != target && a2 != p && a2.m_6084_() && a2 instanceof Enemy))
                        le.m_6469_(p.m_269291_().m_269075_(p), part);
                    sl.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 3, 0.8, 0.2, 0.8, 0.0);
                } finally { giant = false; }
            }
        }
    }
    private static boolean giant = false;

    // =================================================================== attribute modifiers
    private static final UUID HEART_HP_ID = UUID.fromString("5e2a7c31-0b4d-4f6e-9a18-3c7d2e8f1a01");
    private static final UUID SET_LUCK_ID = UUID.fromString("5e2a7c31-0b4d-4f6e-9a18-3c7d2e8f1a02");
    private static final UUID CROWN_REACH_ID = UUID.fromString("5e2a7c31-0b4d-4f6e-9a18-3c7d2e8f1a03");

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // Server players only, once per tick in the END phase.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        AbsorptionLayers.tick(p);   // absorption-layer expiry every tick
        if (p.f_19797_ % 20 != 0) return;   // attributes are reconciled once per second
        // Heart: +max HP multiplier, reconciled to the level-scaled value.
        double hp = RiftRelics.heartHp(RiftRelics.heart(p));
        var mh = p.m_21051_(Attributes.f_22276_);
        if (mh != null) {
            var cur = mh.m_22111_(HEART_HP_ID);
            // A modifier whose amount no longer matches the level is removed and re-added below,
            // because a modifier's amount can't be changed in place.
            if (cur != null && (hp <= 0 || Math.abs(cur.m_22218_() - hp) > 1e-6)) mh.m_22120_(HEART_HP_ID);
            // MULTIPLY_TOTAL with 0.05 turns 20 max HP into 21.
            if (hp > 0 && mh.m_22111_(HEART_HP_ID) == null) mh.m_22118_(new AttributeModifier(HEART_HP_ID, "ws_titan_heart", hp, AttributeModifier.Operation.MULTIPLY_TOTAL));
            // clamp health when the max HP bonus is lost
            if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
        }
        // Titan crown: reach bonus.
        boolean crowned = crown(p) > 0;
        var reach = p.m_21051_(ForgeMod.ENTITY_REACH.get());
        if (reach != null) {
            boolean has = reach.m_22111_(CROWN_REACH_ID) != null;
            // Added or removed only when the crown state changes, so the once-per-second check
            // never stacks it.
            if (crowned && !has) reach.m_22118_(new AttributeModifier(CROWN_REACH_ID, "ws_titan_crown_reach", CROWN_REACH, AttributeModifier.Operation.ADDITION));
            else if (!crowned && has) reach.m_22120_(CROWN_REACH_ID);
        }
        // Titan crown: giant size. Flag-guarded so the scale is only applied on toggle, not every 20 ticks.
        CompoundTag pd = persisted(p);
        // The flag is kept in persisted data, so setScale runs only when the crown state changes.
        if (crowned && !pd.m_128471_("ws_crown_scaled")) { PehkuiCompat.setScale(p, CROWN_SCALE); pd.m_128379_("ws_crown_scaled", true); }
        else if (!crowned && pd.m_128471_("ws_crown_scaled")) { PehkuiCompat.setScale(p, 1.0); pd.m_128473_("ws_crown_scaled"); }

        // Rift set (2): +1 Luck.
        var luck = p.m_21051_(Attributes.f_22286_);
        if (luck != null) {
            boolean on = RelicSets.has(p, RelicSets.Family.RIFT, 2);
            boolean has = luck.m_22111_(SET_LUCK_ID) != null;
            if (on && !has) luck.m_22118_(new AttributeModifier(SET_LUCK_ID, "ws_set_rift_luck", 1.0, AttributeModifier.Operation.ADDITION));
            else if (!on && has) luck.m_22120_(SET_LUCK_ID);
        }
    }

    // =================================================================== Rift set (4) — shield
    public static void shieldBeforeWave(MinecraftServer srv) {
        // clear the previous wave's absorption layers
        AbsorptionLayers.clearWaveLayers(srv);
    }

    public static void shieldAfterWave(MinecraftServer srv) {
        if (srv == null) return;
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            // Dead players and spectators get no shield.
            if (!p.m_6084_() || p.m_5833_()) continue;
            if (!RelicSets.has(p, RelicSets.Family.RIFT, 4)) continue;
            // With 20 max HP this gives 2.0 absorption; the message shows 2.0 / 2 = "1", counted
            // in hearts.
            float add = p.m_21233_() * SHIELD;
            if (add <= 0f) continue;
            // absorption layer worth SHIELD of max HP
            AbsorptionLayers.give(p, "rift_shield", add, -1);
            p.m_284548_().m_8767_(ParticleTypes.f_123789_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 30, 0.5, 0.8, 0.5, 0.05);
            p.m_5661_(Component.m_237113_(WSLang.t("set.rift.shield_up", num(add / 2.0))), true);
        }
    }

    /** Clears the old wave layers, then grants the Rift shield. */
    public static void onWaveStart(MinecraftServer srv) {
        // Clear first, then grant, so the new shield is not among the layers being cleared.
        shieldBeforeWave(srv);
        shieldAfterWave(srv);
    }

    /** The "PlayerPersisted" sub-tag of the player's persistent data, created if missing. */
    private static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        // This returns the stored compound or a new empty one, and putting it back keeps a new one
        // in the player data.
        CompoundTag per = root.m_128469_("PlayerPersisted");
        root.m_128365_("PlayerPersisted", per);
        return per;
    }
    /** Current Faille gauge; 0 until set. */
    public static int gauge(Player p) { return p == null ? 0 : persisted(p).m_128451_("ws_rift_gauge"); }
    /**
     * Negative values are stored as 0.
     */
    public static void setGauge(Player p, int v) { if (p != null) persisted(p).m_128405_("ws_rift_gauge", Math.max(0, v)); }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops per-player state so the maps don't keep entries for players who have left.
        HEART.remove(e.getEntity().m_20148_());
        AbsorptionLayers.forget(e.getEntity().m_20148_());
    }
}

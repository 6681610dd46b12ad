/*
 * Applies the passive effects of a player's blessings from event hooks, reading blessing levels
 * from RogueUpgradeManager and effect params from RogueUpgradeRegistry. onHurt raises outgoing
 * damage and cuts incoming damage. onHeal passes part of a heal to nearby players. onTick runs on
 * every fifth server tick for still-time, item pulling, attack speed and aggro. onWaveStart grants
 * absorption between the relic shield save and restore. owned() is the shared lookup that sum()
 * and max() fold. The STILL map and the static sharing flag hold state across calls.
 */
package com.torlavel.horde.benediction;

import com.google.gson.JsonObject;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.spawn.HordeUnitGuard;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RiftRelics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Enforces the passive effects of a player's owned blessings ({@link RogueUpgrade.Effect}).
 * Hooks gameplay at LivingHurt / Heal / ServerTick. Multiple blessings of one type
 * merge: stacking params SUM (capped), everything else takes the MAX.
 */
public class BlessingEffects {

    /** An owned effect + how many purchased copies back it (bonuses scale linearly). */
    public record Owned(RogueUpgrade.Effect fx, int level) {}

    /**
     * Fixed id for the berserker attack-speed modifier, so berserk() and clearBerserk() can find
     * and remove the modifier they added earlier.
     */
    private static final UUID BERSERK_UUID = UUID.fromString("5b1e0f6a-2f3c-4a53-9c3a-7d9e1a4b7c11");

    // ---------- perk tuning registry ----------
    /** A tunable number for a perk: the JSON key + its default. */
    public record ParamDef(String key, double def) {}

    /** Perk type -> its tunable params. */
    public static final java.util.Map<String, List<ParamDef>> PARAMS = new java.util.LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps types in this listed order for anything iterating PARAMS, and
        // each key matches a name the handlers below pass to p().
        PARAMS.put("execution",    List.of(new ParamDef("threshold", 0.25), new ParamDef("bonus", 0.30)));
        PARAMS.put("dawn_shield",  List.of(new ParamDef("absorption", 6.0)));
        PARAMS.put("magnet",       List.of(new ParamDef("radius", 5.0)));
        PARAMS.put("banner",       List.of(new ParamDef("bonus", 0.08), new ParamDef("radius", 12.0)));
        PARAMS.put("blood_link",   List.of(new ParamDef("share", 0.15), new ParamDef("radius", 16.0)));
        PARAMS.put("berserker",    List.of(new ParamDef("damage", 0.60), new ParamDef("attackSpeed", 0.45)));
        PARAMS.put("bastion",      List.of(new ParamDef("perSecond", 0.03), new ParamDef("maxReduction", 0.25)));
        PARAMS.put("projectile_reduction", List.of(new ParamDef("reduction", 0.20)));
        PARAMS.put("taunt",        List.of(new ParamDef("radius", 16.0), new ParamDef("chance", 0.45)));
    }

    /** Params that STACK (value * level, summed) across owned blessings; every other param
     *  takes the MAX across owned blessings. Stacked totals are bounded by {@link #CAPS}. */
    private static final Set<String> SUMMED = Set.of(
        "execution.bonus",
        "dawn_shield.absorption",
        "magnet.radius",
        "banner.bonus",
        "blood_link.share",
        "berserker.damage",
        "berserker.attackSpeed",
        "bastion.perSecond",
        "bastion.maxReduction",
        "projectile_reduction.reduction",
        "taunt.chance"
    );

    /** Hard ceilings so stacking never explodes. */
    private static final Map<String, Double> CAPS = Map.of(
        "magnet.radius", 14.0, "banner.bonus", 0.60, "blood_link.share", 0.80,
        "bastion.maxReduction", 0.75,
        "projectile_reduction.reduction", 0.75, "taunt.chance", 0.90
    );

    // ---------- aggregation (who owns what) ----------

    /** The union of every owned blessing's effects: type -> merged params. Only types
     *  the player owns appear. */
    public static java.util.List<RogueUpgrade.Effect> aggregate(Map<String, Integer> owned) {
        // Merged params per type, kept in the order types are first met. Two blessings with
        // banner.bonus 0.08 at levels 2 and 1 merge to 0.16 + 0.08 = 0.24, while a non-summed key
        // such as banner.radius at 12 and 16 keeps 16.
        java.util.Map<String, JsonObject> byType = new java.util.LinkedHashMap<>();
        for (var e : owned.entrySet()) {
            RogueUpgrade u = RogueUpgradeRegistry.get(e.getKey());
            // Level entries whose id has no registered upgrade are skipped rather than failing.
            if (u == null) continue;
            for (var fx : u.effects()) {
                // The type entry is created before the null-params check, so an effect without
                // params still appears in the output with an empty object.
                JsonObject agg = byType.computeIfAbsent(fx.type(), t -> new JsonObject());
                if (fx.params() == null) continue;
                for (String k : fx.params().keySet()) {
                    double v = fx.p(k, 0.0);
                    // Both merge modes start from 0 for a key not seen yet, so a MAX key never
                    // comes out below 0.
                    double old = agg.has(k) ? agg.get(k).getAsDouble() : 0.0;
                    agg.addProperty(k, SUMMED.contains(fx.type() + "." + k)
                        ? old + v * e.getValue() : Math.max(old, v));
                }
            }
        }
        java.util.List<RogueUpgrade.Effect> out = new java.util.ArrayList<>();
        for (var e : byType.entrySet()) {
            // The keys are copied before looping because the loop writes values back into the same
            // JsonObject.
            for (String k : new java.util.ArrayList<>(e.getValue().keySet())) {
                Double cap = CAPS.get(e.getKey() + "." + k);
                // Caps apply only after all summing. For example, magnet.radius 5 at level 4 sums
                // to 20 and is clamped to 14.
                if (cap != null && e.getValue().get(k).getAsDouble() > cap)
                    e.getValue().addProperty(k, cap);
            }
            out.add(new RogueUpgrade.Effect(e.getKey(), e.getValue()));
        }
        return out;
    }

    /**
     * Returns one entry for each matching effect in each owned upgrade, so an upgrade that lists a
     * type twice contributes two entries. The list is empty when nothing of that type is owned.
     */
    public static List<Owned> owned(ServerPlayer p, String type) {
        List<Owned> out = new ArrayList<>();
        Map<String, Integer> levels = RogueUpgradeManager.levels(p);
        if (levels.isEmpty()) return out;
        for (var e : levels.entrySet()) {
            RogueUpgrade u = RogueUpgradeRegistry.get(e.getKey());
            if (u == null || u.effects().isEmpty()) continue;
            for (var fx : u.effects()) if (fx.type().equals(type)) out.add(new Owned(fx, e.getValue()));
        }
        return out;
    }

    private static double sum(List<Owned> l, String key) {
        double s = 0;
        // Each value is scaled by its level. Effects of 0.03 at level 2 and 0.05 at level 1 sum to
        // 0.11, and a missing key counts as 0.
        for (Owned o : l) s += o.fx().p(key, 0) * o.level();
        return s;
    }

    private static double max(List<Owned> l, String key) {
        double m = 0;
        // Level is ignored here, and the result never drops below 0 because it starts there.
        for (Owned o : l) m = Math.max(m, o.fx().p(key, 0));
        return m;
    }

    // ---------- HUD description ----------

    public static String describe(RogueUpgrade.Effect fx) {
        // Unknown types fall back to the raw type string. Fractions are shown as whole percents
        // through pct, while radii and absorption are rounded to whole numbers.
        return switch (fx.type()) {
            case "execution" -> WSLang.t("bless.fx.execution", pct(fx.p("bonus", 0)), pct(fx.p("threshold", 0)));
            case "dawn_shield" -> WSLang.t("bless.fx.dawn_shield", Math.round(fx.p("absorption", 0)));
            case "magnet" -> WSLang.t("bless.fx.magnet", Math.round(fx.p("radius", 0)));
            case "banner" -> WSLang.t("bless.fx.banner", pct(fx.p("bonus", 0)), Math.round(fx.p("radius", 12)));
            case "blood_link" -> WSLang.t("bless.fx.blood_link", pct(fx.p("share", 0)), Math.round(fx.p("radius", 16)));
            // Attack speed is printed raw with two decimals in Locale.ROOT, so the separator is a
            // dot whatever the server locale.
            case "berserker" -> WSLang.t("bless.fx.berserker", pct(fx.p("damage", 0)),
                String.format(Locale.ROOT, "%.2f", fx.p("attackSpeed", 0)));
            case "bastion" -> WSLang.t("bless.fx.bastion", pct(fx.p("perSecond", 0)), pct(fx.p("maxReduction", 0)));
            case "projectile_reduction" -> WSLang.t("bless.fx.projectile_reduction", pct(fx.p("reduction", 0)));
            case "taunt" -> WSLang.t("bless.fx.taunt", Math.round(fx.p("radius", 16)));
            default -> fx.type();
        };
    }

    /**
     * Turns a fraction into a whole percent, e.g. 0.08 gives 8 and 0.125 gives 13, since
     * Math.round rounds halves up.
     */
    private static long pct(double v) { return Math.round(v * 100.0); }

    // ---------- combat: outgoing (executioner / banner / berserker) + incoming (bastion / ranged) ----------

    @SubscribeEvent
    public void onHurt(LivingHurtEvent e) {
        // The outgoing and incoming blocks are independent. When a player hits another player, the
        // victim's reductions apply to the amount the attacker's bonuses already raised.
        LivingEntity victim = e.getEntity();
        // Outgoing: a player strikes another entity.
        if (e.getSource().m_7639_() instanceof ServerPlayer attacker && victim != attacker) {
            // Bonuses add into one fraction applied once. Execution 0.30 plus banner 0.08 gives
            // 0.38, so 10 damage becomes 13.8.
            double add = 0;
            // Executioner: bonus damage vs wounded mobs.
            if (victim instanceof Mob) {
                // Max health is floored at 1 so the health ratio never divides by zero.
                float maxHp = Math.max(1f, victim.m_21233_());
                double ratio = victim.m_21223_() / maxHp;
                for (Owned o : owned(attacker, "execution")) {
                    // Each execution effect is tested against its own threshold, and its bonus
                    // scales by level.
                    if (ratio <= o.fx().p("threshold", 0)) add += o.fx().p("bonus", 0) * o.level();
                }
            }
            // Berserker: +dmg per missing-hp fraction.
            List<Owned> ber = owned(attacker, "berserker");
            // missing() is the attacker's lost-health fraction. At half health with damage 0.60 at
            // level 1, this adds 0.30.
            if (!ber.isEmpty()) add += missing(attacker) * sum(ber, "damage");
            // Keeper's Banner: sum nearby keepers' flat bonus, CAPPED.
            double banner = 0;
            // Every player in the attacker's level is scanned, the attacker included, so a
            // keeper's own banner boosts them. The distance test compares squared values, which is
            // why r is squared.
            for (ServerPlayer o : attacker.m_284548_().m_6907_()) {
                if (!o.m_6084_() || o.m_5833_()) continue;
                for (Owned b : owned(o, "banner")) {
                    double r = b.fx().p("radius", 12.0);
                    if (o.m_20280_(attacker) <= r * r) banner += b.fx().p("bonus", 0) * b.level();
                }
            }
            // The 0.60 ceiling bounds the banner total from all nearby keepers combined, not just
            // one player's stack.
            add += Math.min(0.60, banner);
            if (add > 0) e.setAmount((float) (e.getAmount() * (1.0 + add)));
        }
        // Incoming: a player takes damage.
        if (victim instanceof ServerPlayer v) {
            double red = 0;
            List<Owned> bast = owned(v, "bastion");
            if (!bast.isEmpty()) { // builds over still time
                // STILL grows in steps of 5 ticks, so seconds moves in 0.25 steps. Four still
                // seconds with perSecond 0.03 at level 2 give 0.24, unless maxReduction times
                // level is lower.
                double seconds = stillTicks(v) / 20.0;
                for (Owned o : bast) red += Math.min(o.fx().p("maxReduction", 0) * o.level(),
                    o.fx().p("perSecond", 0) * o.level() * seconds);
            }
            // Projectile reduction applies only to damage whose type carries the tag tested here,
            // and it sums with bastion before the shared clamp.
            if (e.getSource().m_269533_(DamageTypeTags.f_268524_))
                red += sum(owned(v, "projectile_reduction"), "reduction");
            // Bastion 0.24 plus a projectile reduction of 0.60 gives 0.84, which is clamped to
            // 0.75, so 8 damage becomes 2.
            if (red > 0) e.setAmount((float) (e.getAmount() * (1.0 - Math.min(0.75, red))));
        }
    }

    private static double missing(LivingEntity p) {
        // The result is clamped to the range 0 to 1, so health above max counts as nothing
        // missing.
        return Math.max(0, Math.min(1, 1f - p.m_21223_() / Math.max(1f, p.m_21233_())));
    }

    // ---------- combat: outgoing heal (blood link) ----------

    private static boolean sharing = false; // re-entrancy guard for healing allies via heal()

    @SubscribeEvent
    public void onHeal(LivingHealEvent e) {
        // Healing an ally below fires this handler again. Returning here stops two linked players
        // from healing each other back and forth without end.
        if (sharing) return;
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getAmount() <= 0) return;
        List<Owned> link = owned(p, "blood_link");
        if (link.isEmpty()) return;
        // Share 0.15 at level 2 gives 0.30, so a 4-point heal gives each ally in range 1.2.
        double share = Math.min(0.80, sum(link, "share"));
        // Radius takes the largest owned value rather than a sum, and it never falls below 4.
        double radius = Math.max(4, max(link, "radius"));
        // The flag is cleared in finally, so an exception from an ally heal cannot leave it stuck
        // true and switch blood link off for everyone.
        sharing = true;
        try {
            for (ServerPlayer o : p.m_284548_().m_6907_()) { // same level, range-bound
                if (o == p || !o.m_6084_() || o.m_5833_()) continue;
                if (o.m_20280_(p) > radius * radius) continue;
                // Allies get a fraction of the amount the event carries when read here, and the
                // healer's own heal is left unchanged.
                o.m_5634_((float) (e.getAmount() * share));
            }
        } finally { sharing = false; }
    }

    // ---------- wave start: dawn shield (grant absorbing hearts) ----------

    /** Called on wave start. Brackets the Dawn grants with the relic shield save/restore.
     *  Order matters: save -> grant(s) -> restore. */
    public static void onWaveStart(MinecraftServer srv) {
        if (srv == null) return;
        // 1) Let the relics stash their shield state before the grants.
        RiftRelics.shieldBeforeWave(srv);
        // The try/finally keeps the relic save and restore paired even if a grant throws.
        try {
            // 2) Dawn (blessing).
            dawn(srv);
        } finally {
            // 3) Let the relics restore their shield state.
            RiftRelics.shieldAfterWave(srv);
        }
    }

    private static void dawn(MinecraftServer srv) {
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            if (!p.m_6084_() || p.m_5833_()) continue;
            double absorb = sum(owned(p, "dawn_shield"), "absorption");
            if (absorb <= 0) continue;
            // The value set is the larger of the current one and the summed absorption, so it tops
            // up rather than stacking. With 4 left and 6 owned, the player ends at 6, not 10.
            p.m_7911_((float) Math.max(p.m_6103_(), absorb));
            p.m_284548_().m_8767_(ParticleTypes.f_123810_,
                p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 14, 0.4, 0.6, 0.4, 0.02);
            // The message shows absorption halved and rounded, two points per heart, so 6 shows as
            // 3 and 5 also shows as 3.
            p.m_5661_(Component.m_237113_(WSLang.t("bless.dawn_up", Math.round(absorb / 2.0))), true);
        }
    }

    // ---------- 5-tick tick: still-time tracking, magnet, berserker, taunt ----------

    private static final Map<UUID, double[]> STILL = new HashMap<>(); // [x,y,z,ticksStill]

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        // Only the END phase counts, and then only tick numbers divisible by 5. trackStill adds 5
        // per call, so the still count stays in ticks only at this cadence. Berserk runs every 20
        // ticks and taunt every 40, both landing on processed ticks.
        if (e.phase != TickEvent.Phase.END) return;
        long now = e.getServer().m_129921_();
        if (now % 5 != 0) return;
        for (ServerPlayer p : e.getServer().m_6846_().m_11314_()) {
            // Removing the entry means still-time starts again from 0 later.
            if (!p.m_6084_() || p.m_5833_()) { STILL.remove(p.m_20148_()); continue; }
            boolean any = !RogueUpgradeManager.levels(p).isEmpty();
            if (!any) { // no blessings: stop tracking, clear the berserker modifier
                // clearBerserk runs only when tracking existed or the modifier is present. After
                // the last blessing is gone, both are cleared and later ticks skip it.
                if (STILL.remove(p.m_20148_()) != null || p.m_21051_(Attributes.f_22283_).m_22111_(BERSERK_UUID) != null)
                    clearBerserk(p);
                continue;
            }
            // Still tracking runs here because bastion in onHurt reads only what this stores.
            trackStill(p);
            magnet(p);
            if (now % 20 == 0) berserk(p);
            if (now % 40 == 0) taunt(p);
        }
    }

    private static void trackStill(ServerPlayer p) {
        double[] s = STILL.computeIfAbsent(p.m_20148_(), k -> new double[]{p.m_20185_(), p.m_20186_(), p.m_20189_(), 0});
        double dx = p.m_20185_() - s[0], dy = p.m_20186_() - s[1], dz = p.m_20189_() - s[2];
        // 0.04 is a squared distance, so a move beyond 0.2 blocks resets the count. The comparison
        // is against the stored anchor rather than the last check, so small steps add up until
        // they pass 0.2.
        if (dx * dx + dy * dy + dz * dz > 0.04) { s[0] = p.m_20185_(); s[1] = p.m_20186_(); s[2] = p.m_20189_(); s[3] = 0; }
        else s[3] += 5;
    }

    private static double stillTicks(ServerPlayer p) {
        double[] s = STILL.get(p.m_20148_());
        // A player with no entry reads as 0 still ticks, which gives bastion no reduction.
        return s == null ? 0 : s[3];
    }

    private static void magnet(ServerPlayer p) {
        List<Owned> m = owned(p, "magnet");
        if (m.isEmpty()) return;
        double r = Math.min(14, sum(m, "radius")); // capped so a stack of magnets can't vacuum the map
        if (r <= 0) return;
        AABB box = p.m_20191_().m_82400_(r);
        Vec3 target = p.m_20182_().m_82520_(0, 0.6, 0);
        for (ItemEntity it : p.m_9236_().m_6443_(ItemEntity.class, box,
                i -> !i.m_32063_() && i.m_32059_() > 10)) pull(it, target);
        for (ExperienceOrb xp : p.m_9236_().m_45976_(ExperienceOrb.class, box)) pull(xp, target);
    }

    private static void pull(Entity en, Vec3 target) {
        Vec3 d = target.m_82546_(en.m_20182_());
        // Entities within 0.5 blocks of the target (squared length 0.25) are left alone, so
        // pulling stops close to the player.
        if (d.m_82556_() < 0.25) return;
        // Velocity is replaced rather than added to, with a fixed length of 0.3 toward the target,
        // so pull speed doesn't depend on distance.
        en.m_20256_(d.m_82541_().m_82490_(0.3));
        en.f_19864_ = true;
    }

    private static void berserk(ServerPlayer p) {
        AttributeInstance as = p.m_21051_(Attributes.f_22283_);
        if (as == null) return;
        // The previous modifier is removed first, so every 20 ticks the bonus is recomputed from
        // current health instead of stacking.
        if (as.m_22111_(BERSERK_UUID) != null) as.m_22120_(BERSERK_UUID);
        List<Owned> ber = owned(p, "berserker");
        if (ber.isEmpty()) return;
        // At 40% missing health with attackSpeed 0.45 at level 1, the modifier adds 0.18.
        double bonus = missing(p) * sum(ber, "attackSpeed");
        // Near-zero bonuses are skipped, so a player at full health carries no modifier at all.
        if (bonus > 0.001)
            as.m_22118_(new AttributeModifier(BERSERK_UUID, "bless_berserker", bonus, AttributeModifier.Operation.ADDITION));
    }

    private static void clearBerserk(ServerPlayer p) {
        AttributeInstance as = p.m_21051_(Attributes.f_22283_);
        if (as != null && as.m_22111_(BERSERK_UUID) != null) as.m_22120_(BERSERK_UUID);
    }

    private static void taunt(ServerPlayer p) {
        List<Owned> t = owned(p, "taunt");
        if (t.isEmpty() || p.m_7500_() || BenedictionProtection.isProtected(p)) return;
        // Radius takes the largest owned value, while chance is summed and then capped.
        double radius = max(t, "radius");
        double chance = Math.min(0.90, sum(t, "chance")); // never guaranteed -> mobs can still flank
        ServerLevel level = p.m_284548_();
        // Mobs with no target are always retargeted onto the taunter. Mobs already focused on
        // another unprotected player switch only when the roll falls below chance.
        for (Mob m : level.m_6443_(Mob.class, p.m_20191_().m_82400_(radius), x -> x.m_6084_())) {
            if (!HordeUnitGuard.isHordeEntity(m) || BossManager.isBoss(m.m_20148_())) continue; // bosses keep their aggro
            LivingEntity cur = m.m_5448_();
            if (cur == p || (cur instanceof ServerPlayer cp && BenedictionProtection.isProtected(cp))) continue;
            if (cur != null && level.f_46441_.m_188500_() >= chance) continue; // chance only gates STEALING focus
            m.m_6710_(p);
        }
    }
}

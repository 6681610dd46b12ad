/*
 * Runs at most one optional event per fortress garden, kept in static state that begin or force
 * sets up and clear resets, so only one garden is tracked at a time. tick is called with the team
 * each tick: it first plays ambience, then on the first team entry into the garden ellipse
 * announces the event and, for an ambush, spawns guards, and afterwards prunes dead guards until
 * none remain and drops rewards. interact and useBlock are separate hooks for the spirit and the
 * fountain; each returns true only when it handled the action. Every hook checks fort or spirit
 * first, so nothing happens before begin or force has run.
 */
package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Optional garden events, rolled per fortress (gardenEvent% from the layout config, default 70):
 *   · SPIRIT  — an invulnerable allay hovering near the garden centre; interacting with it frees it,
 *               heals the team and opens an upgrade menu for each member.
 *   · AMBUSH  — entering the garden spawns a pool-sampled pocket wave; clearing it drops loot and seals.
 *   · FOUNTAIN — using the garden centre spends seals for a wish roll (heal / item / blessing / seals back /
 *               nothing). */
final class ConquestGarden {

    private ConquestGarden() {}

    enum Kind { NONE, SPIRIT, AMBUSH, FOUNTAIN }

    /**
     * One shared generator drives the event roll, particle placement, spawn angles, loot rolls and
     * wish rolls.
     */
    private static final java.util.Random RNG = new java.util.Random();
    private static final String SEAL = "torlavel:conquest_seal";
    /**
     * WISH_COST seals are spent per wish, and a fountain grants WISHES wishes per fortress before
     * it runs dry.
     */
    private static final int WISH_COST = 5, WISHES = 3;

    private static Kind kind = Kind.NONE;
    private static ConquestFortress fort;
    private static java.util.UUID spirit;
    private static final java.util.List<java.util.UUID> GUARDS = new java.util.ArrayList<>();
    /**
     * entered latches the first entry so the announcement and ambush happen once; ambushDone stops
     * guard pruning; fishDone limits fish spawning to once per begin or force.
     */
    private static boolean entered, ambushDone, fishDone;
    private static int wishes;
    /**
     * Not reset by clear, so animation phases (wing beat, spirit bob and orbit) continue across
     * fortresses.
     */
    private static long ambientTicks;

    /**
     * Resets per-fortress state only; it removes no entities, which is why force despawns the old
     * spirit itself before calling this.
     */
    static void clear() { fishDone = false; kind = Kind.NONE; fort = null; spirit = null; GUARDS.clear();
        ambushDone = false; entered = false; wishes = 0; }

    /** One roll picks the garden event for this fortress, if any. */
    static void begin(ServerLevel level, ConquestFortress fortress) {
        // Clearing first ends any previous event even when the roll below fails.
        clear();
        fort = fortress;
        // Chance is a percentage: with 70, nextInt(100) must land on 0..69 to continue; 100 or
        // more always rolls an event, 0 or less never does.
        int chance = ConquestRules.cfg().layout != null && ConquestRules.cfg().layout.has("gardenEvent")
                ? ConquestRules.cfg().layout.get("gardenEvent").getAsInt() : 70;
        if (RNG.nextInt(100) >= chance) return;
        // 1 + nextInt(3) yields indexes 1..3, so NONE is skipped and the three events are equally
        // likely.
        kind = Kind.values()[1 + RNG.nextInt(3)];
        if (kind == Kind.SPIRIT) spawnSpirit(level);
    }

    /** Garden flavor while a team member is within 50 blocks: tropical fish in the pond (spawned once),
     *  fireflies after dark, butterflies and drifting blossoms by day, and the spirit hovering at the gazebo. */
    private static void ambience(ServerLevel level, java.util.List<ServerPlayer> team) {
        // tick calls this before its kind check, so fish and particles appear even when no event
        // was rolled.
        if (fort == null) return;
        ambientTicks++;
        var c = center();
        // Fish spawn on the first call after begin, before the proximity check, so they appear
        // whether or not anyone is near.
        if (!fishDone) { fishDone = true; spawnFish(level, c); }
        boolean near = false;
        for (ServerPlayer p : team)
            if (p.m_20275_(c.m_123341_(), c.m_123342_(), c.m_123343_()) < 50 * 50) { near = true; break; }
        if (!near) return;
        // Time of day within the 24000-tick cycle; night here is ticks 12801 to 23199.
        long dayT = level.m_46468_() % 24000L;
        boolean night = dayT > 12800 && dayT < 23200;
        if (ambientTicks % 4 == 0) {
            for (int k = 0; k < 3; k++) {
                // Taking the square root of a uniform radius spreads points evenly over the disc
                // area, which is then stretched to a 17 by 23 ellipse, inside the 19 by 26 ellipse
                // that inGarden uses.
                double a = RNG.nextDouble() * Math.PI * 2, rr = Math.sqrt(RNG.nextDouble());
                double px = c.m_123341_() + 0.5 + Math.cos(a) * rr * 17, pz = c.m_123343_() + 0.5 + Math.sin(a) * rr * 23;
                double py = c.m_123342_() + 0.4 + RNG.nextDouble() * 2.6;
                // Points whose block is not air are skipped, so particles never appear inside
                // terrain or structures.
                if (!level.m_8055_(BlockPos.m_274561_(px, py, pz)).m_60795_()) continue;
                if (night) {
                    level.m_8767_(new DustParticleOptions(new org.joml.Vector3f(0.8f, 1f, 0.3f), 0.8f), px, py, pz, 1, 0.05, 0.05, 0.05, 0);
                    if (RNG.nextInt(6) == 0) level.m_8767_(ParticleTypes.f_175827_, px, py, pz, 1, 0.1, 0.1, 0.1, 0.005);
                } else if (k == 0) { // butterflies by day
                    float[][] fly = {{1f, 0.55f, 0.1f}, {0.3f, 0.6f, 1f}, {1f, 1f, 1f}, {1f, 0.85f, 0.2f}, {0.85f, 0.4f, 1f}};
                    var col = fly[RNG.nextInt(fly.length)];
                    var d = new DustParticleOptions(new org.joml.Vector3f(col[0], col[1], col[2]), 0.7f);
                    // This block runs every 4 ticks, so ambientTicks / 4 flips parity each run and
                    // the particle pair alternates between 0.24 and 0.12 apart.
                    double off = ((ambientTicks / 4) % 2 == 0) ? 0.12 : 0.06; // wing flap beat
                    level.m_8767_(d, px - off, py, pz, 1, 0, 0, 0, 0); level.m_8767_(d, px + off, py, pz, 1, 0, 0, 0, 0);
                } else if (RNG.nextInt(3) == 0) level.m_8767_(ParticleTypes.f_276452_, px, py + 2.5, pz, 1, 0.3, 0.1, 0.3, 0);
            }
        }
        // The spirit is repositioned every tick: it bobs 0.3 blocks with a period of about 79
        // ticks, circles 0.25 blocks around its spawn spot, and turns 2 degrees per tick.
        if (spirit != null && level.m_8791_(spirit) instanceof net.minecraft.world.entity.LivingEntity s) {
            double hy = c.m_123342_() + 1.2 + 0.3 * Math.sin(ambientTicks * 0.08);
            s.m_6034_(c.m_123341_() + 4.5 + 0.25 * Math.cos(ambientTicks * 0.03), hy, c.m_123343_() + 0.5 + 0.25 * Math.sin(ambientTicks * 0.03));
            s.m_146922_((ambientTicks * 2) % 360); s.m_5616_(s.m_146908_());
            if (ambientTicks % 6 == 0) level.m_8767_(ParticleTypes.f_123810_, s.m_20185_(), s.m_20186_() + 0.3, s.m_20189_(), 1, 0.1, 0.1, 0.1, 0.01);
        }
    }

    /** Up to three persistent, invulnerable tropical fish in the water blocks diagonal to the garden centre,
     *  tagged as ws_horde_unit. */
    private static void spawnFish(ServerLevel level, BlockPos c) {
        int n = 0;
        // Four diagonal spots one block below the centre; because of the cap of 3, the fourth is
        // tried only when one of the first three is not the required block.
        int[][] spots = {{1, 1}, {-1, -1}, {1, -1}, {-1, 1}};
        for (int[] s : spots) {
            if (n >= 3) break;
            BlockPos p = c.m_7918_(s[0], -1, s[1]);
            if (!level.m_8055_(p).m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)) continue;
            var fish = EntityType.f_20489_.m_20615_(level);
            if (fish == null) continue;
            fish.m_7678_(p.m_123341_() + 0.5, p.m_123342_() + 0.2, p.m_123343_() + 0.5, RNG.nextFloat() * 360, 0);
            fish.m_6518_(level, level.m_6436_(p), net.minecraft.world.entity.MobSpawnType.EVENT, null, null);
            fish.m_21530_(); fish.m_20331_(true);
            // Fish carry the ws_horde_unit tag, while the spirit carries ws_conquest_unit.
            fish.getPersistentData().m_128379_("ws_horde_unit", true);
            level.m_7967_(fish);
            n++;
        }
    }

    /** Like begin() but forces a specific kind by name; returns false for an unknown name. */
    static boolean force(ServerLevel level, ConquestFortress fortress, String ev) {
        // Names must match exactly in lowercase; any other name returns false without touching the
        // current state.
        Kind k = switch (ev) { case "spirit" -> Kind.SPIRIT; case "ambush" -> Kind.AMBUSH; case "fountain" -> Kind.FOUNTAIN; default -> null; };
        if (k == null) return false;
        // The old spirit entity is despawned before clear drops its UUID, because afterwards
        // nothing could find it again.
        if (spirit != null && level.m_8791_(spirit) != null) level.m_8791_(spirit).m_146870_();
        clear();
        fort = fortress;
        kind = k;
        if (k == Kind.SPIRIT) spawnSpirit(level);
        return true;
    }

    /**
     * The garden centre is the generator's garden column at height 40, converted to world
     * coordinates by the fortress.
     */
    private static BlockPos center() { return fort.world(fort.gen.gardenX, 40, fort.gen.gardenZ); }

    static boolean inGarden(ServerPlayer p) {
        if (fort == null) return false;
        var c = center();
        // Normalised ellipse test with semi-axes 19 on x and 26 on z, measured from the block
        // centre: a player 19 blocks east gives 1.0 (inside), 20 blocks gives about 1.108
        // (outside).
        double dx = (p.m_20185_() - c.m_123341_() - 0.5) / 19, dz = (p.m_20189_() - c.m_123343_() - 0.5) / 26;
        // The vertical band runs from 3 below to 12 above the centre, both bounds exclusive.
        return dx * dx + dz * dz <= 1 && p.m_20186_() > c.m_123342_() - 3 && p.m_20186_() < c.m_123342_() + 12;
    }

    private static void spawnSpirit(ServerLevel level) {
        var a = EntityType.f_217014_.m_20615_(level);
        // If the allay cannot be created, the event is downgraded to NONE, so tick never announces
        // a spirit that does not exist.
        if (a == null) { kind = Kind.NONE; return; }
        BlockPos c = center();
        // This is the same spot that ambience orbits around (centre plus 4.5 on x).
        a.m_7678_(c.m_123341_() + 4.5, c.m_123342_() + 1.2, c.m_123343_() + 0.5, 270, 0);
        a.m_21557_(true);
        a.m_20331_(true);
        a.m_21530_();
        a.m_20225_(false);
        a.m_6593_(WSLang.c("conquest.garden.spirit_name"));
        a.m_20340_(true);
        a.m_7292_(new MobEffectInstance(MobEffects.f_19619_, Integer.MAX_VALUE, 0, false, false)); // permanent glow
        a.getPersistentData().m_128379_("ws_conquest_unit", true);
        level.m_7967_(a);
        // Only the UUID is kept; the entity is looked up by it each time it is needed.
        spirit = a.m_20148_();
    }

    /** Interacting with the spirit frees it and heals + blesses every living team member (once). */
    static boolean interact(ServerPlayer p, Entity target) {
        // spirit is nulled before the rewards are given, so a second interaction returns false and
        // the rewards are granted once.
        if (spirit == null || !target.m_20148_().equals(spirit)) return false;
        ServerLevel level = p.m_284548_();
        spirit = null;
        // The upgrade menu level is the virtual wave plus 5; the floor index is clamped to at
        // least 0.
        int vw = ConquestRules.virtualWave(fort.n, Math.max(0, ConquestRun.floorIndex())) + 5;
        for (ServerPlayer t : level.m_6907_()) {
            // Players who are not run members, or who fail the alive or spectator checks, are
            // skipped.
            if (!ConquestManager.member(t.m_20148_()) || !t.m_6084_() || t.m_5833_()) continue;
            t.m_5634_(t.m_21233_());
            t.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
            com.torlavel.horde.benediction.RogueUpgradeManager.openMenu(t, vw);
        }
        level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 40, 0.4, 0.6, 0.4, 0.05);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_215676_, SoundSource.NEUTRAL, 1, 1.2f);
        // Freeing the spirit removes the allay, so ambience stops finding it.
        target.m_146870_();
        com.torlavel.network.EventFeedPacket.toAll(level.m_7654_(),
                WSLang.c("conquest.garden.spirit_freed", p.m_36316_().getName()),
                "minecraft:amethyst_shard", 0xFFFFE27A, true);
        return true;
    }

    /** Per-tick garden logic: ambush trigger on entry, clear detection. */
    static void tick(ServerLevel level, java.util.List<ServerPlayer> team) {
        ambience(level, team);
        // Everything below handles events; ambience above runs regardless.
        if (fort == null || kind == Kind.NONE) return;
        if (!entered) {
            ServerPlayer in = null;
            for (ServerPlayer p : team) if (inGarden(p)) { in = p; break; }
            if (in == null) return;
            entered = true;
            // A spirit that was freed before anyone entered gets no hint, but entered is still
            // set.
            String key = switch (kind) {
                case SPIRIT -> spirit != null ? "conquest.garden.spirit_hint" : null;
                case AMBUSH -> "conquest.garden.ambush";
                case FOUNTAIN -> "conquest.garden.fountain_hint";
                default -> null;
            };
            if (key != null) com.torlavel.network.EventFeedPacket.toAll(level.m_7654_(),
                    WSLang.c(key, WISH_COST), kind == Kind.AMBUSH ? "minecraft:iron_sword" : "minecraft:flowering_azalea",
                    kind == Kind.AMBUSH ? 0xFFFF6A6A : 0xFF6FE08A, kind == Kind.AMBUSH);
            // The ambush spawns on the same tick as entry; the return defers guard pruning to the
            // next tick.
            if (kind == Kind.AMBUSH) ambush(level, team.size());
            return;
        }
        // Skipped while GUARDS is empty; ambush sets ambushDone itself when nothing spawns, so
        // ambushWon only follows real kills.
        if (kind == Kind.AMBUSH && !ambushDone && !GUARDS.isEmpty()) {
            // Guards that are dead or can no longer be found count as cleared.
            GUARDS.removeIf(id -> { var e = level.m_8791_(id); return e == null || !e.m_6084_(); });
            if (GUARDS.isEmpty()) ambushWon(level);
        }
    }

    /** Pocket wave: pool-sampled fighters around the gazebo (2 + team size, at least 3, cap 6; the first is elite). */
    private static void ambush(ServerLevel level, int teamSize) {
        // Candidate fighters come from the pool for the fortress's virtual wave; an empty pool
        // ends the ambush at once.
        var pool = ConquestRules.pool(ConquestRules.virtualWave(fort.n, Math.max(0, ConquestRun.floorIndex())));
        if (pool.isEmpty()) { ambushDone = true; return; }
        BlockPos c = center();
        // Team size 0 or 1 gives 3 fighters, 3 gives 5, and 4 or more hits the cap of 6.
        int n = Math.min(6, 2 + Math.max(1, teamSize));
        for (int i = 0; i < n; i++) {
            // Angles are evenly spaced with up to 0.4 rad of jitter, placed on an ellipse 7 blocks
            // out on x and 9 on z at the centre's height.
            double a = Math.PI * 2 * i / n + RNG.nextDouble() * 0.4;
            BlockPos at = new BlockPos((int) Math.floor(c.m_123341_() + 0.5 + Math.cos(a) * 7),
                    c.m_123342_(), (int) Math.floor(c.m_123343_() + 0.5 + Math.sin(a) * 9));
            // Only the first fighter is elite and gets the configured health and damage
            // multipliers.
            boolean elite = i == 0;
            var u = ConquestRun.spawnUnit(level, pool.get(RNG.nextInt(pool.size())), at,
                    elite ? ConquestRules.cfg().eliteHpMult : 1.0, elite ? ConquestRules.cfg().eliteDamageMult : 1.0, elite);
            // Failed spawns are not tracked, so they never block the clear check.
            if (u != null) { GUARDS.add(u.m_20148_());
                level.m_8767_(ParticleTypes.f_123755_, u.m_20185_(), u.m_20186_() + 1, u.m_20189_(), 15, 0.4, 0.8, 0.4, 0.02); }
        }
        level.m_5594_(null, c, SoundEvents.f_11868_, SoundSource.HOSTILE, 1.5f, 0.8f);
        if (GUARDS.isEmpty()) ambushDone = true; // no unit spawned: nothing to clear
    }

    private static void ambushWon(ServerLevel level) {
        ambushDone = true;
        // Rewards drop one block above the centre, block-centred, 3 blocks east.
        Vec3 c = Vec3.m_82512_(center().m_6630_(1)).m_82520_(3.0, 0.0, 0.0);
        int tier = Math.min(3, ConquestLoot.tier(fort.n) + 1); // one tier above the fortress, capped at 3
        for (int i = 0; i < 2; i++) drop(level, c, ConquestLoot.roll(tier, RNG));
        // 3 + nextInt(4) gives 3 to 6 seals.
        drop(level, c, ConquestLoot.stack(SEAL, 3 + RNG.nextInt(4)));
        level.m_5594_(null, BlockPos.m_274446_(c), SoundEvents.f_12275_, SoundSource.PLAYERS, 1, 1f);
        com.torlavel.network.EventFeedPacket.toAll(level.m_7654_(),
                WSLang.c("conquest.garden.ambush_won"), "minecraft:chest", 0xFFE8C34A, true);
    }

    private static void drop(ServerLevel level, Vec3 at, ItemStack stack) {
        // Empty stacks are ignored, so an empty loot roll drops nothing.
        if (stack.m_41619_()) return;
        var e = new ItemEntity(level, at.f_82479_, at.f_82480_, at.f_82481_, stack);
        e.m_32060_();
        level.m_7967_(e);
    }

    /** Wishing fountain: using the garden centre column (one block below to one above) spends seals on a wish. */
    static boolean useBlock(ServerPlayer p, BlockPos clicked) {
        if (fort == null || kind != Kind.FOUNTAIN) return false;
        BlockPos c = center();
        // The click must be in the centre column, from one block below to one block above the
        // centre.
        if (clicked.m_123341_() != c.m_123341_() || clicked.m_123343_() != c.m_123343_()
                || clicked.m_123342_() < c.m_123342_() - 1 || clicked.m_123342_() > c.m_123342_() + 1) return false;
        // Refusals still return true, so the click counts as handled.
        if (wishes >= WISHES) { p.m_5661_(WSLang.c("conquest.garden.fountain_dry"), true); return true; }
        // Seals are only removed when the player has enough; a short player loses none.
        if (!takeSeals(p, WISH_COST)) { p.m_5661_(WSLang.c("conquest.garden.fountain_cost", WISH_COST), true); return true; }
        wishes++;
        ServerLevel level = p.m_284548_();
        Vec3 at = Vec3.m_82512_(c.m_6630_(1));
        level.m_8767_(ParticleTypes.f_123769_, at.f_82479_, at.f_82480_, at.f_82481_, 30, 1.2, 0.3, 1.2, 0.1);
        level.m_5594_(null, c, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.5f, 1f);
        // Bands: 0–34 heal (35%), 35–64 item (30%), 65–84 blessing (20%), 85–92 seals (8%), 93–99
        // nothing (7%).
        int roll = RNG.nextInt(100);
        String outcome;
        if (roll < 35) {
            p.m_5634_(p.m_21233_()); p.m_36324_().m_38707_(20, 1f);
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 400, 1));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 1200, 1));
            outcome = "conquest.garden.wish_heal";
        } else if (roll < 65) {
            int tier = Math.min(3, ConquestLoot.tier(fort.n) + 1);
            drop(level, at.m_82520_(1.5, 0, 0), ConquestLoot.roll(tier, RNG));
            outcome = "conquest.garden.wish_item";
        } else if (roll < 85) {
            com.torlavel.horde.benediction.RogueUpgradeManager.openMenu(p,
                    ConquestRules.virtualWave(fort.n, Math.max(0, ConquestRun.floorIndex())) + 8);
            outcome = "conquest.garden.wish_bless";
        } else if (roll < 93) {
            // Ten seals back against a cost of 5 is a net gain of 5.
            drop(level, at.m_82520_(1.5, 0, 0), ConquestLoot.stack(SEAL, 10));
            outcome = "conquest.garden.wish_seals";
        } else {
            outcome = "conquest.garden.wish_lost";
        }
        p.m_5661_(WSLang.c(outcome), false);
        // After the last wish, the dry notice is also sent to this player as a chat message.
        if (wishes >= WISHES) p.m_213846_(WSLang.c("conquest.garden.fountain_dry"));
        return true;
    }

    /** Removes exactly n seals from the player's inventory; false when short. */
    private static boolean takeSeals(ServerPlayer p, int n) {
        var inv = p.m_150109_();
        int have = 0;
        // The first pass only counts seals, so nothing is removed when the player is short.
        for (int i = 0; i < inv.m_6643_(); i++) {
            var st = inv.m_8020_(i);
            if (!st.m_41619_() && net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(st.m_41720_()).toString().equals(SEAL)) have += st.m_41613_();
        }
        if (have < n) return false;
        int left = n;
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            var st = inv.m_8020_(i);
            if (st.m_41619_() || !net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(st.m_41720_()).toString().equals(SEAL)) continue;
            int take = Math.min(left, st.m_41613_());
            // Stacks are shrunk in place, taking from earlier slots first until n seals have been
            // removed.
            st.m_41774_(take);
            left -= take;
        }
        // The player's inventory menu is synced after stacks were changed directly.
        p.f_36095_.m_38946_();
        return true;
    }
}

/*
 * Keeps each player's conquest doctrine state per banner in persistent data: challenge counters, a
 * bonus balance, and a chosen path, rank and boost. Forge damage and death events, plus callers of
 * count and healed, feed challenge progress only while ConquestStandards reports an active run.
 * advance accumulates fractional amounts, caps counters at the goal and awards banner XP once per
 * challenge. Points come from stars, bonus and completed challenges, and set spends them on an
 * allocation but refuses changes mid-run. Only the fractional remainders live in memory, and
 * forget drops them per player.
 */
package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Conquest doctrines. Each banner has three challenges that award XP and a point
 * on completion; points are spent on one of three doctrine paths (up to rank 3)
 * and on a boost. Each path rank unlocks a set of target ids.
 *
 * @see ConquestManager
 * @see ConquestStandards
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestDoctrine {

    private ConquestDoctrine() {}

    /** A per-banner challenge: complete once the goal count is met, granting xp. */
    public record Challenge(String id, int goal, int xp) {}

    /** Token cost of each doctrine rank (1..3). Rank 0 is free. */
    public static final int[] PATH_COST = {0, 1, 3, 6};

    /** Extra token spend allowed for the boost knob. */
    public static final int MAX_BOOST = 2;

    /** Doctrine paths per banner. */
    public static final int PATHS = 3;

    /**
     * Every shown banner has exactly three challenges, matching the fixed three-step loops in
     * challengeMask and points and the three-slot PARTIAL arrays. Counters are saved by index
     * ("c0".."c2"), so reordering an entry reassigns saved progress.
     */
    private static final Map<ConquestBanner, Challenge[]> CHALLENGES = new HashMap<>();
    // target ids indexed [path][rank 1..3].
    private static final Map<ConquestBanner, int[][][]> TARGETS = new HashMap<>();

    static {
        // Ids are matched by count against the run's banner, so an id shared by several banners,
        // such as slay or tank, is fed by one hook and credited to whichever banner is active.
        CHALLENGES.put(ConquestBanner.CRUSADER, new Challenge[]{
                new Challenge("heal", 400, 150), new Challenge("tank", 3000, 300), new Challenge("slay", 300, 500)});
        CHALLENGES.put(ConquestBanner.WARRIOR, new Challenge[]{
                new Challenge("block", 200, 150), new Challenge("melee", 15000, 300), new Challenge("elites", 50, 500)});
        CHALLENGES.put(ConquestBanner.ARCHER, new Challenge[]{
                new Challenge("hits", 1000, 150), new Challenge("elites_ranged", 30, 300),
                new Challenge("kills_ranged", 300, 500)});
        CHALLENGES.put(ConquestBanner.MAGE, new Challenge[]{
                new Challenge("spell", 15000, 150), new Challenge("slay", 300, 300),
                new Challenge("fortresses", 10, 500)});
        CHALLENGES.put(ConquestBanner.RAIDER, new Challenge[]{
                new Challenge("chests", 100, 150), new Challenge("seals", 2000, 300), new Challenge("axe", 300, 500)});
        CHALLENGES.put(ConquestBanner.ALCHEMIST, new Challenge[]{
                new Challenge("potions", 200, 150), new Challenge("acid", 3000, 300), new Challenge("flasks", 100, 500)});
        CHALLENGES.put(ConquestBanner.VETERAN, new Challenge[]{
                new Challenge("fortresses", 15, 150), new Challenge("tank", 5000, 300), new Challenge("slay", 300, 500)});
        CHALLENGES.put(ConquestBanner.HERALD, new Challenge[]{
                new Challenge("calls", 150, 150), new Challenge("touched", 500, 300), new Challenge("slay", 300, 500)});
    }

    static {
        // Outer index is path 0..2 and inner index is rank 1..3 stored at k-1; an empty inner
        // array means that rank unlocks nothing.
        TARGETS.put(ConquestBanner.CRUSADER, new int[][][]{
                { {0}, {0}, {2} },
                { {8}, {}, {} },
                { {1, 5}, {}, {9} }});
        TARGETS.put(ConquestBanner.WARRIOR, new int[][][]{
                { {}, {2}, {9} },
                { {1}, {}, {4} },
                { {}, {0}, {} }});
        TARGETS.put(ConquestBanner.ARCHER, new int[][][]{
                { {5}, {}, {} },
                { {2}, {0}, {9} },
                { {}, {}, {} }});
        TARGETS.put(ConquestBanner.MAGE, new int[][][]{
                { {0}, {}, {9} },
                { {1}, {4}, {9} },
                { {3}, {5}, {} }});
        TARGETS.put(ConquestBanner.RAIDER, new int[][][]{
                { {5}, {1}, {9} },
                { {2}, {}, {} },
                { {4}, {0}, {} }});
        TARGETS.put(ConquestBanner.ALCHEMIST, new int[][][]{
                { {0}, {0}, {9} },
                { {2}, {8}, {} },
                { {3}, {1}, {} }});
        TARGETS.put(ConquestBanner.VETERAN, new int[][][]{
                { {1}, {8}, {} },
                { {5}, {0}, {9} },
                { {4}, {3}, {} }});
        TARGETS.put(ConquestBanner.HERALD, new int[][][]{
                { {0}, {3}, {9} },
                { {1}, {5}, {} },
                { {2}, {4}, {} }});
    }

    /** Target ids unlocked on a path at a rank (1..3); empty if none/unknown. */
    public static int[] targets(ConquestBanner b, int path, int k) {
        int[][][] t = TARGETS.get(b);
        // Out-of-range input yields an empty array instead of throwing; for example CRUSADER, path
        // 2, k 1 gives {1, 5}, while k 0 or path 3 gives {}.
        return t == null || path < 0 || path >= t.length || k < 1 || k > 3
                ? new int[0] : t[path][k - 1];
    }

    /** Whether this banner has a doctrine flow wired. */
    public static boolean available(ConquestBanner b) {
        // Both tables must hold the banner; set refuses to store anything otherwise.
        return CHALLENGES.containsKey(b) && TARGETS.containsKey(b);
    }

    public static Challenge[] challenges(ConquestBanner b) {
        // Unknown banners get a fresh empty array, so index checks against its length reject every
        // index.
        return CHALLENGES.getOrDefault(b, new Challenge[0]);
    }

    /** Doctrine persists on the permanent profile (PERSISTED copy), per banner. */
    private static CompoundTag root(ServerPlayer p) {
        // Each child compound is fetched and written back under its key, so a newly created empty
        // one stays attached and later writes persist inside "PlayerPersisted".
        CompoundTag data = p.getPersistentData();
        CompoundTag pers = data.m_128469_("PlayerPersisted");
        data.m_128365_("PlayerPersisted", pers);
        CompoundTag d = pers.m_128469_("ws_conquest_doctrine");
        pers.m_128365_("ws_conquest_doctrine", d);
        return d;
    }

    /**
     * Same fetch-and-reattach pattern one level deeper, keyed by the banner id; every getter and
     * setter here goes through it.
     */
    private static CompoundTag of(ServerPlayer p, ConquestBanner b) {
        CompoundTag r = root(p);
        CompoundTag t = r.m_128469_(b.id);
        r.m_128365_(b.id, t);
        return t;
    }

    // --- progress ---------------------------------------------------------------

    public static int progress(ServerPlayer p, ConquestBanner b, int i) {
        // An absent counter reads as 0.
        return of(p, b).m_128451_("c" + i);
    }

    public static boolean done(ServerPlayer p, ConquestBanner b, int i) {
        Challenge[] cs = challenges(b);
        // Indexes past the banner's challenge list count as not done.
        return i < cs.length && progress(p, b, i) >= cs[i].goal();
    }

    /** Completed challenges as a bitmask (1 << index). */
    public static int challengeMask(ServerPlayer p, ConquestBanner b) {
        int m = 0;
        // Bit i is set for each finished challenge, e.g. challenges 0 and 2 done gives 0b101 = 5.
        for (int i = 0; i < 3; i++) if (done(p, b, i)) m |= 1 << i;
        return m;
    }

    /** Total permanent points on this banner: stars + bonus + 1 per
     *  completed challenge. */
    public static int points(ServerPlayer p, ConquestBanner b) {
        // Example: 2 stars from banner XP, bonus 1 and two completed challenges give 5 points;
        // spending is checked against this total rather than deducted from it.
        int n = ConquestProfile.starsFor(ConquestProfile.xp(p, b)) + of(p, b).m_128451_("bonus");
        for (int i = 0; i < 3; i++) if (done(p, b, i)) n++;
        return n;
    }

    // --- allocation -------------------------------------------------------------

    public static int path(ServerPlayer p, ConquestBanner b) {
        CompoundTag t = of(p, b);
        // The key's presence tells "no path" (-1) apart from path 0, since an absent int reads as
        // 0.
        return t.m_128441_("path") ? t.m_128451_("path") : -1;
    }

    public static int pathRank(ServerPlayer p, ConquestBanner b) {
        return of(p, b).m_128451_("rank");
    }

    public static int boost(ServerPlayer p, ConquestBanner b) {
        return of(p, b).m_128451_("boost");
    }

    /** Tokens an allocation consumes: path cost + boost. */
    public static int spent(int rank, int boost) {
        // Costs are cumulative totals, not per-rank increments: rank 2 with boost 1 costs 3 + 1 =
        // 4; rank is clamped, so rank 5 costs 6 plus boost.
        return PATH_COST[Math.max(0, Math.min(3, rank))] + boost;
    }

    /** Set the allocation; rejected mid-run or if it exceeds banked points.
     *  {@code path} -1 clears the path (only the boost stands). */
    public static void set(ServerPlayer p, ConquestBanner b, int path, int rank, int boost) {
        if (!available(b)) return;
        // Resubmitting the current allocation returns silently, before the mid-run lock, so no
        // locked message appears.
        if (path == path(p, b) && rank == pathRank(p, b) && boost == boost(p, b)) return;
        if (ConquestStandards.run(p) != null) {
            // The second argument shows the message on the action bar rather than in chat.
            p.m_5661_(WSLang.c("conquest.doctrine.locked"), true);
            return;
        }
        // Inputs are clamped rather than rejected; path 7 becomes 2, and a path of -1 forces rank
        // 0 so only the boost is paid for.
        path = Math.max(-1, Math.min(PATHS - 1, path));
        rank = path < 0 ? 0 : Math.max(0, Math.min(3, rank));
        boost = Math.max(0, Math.min(MAX_BOOST, boost));
        // Checked after clamping; with 4 points, rank 2 plus boost 2 (cost 5) is refused and
        // nothing is written.
        if (spent(rank, boost) > points(p, b)) {
            p.m_5661_(WSLang.c("conquest.doctrine.no_points"), true);
            return;
        }
        // All three values are written together so a stored allocation never mixes old and new
        // fields.
        CompoundTag t = of(p, b);
        t.m_128405_("path", path);
        t.m_128405_("rank", rank);
        t.m_128405_("boost", boost);
    }

    // --- challenge progress (domain hooks) --------------------------------------

    /** Fractional progress carried between updates, per player. */
    private static final Map<UUID, float[]> PARTIAL = new HashMap<>();

    /** Add progress toward a challenge; grants XP and a message on completion. */
    static void advance(ServerPlayer p, int i, float amount) {
        // Progress is credited to the banner of the active run, not to a banner passed by the
        // caller.
        ConquestStandards.Run r = ConquestStandards.run(p);
        if (r == null || amount <= 0) return;
        ConquestBanner b = r.banner;
        Challenge[] cs = challenges(b);
        // Finished challenges stop accumulating, which also keeps the completion XP from being
        // paid twice.
        if (i >= cs.length || done(p, b, i)) return;
        // One three-slot array per player, shared by whichever banner the run uses; it is kept
        // only in memory.
        float[] acc = PARTIAL.computeIfAbsent(p.m_20148_(), k -> new float[3]);
        acc[i] += amount;
        // Only whole units reach the saved counter; e.g. three heals of 0.4 reach 1.2, store 1 and
        // keep about 0.2 for the next call.
        int whole = (int) acc[i];
        if (whole <= 0) return;
        acc[i] -= whole;
        CompoundTag t = of(p, b);
        // Capped at the goal, so overshooting damage never pushes a counter past it.
        int now = Math.min(cs[i].goal(), t.m_128451_("c" + i) + whole);
        t.m_128405_("c" + i, now);
        // Reaching the goal on this call is the only path to the message, sound and XP below.
        if (now < cs[i].goal()) return;
        String name = WSLang.t("conquest.challenge." + b.id + "." + cs[i].id());
        p.m_213846_(WSLang.c("conquest.challenge.done", name, cs[i].xp()));
        p.m_6330_(SoundEvents.f_12496_, SoundSource.MASTER, 1.0F, 1.0F);
        // XP may raise stars, which feeds back into points and possibly starGained.
        ConquestProfile.addXp(p, b, cs[i].xp());
    }

    /** Bump a named challenge by id (no-op if it isn't this banner's). */
    public static void count(ServerPlayer p, String id, float amount) {
        ConquestStandards.Run r = ConquestStandards.run(p);
        if (r == null) return;
        Challenge[] cs = challenges(r.banner);
        // The first challenge with a matching id wins; unknown ids do nothing.
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].id().equals(id)) {
                advance(p, i, amount);
                return;
            }
        }
    }

    /** A rank-up: celebrate. */
    static void starGained(ServerPlayer p, ConquestBanner b, int star) {
        p.m_213846_(WSLang.c("conquest.renown.star", WSLang.t("conquest.banner." + b.id),
                star, WSLang.t("conquest.renown.reward" + star)));
        p.m_6330_(SoundEvents.f_12496_, SoundSource.MASTER, 1.0F, 1.3F);
        // Only stars 4 and up refresh the shown names; lower stars just get the message and a
        // higher-pitched sound.
        if (star >= 4) refreshName(p);
    }

    // --- challenge feeds --------------------------------------------------------

    /** Heals dealt. */
    static void healed(ServerPlayer crusader, float amount) {
        // Index 0 of the active run's banner, which for CRUSADER is the heal challenge.
        advance(crusader, 0, amount);
    }

    /**
     * Lowest priority so the amount is read after other handlers have changed or cancelled the
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent e) {
        // Only server-side damage inside the conquest dimension counts.
        if (e.isCanceled() || e.getEntity().m_9236_().f_46443_) return;
        if (e.getEntity().m_9236_().m_46472_() != ConquestManager.DIM) return;
        // Capped at remaining health so overkill is not counted; 20 damage on an entity with 6
        // health adds 6.
        float dealt = Math.min(e.getAmount(), e.getEntity().m_21223_());
        // damage taken by a player
        if (e.getEntity() instanceof ServerPlayer p) {
            count(p, "tank", dealt);
            return;
        }
        if (!(e.getSource().m_7639_() instanceof ServerPlayer a)) return;
        // Damage whose type key lives in the irons_spellbooks namespace counts as spell damage,
        // checked before melee.
        Optional<ResourceKey<DamageType>> key = e.getSource().m_269150_().m_203543_();
        if (key.isPresent() && "irons_spellbooks".equals(key.get().m_135782_().m_135827_())) {
            count(a, "spell", dealt);
        } else if (e.getSource().m_7640_() == a) {
            // Only hits dealt directly by the player count as melee, so projectiles or other
            // indirect sources fall through and add nothing.
            count(a, "melee", dealt);
        }
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent e) {
        // Only mobs implementing Enemy, killed by a player in the conquest dimension during an
        // active run, count toward slay.
        if (e.isCanceled() || !(e.getEntity() instanceof Enemy)) return;
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        if (!ConquestManager.inDim(p)) return;
        ConquestStandards.Run r = ConquestStandards.run(p);
        if (r == null) return;
        count(p, "slay", 1);
        // ConquestStandards gets the same kill even when the run's banner has no slay challenge.
        ConquestStandards.onDoctrineKill(p);
    }

    /** Refresh the displayed name and the tab-list name. */
    private static void refreshName(ServerPlayer p) {
        p.refreshDisplayName();
        p.refreshTabListName();
    }

    // --- admin ------------------------------------------------------------------

    /** Force a challenge done (or reset) — debug; XP/popup on completion. */
    public static void forceChallenge(ServerPlayer p, ConquestBanner b, int i, boolean reset) {
        // Unlike advance, this takes an explicit banner, so it works without an active run.
        Challenge[] cs = challenges(b);
        if (i < 0 || i >= cs.length) return;
        // Reset only zeroes the counter; any XP already awarded for it stays.
        if (reset) {
            of(p, b).m_128405_("c" + i, 0);
            return;
        }
        // Already-complete challenges are left alone so forcing twice grants XP only once.
        if (done(p, b, i)) return;
        of(p, b).m_128405_("c" + i, cs[i].goal());
        p.m_213846_(WSLang.c("conquest.challenge.done",
                WSLang.t("conquest.challenge." + b.id + "." + cs[i].id()), cs[i].xp()));
        p.m_6330_(SoundEvents.f_12496_, SoundSource.MASTER, 1.0F, 1.0F);
        ConquestProfile.addXp(p, b, cs[i].xp());
    }

    /** Admin: set the bonus token balance directly (stays on the profile). */
    public static void setBonus(ServerPlayer p, ConquestBanner b, int n) {
        // Negative balances are clamped to 0; lowering the bonus can leave a saved allocation
        // costing more than points now gives, since nothing here rechecks it.
        of(p, b).m_128405_("bonus", Math.max(0, n));
    }

    public static void forget(UUID id) {
        // Drops only the in-memory remainders; saved counters stay on the profile.
        PARTIAL.remove(id);
    }
}

/*
 * Keeps each player's vocation trees in their persistent data, one sub-tag per role holding the
 * cumulative XP, the talent ranks under "t", the chosen ultimate under "ult" and the "paid" flag.
 * Levels and points are never stored. They are recomputed from XP and from the rank sum, using the
 * curves in VocationsConfig. Every purchase, ultimate choice and reset first checks the tree
 * exists, the item is not marked wip and no game is running. The order of those checks decides
 * which Result the caller sees.
 */
package com.torlavel.horde.kingdom.vocation;

import com.torlavel.altar.AltarDefense;
import com.torlavel.horde.kingdom.KingdomManager;
import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.i18n.WSLang;

import java.util.function.ToIntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * État des arbres de métiers, stocké dans le persistent data du joueur sous la
 * clé {@code PlayerPersisted.ws_vocations.{role}} = { xp, t:{talentId→rang}, ult, paid }.
 */
public final class Vocations {
    private Vocations() {}

    public enum Result { OK, UNKNOWN, IN_GAME, NO_POINTS, MAX_RANK, LOCKED, LOCKED_CHAIN, NOT_ENOUGH_PR, ULT_LOCKED, ULT_ALREADY, NOTHING, NOT_READY }

    // ---- persistance ----
    static CompoundTag root(Player p) {
        // Each level is fetched and then written back, so a freshly created empty child stays
        // attached and later writes through the returned tag persist.
        CompoundTag persistentRoot = p.getPersistentData();
        CompoundTag persisted = persistentRoot.m_128469_("PlayerPersisted");
        CompoundTag d = persisted.m_128469_("ws_vocations");
        persisted.m_128365_("ws_vocations", d);
        persistentRoot.m_128365_("PlayerPersisted", persisted);
        return d;
    }

    private static CompoundTag role(Player p, KingdomRoles.Role r) {
        CompoundTag root = root(p);
        // Same get-then-put pattern, so callers may mutate the returned role tag directly.
        CompoundTag t = root.m_128469_(r.id);
        root.m_128365_(r.id, t);
        return t;
    }

    /** Nom localisé du rôle (préfixe non alphabétique retiré). */
    public static String roleName(KingdomRoles.Role r) {
        // Strips any leading run of non-letter characters from the translated name.
        return WSLang.t("kingdom.role." + r.id).replaceFirst("^[^\\p{L}]+", "");
    }

    // ---- XP & niveaux ----
    public static long xp(Player p, KingdomRoles.Role r) { return role(p, r).m_128454_("xp"); }
    public static int level(Player p, KingdomRoles.Role r) { return VocationsConfig.levelForXp(xp(p, r)); }

    /** XP cumulée dans le niveau courant. */
    public static long xpIntoLevel(Player p, KingdomRoles.Role r) {
        // Subtracts the cumulative cost of the current level from total XP. For example, 260 XP at
        // level 2 with the default curve (cumulative 250) gives 10.
        return xp(p, r) - VocationsConfig.xpToReach(level(p, r));
    }

    /** XP nécessaire pour le prochain niveau (0 si déjà au max). */
    public static int xpForNext(Player p, KingdomRoles.Role r) {
        int l = level(p, r);
        // Returns the cost of the single next level, not the remaining amount; compare with
        // xpIntoLevel for progress.
        return l >= VocationsConfig.maxLevel() ? 0 : VocationsConfig.xpForLevel(l + 1);
    }

    /** Ajoute de l'XP (plafonnée au max) ; renvoie le nombre de niveaux gagnés. */
    public static int addXp(Player p, KingdomRoles.Role r, long amount) {
        // Roles without a configured tree never accumulate XP, so their level stays 0.
        if (amount <= 0 || VocationsConfig.tree(r.id) == null) return 0;
        int before = level(p, r);
        CompoundTag t = role(p, r);
        // Caps stored XP at the cumulative cost of the max level, so surplus XP is discarded and
        // never banked toward a later raise of maxLevel.
        long cap = VocationsConfig.xpToReach(VocationsConfig.maxLevel());
        t.m_128356_("xp", Math.min(cap, t.m_128454_("xp") + amount));
        return level(p, r) - before;
    }

    // ---- points & rangs ----
    public static int pointsTotal(Player p, KingdomRoles.Role r) {
        // Points come only from level, so lowering pointsPerLevel in config can leave pointsSpent
        // above this total.
        return level(p, r) * VocationsConfig.pointsPerLevel();
    }

    public static int pointsSpent(Player p, KingdomRoles.Role r) {
        int n = 0;
        CompoundTag t = role(p, r).m_128469_("t");
        for (String k : t.m_128431_()) n += t.m_128451_(k);
        return n;
    }

    public static int pointsFree(Player p, KingdomRoles.Role r) {
        // Clamped so a config change that shrinks the total reports 0 free rather than a negative
        // count.
        return Math.max(0, pointsTotal(p, r) - pointsSpent(p, r));
    }

    public static int rank(Player p, KingdomRoles.Role r, String talentId) {
        return role(p, r).m_128469_("t").m_128451_(talentId);
    }

    /** Points investis dans une branche. */
    public static int branchPoints(Player p, KingdomRoles.Role r, String branchId) {
        // Sums ranks only over the branch whose id matches, and returns 0 when the role has no
        // tree.
        VocationsConfig.RoleTree tree = VocationsConfig.tree(r.id);
        if (tree == null) return 0;
        int n = 0;
        for (VocationsConfig.Branch b : tree.branches()) {
            if (!b.id().equals(branchId)) continue;
            for (VocationsConfig.Talent t : b.talents()) n += rank(p, r, t.id());
        }
        return n;
    }

    public static int requiredBranchPoints(VocationsConfig.RoleTree tree, String talentId) {
        // The tier depends on the talent's position inside its branch, and an unknown id needs 0
        // points.
        for (VocationsConfig.Branch b : tree.branches()) {
            for (int i = 0; i < b.talents().size(); i++) {
                if (b.talents().get(i).id().equals(talentId)) {
                    return VocationsConfig.branchTier(i);
                }
            }
        }
        return 0;
    }

    /**
     * 0 si achetable, 1 si le palier de points investis n'est pas atteint, 2 si un
     * talent parent n'est pas encore pris. La chaîne est prioritaire.
     */
    public static int lockReason(VocationsConfig.RoleTree tree, String talentId,
                                 ToIntFunction<String> rank) {
        // An id found in no branch falls through to 0, so it is treated as purchasable here;
        // buyTalent rejects unknown ids before this point.
        for (VocationsConfig.Branch b : tree.branches()) {
            for (int i = 0; i < b.talents().size(); i++) {
                if (!b.talents().get(i).id().equals(talentId)) continue;
                // Every earlier talent in the same branch needs at least one rank, and this chain
                // rule is checked before the tier.
                for (int j = 0; j < i; j++) {
                    if (rank.applyAsInt(b.talents().get(j).id()) <= 0) return 2;
                }
                int total = 0;
                // The tier threshold is compared against ranks summed across every branch of the
                // tree. With default tiers, the third talent (index 2) unlocks once 5 points are
                // spent anywhere.
                for (VocationsConfig.Branch o : tree.branches()) {
                    for (VocationsConfig.Talent t : o.talents()) total += rank.applyAsInt(t.id());
                }
                return total >= VocationsConfig.branchTier(i) ? 0 : 1;
            }
        }
        return 0;
    }

    // ---- ultime ----
    public static String ultimate(Player p, KingdomRoles.Role r) {
        return role(p, r).m_128461_("ult");
    }

    public static boolean ultimatePaid(Player p, KingdomRoles.Role r) {
        return role(p, r).m_128471_("paid");
    }

    // ---- contraintes ----
    /** Vrai pendant une partie (autel ou royaume) : les arbres sont alors verrouillés. */
    public static boolean inGame() {
        // While this is true, buyTalent, chooseUltimate and reset all refuse with IN_GAME.
        return AltarDefense.isActive() || KingdomManager.isActive();
    }

    // ---- actions ----
    /** Investit un point dans un talent. */
    public static Result buyTalent(ServerPlayer p, KingdomRoles.Role r, String talentId) {
        VocationsConfig.RoleTree tree = VocationsConfig.tree(r.id);
        if (tree == null) return Result.UNKNOWN;
        VocationsConfig.Branch branch = tree.branchOf(talentId);
        VocationsConfig.Talent talent = tree.talent(talentId);
        // tree.talent also matches on effect key, but branchOf matches only on id, so an effect
        // key alone is rejected here.
        if (branch == null || talent == null) return Result.UNKNOWN;
        if (talent.wip()) return Result.NOT_READY;
        if (inGame()) return Result.IN_GAME;
        int rank = rank(p, r, talent.id());
        if (rank >= talent.ranks()) return Result.MAX_RANK;
        // MAX_RANK is reported before NO_POINTS, so a maxed talent says so even with no points
        // left.
        if (pointsFree(p, r) <= 0) return Result.NO_POINTS;
        int lock = lockReason(tree, talent.id(), id -> rank(p, r, id));
        if (lock == 2) return Result.LOCKED_CHAIN;
        if (lock != 0) return Result.LOCKED;
        CompoundTag t = role(p, r).m_128469_("t");
        // Writes rank+1 under the canonical talent id and re-puts "t", so the first rank creates
        // the sub-tag.
        t.m_128405_(talent.id(), rank + 1);
        role(p, r).m_128365_("t", t);
        return Result.OK;
    }

    /** Choisit l'ultime : payé une seule fois en Renaissance Points. */
    public static Result chooseUltimate(ServerPlayer p, KingdomRoles.Role r, String ultimateId) {
        VocationsConfig.RoleTree tree = VocationsConfig.tree(r.id);
        VocationsConfig.Ultimate u = tree == null ? null : tree.ultimate(ultimateId);
        if (u == null) return Result.UNKNOWN;
        if (u.wip()) return Result.NOT_READY;
        if (inGame()) return Result.IN_GAME;
        // Only one ultimate per role; the player must reset before choosing another.
        if (!ultimate(p, r).isEmpty()) return Result.ULT_ALREADY;
        // The gate uses points actually spent in talents, not points earned, so unspent points do
        // not count.
        if (pointsSpent(p, r) < VocationsConfig.ultimatePoints()) return Result.ULT_LOCKED;
        CompoundTag t = role(p, r);
        // The "paid" flag is never removed by reset, so after one payment later choices for this
        // role cost no Renaissance Points.
        if (!t.m_128471_("paid")) {
            int cost = VocationsConfig.ultimateCostPR();
            if (RenaissanceStore.getPoints(p) < cost) return Result.NOT_ENOUGH_PR;
            RenaissanceStore.addPoints(p, -cost);
            Heritage.addInvested(p, cost);
            t.m_128379_("paid", true);
        }
        t.m_128359_("ult", u.id());
        return Result.OK;
    }

    /** Réinitialise l'arbre : rend les points et retire l'ultime (pas l'XP), payant. */
    public static Result reset(ServerPlayer p, KingdomRoles.Role r) {
        if (VocationsConfig.tree(r.id) == null) return Result.UNKNOWN;
        if (inGame()) return Result.IN_GAME;
        CompoundTag t = role(p, r);
        // With nothing spent and no ultimate there is nothing to refund, so no cost is charged.
        if (pointsSpent(p, r) == 0 && t.m_128461_("ult").isEmpty()) return Result.NOTHING;
        int cost = VocationsConfig.resetCostPR();
        if (RenaissanceStore.getPoints(p) < cost) return Result.NOT_ENOUGH_PR;
        RenaissanceStore.addPoints(p, -cost);
        Heritage.addInvested(p, cost);
        // Only "t" and "ult" are removed; "xp" and "paid" survive, which keeps the level and
        // exempts the next ultimate choice from payment.
        t.m_128473_("t");
        t.m_128473_("ult");
        return Result.OK;
    }

    // ---- effets ----
    /** Rang × valeur du premier talent portant l'effet, sinon valeur de l'ultime choisie. */
    public static double total(Player p, KingdomRoles.Role r, String effect) {
        VocationsConfig.RoleTree tree = VocationsConfig.tree(r.id);
        if (tree == null) return 0;
        for (VocationsConfig.Branch b : tree.branches()) {
            for (VocationsConfig.Talent t : b.talents()) {
                // The first talent carrying the effect decides, even at rank 0, and the ultimate
                // is then not consulted. For example, rank 3 × value 0.05 gives 0.15.
                if (t.effect().equals(effect)) return rank(p, r, t.id()) * t.value();
            }
        }
        String ult = ultimate(p, r);
        if (!ult.isEmpty()) {
            VocationsConfig.Ultimate u = tree.ultimate(ult);
            // The ultimate contributes its flat value, without any rank scaling.
            if (u != null && u.effect().equals(effect)) return u.value();
        }
        return 0;
    }

    /** Vrai si l'effet a une valeur positive. */
    public static boolean has(Player p, KingdomRoles.Role r, String effect) {
        // A negative configured value also yields false here.
        return total(p, r, effect) > 0;
    }
}

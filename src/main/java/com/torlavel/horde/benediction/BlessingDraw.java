package com.torlavel.horde.benediction;

import com.google.gson.JsonObject;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.conquest.ConquestManager;
import com.torlavel.horde.conquest.ConquestRules;
import com.torlavel.horde.editor.HordeJson;
import com.torlavel.horde.renaissance.Heritage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Tirage des bénédictions. Chaque catégorie a plusieurs paliers ; la vague et la
 * chance du joueur pondèrent les paliers. Pool = catégories encore grimpables, non
 * exclues, non bannies et hors malédictions.
 */
public final class BlessingDraw {
    private static final Random RNG = new Random();

    private BlessingDraw() {}

    /**
     * Tire jusqu'à {@code count} bénédictions, chacune sur une catégorie DISTINCTE et
     * non bannie, en pondérant les paliers de la catégorie.
     *
     * <p>Sur un {@code family} réclamé, si cette famille n'offre plus rien à ce joueur
     * (tout au niveau maximal, banni ou déjà présent), on retombe sur un tirage libre
     * et la cause est loguée. Si le pool reste vide à cause des bans, les bans sont
     * ignorés.
     */
    public static List<String> draw(ServerPlayer p, int count, int wave, Collection<String> exclude, String family) {
        return draw(p, count, wave, exclude, family, true);
    }

    private static List<String> draw(ServerPlayer p, int count, int wave, Collection<String> exclude,
                                     String family, boolean useBans) {
        // Paliers encore grimpables, groupés par catégorie
        Map<String, List<RogueUpgrade>> byCat = new LinkedHashMap<>();
        for (RogueUpgrade u : RogueUpgradeRegistry.all()) {
            // A tier is dropped once the player's level reaches its maxLevel, and maxLevel 0 means
            // no cap. A category stays in play while any one of its tiers can still be climbed.
            if (u.maxLevel() > 0 && RogueUpgradeManager.getLevel(p, u.id()) >= u.maxLevel()) continue;
            byCat.computeIfAbsent(u.category(), k -> new ArrayList<>()).add(u);
        }
        Set<String> banned = useBans ? RogueUpgradeManager.banned(p) : Set.of();
        boolean wantFamily = family != null && !family.isEmpty();
        List<String> pool = new ArrayList<>();
        // Every tier of a category carries the category's family, so the first tier stands for all
        // of them. Bans, exclusions and conquest bans work on category ids, not upgrade ids.
        for (var e : byCat.entrySet()) {
            // Famille demandée : seules ses catégories entrent dans le pool.
            if (!banned.contains(e.getKey()) && !exclude.contains(e.getKey())
                    && !conquestBan(p, e.getKey())
                    && !CURSE.equals(e.getValue().get(0).family())
                    && (!wantFamily || family.equals(e.getValue().get(0).family()))) pool.add(e.getKey());
        }
        // Only a requested family gets this diagnostic and fallback. An empty free pool goes on to
        // the ban check below.
        if (pool.isEmpty() && wantFamily) {
            // Diagnostic : pourquoi cette famille ne livre rien ?
            int inFam = 0, famBanned = 0, famExcluded = 0;
            for (var e : byCat.entrySet()) {
                if (!family.equals(e.getValue().get(0).family())) continue;
                inFam++;
                if (banned.contains(e.getKey())) famBanned++;
                if (exclude.contains(e.getKey())) famExcluded++;
            }
            TorlaVelMod.LOGGER.info("[Benediction] Famille '{}' vide pour {} : {} catégorie(s) encore possibles, dont {} bannie(s) et {} déjà présente(s) ; les autres sont au niveau maximal.",
                    family, p.m_36316_().getName(), inFam, famBanned, famExcluded);
            // Passing "" clears wantFamily, so this call can never come back to this branch. It
            // keeps useBans.
            return draw(p, count, wave, exclude, "", useBans); // repli sur un tirage libre
        }
        if (pool.isEmpty() && useBans && !banned.isEmpty()) {
            // With useBans false the ban set is empty, so this branch is taken at most once.
            return draw(p, count, wave, exclude, family, false); // tout est banni : on ignore les bans
        }
        // Shuffling and then taking categories in order gives distinct categories in random order.
        // The result can be shorter than count when the pool is small, and is empty when count ≤
        // 0.
        Collections.shuffle(pool, RNG);

        double[] w = weights(p, wave); // chance du joueur + croissance de vague
        List<String> out = new ArrayList<>();
        for (String cat : pool) {
            if (out.size() >= count) break;
            String id = pickTier(byCat.get(cat), w);
            if (id != null) out.add(id);
        }
        // Tirage imposé mais sous-fourni : la famille n'a pas assez de cartes grimpables,
        // on complète librement.
        if (wantFamily && out.size() < count) {
            // Categories already drawn are added to the exclusions so the free top-up cannot
            // repeat one.
            List<String> ex = new ArrayList<>(exclude);
            for (String id : out) {
                RogueUpgrade u = RogueUpgradeRegistry.get(id);
                if (u != null) ex.add(u.category());
            }
            out.addAll(draw(p, count - out.size(), wave, ex, "", useBans));
        }
        return out;
    }

    // ─── Malédictions ───────────
    public static final String CURSE = "curse";

    private static JsonObject cursesCfg() {
        JsonObject s = com.torlavel.horde.benediction.BlessingCatalog.settings();
        return s.has("curses") && s.get("curses").isJsonObject() ? s.getAsJsonObject("curses") : new JsonObject();
    }

    /**
     * AU PLUS une malédiction mêlée au tirage : remplace une des cartes substituables,
     * selon la chance configurée (ou celle des règles de conquête dans sa dimension).
     */
    public static void maybeCurse(ServerPlayer p, List<String> ids, List<Integer> replaceable, int wave) {
        JsonObject c = cursesCfg();
        // At least two cards are needed, so a curse never becomes the whole offer. Curses stay
        // enabled unless the settings turn them off.
        if (!HordeJson.bool(c, "enabled", true) || ids.size() < 2 || replaceable.isEmpty()) return;
        double chance = HordeJson.dbl(c, "chance", 0.1);
        if (ConquestManager.inDim(p)) {
            // The conquest rule is a percentage, e.g. 25 becomes 0.25. A negative value, including
            // the default -1, keeps the configured chance.
            int cc = ConquestRules.blessInt("curseChance", -1);
            if (cc >= 0) chance = cc / 100.0;
        }
        // A chance of 0 never curses, and a chance of 1 or more always does.
        if (RNG.nextDouble() >= chance) return;
        // Évite de doubler une malédiction déjà offerte par le pool.
        for (String id : ids) {
            RogueUpgrade u = RogueUpgradeRegistry.get(id);
            if (u != null && CURSE.equals(u.family())) return;
        }
        Set<String> banned = RogueUpgradeManager.banned(p);
        Map<String, List<RogueUpgrade>> byCat = new LinkedHashMap<>();
        for (RogueUpgrade u : RogueUpgradeRegistry.all()) {
            if (CURSE.equals(u.family()) && !banned.contains(u.category()) && !conquestBan(p, u.category())
                    && (u.maxLevel() <= 0 || RogueUpgradeManager.getLevel(p, u.id()) < u.maxLevel()))
                byCat.computeIfAbsent(u.category(), k -> new ArrayList<>()).add(u);
        }
        if (byCat.isEmpty()) return;
        List<String> cats = new ArrayList<>(byCat.keySet());
        // The curse category is picked uniformly, and its tier is then picked with the same rarity
        // weights as normal cards. replaceable holds indices into ids.
        String id = pickTier(byCat.get(cats.get(RNG.nextInt(cats.size()))), weights(p, wave));
        if (id != null) ids.set(replaceable.get(RNG.nextInt(replaceable.size())), id);
    }

    /**
     * Porte chaque carte sous la rareté demandée (ou maudite) vers un palier de cette
     * rareté, VARIÉ sur les catégories (anti-doublon intra-tirage).
     */
    public static void forceRarity(ServerPlayer p, List<String> ids, int rarity) {
        // Only tiers of exactly this rarity are candidates, not higher ones. If there are none,
        // ids is left unchanged.
        Set<String> banned = RogueUpgradeManager.banned(p);
        Map<String, List<RogueUpgrade>> byCat = new LinkedHashMap<>();
        for (RogueUpgrade u : RogueUpgradeRegistry.all()) {
            if (u.rarity() == rarity && !CURSE.equals(u.family()) && !banned.contains(u.category()) && !conquestBan(p, u.category())
                    && (u.maxLevel() <= 0 || RogueUpgradeManager.getLevel(p, u.id()) < u.maxLevel()))
                byCat.computeIfAbsent(u.category(), k -> new ArrayList<>()).add(u);
        }
        if (byCat.isEmpty()) return;
        Set<String> used = new HashSet<>();
        for (int i = 0; i < ids.size(); i++) {
            RogueUpgrade u = RogueUpgradeRegistry.get(ids.get(i));
            // Cards at or above the rarity that are not curses are kept and reserve their
            // category. Curses and unknown ids are always replaced.
            if (u != null && u.rarity() >= rarity && !CURSE.equals(u.family())) { used.add(u.category()); continue; }
            // palier choisi uniformément ; même catégorie si dispo,
            // sinon une catégorie pas encore utilisée
            List<RogueUpgrade> same = u == null ? null : byCat.get(u.category());
            if (same != null && !used.contains(u.category())) {
                ids.set(i, same.get(RNG.nextInt(same.size())).id()); used.add(u.category());
            } else {
                List<String> cats = new ArrayList<>(byCat.keySet()); cats.removeAll(used);
                // When every category is already used, repeats are allowed so the card still gets
                // replaced.
                if (cats.isEmpty()) cats = new ArrayList<>(byCat.keySet());
                String c = cats.get(RNG.nextInt(cats.size()));
                List<RogueUpgrade> l = byCat.get(c);
                ids.set(i, l.get(RNG.nextInt(l.size())).id()); used.add(c);
            }
        }
    }

    /**
     * Garantit au moins une carte ≥ {@code rarity} (hors malédictions) dans le tirage.
     * Renvoie vrai si une carte a été échangée.
     */
    public static boolean guarantee(ServerPlayer p, List<String> ids, int rarity, int wave) {
        // Returns false without changes when the list is empty, when it already has a qualifying
        // card, or when no eligible tier of exactly this rarity exists.
        if (ids.isEmpty()) return false;
        for (String id : ids) {
            RogueUpgrade u = RogueUpgradeRegistry.get(id);
            if (u != null && u.rarity() >= rarity && !CURSE.equals(u.family())) return false;
        }
        Set<String> banned = RogueUpgradeManager.banned(p);
        Map<String, List<RogueUpgrade>> byCat = new LinkedHashMap<>();
        for (RogueUpgrade u : RogueUpgradeRegistry.all()) {
            if (u.rarity() == rarity && !CURSE.equals(u.family()) && !banned.contains(u.category()) && !conquestBan(p, u.category())
                    && (u.maxLevel() <= 0 || RogueUpgradeManager.getLevel(p, u.id()) < u.maxLevel()))
                byCat.computeIfAbsent(u.category(), k -> new ArrayList<>()).add(u);
        }
        if (byCat.isEmpty()) return false;

        // Ordre mélangé, malédictions en tête : la première carte dont la catégorie a un
        // palier de cette rareté est remplacée par ce palier.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) order.add(i);
        Collections.shuffle(order, RNG);
        // List.sort is stable, so curses move to the front while both groups keep their shuffled
        // order. A curse is therefore swapped first.
        order.sort((a, b) -> Boolean.compare(!isCurse(ids.get(a)), !isCurse(ids.get(b))));
        for (int i : order) {
            RogueUpgrade u = RogueUpgradeRegistry.get(ids.get(i));
            if (u == null || !byCat.containsKey(u.category())) continue;
            List<RogueUpgrade> c = byCat.get(u.category());
            ids.set(i, c.get(RNG.nextInt(c.size())).id()); return true;
        }
        // Aucune catégorie représentée n'a ce palier : on place une catégorie encore
        // absente sur le premier emplacement de l'ordre.
        Set<String> present = new HashSet<>();
        for (String id : ids) { RogueUpgrade u = RogueUpgradeRegistry.get(id); if (u != null) present.add(u.category()); }
        List<String> cats = new ArrayList<>(); for (String c : byCat.keySet()) if (!present.contains(c)) cats.add(c);
        if (cats.isEmpty()) return false; // toutes les catégories possibles sont déjà présentes
        List<RogueUpgrade> c = byCat.get(cats.get(RNG.nextInt(cats.size())));
        // order.get(0) is a curse whenever the offer holds one. The chosen category is absent from
        // the offer, so no duplicate is created.
        ids.set(order.get(0), c.get(RNG.nextInt(c.size())).id()); return true;
    }

    private static boolean isCurse(String id) {
        RogueUpgrade u = RogueUpgradeRegistry.get(id);
        return u != null && CURSE.equals(u.family());
    }

    /** Tire un palier selon les poids de rareté (restreints aux paliers réels de la catégorie). */
    private static String pickTier(List<RogueUpgrade> tiers, double[] w) {
        double total = 0;
        for (RogueUpgrade u : tiers) total += w[clamp(u.rarity())];
        // If the total weight is zero, because all of the category's tiers sit on zero-weight
        // rarities, the pick falls back to uniform. An empty list gives null.
        if (total <= 0) return tiers.isEmpty() ? null : tiers.get(RNG.nextInt(tiers.size())).id();
        // Weights are limited to the category's own tiers. With only RARE and LEGENDARY at wave 1,
        // the weights are 28 and 2, so RARE comes out 28 times in 30.
        double r = RNG.nextDouble() * total, cum = 0;
        for (RogueUpgrade u : tiers) {
            cum += w[clamp(u.rarity())];
            if (r <= cum) return u.id();
        }
        // Reached only when rounding leaves r above the final running sum.
        return tiers.get(tiers.size() - 1).id();
    }

    /**
     * A rarity outside 0 to 3 uses the nearest end of the weight array.
     */
    private static int clamp(int i) { return Math.max(0, Math.min(3, i)); }

    /**
     * Poids COMMUN/RARE/ÉPIQUE/LÉGENDAIRE pour CE joueur à CETTE vague : base (à la
     * vague 1) × croissance par vague × biais chance. Les réglages fournissent ces
     * valeurs, avec les défauts ci-dessous.
     */
    public static double[] weights(ServerPlayer p, int wave) {
        JsonObject s = com.torlavel.horde.benediction.BlessingCatalog.settings();
        JsonObject base = child(s, "weights"), growth = child(s, "waveGrowth");
        JsonObject luck = child(s, "luck"), shift = child(luck, "shift");
        // With the defaults and no luck bonus, wave 11 gives 60×0.8=48, 28×1.1=30.8, 10×1.4=14 and
        // 2×1.6=3.2.
        double[] def = {60, 28, 10, 2};
        double[] defGrowth = {-0.02, 0.01, 0.04, 0.06};
        double[] defShift = {-0.4, 0.15, 0.5, 1.0};
        // When BlessingLuck.on("draw") is false, the bonus is 0 and every luck factor is 1.
        double bonus = BlessingLuck.on("draw")
                ? luckBonus(p, HordeJson.dbl(luck, "scale", 12), HordeJson.dbl(luck, "maxBonus", 1.0)) : 0;
        double[] w = new double[4];
        for (int i = 0; i < 4; i++) {
            String k = BlessingCatalog.RARITIES[i];
            double v = HordeJson.dbl(base, k, def[i]);
            // vague 1 → ×1 ; les hauts paliers montent ensuite
            v *= Math.max(0.1, 1 + HordeJson.dbl(growth, k, defGrowth[i]) * Math.max(0, wave - 1));
            // biais chance : plus de chance → glisse vers les paliers élevés
            v *= Math.max(0.05, 1 + bonus * HordeJson.dbl(shift, k, defShift[i]));
            // Héritage Survivant 9 : paliers RARE et au-dessus +10 %
            if (i >= 1 && Heritage.has(p, Heritage.Branch.SURVIVOR, 9)) v *= 1.10;
            // Floors apply at each step. The wave factor stops at 0.1, which COMMON reaches at
            // wave 46 with the default -0.02. The luck factor stops at 0.05, and the weight never
            // goes negative.
            w[i] = Math.max(0, v);
        }
        return w;
    }

    private static JsonObject child(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    /** Biais chance ∈ [0, maxBonus] : sature doucement vers maxBonus. */
    public static double luckBonus(ServerPlayer p, double scale, double maxBonus) {
        if (p == null) return 0;
        // A negative attribute value is read as 0, and a scale below 0.1 is raised to 0.1. With
        // value and scale both 12, the bonus is 1 − e^−1 ≈ 0.63. COMMON then gets ×(1 − 0.4×0.63)
        // ≈ 0.75 and LEGENDARY gets ×1.63.
        double luck = Math.max(0, p.m_21133_(Attributes.f_22286_));
        return Math.min(maxBonus, 1.0 - Math.exp(-luck / Math.max(0.1, scale)));
    }

    /** Catégorie interdite par les règles de conquête, le joueur étant dans sa dimension. */
    private static boolean conquestBan(ServerPlayer p, String category) {
        return com.torlavel.horde.conquest.ConquestManager.inDim(p)
                && com.torlavel.horde.conquest.ConquestRules.blessingBanned(category);
    }

}

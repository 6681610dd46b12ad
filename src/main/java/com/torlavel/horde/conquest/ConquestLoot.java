/*
 * Fills fortress containers with loot and prices the loot a player carries for the conquest mode.
 * The loot tables come either from the "loot" object of the conquest config or from
 * conquest_loot.json. load() parses them into the shared static fields tiers, tierFrom and values,
 * which tier, fill, roll, gear, gearOf and value then read; each of these calls load() first.
 * barrel is private and only runs from fill, after fill's own load(). Prison chests use separate
 * tables from the config's "barrels" object, falling back to BARREL_FOOD, and chest chances and
 * barrel percentages fall back to built-in defaults key by key. At exit, carried gathers the
 * player's stacks, value prices each stack, and payout turns the total into points.
 */
package com.torlavel.horde.conquest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.kingdom.KingdomAlchemy;
import com.torlavel.horde.loot.LootItems;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.LegendaryRelicItem;
import com.torlavel.item.RelicEquip;
import com.torlavel.item.RelicItem;
import com.torlavel.item.RelicSets;
import com.torlavel.item.RiftRelics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * <b>Butin de la forteresse</b>, data-driven : {@code config/torlavel/conquest_loot.json} (ou la table
 * {@code loot} du config de conquête). Des <b>paliers</b> (par numéro de forteresse) contiennent des <b>tables</b>
 * pondérées ({@code item, min, max, weight, value, enchant}). <b>Tirage</b> = table du palier courant (le dernier
 * {@code from ≤ n}). <b>Paiement</b> = valeur du butin porté × {@code lootPrRatio} × bonus (+ fixe) × pourcentage.
 */
public final class ConquestLoot {

    private ConquestLoot() {}

    /** Type de coffre : nombre de tirages et chances du forfait ponctuel. */
    public enum Chest { NORMAL, SECRET, BONUS, GUARDIAN, PRISONER, BARREL }

    /**
     * One weighted row of a loot tier. weight is the relative draw chance, min..max is the stack
     * size, value is the points per item used for payment, and enchant is the level passed to
     * EnchantmentHelper, where 0 means no enchanting. When a JSON field is missing, parse uses 1
     * for min, max and weight and 0 for value and enchant.
     */
    private record Entry(String item, int min, int max, int weight, double value, int enchant) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Parsed tiers in table order, parallel to tierFrom by index. The field is null until the
     * first load().
     */
    private static List<List<Entry>> tiers;     // paliers, dans l'ordre de la table
    /**
     * tierFrom[i] is the first fortress number served by tiers.get(i). Both arrays are always
     * replaced together by parse.
     */
    private static int[] tierFrom;              // seuil from de chaque palier
    /**
     * Keys are item ids with any {...} NBT part stripped. Each value is the points per single item
     * before the ratio is applied.
     */
    private static Map<String, Double> values;  // valeur PR par id d'item de base
    /**
     * Wall-clock time in ms of the last file read attempt. It drives the 10 second reload window
     * in load() and is set even when the read fails.
     */
    private static long loadedAt = -1;

    private static Path file() {
        // The file lives under the Forge config directory; load() writes it from defaults() when
        // it does not exist.
        return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("conquest_loot.json");
    }

    /** Index du palier pour la forteresse n (le dernier from ≤ n ; par défaut le palier 1er). */
    public static int tier(int n) {
        load();
        int t = 0;
        // There is no early break, so the last index with n >= from wins. With the default
        // thresholds 1, 4, 9, 16, fortress 12 gives index 2, and fortress 0 matches nothing and
        // stays at index 0. An unsorted list is resolved by position in the list, not by threshold
        // size.
        for (int i = 0; i < tierFrom.length; i++) if (n >= tierFrom[i]) t = i;
        // The returned index is 0-based, unlike the 1-based from thresholds, and is bounded by the
        // size of the parsed tier list.
        return Math.min(t, tiers.size() - 1);
    }

    /** Vide puis remplit un coffre : tirages selon le type et le palier + forfait ponctuel (chances du config). */
    public static void fill(Container c, int n, Chest kind, Random rng) {
        // Loading here also guarantees that tiers is populated before barrel reads it directly.
        load();
        c.m_6211_();
        int t = tier(n);
        // Barrels return early into barrel(), with their own tables, so none of the roll counts or
        // one-off extras below apply to them.
        if (kind == Chest.BARREL) {
            barrel(c, t, rng);
            return;
        }
        // The draw count grows with the tier. At t=2, a NORMAL chest draws 4 or 5 times, SECRET 6,
        // BONUS 5 and GUARDIAN 8; PRISONER always draws once.
        int rolls = switch (kind) {
            case NORMAL -> 3 + t / 2 + rng.nextInt(2);
            case SECRET -> 5 + t / 2;
            case BONUS -> 4 + t / 2;
            case GUARDIAN -> 6 + t;
            case PRISONER, BARREL -> 1;
        };
        // Les coffres autres que NORMAL tirent dans le palier au-dessus.
        int tt = kind == Chest.NORMAL ? t : Math.min(tiers.size() - 1, t + 1);
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < rolls; i++) {
            // Each draw is independent. A draw that yields an empty stack (a table whose weights
            // are all zero, or an id that does not resolve) is dropped instead of taking a slot.
            ItemStack st = roll(tt, rng);
            if (!st.m_41619_()) out.add(st);
        }
        // Forfait ponctuel (chances lues du config, par type de coffre).
        String camp = rng.nextBoolean() ? "grace" : "taint";
        // Each chance is a percent compared with nextInt(100): a value of 0 or less never fires
        // and 100 or more always fires. PRISONER gets 0 from chance(), so it never receives any
        // extra.
        if (rng.nextInt(100) < chance(kind, "reliquary"))
            out.add(stack("torlavel:reliquaire_scelle", 1));
        // The shard count runs from 1 to shardsMax inclusive; shardsMax 3 gives 1 + nextInt(3),
        // that is 1..3. A shardsMax of 0 or less still yields exactly one shard.
        if (rng.nextInt(100) < chance(kind, "shards"))
            out.add(stack("torlavel:" + camp + "_shard", 1 + rng.nextInt(Math.max(1, chance(kind, "shardsMax")))));
        if (rng.nextInt(100) < chance(kind, "fragment"))
            out.add(stack("torlavel:" + camp + "_fragment", 1));
        if (rng.nextInt(100) < chance(kind, "heart"))
            out.add(stack("torlavel:" + camp + "_heart", 1));
        if (rng.nextInt(100) < chance(kind, "ankh"))
            out.add(stack("torlavel:conquest_ankh", 1));
        if (rng.nextInt(100) < chance(kind, "vial"))
            out.add(stack("torlavel:conquest_vial", 1));
        // Versage dans des slots distincts.
        int size = c.m_6643_();
        // Shuffled slot indices put each stack in its own random slot. If out holds more stacks
        // than the container has slots, the trailing ones are left out, and these are the one-off
        // extras, since they were appended last.
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < size; i++) slots.add(i);
        Collections.shuffle(slots, rng);
        for (int i = 0; i < out.size() && i < size; i++) c.m_6836_(slots.get(i), out.get(i));
        c.m_6596_();
    }

    // ===== Encre =====

    /** Grades d'encre d'Iron's Spells, du commun au légendaire. */
    public static final String[] INKS = {
        "irons_spellbooks:common_ink", "irons_spellbooks:uncommon_ink", "irons_spellbooks:rare_ink",
        "irons_spellbooks:epic_ink", "irons_spellbooks:legendary_ink",
    };

    /** Sentinelle d'une table de coffre Prison : remplacée par {@link #inkFor}. */
    public static final String INK_BY_TIER = "torlavel:ink_by_tier";

    /** Probabilités (%) des grades INKS[0..4] par palier (commun..légendaire). */
    public static final int[][] INK_ODDS = {
        { 65, 25,  8,  2,  0 }, // palier 0 : commun 65% / peu 25% / rare 8% / épique 2%
        { 50, 27, 15,  6,  2 }, // palier 1
        { 35, 30, 20, 11,  4 }, // palier 2
        { 20, 28, 28, 16,  8 }, // palier 3+
    };

    /** Encre au hasard, grade tiré dans {@link #INK_ODDS} du palier. Retombe sur la poche d'encre si le mod manque. */
    public static ItemStack inkFor(int t, Random rng, int n) {
        // The tier is clamped to 0..3, so higher tiers reuse the last odds row and negative tiers
        // use the first.
        int[] odds = INK_ODDS[Math.max(0, Math.min(t, INK_ODDS.length - 1))];
        int r = rng.nextInt(100);
        int k = 0;
        // The roll is subtracted cumulatively through the row. At t=1 with r=80: 80−50=30,
        // 30−27=3, 3−15<0, which gives index 2 (rare). Every row sums to 100, so some index is
        // always reached.
        for (int i = 0; i < odds.length; i++) { r -= odds[i]; if (r < 0) { k = i; break; } }
        ItemStack ink = stack(INKS[k], n);
        // If the chosen ink id resolves to an empty stack, vanilla ink sacs of the same count are
        // returned instead.
        return ink.m_41619_() ? stack("minecraft:ink_sac", n) : ink;
    }

    /** {@code [id, min, max, poids]} par palier — remplacé par le config si sa clé {@code barrels.tiers} est
     *  non vide, sinon ces défauts. */
    private static final Object[][][] BARREL_FOOD = {
        { // palier 0
            { "minecraft:bread",        1, 3, 8 }, { "minecraft:apple",       1, 3, 6 },
            { "minecraft:baked_potato", 2, 4, 6 }, { "minecraft:cooked_cod",  1, 3, 4 },
            { "minecraft:cooked_chicken",1,2, 4 }, { "minecraft:arrow",       4, 10, 5 },
            { "minecraft:torch",        2, 6, 3 },
            { "minecraft:potion{Potion:\"minecraft:healing\"}", 1, 1, 1 },
            { "minecraft:paper",        2, 5, 4 },
            { INK_BY_TIER,              1, 1, 3 },
        },
        { // palier 1
            { "minecraft:bread",        2, 4, 6 }, { "minecraft:cooked_beef", 1, 3, 6 },
            { "minecraft:cooked_porkchop",1,3, 5 }, { "minecraft:baked_potato",2,5, 4 },
            { "minecraft:arrow",        8, 16, 5 },
            { "minecraft:potion{Potion:\"minecraft:healing\"}", 1, 1, 2 },
            { "minecraft:potion{Potion:\"minecraft:swiftness\"}", 1, 1, 1 },
            { "minecraft:golden_carrot",1, 2,  2 }, { "minecraft:paper", 2, 5, 4 },
            { INK_BY_TIER,              1, 1, 3 },
        },
        { // palier 2
            { "minecraft:cooked_beef",  2, 4, 6 }, { "minecraft:golden_carrot",1, 3, 5 },
            { "minecraft:pumpkin_pie",  1, 2, 4 }, { "minecraft:arrow",      12, 24, 4 },
            { "minecraft:potion{Potion:\"minecraft:strong_healing\"}", 1, 1, 2 },
            { "minecraft:potion{Potion:\"minecraft:strength\"}", 1, 1, 1 },
            { "minecraft:golden_apple", 1, 1, 1 }, { "minecraft:paper", 2, 5, 4 },
            { INK_BY_TIER,              1, 1, 3 },
        },
        { // palier 3+
            { "minecraft:golden_carrot",2, 4, 6 }, { "minecraft:cooked_beef", 3, 6, 5 },
            { "minecraft:arrow",       16, 32, 4 },
            { "minecraft:potion{Potion:\"minecraft:strong_healing\"}", 1, 2, 3 },
            { "minecraft:potion{Potion:\"minecraft:strength\"}", 1, 1, 2 },
            { "minecraft:golden_apple", 1, 1, 2 }, { "minecraft:paper", 2, 5, 4 },
            { INK_BY_TIER,              1, 1, 3 },
        },
    };

    /** Chance (%) par défaut d'un équipement de la table du palier dans un coffre Prison. */
    private static final int BARREL_GEAR = 8;

    /** Remplit un <b>coffre Prison</b> : un ou deux tirages pondérés, un aliment garanti possible, puis des
     *  extras (éclat, charge de Brèche, papier + encre, équipement). */
    private static void barrel(Container c, int t, Random rng) {
        // Same row layout as BARREL_FOOD: id, min, max, weight. The rows come from the config when
        // it defines barrel tiers.
        Object[][] table = barrelTable(t);
        List<ItemStack> out = new ArrayList<>();
        // One draw, plus a second one when nextInt(100) falls below secondChance (50 by default).
        int n = 1 + (rng.nextInt(100) < barrelInt("secondChance", 50) ? 1 : 0);
        int total = 0;
        // Negative weights count as 0 in both the total and the scan, so they are never picked. A
        // table whose weights are all 0 skips the draw loop entirely.
        for (Object[] e : table) total += Math.max(0, (Integer) e[3]);
        for (int i = 0; i < n && total > 0; i++) {
            int r = rng.nextInt(total);
            for (Object[] e : table) {
                r -= Math.max(0, (Integer) e[3]);
                if (r < 0) {
                    // min is forced to at least 1 and max to at least min. The default arrow row
                    // 4..10 gives 4 to 10 arrows, and a config row with max below min gives
                    // exactly min.
                    int min = Math.max(1, (Integer) e[1]);
                    int max = Math.max(min, (Integer) e[2]);
                    int qty = min + rng.nextInt(max - min + 1);
                    // The INK_BY_TIER sentinel becomes a graded ink from inkFor, using the same
                    // tier and the rolled quantity.
                    ItemStack st = INK_BY_TIER.equals(e[0]) ? inkFor(t, rng, qty) : stack((String) e[0], qty);
                    if (!st.m_41619_()) out.add(st);
                    break;
                }
            }
        }
        // Si rien de comestible n'est tombé : chance d'ajouter un aliment de la table.
        boolean fed = false;
        // The m_41614_ test on each drawn stack is the same test the food filter below applies to
        // table rows.
        for (ItemStack s : out) if (s.m_41614_()) { fed = true; break; }
        // The fallback is considered only when no drawn stack passed that test, and it then fires
        // with foodChance percent (70 by default).
        if (!fed && rng.nextInt(100) < barrelInt("foodChance", 70)) {
            List<Object[]> food = new ArrayList<>();
            int ft = 0;
            for (Object[] e : table) {
                if (INK_BY_TIER.equals(e[0])) continue;
                ItemStack probe = stack((String) e[0], 1);
                // Each row is probed at count 1, and only resolvable rows that pass the test are
                // kept. Weights here are floored at 1 rather than 0, so a row weighted 0 in the
                // main draw can still supply the fallback food.
                if (!probe.m_41619_() && probe.m_41614_()) { food.add(e); ft += Math.max(1, (Integer) e[3]); }
            }
            if (!food.isEmpty()) {
                // Same cumulative pick as the main draw, over the filtered rows and their floored
                // weights.
                int r = rng.nextInt(ft);
                for (Object[] e : food) {
                    r -= Math.max(1, (Integer) e[3]);
                    if (r < 0) {
                        int min = Math.max(1, (Integer) e[1]);
                        int max = Math.max(min, (Integer) e[2]);
                        out.add(stack((String) e[0], min + rng.nextInt(max - min + 1)));
                        break;
                    }
                }
            } else {
                // Table sans aliment disponible : pain de secours.
                out.add(stack("minecraft:bread", 2 + rng.nextInt(2)));
            }
        }
        // This shard's faction is rolled independently of the camp choice in fill.
        if (rng.nextInt(100) < barrelInt("shardChance", 8))
            out.add(stack("torlavel:" + (rng.nextBoolean() ? "grace" : "taint") + "_shard", 1));
        // Charge de Brèche, seulement si le coffre contient déjà quelque chose.
        if (!out.isEmpty() && rng.nextInt(100) < barrelInt("breachChance", 5))
            out.add(stack("torlavel:conquest_breach_charge", 1));
        // Papier + encre. Défaut 0 (désactivé).
        if (rng.nextInt(100) < barrelInt("writingChance", 0)) {
            // Adds 2 to 5 paper and one graded ink. Because writingChance defaults to 0, this
            // stays off unless the config sets it.
            out.add(stack("minecraft:paper", 2 + rng.nextInt(4)));
            out.add(inkFor(t, rng, 1));
        }
        // Équipement (arme/bouclier/armure) de la table du palier courant, sans enchantement.
        if (rng.nextInt(100) < barrelInt("gearChance", BARREL_GEAR)) {
            // Reads tiers without calling load(), relying on fill having loaded first. The regex
            // matches any id ending in one of the listed words, so pickaxes also match through
            // "axe". Shields count here but not in gear().
            List<Entry> gear = new ArrayList<>();
            for (Entry e : tiers.get(Math.max(0, Math.min(t, tiers.size() - 1))))
                if (e.item.matches(".*(sword|axe|bow|crossbow|shield|helmet|chestplate|leggings|boots)$")) gear.add(e);
            if (!gear.isEmpty()) {
                // The pick is uniform and ignores table weights, and the stack is never enchanted,
                // even when the row has an enchant level.
                Entry e = gear.get(rng.nextInt(gear.size()));
                ItemStack st = stack(e.item, 1);
                if (!st.m_41619_()) out.add(st);
            }
        }
        // Versage dans des slots distincts.
        int size = c.m_6643_();
        // Placement works exactly as in fill: shuffled distinct slots, and stacks beyond the
        // container size are left out.
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < size; i++) slots.add(i);
        Collections.shuffle(slots, rng);
        for (int i = 0; i < out.size() && i < size; i++) c.m_6836_(slots.get(i), out.get(i));
        c.m_6596_();
    }

    /** Table du coffre Prison pour le palier {@code t} (0-based) : {@code barrels.tiers[t].items} du config si
     *  non vide, sinon les défauts {@link #BARREL_FOOD}. */
    private static Object[][] barrelTable(int t) {
        JsonObject b = ConquestRules.cfg().barrels;
        // Any non-empty "tiers" array under barrels replaces every built-in barrel tier; otherwise
        // the defaults are used.
        if (b != null && b.has("tiers") && b.get("tiers").isJsonArray() && b.getAsJsonArray("tiers").size() > 0) {
            JsonArray ts = b.getAsJsonArray("tiers");
            // The tier index is clamped, so a config with two barrel tiers serves every tier from
            // 1 upward with its second entry.
            JsonObject tier = ts.get(Math.max(0, Math.min(t, ts.size() - 1))).getAsJsonObject();
            List<Object[]> rows = new ArrayList<>();
            // A tier without "items" yields an empty table. barrel then draws nothing and, if
            // foodChance fires, falls back to bread.
            for (JsonElement el : tier.has("items") ? tier.getAsJsonArray("items") : new JsonArray()) {
                JsonObject o = el.getAsJsonObject();
                // Rows without "item" are skipped. Missing min, max and weight each default to 1.
                if (!o.has("item")) continue;
                rows.add(new Object[] {
                    o.get("item").getAsString(),
                    o.has("min") ? o.get("min").getAsInt() : 1,
                    o.has("max") ? o.get("max").getAsInt() : 1,
                    o.has("weight") ? o.get("weight").getAsInt() : 1,
                });
            }
            return rows.toArray(new Object[0][]);
        }
        // Tiers past the last default table reuse the palier 3+ table.
        return BARREL_FOOD[Math.max(0, Math.min(t, BARREL_FOOD.length - 1))];
    }

    private static int barrelInt(String key, int def) {
        JsonObject b = ConquestRules.cfg().barrels;
        // Each key falls back to its own default, so a config can set only gearChance and keep
        // every other percentage.
        return b != null && b.has(key) ? b.get(key).getAsInt() : def;
    }

    // ===== Chances des coffres (forfait ponctuel), lues du config — réglables par type de coffre =====

    public static final String[] CHEST_KINDS = { "normal", "bonus", "secret", "guardian" };
    /**
     * A CHANCE_KEYS index selects a column of CHANCE_DEFAULTS, and a CHEST_KINDS index selects a
     * row, so the three arrays must stay aligned. shardsMax is a count, not a percent.
     */
    public static final String[] CHANCE_KEYS = { "reliquary", "shards", "shardsMax", "fragment", "heart", "ankh", "vial" };
    // Valeurs d'origine (kind × item → %, shardsMax → quantité max).
    private static final int[][] CHANCE_DEFAULTS = {
        // normal:   reliq shards max  frag heart ankh vial
        { 3,    30,   2,   4,    0,    0,    0 },
        // bonus
        { 5,    50,   3,   15,   0,    0,    0 },
        // secret
        { 10,   50,   3,   15,   0,    0,    0 },
        // guardian
        { 13,   80,   4,   35,   5,   50,   35 },
    };

    /** Défaut d'une chance (0 si type ou clé inconnus). */
    public static int chanceDefault(String kind, String key) {
        // Takes the lowercase kind strings, not Chest values. For example, ("guardian", "heart")
        // is row 3, column 4, giving 5.
        int k = Arrays.asList(CHEST_KINDS).indexOf(kind);
        int c = Arrays.asList(CHANCE_KEYS).indexOf(key);
        return k < 0 || c < 0 ? 0 : CHANCE_DEFAULTS[k][c];
    }

    private static int chance(Chest kind, String key) {
        String k = switch (kind) {
            case NORMAL -> "normal";
            case SECRET -> "secret";
            case BONUS -> "bonus";
            case GUARDIAN -> "guardian";
            default -> null; // PRISONER/BARREL : pas de forfait
        };
        if (k == null) return 0;
        JsonObject all = ConquestRules.cfg().chestChances;
        // Overrides apply per key: a chestChances.guardian object that sets only "ankh" still uses
        // the defaults for every other key. A kind entry that is not a JSON object is ignored
        // entirely.
        JsonObject o = all != null && all.has(k) && all.get(k).isJsonObject() ? all.getAsJsonObject(k) : null;
        return o != null && o.has(key) ? o.get(key).getAsInt() : chanceDefault(k, key);
    }

    /** Défauts du coffre Prison en JSON. */
    public static JsonObject barrelDefaults() {
        // Builds the same layout that barrelTable and barrelInt read, with the same default
        // percentages, so storing this object as the config's barrels reproduces the built-in
        // behavior. INK_BY_TIER stays as a plain item string.
        JsonObject b = new JsonObject();
        JsonArray ts = new JsonArray();
        for (Object[][] table : BARREL_FOOD) {
            JsonObject t = new JsonObject();
            JsonArray items = new JsonArray();
            for (Object[] e : table) {
                JsonObject o = new JsonObject();
                o.addProperty("item", (String) e[0]);
                o.addProperty("min", (Integer) e[1]);
                o.addProperty("max", (Integer) e[2]);
                o.addProperty("weight", (Integer) e[3]);
                items.add(o);
            }
            t.add("items", items);
            ts.add(t);
        }
        b.add("tiers", ts);
        b.addProperty("secondChance", 50); // % d'un 2e tirage au même coffre
        b.addProperty("foodChance", 70);   // % d'aliment ajouté si rien de comestible n'a été tiré
        b.addProperty("shardChance", 8);   // % d'un éclat Grâce/Corruption
        b.addProperty("breachChance", 5);  // % d'une charge de Brèche (si le coffre n'est pas vide)
        b.addProperty("writingChance", 0); // % de trouver du papier + encre
        b.addProperty("gearChance", BARREL_GEAR); // % d'un équipement de la table (arme/bouclier/armure)
        return b;
    }

    // ===== Shops des marchands PNJ — clé "shops" du config, sinon les défauts ci-dessous =====

    /** {rôle, item, quantité, prix, palierMini, palierMax}. */
    private static final Object[][] SHOP_DEFAULTS = {
        { "quartermaster", "minecraft:bread", 6, 2, 1, 0 },
        { "quartermaster", "minecraft:cooked_beef", 6, 3, 1, 0 },
        { "quartermaster", "torlavel:fusion_catalyst", 1, 18, 1, 0 },
        { "quartermaster", "minecraft:golden_carrot", 4, 4, 1, 0 },
        { "quartermaster", "minecraft:arrow", 24, 2, 1, 0 },
        { "quartermaster", "minecraft:potion{Potion:\"minecraft:healing\"}", 1, 3, 1, 2 },
        { "quartermaster", "minecraft:potion{Potion:\"minecraft:strong_healing\"}", 1, 5, 3, 0 },
        { "quartermaster", "minecraft:potion{Potion:\"minecraft:swiftness\"}", 1, 3, 1, 0 },
        { "quartermaster", "minecraft:potion{Potion:\"minecraft:strength\"}", 1, 5, 1, 0 },
        { "quartermaster", "minecraft:potion{Potion:\"minecraft:fire_resistance\"}", 1, 4, 1, 0 },
        { "quartermaster", "minecraft:golden_apple", 1, 8, 1, 0 },
        { "quartermaster", "minecraft:ender_pearl", 2, 6, 1, 0 },
        { "quartermaster", "minecraft:lapis_lazuli", 8, 3, 1, 0 },
        { "quartermaster", "torlavel:bandage", 3, 4, 1, 0 },
        { "quartermaster", "minecraft:paper", 6, 2, 1, 0 },
        { "armorer", "minecraft:shield", 1, 4, 1, 0 },
        { "mystic", "torlavel:conquest_ankh", 1, 15, 1, 0 },
        { "mystic", "torlavel:conquest_vial", 1, 12, 1, 0 },
        { "mystic", "torlavel:conquest_breach_charge", 1, 5, 1, 0 },
        { "mystic", "torlavel:loot_compass", 1, 6, 1, 0 },
        { "mystic", "torlavel:conquest_rally_banner", 1, 6, 1, 0 },
        { "mystic", "torlavel:relance_benediction", 1, 10, 1, 0 },
        { "mystic", "torlavel:reliquaire_scelle", 1, 35, 1, 0 },
        { "mystic", "torlavel:grace_shard", 3, 8, 1, 0 },
        { "mystic", "torlavel:taint_shard", 3, 8, 1, 0 },
        { "mystic", "torlavel:grace_fragment", 1, 18, 3, 0 },
        { "mystic", "torlavel:taint_fragment", 1, 18, 3, 0 },
    };

    /**
     * Role names matched against the first column of SHOP_DEFAULTS and against the keys of the
     * config's shops object.
     */
    public static final String[] SHOP_ROLES = { "quartermaster", "armorer", "mystic" };

    /**
     * The config loot object that load() last parsed. load() compares it by identity, not by
     * content.
     */
    private static JsonObject lastOverride;

    private static final String HEAL = "minecraft:potion{Potion:\"minecraft:healing\"}";

    private static final String HEAL2 = "minecraft:potion{Potion:\"minecraft:strong_healing\"}";

    private static final String STRENGTH = "minecraft:potion{Potion:\"minecraft:strength\"}";

    private static final String SWIFT = "minecraft:potion{Potion:\"minecraft:swiftness\"}";

    /** Défaut JSON du shop d'un rôle. */
    public static JsonObject shopDefaults(String role) {
        // Keeps only the SHOP_DEFAULTS rows for the given role, so an unknown role yields an empty
        // items array. Columns 4 and 5 are copied as minTier and maxTier without being interpreted
        // here.
        JsonObject s = new JsonObject();
        JsonArray items = new JsonArray();
        for (Object[] e : SHOP_DEFAULTS) {
            if (!role.equals(e[0])) continue;
            JsonObject o = new JsonObject();
            o.addProperty("item", (String) e[1]);
            o.addProperty("count", (Integer) e[2]);
            o.addProperty("price", (Integer) e[3]);
            o.addProperty("minTier", (Integer) e[4]);
            o.addProperty("maxTier", (Integer) e[5]);
            items.add(o);
        }
        s.add("items", items);
        // Only the armorer and mystic roles get the extra keys; this class never reads those keys
        // back.
        if ("armorer".equals(role)) {
            s.addProperty("autoGear", true);
            s.addProperty("gearPrice", 2.5);
        }
        if ("mystic".equals(role)) s.addProperty("scrolls", 3);
        return s;
    }

    /** Shop d'un rôle : le config s'il le définit, sinon ses défauts. Pas de cache : relu à chaque appel. */
    public static JsonObject shop(String role) {
        // A config entry for a role replaces that role's defaults as a whole. Individual items are
        // never merged.
        JsonObject all = ConquestRules.cfg().shops;
        return all != null && all.has(role) && all.get(role).isJsonObject()
                ? all.getAsJsonObject(role) : shopDefaults(role);
    }

    // ===== Équipement =====

    /** Une pièce de la table dont l'id finit par {@code suffix}, au palier {@code t} ou à défaut aux paliers
     *  inférieurs, enchantée selon la table. Vide si rien. */
    public static ItemStack gearOf(int t, String suffix, Random rng) {
        load();
        // Walks down from the clamped tier to 0. With the default tables, suffix "boots" at tier
        // index 3 yields netherite boots, and a suffix found in no tier yields the empty stack.
        for (int tt = Math.max(0, Math.min(t, tiers.size() - 1)); tt >= 0; tt--) {
            List<Entry> ok = new ArrayList<>();
            for (Entry e : tiers.get(tt))
                if (e.item.endsWith("_" + suffix) || e.item.endsWith(":" + suffix)) ok.add(e);
            if (ok.isEmpty()) continue;
            // The pick is uniform among matches. If the picked stack does not resolve, the search
            // drops to the next lower tier instead of retrying the same one.
            Entry e = ok.get(rng.nextInt(ok.size()));
            ItemStack st = stack(e.item, 1);
            if (st.m_41619_()) continue;
            // Enchants through EnchantmentHelper at the row's level, using a RandomSource seeded
            // from rng, so the outcome follows the caller's Random.
            if (e.enchant > 0 && st.m_41792_())
                st = EnchantmentHelper.m_220292_(RandomSource.m_216335_(rng.nextLong()), st, e.enchant, false);
            return st;
        }
        return ItemStack.f_41583_;
    }

    // ===== Tirage (forteresse) =====

    /** Un équipement (arme/armure) de la table du palier {@code t}, enchanté selon la table ; vide si aucun. */
    public static ItemStack gear(int t, Random rng) {
        load();
        List<Entry> gear = new ArrayList<>();
        // Considers only the one clamped tier, with no fallback to lower tiers, and shields are
        // excluded.
        for (Entry e : tiers.get(Math.max(0, Math.min(t, tiers.size() - 1))))
            if (e.item.matches(".*(sword|axe|bow|crossbow|helmet|chestplate|leggings|boots)$")) gear.add(e);
        if (gear.isEmpty()) return ItemStack.f_41583_;
        // The pick is uniform, so table weights play no part here.
        Entry e = gear.get(rng.nextInt(gear.size()));
        ItemStack st = stack(e.item, 1);
        if (!st.m_41619_() && e.enchant > 0 && st.m_41792_())
            st = EnchantmentHelper.m_220292_(RandomSource.m_216335_(rng.nextLong()), st, e.enchant, false);
        return st;
    }

    /** Un item au hasard selon les poids du palier (vide si table vide). */
    public static ItemStack roll(int t, Random rng) {
        load();
        List<Entry> l = tiers.get(Math.max(0, Math.min(t, tiers.size() - 1)));
        int total = 0;
        // Negative weights count as 0, and a tier whose total is 0 returns the empty stack.
        for (Entry e : l) total += Math.max(0, e.weight);
        if (total <= 0) return ItemStack.f_41583_;
        // Cumulative scan. With the first default tier's weights 10, 6, 5, a roll of r=12 skips
        // stone_sword (acc 10) and stops at stone_axe (acc 16).
        int r = rng.nextInt(total);
        int acc = 0;
        for (Entry e : l) {
            acc += Math.max(0, e.weight);
            if (r >= acc) continue;
            // The quantity runs from min to max inclusive, for example 8..16 arrows in the first
            // tier. When max is not above min, min is used, and the next line forces at least one
            // item.
            int n = e.min + (e.max > e.min ? rng.nextInt(e.max - e.min + 1) : 0);
            ItemStack st = stack(e.item, Math.max(1, n));
            if (st.m_41619_()) return st; // mod absent
            // Enchanting happens only for rows with a positive level whose stack passes both
            // checks. An example is the default diamond sword at level 10 from fortress 9 onward.
            if (e.enchant > 0 && st.m_41792_() && !st.m_41793_())
                st = EnchantmentHelper.m_220292_(RandomSource.m_216335_(rng.nextLong()), st, e.enchant, false);
            return st;
        }
        return ItemStack.f_41583_;
    }

    /** Item résolu via {@link LootItems} ; le flacon d'alchimie reçoit une mutation tirée au hasard. */
    public static ItemStack stack(String id, int n) {
        if ("torlavel:alchemy_flask".equals(id)) {
            // The flask variant comes from ThreadLocalRandom (0..4), not from the caller's Random,
            // so seeded fills do not reproduce it. The count is clamped between 1 and
            // f.m_41741_().
            ItemStack f = KingdomAlchemy.conquestFlask(ThreadLocalRandom.current().nextInt(5));
            f.m_41764_(Math.max(1, Math.min(n, f.m_41741_())));
            return f;
        }
        return LootItems.resolve(id, n);
    }

    // ===== Valeur (paiement) =====

    /** Valeur brute (avant ratio) d'un stack : valeur listée sinon auto, + 0,5 par niveau d'enchantement,
     *  × quantité. Un item du kit de conquête (tag {@code ws_conquest_kit}) vaut 0. */
    public static double value(ItemStack st) {
        // Null or empty stacks are worth 0.
        if (st == null || st.m_41619_()) return 0;
        // A stack carrying the ws_conquest_kit tag is worth 0 whatever its item.
        if (st.m_41782_() && st.m_41783_().m_128471_("ws_conquest_kit")) return 0;
        load();
        // The lookup uses the registry id without NBT, so every potion shares "minecraft:potion".
        // parse keeps the first table occurrence (healing at 1), so a strength potion is also
        // worth 1 unless the values section sets the id.
        String id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString();
        Double v = values.get(id);
        // auto() applies only to ids absent from both the tables and the values section.
        double each = v != null ? v : auto(st);
        // 0,5 PR par niveau d'enchantement cumulé, par exemplaire.
        double enchMult = 0.5;
        // Enchantment levels are summed. A diamond sword at table value 8 with levels 3 and 2 is
        // worth 8 + 5 × 0.5 = 10.5 per item, multiplied by the count.
        if (enchMult > 0) {
            int lv = 0;
            for (Integer e : EnchantmentHelper.m_44831_(st).values()) lv += e;
            each += lv * enchMult;
        }
        return each * st.m_41613_();
    }

    /** Valeur PAR EXEMPLAIRE auto-échelonnée pour une marchandise sans valeur explicite de la table. */
    private static double auto(ItemStack st) {
        Item it = st.m_41720_();
        // Nemesis scrap is priced from the config, with negative values raised to 0.
        if (it instanceof NemesisItem ni && ni.kind() == NemesisItem.Kind.SCRAP)
            return Math.max(0, ConquestRules.cfg().nemesisScrapPr);
        // The legendary check runs before the RelicItem check, so a legendary relic is priced at
        // 60.
        if (it instanceof LegendaryRelicItem) return 60;
        if (it instanceof RelicItem) return 20;
        // Only items whose tier is a vanilla Tiers constant are priced here. Any other tier falls
        // through to the armor check and then to 0, as a golden sword gets 1 only if the table
        // does not list it.
        if (it instanceof TieredItem ti
                && ti.m_43314_() instanceof Tiers tr) return switch (tr) {
            case WOOD, STONE, GOLD -> 1;
            case IRON -> 3;
            case DIAMOND -> 8;
            case NETHERITE -> 20;
            default -> 0;
        };
        if (it instanceof ArmorItem ai
                && ai.m_40401_() instanceof ArmorMaterials m) return switch (m) {
            case LEATHER, TURTLE -> 1;
            case CHAIN, GOLD -> 2;
            case IRON -> 3;
            case DIAMOND -> 8;
            case NETHERITE -> 20;
            default -> 0;
        };
        return 0;
    }

    /** Inventaire + curseur + curios + reliques équipées + coffre de camp — ce qui se paie. */
    public static List<ItemStack> carried(ServerPlayer p) {
        // Collects the inventory slots, the f_36096_ stack, curios, equipped relics and the camp
        // chest, in that order. Only the inventory and the f_36096_ stack are filtered for
        // emptiness here; value() returns 0 for any empty stack that gets through.
        List<ItemStack> out = new ArrayList<>();
        Inventory inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) if (!inv.m_8020_(i).m_41619_()) out.add(inv.m_8020_(i));
        if (!p.f_36096_.m_142621_().m_41619_()) out.add(p.f_36096_.m_142621_());
        out.addAll(ConquestStash.curiosStacks(p));
        out.addAll(RelicEquip.list(p));
        out.addAll(ConquestCampChest.contents(p));
        return out;
    }

    /** Ratio PR par unité de valeur (config, jamais négatif). */
    static double prRatio() { return Math.max(0, ConquestRules.cfg().lootPrRatio); }

    /** Estimation : {@code floor(valeur du butin porté × ratio)}, sans bonus. */
    public static int worth(ServerPlayer p) {
        // The sum is floored once after applying the ratio. With 16 arrows at 0.1 each plus an
        // iron sword at 3, v is 4.6, and a ratio of 1 gives 4.
        double v = 0;
        for (ItemStack st : carried(p)) v += value(st);
        return (int) Math.floor(v * prRatio());
    }

    /** Paiement = {@code floor((valeur × ratio × mult + flat) × percent / 100)}, ajouté aux PR avec bilan en chat. */
    public static int payout(ServerPlayer p, int percent) {
        int items = 0;
        double v = 0;
        double ratio = prRatio();
        for (ItemStack st : carried(p)) {
            double x = value(st) * ratio;
            // Stacks worth 0, such as kit items or unpriced items, are skipped, so they also stay
            // out of the item count shown in chat.
            if (x <= 0) continue;
            v += x;
            items += st.m_41613_();
        }
        // Three multipliers combine: the global conquest bonus, the player's relic sets and the
        // difficulty reward factor.
        double mult = ConquestBonus.prMult() * RelicSets.prMultiplier(p) * HordeDifficulty.rewardMultiplier();
        double flat = ConquestBonus.flat(p.m_20148_()) + RiftRelics.trophyPrFor(p, ConquestManager.conquered());
        // Example: v=40, mult 1.5, flat 5 and percent 50 give floor((60 + 5) × 0.5) = 32. A
        // negative percent counts as 0, and the result is never below 0.
        int pr = (int) Math.max(0, Math.floor((v * mult + flat) * Math.max(0, percent) / 100.0));
        // Points are added and the sound played only when something is actually paid.
        if (pr > 0) {
            RenaissanceStore.addPoints(p, pr);
            p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 0.8f);
        }
        // The bonus line is shown only when the multiplier or the flat amount differs from
        // neutral.
        if (mult != 1 || flat != 0)
            p.m_213846_(WSLang.c("conquest.payout_bonus",
                    String.format(Locale.ROOT, "%.2f", mult), (int) Math.round(flat)));
        // The chat line shows floor(v), which is the value after the ratio but before the
        // multiplier and the flat amount.
        p.m_213846_(WSLang.c("conquest.payout", items, (int) Math.floor(v), percent, pr));
        TorlaVelMod.LOGGER.info("[Conquête] {} : butin {} PR × {} % = {} PR.",
                p.m_36316_().getName(), (int) v, percent, pr);
        return pr;
    }

    // ===== Table (fichier) =====

    private static void load() {
        // The config's "loot" object takes precedence over the file whenever it holds a non-empty
        // tiers array.
        JsonObject ov = ConquestRules.cfg().loot;
        if (ov != null && ov.has("tiers") && ov.get("tiers").isJsonArray()
                && ov.getAsJsonArray("tiers").size() > 0) {
            // The override is reparsed only when a different JsonObject instance arrives or
            // nothing has been parsed yet. Edits made in place to the same instance are not picked
            // up.
            if (ov != lastOverride || tiers == null) { parse(ov); lastOverride = ov; }
            return; // table du config en mémoire
        }
        // When the override disappears, clearing tiers forces an immediate file read instead of
        // waiting out the 10 second window.
        if (lastOverride != null) { lastOverride = null; tiers = null; } // override retiré → reload fichier
        // Fichier relu au plus toutes les 10 s.
        long now = System.currentTimeMillis();
        if (tiers != null && now - loadedAt < 10_000) return;
        // The timestamp is set before reading, so an unreadable file is retried 10 s later rather
        // than on every call.
        loadedAt = now;
        Path f = file();
        JsonObject root;
        try {
            // A missing file is first written from defaults() and then read back like any existing
            // file.
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                Files.writeString(f, GSON.toJson(defaults()), StandardCharsets.UTF_8);
            }
            root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Conquête] conquest_loot.json illisible ({}) : tables par défaut.", e.toString());
            root = defaults();
        }
        parse(root);
    }

    private static void parse(JsonObject root) {
        // The tiers are built in local variables and assigned to the three fields only at the end,
        // so the tier list, its thresholds and the values map are always replaced together.
        List<List<Entry>> ts = new ArrayList<>();
        Map<String, Double> vals = new HashMap<>();
        JsonArray arr = root.has("tiers") ? root.getAsJsonArray("tiers") : new JsonArray();
        List<Integer> from = new ArrayList<>();
        for (JsonElement te : arr) {
            JsonObject t = te.getAsJsonObject();
            // A tier without "from" starts at fortress 1.
            from.add(t.has("from") ? t.get("from").getAsInt() : 1);
            List<Entry> l = new ArrayList<>();
            for (JsonElement ee : t.has("items") ? t.getAsJsonArray("items") : new JsonArray()) {
                JsonObject e = ee.getAsJsonObject();
                String item = e.get("item").getAsString();
                Entry en = new Entry(item,
                    e.has("min") ? e.get("min").getAsInt() : 1,
                    e.has("max") ? e.get("max").getAsInt() : 1,
                    e.has("weight") ? e.get("weight").getAsInt() : 1,
                    e.has("value") ? e.get("value").getAsDouble() : 0,
                    e.has("enchant") ? e.get("enchant").getAsInt() : 0);
                l.add(en);
                // Strips the NBT suffix, so "minecraft:potion{Potion:...}" is priced under
                // "minecraft:potion".
                String base = item.contains("{") ? item.substring(0, item.indexOf('{')) : item;
                vals.putIfAbsent(base, en.value); // 1re occurrence fait foi
            }
            ts.add(l);
        }
        // With no tier at all, parse falls back to defaults(), which always has four tiers, so the
        // recursion stops after one level. A tier with an empty items array still counts, and roll
        // returns the empty stack for it.
        if (ts.isEmpty()) { // aucun palier exploitable : défauts
            // The warning is logged only when a tiers key existed but was empty.
            if (root.has("tiers")) TorlaVelMod.LOGGER.warn("[Conquête] conquest_loot.json : aucun palier, tables par défaut.");
            parse(defaults());
            return;
        }
        // Explicit values overwrite those taken from the tables. For example, the default
        // conquest_vial price of 10 applies even though the vial appears in no table.
        if (root.has("values")) for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("values").entrySet())
            vals.put(e.getKey(), e.getValue().getAsDouble()); // les explicites priment
        tiers = ts;
        // Converted to an int array in the same order as ts, so indices line up with tiers.
        tierFrom = from.stream().mapToInt(Integer::intValue).toArray();
        values = vals;
    }

    private static JsonObject e(String item, int min, int max, int weight, double value, int enchant) {
        // Omits min and max when they are 1 and enchant when it is 0, matching parse's defaults,
        // so the generated file stays short and reads back identically. weight and value are
        // always written.
        JsonObject o = new JsonObject();
        o.addProperty("item", item);
        if (min != 1) o.addProperty("min", min);
        if (max != 1) o.addProperty("max", max);
        o.addProperty("weight", weight);
        o.addProperty("value", value);
        if (enchant > 0) o.addProperty("enchant", enchant);
        return o;
    }

    private static JsonObject tierObj(int from, JsonObject... items) {
        // A tier object holds "from" plus an "items" array built from the given rows, in argument
        // order.
        JsonObject t = new JsonObject();
        t.addProperty("from", from);
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        t.add("items", a);
        return t;
    }

    /**
     * Builds a new object on every call, so callers may modify the result without affecting the
     * loaded tables.
     */
    public static JsonObject defaultsJson() { return defaults(); }

    private static JsonObject defaults() {
        // Four tiers with thresholds 1, 4, 9 and 16: fortress 12 gets index 2, the diamond tier.
        // parse ignores the _comment key, which is there only for people editing the file.
        JsonObject root = new JsonObject();
        root.addProperty("_comment",
            "Conquest loot: one table per tier (from = first fortress number). value = PR per item when sacrificed at exit. enchant = enchanting level (0 = none). Items from missing mods are skipped. 'values' = PR of items found outside the tables.");
        JsonArray tiers = new JsonArray();
        // Palier 1er (forteresses 1-3) — gear de pierre + consommables de base
        tiers.add(tierObj(1,
            e("minecraft:stone_sword", 1, 1, 10, 1, 0),
            e("minecraft:stone_axe", 1, 1, 6, 1, 0),
            e("minecraft:bow", 1, 1, 5, 2, 0),
            e("minecraft:arrow", 8, 16, 8, 0.1, 0),
            e("minecraft:shield", 1, 1, 4, 1, 0),
            e("minecraft:leather_helmet", 1, 1, 4, 1, 0),
            e("minecraft:leather_chestplate", 1, 1, 4, 1, 0),
            e("minecraft:leather_leggings", 1, 1, 4, 1, 0),
            e("minecraft:leather_boots", 1, 1, 4, 1, 0),
            e("minecraft:chainmail_helmet", 1, 1, 2, 2, 0),
            e("minecraft:chainmail_chestplate", 1, 1, 2, 2, 0),
            e("minecraft:bread", 2, 4, 8, 0.2, 0),
            e("minecraft:cooked_beef", 2, 4, 6, 0.3, 0),
            e("minecraft:golden_apple", 1, 1, 1, 4, 0),
            e("minecraft:potion{Potion:\"minecraft:healing\"}", 1, 1, 3, 1, 0),
            e("torlavel:blessed_bread", 1, 2, 2, 1, 0),
            e("torlavel:conquest_seal", 2, 5, 8, 1, 0),
            e("torlavel:conquest_breach_charge", 1, 1, 6, 2, 0),
            e("torlavel:conquest_rally_banner", 1, 1, 2, 2, 0),
            e("torlavel:conquest_ankh", 1, 1, 1, 6, 0),
            e("torlavel:elixir_force", 1, 1, 1, 3, 0)
        ));
        // Palier 4-8 — fer
        tiers.add(tierObj(4,
            e("minecraft:iron_sword", 1, 1, 8, 3, 0),
            e("minecraft:iron_axe", 1, 1, 5, 3, 0),
            e("minecraft:crossbow", 1, 1, 3, 3, 0),
            e("minecraft:bow", 1, 1, 4, 2, 0),
            e("minecraft:arrow", 16, 24, 6, 0.1, 0),
            e("minecraft:shield", 1, 1, 3, 1, 0),
            e("minecraft:iron_helmet", 1, 1, 4, 3, 0),
            e("minecraft:iron_chestplate", 1, 1, 3, 3, 0),
            e("minecraft:iron_leggings", 1, 1, 3, 3, 0),
            e("minecraft:iron_boots", 1, 1, 4, 3, 0),
            e("minecraft:cooked_beef", 3, 6, 6, 0.3, 0),
            e("minecraft:golden_apple", 1, 2, 2, 4, 0),
            e("minecraft:ender_pearl", 1, 2, 1, 2, 0),
            e("minecraft:potion{Potion:\"minecraft:healing\"}", 1, 2, 4, 1, 0),
            e("minecraft:potion{Potion:\"minecraft:strength\"}", 1, 1, 2, 2, 0),
            e("minecraft:potion{Potion:\"minecraft:swiftness\"}", 1, 1, 2, 1, 0),
            e("torlavel:conquest_seal", 3, 8, 8, 1, 0),
            e("torlavel:conquest_breach_charge", 1, 1, 6, 2, 0),
            e("torlavel:conquest_rally_banner", 1, 1, 2, 2, 0),
            e("torlavel:conquest_ankh", 1, 1, 2, 6, 0),
            e("torlavel:elixir_force", 1, 1, 2, 3, 0),
            e("torlavel:elixir_resistance", 1, 1, 2, 3, 0),
            e("torlavel:pierre_rappel", 1, 1, 2, 2, 0),
            e("torlavel:lanterne_vigie", 1, 1, 2, 2, 0),
            e("torlavel:relance_benediction", 1, 1, 2, 4, 0),
            e("torlavel:alchemy_flask", 1, 2, 2, 2, 0) // flacon d'alchimie (mutation tirée au hasard)
        ));
        // Palier 9-15 — diamant
        tiers.add(tierObj(9,
            e("minecraft:diamond_sword", 1, 1, 6, 8, 10),
            e("minecraft:diamond_axe", 1, 1, 3, 8, 10),
            e("minecraft:diamond_helmet", 1, 1, 3, 8, 10),
            e("minecraft:diamond_chestplate", 1, 1, 2, 8, 10),
            e("minecraft:diamond_leggings", 1, 1, 2, 8, 10),
            e("minecraft:diamond_boots", 1, 1, 3, 8, 10),
            e("minecraft:iron_sword", 1, 1, 4, 3, 20),
            e("minecraft:bow", 1, 1, 3, 2, 20),
            e("minecraft:crossbow", 1, 1, 2, 3, 20),
            e("minecraft:arrow", 16, 32, 4, 0.1, 0),
            e("minecraft:golden_apple", 1, 2, 3, 4, 0),
            e("minecraft:ender_pearl", 1, 3, 2, 2, 0),
            e("minecraft:potion{Potion:\"minecraft:strong_healing\"}", 1, 2, 4, 2, 0),
            e("minecraft:potion{Potion:\"minecraft:strength\"}", 1, 2, 2, 2, 0),
            e("torlavel:conquest_seal", 5, 12, 8, 1, 0),
            e("torlavel:conquest_breach_charge", 1, 2, 6, 2, 0),
            e("torlavel:conquest_rally_banner", 1, 1, 2, 2, 0),
            e("torlavel:conquest_ankh", 1, 1, 3, 6, 0),
            e("torlavel:relance_benediction", 1, 1, 3, 4, 0),
            e("torlavel:reliquaire_scelle", 1, 1, 2, 15, 0),
            e("torlavel:elixir_force", 1, 1, 2, 3, 0),
            e("torlavel:elixir_resistance", 1, 1, 2, 3, 0)
        ));
        // Palier 16+ — netherite
        tiers.add(tierObj(16,
            e("minecraft:netherite_sword", 1, 1, 4, 20, 25),
            e("minecraft:netherite_axe", 1, 1, 2, 20, 25),
            e("minecraft:netherite_helmet", 1, 1, 2, 20, 25),
            e("minecraft:netherite_chestplate", 1, 1, 1, 20, 25),
            e("minecraft:netherite_leggings", 1, 1, 1, 20, 25),
            e("minecraft:netherite_boots", 1, 1, 2, 20, 25),
            e("minecraft:diamond_sword", 1, 1, 4, 8, 30),
            e("minecraft:diamond_chestplate", 1, 1, 3, 8, 30),
            e("minecraft:bow", 1, 1, 3, 2, 30),
            e("minecraft:enchanted_golden_apple", 1, 1, 1, 15, 0),
            e("minecraft:golden_apple", 2, 3, 3, 4, 0),
            e("minecraft:totem_of_undying", 1, 1, 1, 10, 0),
            e("minecraft:potion{Potion:\"minecraft:strong_healing\"}", 2, 3, 4, 2, 0),
            e("torlavel:conquest_seal", 8, 16, 8, 1, 0),
            e("torlavel:conquest_breach_charge", 1, 2, 6, 2, 0),
            e("torlavel:conquest_ankh", 1, 1, 3, 6, 0),
            e("torlavel:relance_benediction", 1, 2, 3, 4, 0),
            e("torlavel:reliquaire_scelle", 1, 1, 3, 15, 0)
        ));
        root.add("tiers", tiers);
        // Prices items that are found outside the tables. Through parse these entries override any
        // table-derived value, and the guardian key is set to 0, so it earns no points.
        JsonObject vals = new JsonObject();
        vals.addProperty("torlavel:conquest_vial", 10);
        vals.addProperty("torlavel:conquest_guardian_key", 0);
        vals.addProperty("minecraft:diamond", 6);
        vals.addProperty("minecraft:emerald", 2);
        vals.addProperty("minecraft:gold_ingot", 1);
        vals.addProperty("minecraft:iron_ingot", 0.5);
        root.add("values", vals);
        return root;
    }
}

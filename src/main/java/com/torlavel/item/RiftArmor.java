/*
 * Reads and writes the Rift upgrade state kept in the RiftArmor sub-tag of an item stack: a forge
 * tier from 1 to 3, then a branch with its own level from 1 to 3. Numeric tunables come from the
 * rift_set equipment config, and costs come from the riftArmorUpgrades section; each falls back to
 * a built-in default when a key is missing or malformed. set folds the worn pieces into one
 * SetInfo, which effectCap and immune query. An upgrade builds a cost list with tierCost or
 * branchCost, checks it with canPay and removes the items with pay before new state is written;
 * forgeUpgrade runs that path for tiers.
 */
package com.torlavel.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.craft.CraftConfig;
import com.torlavel.craft.CraftRecipes;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side state of the Rift set and its branches.
 */
public final class RiftArmor {
    /**
     * Sub-tag name holding Tier, Branch and Level; each reader returns its default while the
     * sub-tag is absent.
     */
    public static final String TAG = "RiftArmor";

    /** Evolution branches, available once a piece reaches Tier 3. */
    public enum Branch {
        BASE(""),
        BLESSED("blessed"),
        CORRUPTED("corrupted");

        public final String id;

        Branch(String id) {
            this.id = id;
        }

        /**
         * Null or any unrecognised string resolves to BASE, because the literal is compared first,
         * so a damaged tag degrades to an unbranched piece.
         */
        public static Branch of(String s) {
            if ("blessed".equals(s)) return BLESSED;
            if ("corrupted".equals(s)) return CORRUPTED;
            return BASE;
        }

        /** The WS_Align value compatible with this branch. */
        public String align() {
            // BASE has no alignment and yields null.
            return this == BLESSED ? "consecrated" : this == CORRUPTED ? "profaned" : null;
        }
    }

    private RiftArmor() {
    }

    /**
     * Yields null when the stack has no RiftArmor sub-tag, so readers fall back to defaults
     * without writing anything.
     */
    private static CompoundTag tag(ItemStack stack) {
        return stack.m_41783_() != null && stack.m_41783_().m_128441_(TAG)
                ? stack.m_41783_().m_128469_(TAG) : null;
    }

    /** Branch stored on the piece; BASE when none is set. */
    public static Branch branch(ItemStack stack) {
        CompoundTag t = tag(stack);
        if (t == null) {
            return Branch.BASE;
        }
        // A missing or unknown Branch string maps to BASE through Branch.of.
        return Branch.of(t.m_128461_("Branch"));
    }

    /** Forge tier 1..3; branched pieces always count as Tier 3. */
    public static int tier(ItemStack stack) {
        // A branched piece reports Tier 3 whatever its Tier entry holds.
        if (branch(stack) != Branch.BASE) {
            return 3;
        }
        CompoundTag t = tag(stack);
        // A missing Tier means 1, and stored values are clamped, so 0 becomes 1 and 7 becomes 3.
        return t == null || !t.m_128441_("Tier") ? 1 : Math.max(1, Math.min(3, t.m_128451_("Tier")));
    }

    /** Upgrade level for the current branch. */
    public static int level(ItemStack stack) {
        CompoundTag t = tag(stack);
        // Level is read for BASE pieces too, defaulting to 1; set reports 0 for a BASE set
        // instead.
        return t == null || !t.m_128441_("Level") ? 1 : Math.max(1, Math.min(3, t.m_128451_("Level")));
    }

    public static void setTier(ItemStack stack, int tier) {
        CompoundTag t = stack.m_41698_(TAG);
        // Clamped to 1..3, so forgeUpgrade's tier + 1 cannot store a value above 3.
        t.m_128405_("Tier", Math.max(1, Math.min(3, tier)));
    }

    public static void setBranch(ItemStack stack, Branch b, int level) {
        CompoundTag t = stack.m_41698_(TAG);
        // Tier is forced to 3 so the stored entry agrees with what tier() reports for branched
        // pieces.
        t.m_128405_("Tier", 3);
        t.m_128359_("Branch", b.id);
        t.m_128405_("Level", Math.max(1, Math.min(3, level)));
    }

    /** Client texture intensity for the piece's current state. */
    public static float look(ItemStack stack) {
        return switch (branch(stack)) {
            case BLESSED -> 0.75F;
            case CORRUPTED -> 1.0F;
            // For unbranched pieces, Tier 1 gives 0.0, Tier 2 gives 0.25 and Tier 3 gives 0.5, all
            // below the branch values.
            default -> (tier(stack) - 1) * 0.25F;
        };
    }

    public static boolean is(ItemStack stack) {
        return stack.m_41720_() instanceof RiftArmorItem;
    }

    // ---------------------------------------------------------------- Tunables

    private static JsonObject cfg() {
        // Fetched on every call, so this class keeps no copy of the config.
        return CraftConfig.equip("rift_set");
    }

    /**
     * A missing or non-object entry becomes an empty object, so the lookups that follow fall
     * through to their defaults instead of failing.
     */
    private static JsonObject obj(JsonObject group, String key) {
        return group.has(key) && group.get(key).isJsonObject()
                ? group.getAsJsonObject(key)
                : new JsonObject();
    }

    /**
     * Null, arrays, objects and primitives that getAsDouble rejects, such as the string "abc", all
     * return def.
     */
    private static double numOf(JsonElement e, double def) {
        try {
            return e == null || !e.isJsonPrimitive() ? def : e.getAsDouble();
        } catch (Exception ex) {
            return def;
        }
    }

    /** Flat Rift tunable. */
    public static double num(String key, double def) {
        return numOf(cfg().get(key), def);
    }

    /** Per-tier Rift tunable. */
    public static double byTier(String key, int tier, double def) {
        // Tier keys are the strings "1" to "3" inside the object named by key, for example
        // {"tierToughness": {"2": 2}}.
        return numOf(obj(cfg(), key).get(String.valueOf(tier)), def);
    }

    /** Per-level branch tunable. */
    public static double byLevel(Branch b, String key, int level, double def) {
        // BASE ignores def and returns 0, so unbranched pieces get no branch bonus.
        if (b == Branch.BASE) {
            return 0;
        }
        JsonObject o = obj(cfg(), b.id);
        if (!o.has(key)) {
            return def;
        }
        JsonElement e = o.get(key);
        // An array is indexed by level - 1 and clamped to its ends: with [1, 2], level 3 reads
        // index 1 and gives 2, and level 0 reads index 0.
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            return a.isEmpty() ? def
                    : numOf(a.get(Math.max(0, Math.min(a.size() - 1, level - 1))), def);
        }
        // A single number applies to every level.
        return numOf(e, def);
    }

    /**
     * Reads a flat value from the branch's group, with no per-level arrays and no BASE special
     * case.
     */
    public static double branchNum(Branch b, String key, double def) {
        return numOf(obj(cfg(), b.id).get(key), def);
    }

    /**
     * Defense by tier and ArmorItem.Type (head, chest, legs, feet).
     */
    private static final double[][] DEF_ARMOR = {{2, 6, 5, 2}, {3, 8, 6, 3}, {3, 8, 6, 3}};

    public static double tierArmor(int tier, ArmorItem.Type type) {
        // The ordinal must match the column order of DEF_ARMOR, which runs head, chest, legs,
        // feet.
        int i = type.ordinal();
        JsonElement e = obj(cfg(), "tierArmor").get(String.valueOf(tier));
        // A config array too short to reach this ordinal is ignored, and the built-in row is used
        // instead.
        if (e != null && e.isJsonArray() && e.getAsJsonArray().size() > i) {
            // A non-numeric element falls back to the built-in value for that slot.
            return numOf(e.getAsJsonArray().get(i), DEF_ARMOR[tier - 1][i]);
        }
        // For example, Tier 2 with a chestplate gives 8.
        return DEF_ARMOR[Math.max(0, Math.min(2, tier - 1))][i];
    }

    /**
     * Full-set state. Tier is the minimum; mixed branches collapse
     * to BASE, while levels use the weakest piece.
     */
    public record SetInfo(boolean full, int tier, Branch branch, int level, int count) {
        /**
         * NONE is returned only for a null player; any other non-full result still carries its
         * real piece count.
         */
        public static final SetInfo NONE = new SetInfo(false, 0, Branch.BASE, 0, 0);
    }

    public static SetInfo set(Player p) {
        if (p == null) {
            return SetInfo.NONE;
        }
        int n = 0;
        // Starts at the maximum so the loop can take minima; a result of 3 survives only if every
        // piece reaches 3.
        int tier = 3;
        int level = 3;
        Branch common = null;
        boolean mixed = false;
        // Only the worn armor list is scanned, so held or stored pieces never count toward the
        // set.
        for (ItemStack piece : p.m_150109_().f_35975_) {
            if (!is(piece)) {
                continue;
            }
            n++;
            tier = Math.min(tier, tier(piece));
            Branch b = branch(piece);
            if (common == null) {
                common = b;
            } else if (common != b) {
                // Once two pieces differ, mixed stays true for the rest of the loop.
                mixed = true;
            }
            level = Math.min(level, level(piece));
        }
        // Fewer than four Rift pieces gives a non-full result with zero tier and level but the
        // real count, which the tooltip shows as n/4.
        if (n < 4) {
            return new SetInfo(false, 0, Branch.BASE, 0, n);
        }
        Branch b = !mixed && common != null ? common : Branch.BASE;
        // Level is kept only for a shared branch. Blessed pieces at levels 2, 3, 3 and 1 give
        // Blessed level 1, while Blessed mixed with Corrupted gives BASE with level 0.
        return new SetInfo(true, tier, b, b == Branch.BASE ? 0 : level, n);
    }

    /**
     * Active-effect cap from the set tier. Never returns less than 1.
     */
    public static int effectCap(Player p, int max) {
        SetInfo s = set(p);
        if (!s.full()) {
            // Without a full set, the caller's max passes through unchanged.
            return max;
        }
        // The default cap is 5 minus the tier, so Tier 1 gives 4 and Tier 3 gives 2. The value is
        // truncated to int and clamped to [1, max], so Tier 1 with max 3 yields 3.
        return Math.max(1, Math.min(max, (int) byTier("riftEffectCap", s.tier(), 5 - s.tier())));
    }

    /** True when a full Blessed set is worn. */
    public static boolean immune(Player p) {
        SetInfo s = set(p);
        // Mixed branches collapse to BASE in set, so only four Blessed pieces qualify.
        return s.full() && s.branch() == Branch.BLESSED;
    }

    // ------------------------------------------------------------- Upgrade I/O

    private static List<CraftConfig.Cost> costs(JsonObject group, String key) {
        // Returns a new mutable list, which tierCost relies on when it appends the chestplate
        // extras.
        List<CraftConfig.Cost> out = new ArrayList<>();
        if (!group.has(key) || !group.get(key).isJsonArray()) {
            return out;
        }
        for (JsonElement e : group.getAsJsonArray(key)) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject o = e.getAsJsonObject();
            // Entries without an item id are skipped; count defaults to 1, and any value below 1
            // becomes 1.
            String it = o.has("item") ? o.get("item").getAsString() : "";
            if (!it.isEmpty()) {
                out.add(new CraftConfig.Cost(it, Math.max(1, (int) numOf(o.get("count"), 1))));
            }
        }
        return out;
    }

    /** Forge cost to reach the next tier. Null means the piece cannot be forged. */
    public static List<CraftConfig.Cost> tierCost(ItemStack stack) {
        // Null means the piece cannot be forged (not Rift, branched or already Tier 3). An empty
        // list means no cost is configured, and canPay rejects it.
        if (!is(stack) || branch(stack) != Branch.BASE || tier(stack) >= 3) {
            return null;
        }
        // For example, a Tier 1 piece looks up its cost under the key "2".
        int next = tier(stack) + 1;
        JsonObject tiers = obj(CraftConfig.section("riftArmorUpgrades"), "tiers");
        List<CraftConfig.Cost> c = costs(tiers, String.valueOf(next));
        if (stack.m_41720_() instanceof ArmorItem ai && ai.m_266204_() == ArmorItem.Type.CHESTPLATE) {
            // Chestplates add the list stored under a key such as "2_extraChestplate" on top of
            // the shared cost.
            c.addAll(costs(tiers, next + "_extraChestplate"));
        }
        return c;
    }

    /** Shrine cost to reach the given branch level. */
    public static List<CraftConfig.Cost> branchCost(Branch b, int level) {
        // The branch id names the group and the target level is the key, for example blessed with
        // "3".
        return costs(obj(CraftConfig.section("riftArmorUpgrades"), b.id), String.valueOf(level));
    }

    public static boolean canPay(Player p, List<CraftConfig.Cost> cost) {
        // A null or empty cost counts as unpayable, so an unconfigured upgrade can never be bought
        // for nothing.
        if (cost == null || cost.isEmpty()) {
            return false;
        }
        for (CraftConfig.Cost entry : cost) {
            if (CraftRecipes.count(p, entry.item()) < entry.count()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects canPay to have passed first; if matching stacks run out, it simply stops with part
     * of the entry unpaid.
     */
    public static void pay(Player p, List<CraftConfig.Cost> cost) {
        for (CraftConfig.Cost entry : cost) {
            int left = entry.count();
            // Drains matching stacks in slot order until the entry is covered; 10 needed from
            // stacks of 6 and 8 takes 6, then 4.
            for (ItemStack stack : p.m_150109_().f_35974_) {
                if (left <= 0) {
                    break;
                }
                if (!CraftRecipes.matches(stack, entry.item())) {
                    continue;
                }
                int take = Math.min(left, stack.m_41613_());
                stack.m_41774_(take);
                left -= take;
            }
        }
    }

    /**
     * An empty list yields an empty string.
     */
    public static String costText(List<CraftConfig.Cost> cost) {
        StringBuilder sb = new StringBuilder();
        for (CraftConfig.Cost entry : cost) {
            ItemStack icon = CraftRecipes.icon(entry.item());
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Uses the raw item id when icon returns an empty stack, and the display name
            // otherwise.
            sb.append(entry.count()).append(' ')
                    .append(icon.m_41619_() ? entry.item() : icon.m_41786_().getString());
        }
        return sb.toString();
    }

    // ----------------------------------------------------- Inventory addressing

    public static ItemStack bySlot(Player p, int code) {
        // Codes 100 to 103 address worn slots 0 to 3, and codes 0 to 35 address inventory slots;
        // anything else yields the empty stack.
        if (code >= 100 && code < 104) {
            return p.m_150109_().f_35975_.get(code - 100);
        }
        // The min keeps the index inside an inventory list shorter than 36.
        if (code >= 0 && code < Math.min(36, p.m_150109_().f_35974_.size())) {
            return p.m_150109_().f_35974_.get(code);
        }
        return ItemStack.f_41583_;
    }

    /** Rift piece locations: worn pieces first (100 + armor slot), then inventory slots. */
    public static List<Integer> slots(Player p) {
        List<Integer> out = new ArrayList<>();
        // Worn slots are walked from index 3 down to 0, so they are listed in that order.
        for (int i = 3; i >= 0; i--) {
            if (is(p.m_150109_().f_35975_.get(i))) {
                out.add(100 + i);
            }
        }
        for (int i = 0; i < Math.min(36, p.m_150109_().f_35974_.size()); i++) {
            if (is(p.m_150109_().f_35974_.get(i))) {
                out.add(i);
            }
        }
        return out;
    }

    /** Signature of every Rift piece's location and upgrade state. */
    public static String sig(Player p) {
        StringBuilder sb = new StringBuilder();
        // A change in any piece's position, tier, branch or level changes the string; a worn
        // Corrupted level 1 piece in armor slot 2 adds "102:3corrupted1;".
        for (int c : slots(p)) {
            ItemStack stack = bySlot(p, c);
            sb.append(c).append(':')
                    .append(tier(stack))
                    .append(branch(stack).id)
                    .append(level(stack))
                    .append(';');
        }
        return sb.toString();
    }

    // -------------------------------------------------------- Progression steps

    /** Server-side upgrade of a piece to its next tier. */
    public static void forgeUpgrade(ServerPlayer p, int code) {
        // An unknown code yields the empty stack, which tierCost rejects, so nothing happens.
        ItemStack stack = bySlot(p, code);
        List<CraftConfig.Cost> cost = tierCost(stack);
        if (cost == null) {
            return;
        }
        if (!canPay(p, cost)) {
            // Sends the missing-materials message and leaves the piece unchanged.
            p.m_5661_(Component.m_237113_(WSLang.t("shrine.craft_need")), true);
            return;
        }
        // Items are removed before the tier is raised, and only after canPay has succeeded.
        pay(p, cost);
        setTier(stack, tier(stack) + 1);
        p.m_150109_().m_6596_();
        p.f_36095_.m_38946_();
        // tierName is evaluated after setTier, so the message names the new tier.
        p.m_213846_(Component.m_237113_(WSLang.t("rift_armor.upgraded",
                stack.m_41786_().getString(), tierName(stack))));
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11671_,
                SoundSource.PLAYERS, 0.8F, 1.2F);
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    public static String tierName(ItemStack stack) {
        Branch b = branch(stack);
        if (b != Branch.BASE) {
            // Branched pieces pass their level as a Roman numeral, so Corrupted level 2 passes
            // "II".
            return WSLang.t("rift_armor." + b.id, roman(level(stack)));
        }
        return WSLang.t("rift_armor.tier." + tier(stack));
    }

    public static String roman(int n) {
        // Any value other than 1 or 2, including 0, maps to "III".
        return n == 1 ? "I" : n == 2 ? "II" : "III";
    }

    /**
     * Branch eligibility. Level 1 requires an unbranched Tier 3 piece with a
     * compatible alignment; later levels require the previous level of the same branch.
     */
    public static boolean eligible(ItemStack stack, Branch b, int level) {
        if (!is(stack) || b == Branch.BASE) {
            return false;
        }
        // Any level at or below 1 is treated as the first branch step.
        if (level <= 1) {
            if (branch(stack) != Branch.BASE || tier(stack) < 3) {
                return false;
            }
            // Alignment is read from WS_Align on the stack's top-level tag, not from the RiftArmor
            // sub-tag.
            String al = stack.m_41783_() != null && stack.m_41783_().m_128441_("WS_Align")
                    ? stack.m_41783_().m_128461_("WS_Align") : null;
            // A missing or empty alignment allows either branch; "consecrated" allows only Blessed
            // and "profaned" only Corrupted.
            return al == null || al.isEmpty() || al.equals(b.align());
        }
        // Levels go strictly in order: Blessed level 3 needs a piece at exactly Blessed level 2,
        // and a different branch fails.
        return branch(stack) == b && level(stack) == level - 1;
    }

    /** First eligible piece: main hand, then worn armor, then inventory. */
    public static ItemStack branchTarget(Player p, Branch b, int level) {
        if (p == null) {
            return ItemStack.f_41583_;
        }
        // The main hand is checked first, so a held eligible piece wins over worn ones.
        if (eligible(p.m_21205_(), b, level)) {
            return p.m_21205_();
        }
        for (int i = 3; i >= 0; i--) {
            if (eligible(p.m_150109_().f_35975_.get(i), b, level)) {
                return p.m_150109_().f_35975_.get(i);
            }
        }
        // The whole inventory list is scanned here, whereas slots stops at 36.
        for (ItemStack stack : p.m_150109_().f_35974_) {
            if (eligible(stack, b, level)) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}

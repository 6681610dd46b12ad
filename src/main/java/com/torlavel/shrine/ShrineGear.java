package com.torlavel.shrine;

import com.torlavel.craft.CraftGearItems;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RiftArmor;
import com.torlavel.item.RiftArmorItem;
import com.torlavel.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * ShrineGear — shrine upgrades stored on gear.
 *
 * Applied upgrades live on the ITEM (NBT), not the player.
 *
 * NBT:
 *   {@code WS_Align}     : "consecrated" | "profaned"
 *   {@code WS_Upgrades}  : ListTag of CompoundTag {id, tier}
 *
 * Loadout (recomputed on every {@code refresh}): held weapon (mainhand) +
 * the 4 armor items. Positive values of distinct upgrades add up (capped for
 * some keys), negative values add up, and a few keys keep only the min or max.
 */
public final class ShrineGear {

    private ShrineGear() {}

    public static final String ALIGN = "WS_Align";
    public static final String UPGRADES = "WS_Upgrades";

    // ---- Alignment as a state ----
    public static final String CONSECRATED = "consecrated";
    public static final String PROFANED = "profaned";

    /** Slot compatibility of a stack (for the pick). */
    public static Set<String> typesOf(ItemStack s) {
        Set<String> t = new HashSet<>();
        if (s.m_41619_()) return t;
        // Armor is tested first, so an armor piece is never typed "weapon", even if it also
        // carries the attribute the weapon test looks for.
        if (s.m_41720_() instanceof ArmorItem armor) {
            t.add("armor");
            if (armor.m_40402_() == EquipmentSlot.CHEST) t.add("chest");
            if (armor.m_40402_() == EquipmentSlot.FEET) t.add("boots");
        } else if (s.m_41638_(EquipmentSlot.MAINHAND).containsKey(Attributes.f_22281_)) {
            t.add("weapon");
        }
        // "all" is added only when some slot type matched, so an "all" upgrade can never be drawn
        // for an item that is neither armor nor weapon.
        if (!t.isEmpty()) t.add("all");
        return t;
    }

    /** Shard→camp mapping. */
    public static String campOf(Item i) {
        // Returns null for anything that is not one of the six shrine items; tierOf likewise
        // returns 0 for them.
        if (i == ModItems.GRACE_SHARD.get() || i == ModItems.GRACE_FRAGMENT.get() || i == ModItems.GRACE_HEART.get()) return CONSECRATED;
        if (i == ModItems.TAINT_SHARD.get() || i == ModItems.TAINT_FRAGMENT.get() || i == ModItems.TAINT_HEART.get()) return PROFANED;
        return null;
    }
    public static int tierOf(Item i) {
        if (i == ModItems.GRACE_SHARD.get() || i == ModItems.TAINT_SHARD.get()) return 1;
        if (i == ModItems.GRACE_FRAGMENT.get() || i == ModItems.TAINT_FRAGMENT.get()) return 2;
        if (i == ModItems.GRACE_HEART.get() || i == ModItems.TAINT_HEART.get()) return 3;
        return 0;
    }

    // ---- Read/write on the stack ----
    public record Applied(String id, int tier) {}

    /** The item's alignment, or null if it hasn't been chosen yet.
     *  Items with a fixed alignment ({@link CraftGearItems.FixedAlign}) report
     *  it directly; Rift armor uses its branch's alignment when it has one;
     *  other items read it from their tag ({@link #ALIGN}). */
    public static String alignOf(ItemStack s) {
        // Order matters: a fixed alignment wins over the tag, so whatever add or removeLast write
        // to ALIGN never changes what these items report. Rift armor falls back to the tag only
        // when its branch gives null.
        if (s.m_41720_() instanceof CraftGearItems.FixedAlign fx) return fx.align();
        if (s.m_41720_() instanceof RiftArmorItem) {
            String bd = RiftArmor.branch(s).align();
            if (bd != null) return bd;
        }
        return s.m_41782_() && s.m_41783_().m_128441_(ALIGN) ? s.m_41783_().m_128461_(ALIGN) : null;
    }

    /**
     * Returns an empty list, never null, when the item has no upgrade list.
     */
    public static List<Applied> upgradesOf(ItemStack s) {
        List<Applied> out = new ArrayList<>();
        // 9 = list tag, 10 = compound tag
        if (!s.m_41782_() || !s.m_41783_().m_128425_(UPGRADES, 9)) return out;
        ListTag l = s.m_41783_().m_128437_(UPGRADES, 10);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.m_128728_(i);
            // Tier is clamped to 1..3 on read: a missing or 0 tier reads as 1, and 5 reads as 3.
            out.add(new Applied(c.m_128461_("id"), Math.max(1, Math.min(3, c.m_128451_("tier")))));
        }
        return out;
    }

    /** Forges an upgrade onto the item (locks in the alignment). */
    public static void add(ItemStack s, String align, String id, int tier) {
        // Nothing is checked here: ALIGN is overwritten on every call, duplicate ids are appended
        // as is, and tier is stored unclamped.
        CompoundTag t = s.m_41784_();
        t.m_128359_(ALIGN, align);
        ListTag l = t.m_128437_(UPGRADES, 10);
        CompoundTag c = new CompoundTag();
        c.m_128359_("id", id); c.m_128405_("tier", tier);
        l.add(c);
        t.m_128365_(UPGRADES, l);
    }

    /** Removes the LAST upgrade added.
     *  If it was the last, the alignment is wiped too (the item is virgin again). */
    public static void removeLast(ItemStack s) {
        if (!s.m_41782_()) return;
        CompoundTag t = s.m_41783_();
        ListTag l = t.m_128437_(UPGRADES, 10);
        // On an item with no upgrades this removes nothing, and the next line then clears ALIGN as
        // well.
        if (!l.isEmpty()) l.remove(l.size() - 1);
        if (l.isEmpty()) { t.m_128473_(UPGRADES); t.m_128473_(ALIGN); if (t.m_128456_()) s.m_41751_(null); }
        else t.m_128365_(UPGRADES, l);
    }

    // ---- Random draw ----
    /** An upgrade from {@code align}, compatible with {@code types} and not already owned. */
    public static ShrineUpgrades.Def draw(Set<String> types, String align, Collection<String> owned, RandomSource rnd) {
        // Owned ids are matched by id only, so any tier of an owned upgrade excludes it. Returns
        // null when no upgrade of this camp is left for these slot types, including when types is
        // empty.
        List<ShrineUpgrades.Def> pool = new ArrayList<>();
        for (ShrineUpgrades.Def d : ShrineUpgrades.all()) {
            if (!d.align().equals(align) || owned.contains(d.id())) continue;
            boolean ok = false;
            for (String s : d.slots()) if (types.contains(s)) { ok = true; break; }
            if (ok) pool.add(d);
        }
        // Uniform pick: every eligible upgrade has the same chance.
        return pool.isEmpty() ? null : pool.get(rnd.m_188503_(pool.size()));
    }

    // ============================================================
    //  LOADOUT (held weapon + 4 armor) and AGGREGATED TOTALS
    // ============================================================

    /** Gear taken into account: mainhand weapon + the 4 equipped armor items (tagged only). */
    public static List<ItemStack> gearOf(Player p) {
        List<ItemStack> out = new ArrayList<>();
        ItemStack hand = p.m_21205_();
        // Only the main hand counts, and only when it types as a weapon; the offhand is never
        // read.
        if (typesOf(hand).contains("weapon") && hand.m_41782_()) out.add(hand);
        for (ItemStack a : p.m_150109_().f_35975_) {
            if (!a.m_41619_() && a.m_41782_()) out.add(a);
        }
        return out;
    }

    // Stacking rules
    private static final Set<String> MIN_KEYS = Set.of("blade_kills", "pact_minutes"); // min wins
    private static final Set<String> MAX_KEYS = Set.of("blade_heal", "poison_seconds", "regen_tier"); // max wins
    // every other key: additive sum (signed)

    /** Aggregated TOTALS of the player's gear (after the rules above). */
    public static Map<String, Double> totals(Player p) {
        // Worked cap example: 0.3 and 0.25 on a capped key with cap 0.4 give min(0.55, max(0.4,
        // 0.3)) = 0.4. A single 0.5 keeps 0.5, because the cap never cuts below the strongest
        // single value. Negatives are never capped; a further -0.1 gives 0.3.
        Map<String, Double> pos = new HashMap<>();   // upward sum
        Map<String, Double> neg = new HashMap<>();   // downward sum (malus)
        Map<String, Double> single = new HashMap<>(); // strongest single value
        Map<String, Double> other = new HashMap<>(); // min/max
        for (ItemStack st : gearOf(p)) {
            for (Applied a : upgradesOf(st)) {
                ShrineUpgrades.Def d = ShrineUpgrades.get(a.id());
                if (d == null) continue;
                for (ShrineUpgrades.Fx fx : d.effects()) {
                    double v = fx.at(a.tier());
                    String k = fx.key();
                    if (MIN_KEYS.contains(k)) other.merge(k, v, Math::min);
                    else if (MAX_KEYS.contains(k)) other.merge(k, v, Math::max);
                    else if (v >= 0) { pos.merge(k, v, Double::sum); single.merge(k, v, Math::max); }
                    else neg.merge(k, v, Double::sum);
                }
            }
        }
        // A key can't be in both other and pos/neg, because MIN/MAX keys never reach the sum
        // branch. With no upgrades the map is empty, which callers test to skip work.
        Map<String, Double> out = new HashMap<>(other);
        Set<String> keys = new HashSet<>(pos.keySet());
        keys.addAll(neg.keySet());
        for (String k : keys) {
            double up = pos.getOrDefault(k, 0.0);
            if (ShrineUpgrades.isCapped(k))
                up = Math.min(up, Math.max(ShrineUpgrades.cap(), single.getOrDefault(k, 0.0)));
            out.put(k, up + neg.getOrDefault(k, 0.0));
        }
        return out;
    }

    /** Aggregated total of a key on a SINGLE item. */
    public static double itemTotal(ItemStack s, String key) {
        // Same sum-and-cap rule as totals, but for one item and one key. MIN/MAX keys are summed
        // here too.
        double pos = 0, neg = 0, single = 0;
        for (Applied a : upgradesOf(s)) {
            ShrineUpgrades.Def d = ShrineUpgrades.get(a.id());
            if (d == null) continue;
            for (ShrineUpgrades.Fx fx : d.effects()) {
                if (!fx.key().equals(key)) continue;
                double v = fx.at(a.tier());
                if (v >= 0) { pos += v; single = Math.max(single, v); } else neg += v;
            }
        }
        if (ShrineUpgrades.isCapped(key)) pos = Math.min(pos, Math.max(ShrineUpgrades.cap(), single));
        return pos + neg;
    }

    // ============================================================
    //  APPLICATION via persistent attribute modifiers
    // ============================================================

    private record AttrFx(String key, Attribute attr, AttributeModifier.Operation op) {}

    /**
     * Only these keys become player attribute modifiers; the other keys are read directly by the
     * event handlers. For MULTIPLY_TOTAL, 0.2 means ×1.2 of the final value.
     */
    private static final List<AttrFx> ATTRS = List.of(
            new AttrFx("armor_pct", Attributes.f_22284_, AttributeModifier.Operation.MULTIPLY_TOTAL),
            new AttrFx("toughness_pct", Attributes.f_22285_, AttributeModifier.Operation.MULTIPLY_TOTAL),
            new AttrFx("speed_pct", Attributes.f_22279_, AttributeModifier.Operation.MULTIPLY_TOTAL),
            new AttrFx("maxhp", Attributes.f_22276_, AttributeModifier.Operation.ADDITION),
            new AttrFx("kb_res", Attributes.f_22278_, AttributeModifier.Operation.ADDITION)
    );

    /**
     * In-memory cache keyed by player UUID. It must be cleared with forget whenever the modifiers
     * may be gone, or refresh would skip reapplying them.
     */
    private static final Map<UUID, Map<String, Double>> LAST = new HashMap<>();

    /**
     * A name-based UUID is the same for a key on every call and across restarts, so a modifier is
     * found and replaced rather than duplicated. ShrineGearEvents uses the same ids for the weapon
     * keys.
     */
    public static UUID uuid(String key) {
        return UUID.nameUUIDFromBytes(("ws_shrine_gear_" + key).getBytes(StandardCharsets.UTF_8));
    }

    /** Recalculates and reapplies the player's gear modifiers (only if changed). */
    public static void refresh(Player p) {
        Map<String, Double> t = totals(p);
        Map<String, Double> prev = LAST.get(p.m_20148_());
        // Skip when totals equal the last applied map (Map.equals on Double values).
        if (prev != null && prev.equals(t)) return;
        for (AttrFx a : ATTRS) {
            AttributeInstance inst = p.m_21051_(a.attr());
            if (inst == null) continue;
            UUID id = uuid(a.key());
            // Any modifier under this id is cleared first, so a new value replaces the old one
            // instead of stacking on it.
            if (inst.m_22111_(id) != null) inst.m_22120_(id);
            double v = t.getOrDefault(a.key(), 0.0);
            // A zero total leaves no modifier at all.
            if (v != 0) inst.m_22118_(new AttributeModifier(id, "ws_shrine_" + a.key(), v, a.op()));
        }
        if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
        LAST.put(p.m_20148_(), t);
    }

    public static void forget(UUID player) { LAST.remove(player); }

    // Attack modifiers (damage/speed) are applied on the weapon itself,
    // via ItemAttributeModifierEvent (see ShrineGearEvents).
    public static final String[] WEAPON_KEYS = {"damage_pct", "atkspeed_pct"};

    // ============================================================
    //  TOOLTIP
    // ============================================================

    /** Value text of an effect, according to its key ("%", "hearts", flat). */
    public static String valueText(String key, double v) {
        // Always shown as a reduction, whatever the sign: 0.25 gives "−25 %".
        if (key.equals("fall_reduction_pct")) {
            return "−" + Math.round(Math.abs(v) * 100) + " %";
        }
        // 0.15 gives "+15 %" and -0.1 gives "−10 %". The minus is U+2212, not '-'.
        if (key.endsWith("_pct") || key.equals("kb_res")) {
            return (v >= 0 ? "+" : "−") + Math.round(Math.abs(v) * 100) + " %";
        }
        // 5 HP gives "+2,5" and 4 HP gives "+2". blade_heal is shown without a sign.
        if (key.equals("maxhp") || key.equals("blade_heal")) {
            // Stored in raw HP (vanilla value) → displayed in HEARTS,
            // with a comma as decimal separator.
            double h = v / 2;
            String n = Math.abs(h - Math.round(h)) < 1e-9
                    ? String.valueOf(Math.round(Math.abs(h)))
                    : String.format(Locale.ROOT, "%.1f", Math.abs(h)).replace('.', ',');
            // maxhp = signed hearts gain:
            if (key.equals("maxhp")) return (h >= 0 ? "+" : "−") + n;
            return n;
        }
        // Here the decimal separator stays a dot: 3.0 gives "3" and 1.5 gives "1.5".
        return Math.abs(v - Math.round(v)) < 1e-9 ? String.valueOf(Math.round(v)) : String.valueOf(v);
    }

    /** List of translated effect lines for an upgrade + tier. */
    public static List<String> effectLines(ShrineUpgrades.Def d, int tier) {
        List<String> out = new ArrayList<>();
        // Colour follows fx.bad(), not the sign of the value.
        for (ShrineUpgrades.Fx fx : d.effects()) {
            // Green = positive effect, red = NEGATIVE effect.
            out.add((fx.bad() ? "§c" : "§a") + WSLang.t(
                    "shrine.fx." + fx.key(), valueText(fx.key(), fx.at(tier))));
        }
        return out;
    }

    /**
     * Any tier other than 1 or 2, including 0, shows as "III".
     */
    public static String roman(int tier) { return tier == 1 ? "I" : (tier == 2 ? "II" : "III"); }

}

/*
 * Defines the eight conquest banners, each with an id, two colour ints, an emblem item id, an
 * unlock key and an activeMastery flag, and builds and hands out each banner's starting kit. kit()
 * takes the JSON entry from ConquestRules.levelKit when one exists and otherwise falls back to the
 * hard-coded builtIn switch. In both cases it then appends ConquestRules.kitExtra and drops stacks
 * for which m_41619_ holds. giveKit resolves the player's level and two schools through
 * ConquestProfile, then marks each stack and places it into the inventory, an equipment slot or
 * the spellbook slot. builtInJson exports the built-in kit in the same JSON shape that fromEntry
 * reads back.
 */
package com.torlavel.horde.conquest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.horde.kingdom.KingdomAlchemy;
import com.torlavel.horde.loot.LootItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public enum ConquestBanner {
    /**
     * Constructor arguments in order are id, cloth, trim, emblem, unlock, activeMastery; WARRIOR,
     * ARCHER and MAGE are the three with a null unlock.
     */
    WARRIOR("warrior", -5036498, -4669754, "minecraft:shield", null, false),
    ARCHER("archer", -12617170, -6657483, "minecraft:bow", null, true),
    MAGE("mage", -14931364, -3550493, "minecraft:enchanted_book", null, true),
    RAIDER("raider", -14803426, -2065633, "minecraft:iron_axe", "fortress5", false),
    CRUSADER("crusader", -1185576, -2512581, "minecraft:golden_sword", "warlord", true),
    ALCHEMIST("alchemist", -10801790, -10243270, "minecraft:potion", "cursed", true),
    VETERAN("veteran", -9736590, -2512581, "minecraft:iron_helmet", "fortress15", false),
    HERALD("herald", -14717064, -2052032, "torlavel:herald_horn", "fortress10", true);

    /**
     * Key that mark sets to true on tagged stacks, so kit items can be told apart from other items
     * later.
     */
    public static final String KIT_TAG = "ws_conquest_kit";

    public final String id;
    public final int cloth;
    public final int trim;
    public final String emblem;
    public final String unlock; // null = starter banner
    public final boolean activeMastery;

    ConquestBanner(String id, int cloth, int trim, String emblem, String unlock, boolean activeMastery) {
        this.id = id;
        this.cloth = cloth;
        this.trim = trim;
        this.emblem = emblem;
        this.unlock = unlock;
        this.activeMastery = activeMastery;
    }

    /**
     * Linear, case-insensitive scan; an unknown id, or null (equalsIgnoreCase(null) is false),
     * falls through to WARRIOR instead of failing.
     */
    public static ConquestBanner byId(String id) {
        for (ConquestBanner b : values()) {
            if (b.id.equalsIgnoreCase(id)) return b;
        }
        return WARRIOR;
    }

    /**
     * Same level steps that builtIn branches on: the base kit, then the l2 (level >= 2) and l5
     * (level >= 5) additions.
     */
    public static final int[] BUILT_IN_STEPS = {1, 2, 5};

    /**
     * Changes the passed stack in place through m_41663_ and returns the same instance, so it can
     * sit inline inside inv.add.
     */
    private static ItemStack ench(ItemStack st, Enchantment e, int lv) {
        st.m_41663_(e, lv);
        return st;
    }

    /**
     * Index i is passed straight to KingdomAlchemy.conquestFlask; builtIn calls it with 0-based
     * indices.
     */
    private static ItemStack flask(int i) {
        return KingdomAlchemy.conquestFlask(i);
    }

    /** Splash vial named as the acid vial. */
    public static ItemStack acidVial(int n) {
        // n is the stack count; the name is a translatable key, so the shown text comes from the
        // language files.
        ItemStack st = PotionUtils.m_43549_(
                new ItemStack(Items.f_42736_, n), Potions.f_43582_);
        st.m_41714_(Component
                .m_237115_("item.torlavel.acid_vial")
                .m_130938_(s -> s.m_131155_(false)));
        return st;
    }

    /**
     * A JSON entry replaces only the built-in base kit; kitExtra is appended either way, and the
     * five slots and the book pass through unchanged.
     */
    public Kit kit(int level, String school1, String school2) {
        JsonObject e = ConquestRules.levelKit(this, level);
        Kit k = e != null ? fromEntry(e, school1, school2) : builtIn(level, school1, school2);
        List<ItemStack> inv = new ArrayList<>(k.items());
        inv.addAll(ConquestRules.kitExtra(this));
        inv.removeIf(ItemStack::m_41619_);
        // The filtered list is wrapped in a fresh Kit, because items() of the source kit stays as
        // it was built.
        return new Kit(inv, k.head(), k.chest(), k.legs(), k.feet(), k.off(), k.book());
    }

    /**
     * Entries in "items" that are not objects are skipped; a missing "item" sends "" to kitStack
     * and a missing "count" means 1, and only stacks for which m_41619_ is false are kept.
     */
    private Kit fromEntry(JsonObject e, String school1, String school2) {
        List<ItemStack> inv = new ArrayList<>();
        if (e.has("items") && e.get("items").isJsonArray()) {
            for (JsonElement el : e.getAsJsonArray("items")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String id = o.has("item") ? o.get("item").getAsString() : "";
                int n = o.has("count") ? o.get("count").getAsInt() : 1;
                ItemStack st = ConquestRules.kitStack(id, n);
                if (!st.m_41619_()) inv.add(st);
            }
        }
        // Missing or 0 gives no book, 1 uses school1 only, and 2 or more adds school2; for
        // example, spellbook 2 with schools fire and ice calls spellbook("fire", "ice").
        int sb = e.has("spellbook") ? e.get("spellbook").getAsInt() : 0;
        ItemStack book = sb > 0
                ? ConquestIrons.spellbook(school1, sb >= 2 ? school2 : null)
                : ItemStack.f_41583_;
        return new Kit(inv,
                slot(e, "head"), slot(e, "chest"), slot(e, "legs"),
                slot(e, "feet"), slot(e, "off"), book);
    }

    /**
     * Only primitive values are read; a missing key, an object or an array gives
     * ItemStack.f_41583_, the same value builtIn uses for an unset slot.
     */
    private static ItemStack slot(JsonObject e, String key) {
        return e.has(key) && e.get(key).isJsonPrimitive()
                ? ConquestRules.kitStack(e.get(key).getAsString(), 1)
                : ItemStack.f_41583_;
    }

    /** The built-in default kit as JSON. */
    public JsonObject builtInJson(int level) {
        // The fixed schools only let MAGE's book be built; the book stack is not exported, only
        // the "spellbook" count written below.
        Kit k = builtIn(level, "fire", "ice");
        JsonObject o = new JsonObject();
        String[] keys = {"head", "chest", "legs", "feet", "off"};
        ItemStack[] st = {k.head(), k.chest(), k.legs(), k.feet(), k.off()};
        for (int i = 0; i < keys.length; i++) {
            // Slots for which m_41619_ holds are left out, so slot() in fromEntry reads them back
            // as missing.
            if (!st[i].m_41619_()) o.addProperty(keys[i], LootItems.idOf(st[i]));
        }
        JsonArray items = new JsonArray();
        for (ItemStack s : k.items()) {
            if (s.m_41619_()) continue;
            JsonObject it = new JsonObject();
            it.addProperty("item", LootItems.idOf(s));
            it.addProperty("count", s.m_41613_());
            items.add(it);
        }
        o.add("items", items);
        // Mirrors builtIn, where MAGE gets the second school only from level 5, so a round trip
        // through fromEntry keeps the book's school count.
        if (this == MAGE) o.addProperty("spellbook", level >= 5 ? 2 : 1);
        return o;
    }

    /**
     * Slots not set in a case stay ItemStack.f_41583_. Level 1 or lower gets only the base lines.
     * Example: ARCHER at level 3 has l2 true and l5 false, so it gets the plain f_42411_, 40 of
     * f_42412_, 8 torlavel:blessed_arrow, 3 of f_42406_, chest f_42408_ and feet f_42463_.
     */
    private Kit builtIn(int level, String s1, String s2) {
        List<ItemStack> inv = new ArrayList<>();
        ItemStack head = ItemStack.f_41583_, chest = ItemStack.f_41583_, legs = ItemStack.f_41583_,
                feet = ItemStack.f_41583_, off = ItemStack.f_41583_, book = ItemStack.f_41583_;
        boolean l2 = level >= 2, l5 = level >= 5;
        switch (this) {
            case WARRIOR -> {
                inv.add(new ItemStack(l5 ? Items.f_42383_ : Items.f_42425_));
                inv.add(new ItemStack(Items.f_42406_, 4));
                if (l2) inv.add(new ItemStack(Items.f_42436_));
                off = new ItemStack(Items.f_42740_);
                if (l5) head = new ItemStack(Items.f_42468_);
            }
            case ARCHER -> {
                inv.add(l5 ? ench(new ItemStack(Items.f_42411_), Enchantments.f_44988_, 1)
                        : new ItemStack(Items.f_42411_));
                inv.add(new ItemStack(Items.f_42412_, l2 ? 40 : 24));
                if (l2) inv.add(ConquestLoot.stack("torlavel:blessed_arrow", 8));
                inv.add(new ItemStack(Items.f_42406_, 3));
                chest = new ItemStack(l5 ? Items.f_42465_ : Items.f_42408_);
                feet = new ItemStack(Items.f_42463_);
            }
            case MAGE -> {
                // s2 is passed as null below level 5, so the book carries one school until then.
                book = ConquestIrons.spellbook(s1, l5 ? s2 : null);
                inv.add(new ItemStack(Items.f_42420_));
                inv.add(ConquestIrons.manaPotion(2));
                if (l2) inv.add(ConquestIrons.healScroll());
                inv.add(new ItemStack(Items.f_42406_, 3));
            }
            case RAIDER -> {
                inv.add(l5 ? ench(new ItemStack(Items.f_42386_), Enchantments.f_44977_, 2)
                        : new ItemStack(Items.f_42386_));
                // The count of breach charges rises from 1 to 2 at level 2.
                inv.add(ConquestLoot.stack("torlavel:conquest_breach_charge", l2 ? 2 : 1));
                if (l2) inv.add(ConquestLoot.stack("torlavel:lanterne_vigie", 1));
                inv.add(new ItemStack(Items.f_42406_, 3));
                if (l5) chest = new ItemStack(Items.f_42465_);
            }
            case CRUSADER -> {
                inv.add(l5 ? ench(new ItemStack(Items.f_42383_), Enchantments.f_44978_, 1)
                        : new ItemStack(Items.f_42383_));
                inv.add(ConquestLoot.stack("torlavel:conquest_rally_banner", 1));
                inv.add(new ItemStack(Items.f_42406_, 3));
                if (l2) off = new ItemStack(Items.f_42740_);
                if (l5) chest = new ItemStack(Items.f_42469_);
            }
            case ALCHEMIST -> {
                inv.add(new ItemStack(l5 ? Items.f_42383_ : Items.f_42425_));
                inv.add(acidVial(2));
                // Five flasks from level 5, three before.
                if (l5) for (int i = 0; i < 5; i++) inv.add(flask(i));
                else for (int i = 0; i < 3; i++) inv.add(flask(i));
                inv.add(ConquestLoot.stack("torlavel:elixir_force", 1));
                if (l2) {
                    // The id string carries a braced suffix, and ConquestLoot.stack gets the whole
                    // string.
                    inv.add(ConquestLoot.stack(
                            "minecraft:splash_potion{Potion:\"minecraft:healing\"}", 2));
                }
                inv.add(new ItemStack(Items.f_42406_, 3));
            }
            case VETERAN -> {
                inv.add(new ItemStack(l5 ? Items.f_42383_ : Items.f_42425_));
                inv.add(new ItemStack(Items.f_42406_, 3));
                off = new ItemStack(Items.f_42740_);
                head = new ItemStack(Items.f_42468_);
                // VETERAN's head and off-hand are fixed at every level; only the chest item
                // changes at level 5.
                chest = new ItemStack(l5 ? Items.f_42469_ : Items.f_42465_);
                // The rest of the armour is earned as the tiers advance.
                if (l2) {
                    inv.add(new ItemStack(Items.f_42580_, 4));
                    feet = new ItemStack(Items.f_42471_); // iron boots
                }
                if (l5) legs = new ItemStack(Items.f_42470_); // iron leggings
            }
            case HERALD -> {
                inv.add(ConquestLoot.stack("torlavel:herald_horn", 1));
                inv.add(new ItemStack(l5 ? Items.f_42383_ : Items.f_42425_));
                inv.add(new ItemStack(Items.f_42406_, 4));
                if (l2) inv.add(ConquestLoot.stack("torlavel:bandage", 2));
                chest = new ItemStack(l5 ? Items.f_42465_ : Items.f_42408_);
                if (l2) feet = new ItemStack(Items.f_42463_);
            }
        }
        // Drops any stack for which m_41619_ holds, so such a result from ConquestLoot.stack or
        // acidVial never reaches the kit.
        inv.removeIf(ItemStack::m_41619_);
        return new Kit(inv, head, chest, legs, feet, off, book);
    }

    /**
     * Unset slots hold ItemStack.f_41583_ rather than null, which is why every caller tests
     * m_41619_ instead of comparing with null.
     */
    public record Kit(List<ItemStack> items, ItemStack head, ItemStack chest, ItemStack legs,
                      ItemStack feet, ItemStack off, ItemStack book) {
        /**
         * Order is book, head, chest, legs, feet, off, then inventory items; skipped slots are
         * those for which m_41619_ holds, and the kit's own stack instances are returned.
         */
        public List<ItemStack> all() {
            List<ItemStack> out = new ArrayList<>();
            for (ItemStack s : new ItemStack[]{book, head, chest, legs, feet, off}) {
                if (!s.m_41619_()) out.add(s);
            }
            out.addAll(items);
            return out;
        }
    }

    /**
     * The level is read per banner (this), while the two schools come from the player alone.
     */
    public void giveKit(ServerPlayer p) {
        Kit k = kit(ConquestProfile.level(p, this), ConquestProfile.school(p, 1),
                ConquestProfile.school(p, 2));
        // Inventory items go in first through m_36054_; each stack passes through m_41777_ before
        // mark, and mark writes to whatever stack it receives.
        for (ItemStack st : k.items()) p.m_150109_().m_36054_(mark(st.m_41777_()));
        if (!k.head().m_41619_()) p.m_8061_(EquipmentSlot.HEAD, mark(k.head().m_41777_()));
        if (!k.chest().m_41619_()) p.m_8061_(EquipmentSlot.CHEST, mark(k.chest().m_41777_()));
        if (!k.legs().m_41619_()) p.m_8061_(EquipmentSlot.LEGS, mark(k.legs().m_41777_()));
        if (!k.feet().m_41619_()) p.m_8061_(EquipmentSlot.FEET, mark(k.feet().m_41777_()));
        if (!k.off().m_41619_()) p.m_8061_(EquipmentSlot.OFFHAND, mark(k.off().m_41777_()));
        // The book is not placed in an equipment slot; ConquestIrons.equipBook decides where it
        // goes.
        if (!k.book().m_41619_()) ConquestIrons.equipBook(p, mark(k.book().m_41777_()));
        // Runs once, after all inventory and slot changes are made.
        p.f_36095_.m_38946_();
    }

    /** Tags a kit item so it can be recognised later; arrows are left untagged. */
    public static ItemStack mark(ItemStack st) {
        // The tag is written only when m_41614_ is false and the item is not an ArrowItem; the
        // same stack is returned, so the return value and the argument are one object.
        if (!st.m_41614_() && !(st.m_41720_() instanceof ArrowItem)) {
            st.m_41784_().m_128379_(KIT_TAG, true);
        }
        return st;
    }
}

package com.torlavel.warforge;

import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * War Forge : upgrades weapons, armour and spellbooks in exchange for Conquest
 * Seals. Each piece can be forged several times; every level raises the cost and
 * the rolled bonus is stored on the item, then applied through its attribute
 * modifiers.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class WarForge {
    private WarForge() { }

    /** Seals needed for the 1st upgrade. */
    public static final int BASE_COST = 20;
    /** Extra seals per upgrade already spent. */
    public static final int STEP_COST = 5;
    public static final String TAG = "ws_warforge";

    public enum Kind { MELEE, RANGED, ARMOR, SPELLBOOK }

    /** Spellbooks, recognised through the item tag "curios:spellbook". */
    private static final TagKey<Item> SPELLBOOKS =
            TagKey.m_203882_(Registries.f_256913_,
                    new ResourceLocation("curios", "spellbook"));

    /** Forgeable stats on a spellbook : key (data) · attribute · op. */
    public static final String[][] BOOK_STATS = {
        {"mana", "max_mana", "add"},              // +25 max mana (multiplied by rarity)
        {"cdr", "cooldown_reduction", "mul"},     // +4% spell-cooldown reduction
        {"cast", "cast_time_reduction", "mul"},   // +4% cast-time reduction
        {"regen", "mana_regen", "mul"},           // +6% mana regen
        {"power", "spell_power", "mul"},          // +3% spell power
    };

    /** Exposes the vanilla base attack damage / speed modifier UUIDs. */
    private static final class Ids extends Item {
        /**
         * Subclassing Item only gives access to these inherited constants; the class is never
         * instantiated.
         */
        static final UUID DAMAGE = f_41374_;
        static final UUID SPEED = f_41375_;
        private Ids() { super(new Properties()); }
    }

    /**
     * Order matters: a ranged weapon or armour piece is never classified by the spellbook tag, and
     * a tagged item carrying attack damage is SPELLBOOK, not MELEE. Returns null for an empty
     * stack or anything not forgeable.
     */
    public static Kind kind(ItemStack st) {
        if (st.m_41619_()) return null;
        Item it = st.m_41720_();
        if (it instanceof ProjectileWeaponItem) return Kind.RANGED;
        if (it instanceof ArmorItem) return Kind.ARMOR;
        // Spellbook (tag "curios:spellbook").
        if (st.m_204117_(SPELLBOOKS)) return Kind.SPELLBOOK;
        if (it.m_7167_(EquipmentSlot.MAINHAND).containsKey(Attributes.f_22281_))
            return Kind.MELEE;
        return null;
    }

    public static CompoundTag data(ItemStack st) {
        // With no forge data a new empty tag is returned, so changes to it only persist once it is
        // stored back on the stack, as upgrade does.
        return st.m_41782_() && st.m_41783_().m_128441_(TAG) ? st.m_41783_().m_128469_(TAG) : new CompoundTag();
    }

    public static int count(ItemStack st) { return data(st).m_128451_("n"); }

    /**
     * Example: after 2 upgrades the next one costs 20 + 5 × 2 = 30 seals.
     */
    public static int cost(ItemStack st) { return BASE_COST + STEP_COST * count(st); }

    /** Rarity roll : 0 commun · 1 rare · 2 épique · 3 légendaire (chances & gain). */
    public static final int[] RARITY_WEIGHT = {60, 28, 10, 2};
    public static final double[] RARITY_MULT = {1.0, 1.5, 2.0, 3.0};
    public static final int[] RARITY_COLOR = {0xFFFFFF, 0x5AA0FF, 0xC86BFF, 0xFFC040};

    public record Result(Component text, int rarity) { }

    /** Tire une rareté puis applique l'amélioration (gain × rareté). */
    public static Result upgrade(ItemStack st, RandomSource rng) {
        // Cumulative-weight pick. The weights sum to 100, so every roll from 0 to 99 lands in one
        // rarity. Example: roll 65 gives 65 - 60 = 5, then 5 - 28 < 0, so rarity 1 (rare, ×1.5).
        int rr = rng.m_188503_(100); int rarity = 0;
        for (int i = 0; i < RARITY_WEIGHT.length; i++) { rr -= RARITY_WEIGHT[i]; if (rr < 0) { rarity = i; break; } }
        Component c = upgrade(st, rng, RARITY_MULT[rarity], rarity);
        // Null when the stack is not forgeable; nothing has been written then.
        if (c == null) return null;
        String rname = WSLang.t("warforge.rarity." + rarity);
        return new Result(Component.m_237113_(rname + " · " + c.getString()), rarity);
    }

    /** Adds one upgrade (a single stat) to the item and returns a line of text. */
    private static Component upgrade(ItemStack st, RandomSource rng, double mult, int rarity) {
        Kind k = kind(st);
        if (k == null) return null;
        CompoundTag d = data(st);
        String key; double v;
        switch (k) {
            case MELEE -> {
                // Melee : light damage (most frequent), attack speed, rarer reach.
                int r = rng.m_188503_(100);
                if (r < 40) { key = "dmg"; v = 1.0; }
                else if (r < 75) {
                    // Attack speed: 8 % of the weapon's own attack speed (min 0.05).
                    double base = 4.0;
                    // Base 4.0 plus the item's additive attack-speed modifiers. Example: a
                    // modifier of -2.4 gives 1.6 × 0.08 = 0.128, rounded to 0.13. The 0.05 floor
                    // covers very slow weapons.
                    for (AttributeModifier m : st.m_41720_().m_7167_(EquipmentSlot.MAINHAND)
                            .get(Attributes.f_22283_))
                        if (m.m_22217_() == AttributeModifier.Operation.ADDITION) base += m.m_22218_();
                    key = "spd"; v = Math.max(0.05, Math.round(base * 0.08 * 100.0) / 100.0);
                }
                else { key = "reach"; v = 0.5; }
            }
            case RANGED -> {
                if (rng.m_188503_(100) < 65) { key = "arrow"; v = 0.10; }   // +10 % dégâts des flèches
                else                         { key = "move";  v = 0.05; }   // +5 % vitesse de déplacement
            }
            case SPELLBOOK -> {
                // One bonus AMONG the 5 existing stats (random).
                int r = rng.m_188503_(BOOK_STATS.length);
                key = BOOK_STATS[r][0];
                // Gains match the BOOK_STATS comments: 25 mana, 6 % regen, 3 % power, 4 % for cdr
                // and cast.
                v = switch (key) { case "mana" -> 25.0; case "regen" -> 0.06; case "power" -> 0.03; default -> 0.04; };
            }
            default -> { // armour
                int r = rng.m_188503_(100);
                if      (r < 30) { key = "hp";     v = 2.0; }
                else if (r < 60) { key = "armor";  v = 1.0; }
                else if (r < 85) { key = "tough";  v = 1.0; }
                else             { key = "kb";     v = 0.05; }
            }
        }
        // rounded to 0.001 to avoid float dust
        v = Math.round(v * mult * 1000.0) / 1000.0;
        // v was rounded to 0.001 (rare arrow: 0.10 × 1.5 = 0.15000000000000002 becomes 0.15). The
        // total is rounded again so repeated sums stay at three decimals.
        d.m_128347_(key, Math.round((d.m_128459_(key) + v) * 1000.0) / 1000.0);
        d.m_128405_("n", d.m_128451_("n") + 1);
        // Type 10 requests a list of compound tags. It comes back empty when absent, so the first
        // upgrade starts a new log.
        ListTag log = d.m_128437_("log", 10);
        CompoundTag e = new CompoundTag();
        e.m_128405_("r", rarity); e.m_128359_("k", key); e.m_128347_("v", v);
        log.add(e); d.m_128365_("log", log);
        // Writing d back is what persists the upgrade, since data may have returned a new tag.
        st.m_41784_().m_128365_(TAG, d);
        return Component.m_237113_(WSLang.t("warforge.bonus." + key, fmt(key, v)));
    }

    /** Display of a bonus: %, integers or 2 decimals. */
    public static String fmt(String key, double v) {
        // Percentage keys are stored as fractions: 0.15 shows as "15", 0.045 as "4.5".
        if (key.equals("arrow") || key.equals("move") || key.equals("cdr") || key.equals("cast")
                || key.equals("regen") || key.equals("power")) return String.valueOf(Math.round(v * 1000.0) / 10.0).replaceAll("\\.0$", "");
        // Whole values print without decimals (2.0 becomes "2"). Others keep up to two decimals
        // with trailing zeros cut (0.50 becomes "0.5").
        if (v == Math.floor(v)) return String.valueOf((int) v);
        return String.format(Locale.ROOT, "%.2f", v).replaceAll("\\.?0+$", "");
    }

    // -- combat ---------------------------------------------------------------

    /** Adds the accumulated bonuses to the item's attributes by editing the
        modifiers through the EVENT, merging with the existing ones rather than
        stacking new modifiers on top. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAttributes(ItemAttributeModifierEvent e) {
        // Runs at LOW priority, so modifiers added by normal-priority listeners are already
        // present and can be merged into.
        ItemStack st = e.getItemStack();
        if (!st.m_41782_() || !st.m_41783_().m_128441_(TAG)) return;
        Kind k = kind(st);
        CompoundTag d = data(st);
        EquipmentSlot slot = e.getSlotType();
        if (k == Kind.MELEE && slot == EquipmentSlot.MAINHAND) {
            // Damage and speed fold into the vanilla base modifiers, so the item keeps one
            // modifier per stat.
            merge(e, Attributes.f_22281_, d.m_128459_("dmg"), Ids.DAMAGE, "dmg");
            merge(e, Attributes.f_22283_,  d.m_128459_("spd"), Ids.SPEED, "spd");
            merge(e, ForgeMod.ENTITY_REACH.get(), d.m_128459_("reach"), null, "reach");
        } else if (k == Kind.RANGED && slot == EquipmentSlot.MAINHAND) {
            // MULTIPLY_BASE: 0.05 adds 5 % of base movement speed. It applies only while the
            // weapon is held in the main hand.
            double mv = d.m_128459_("move");
            if (mv != 0) e.addModifier(Attributes.f_22279_, new AttributeModifier(
                    uuid("move", slot), "ws_warforge_move", mv, AttributeModifier.Operation.MULTIPLY_BASE));
        } else if (k == Kind.ARMOR && st.m_41720_() instanceof ArmorItem a && slot == a.m_40402_()) {
            merge(e, Attributes.f_22284_, d.m_128459_("armor"), null, "armor");
            merge(e, Attributes.f_22285_, d.m_128459_("tough"), null, "tough");
            merge(e, Attributes.f_22278_, d.m_128459_("kb"), null, "kb");
            merge(e, Attributes.f_22276_, d.m_128459_("hp"), null, "hp");
        }
    }

    /** Adds amount onto the additive modifier of the attribute (the one with the
        preferred id, or else the first one) by replacing it; when none fits, a
        new additive modifier is added. */
    private static void merge(ItemAttributeModifierEvent e, Attribute a,
                              double amount, UUID prefer, String key) {
        if (amount == 0) return;
        AttributeModifier base = null;
        for (AttributeModifier m : e.getModifiers().get(a)) {
            if (m.m_22217_() != AttributeModifier.Operation.ADDITION) continue;
            // With a preferred id, only that modifier is replaced. Other additive ones are
            // ignored, and if it is absent a new modifier is added.
            if (prefer != null && m.m_22209_().equals(prefer)) { base = m; break; }
            if (base == null && prefer == null) base = m;
        }
        if (base != null) {
            // Replaced rather than stacked, keeping the original id and name.
            e.removeModifier(a, base);
            e.addModifier(a, new AttributeModifier(base.m_22209_(), base.m_22214_(),
                    base.m_22218_() + amount, AttributeModifier.Operation.ADDITION));
        } else {
            e.addModifier(a, new AttributeModifier(uuid(key, e.getSlotType()), "ws_warforge_" + key,
                    amount, AttributeModifier.Operation.ADDITION));
        }
    }

    private static UUID uuid(String key, EquipmentSlot slot) {
        // Name-based UUID: the same key and slot always give the same id, so every firing of the
        // event produces an identical modifier.
        return UUID.nameUUIDFromBytes(("ws_warforge_" + key + "_" + slot.m_20751_())
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Boosts the damage of the arrows shot with the forged bow/crossbow. */
    @SubscribeEvent
    public static void onArrow(EntityJoinLevelEvent e) {
        // Only server-side arrows whose owner is a player.
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof AbstractArrow arrow)) return;
        if (!(arrow.m_19749_() instanceof Player p)) return;
        // The persistent flag keeps an arrow from being boosted again if it joins a level later.
        if (arrow.getPersistentData().m_128471_("ws_warforge_done") || arrow.f_19797_ > 1) return;
        // Marked so each arrow is boosted only once.
        arrow.getPersistentData().m_128379_("ws_warforge_done", true);
        // The main hand wins if it holds a bow or crossbow; otherwise the off hand is tried.
        ItemStack bow = p.m_21205_().m_41720_() instanceof ProjectileWeaponItem ? p.m_21205_() : p.m_21206_();
        if (!(bow.m_41720_() instanceof ProjectileWeaponItem)) return;
        double pct = data(bow).m_128459_("arrow");
        // Example: an arrow bonus of 0.15 multiplies the arrow's damage by 1.15.
        if (pct > 0) arrow.m_36781_(arrow.m_36789_() * (1.0 + pct));
    }

    // -- info -----------------------------------------------------------------

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent e) {
        ItemStack st = e.getItemStack(); int n = count(st);
        // Tooltip lines appear only on items forged at least once.
        if (n <= 0) return;
        e.getToolTip().add(Component.m_237113_(WSLang.t("warforge.tip_count", n))
                .m_130940_(ChatFormatting.GOLD));
        double arrow = data(st).m_128459_("arrow");
        if (arrow > 0) e.getToolTip().add(Component.m_237113_(WSLang.t("warforge.tip_arrow", fmt("arrow", arrow)))
                .m_130940_(ChatFormatting.DARK_GREEN));
    }

    public static int seals(ServerPlayer p) {
        int n = 0;
        for (ItemStack s : p.m_150109_().f_35974_) if (s.m_150930_(ModItems.CONQUEST_SEAL.get())) n += s.m_41613_();
        return n;
    }

    // -- bonus & historique ---------------------------------------------------

    /** Ordre d'affichage des bonus d'un objet forgé. */
    public static final String[] BONUS_KEYS =
            {"dmg", "spd", "reach", "arrow", "move", "hp", "armor", "tough", "kb", "mana", "cdr", "cast", "regen", "power"};

    /** Cumul lisible des bonus déjà appliqués. */
    public static List<String> totals(ItemStack st) {
        CompoundTag d = data(st);
        List<String> out = new ArrayList<>();
        // Zero totals are skipped, and the order follows BONUS_KEYS.
        for (String k : BONUS_KEYS)
            if (d.m_128459_(k) != 0) out.add(WSLang.t("warforge.bonus." + k, fmt(k, d.m_128459_(k))));
        return out;
    }

    /** Journal des améliorations : {rareté, libellé} dans l'ordre d'obtention. */
    public static List<Object[]> history(ItemStack st) {
        List<Object[]> out = new ArrayList<>();
        ListTag log = data(st).m_128437_("log", 10);
        for (int i = 0; i < log.size(); i++) {
            CompoundTag e = log.m_128728_(i);
            // Each entry is {Integer rarity, String label}, oldest first.
            out.add(new Object[] { e.m_128451_("r"),
                    WSLang.t("warforge.bonus." + e.m_128461_("k"), fmt(e.m_128461_("k"), e.m_128459_("v"))) });
        }
        return out;
    }

    /** Restitue amount Seals à un joueur ; ce qui ne tient pas dans l'inventaire est lâché. */
    public static void refund(ServerPlayer p, int amount) {
        ItemStack st = new ItemStack(ModItems.CONQUEST_SEAL.get(), amount);
        if (!p.m_150109_().m_36054_(st)) p.m_36176_(st, false);
    }

    /** Retire amount Seals de l'inventaire du joueur. */
    public static void pay(ServerPlayer p, int amount) {
        for (ItemStack s : p.m_150109_().f_35974_) {
            // Takes from matching stacks in inventory order until the amount is covered. The
            // precondition is seals(p) >= amount; with fewer, every seal found is removed and the
            // remainder is not charged.
            if (amount <= 0) break;
            if (!s.m_150930_(ModItems.CONQUEST_SEAL.get())) continue;
            int take = Math.min(amount, s.m_41613_());
            s.m_41774_(take); amount -= take;
        }
        p.m_150109_().m_6596_();
    }
}

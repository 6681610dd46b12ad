/*
 * Holds the bonus state of one conquest run in static fields, and saves it to and restores it from
 * NBT. When a fortification is conquered, onConquered adds a trophy for its type and grants that
 * type's reward. It then settles any pending prophecy, ends temporary effects whose deadline has
 * passed and counts down allied lifetimes. Temporary effects become fixed-UUID attribute modifiers
 * through apply, and strip removes them. reset clears everything for a new conquest, and load
 * calls reset before reading a tag, so no earlier value survives a load.
 */
package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.benediction.RogueUpgradeManager;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Gains de conquête (PR, flats, remise, trophées de fin, sauvegarde). Conservé en NBT.
 */
public final class ConquestBonus {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ConquestBonus() {
    }

    /**
     * Starts at 1.0 and grows additively with COMBAT, TREASURE and CURSED conquests; a prophecy
     * then multiplies it, and load puts back 1.0 if the stored value is zero or negative.
     */
    static double prMult = 1.0;
    /**
     * Per-player flat bonus keyed by UUID; flat returns 0.0 for a player with no entry.
     */
    static final Map<UUID, Double> FLAT = new HashMap<>();
    /**
     * onConquered caps this at 60, but load restores the stored value without a cap.
     */
    static int discount = 0; // remise en %
    /** Trophées de fin par type (indexés par ordinal). */
    static final int[] TROPHIES = new int[ConquestMap.Type.values().length];
    /**
     * Charges spent one at a time by takeCurse, which refuses at zero, so it never goes below zero
     * through that path.
     */
    static int curseLeft = 0;
    /**
     * Threat coefficient for the next fight; takeThreat hands it out once and puts 1.0 back.
     */
    static double threatNext = 1.0;
    /**
     * Set elsewhere and settled by the next onConquered, which clears it.
     */
    static boolean prophecy = false;
    /**
     * Not saved, so it is 0 after a load; takeThreat also sets it back to 0.
     */
    static int deathsHere = 0;
    /**
     * -1 is the reset value; it is saved under the key "reveal".
     */
    static int revealUntilRow = -1;
    /**
     * Ids of active temporary effects; apply only gives an attribute effect to "frail", "blood"
     * and "blessed".
     */
    static final Set<String> TEMP = new HashSet<>();
    /**
     * Conquest count at which the temporary effects end, checked against
     * ConquestManager.conquered() in onConquered.
     */
    static int tempUntil = 0;
    /**
     * left is the number of conquests the ally still lasts; each onConquered lowers it by one.
     */
    record Ally(boolean elite, String name, int left) {}
    static final List<Ally> ALLIES = new ArrayList<>();

    /** Remet tous les bonus à zéro (nouvelle conquête). */
    public static void reset() {
        // Only curseLeft, threatNext, discount and the TEMP, ALLIES and TROPHIES containers go
        // back to defaults; attribute modifiers already on players are not stripped here.
        prMult = 1.0; FLAT.clear(); discount = 0; Arrays.fill(TROPHIES, 0);
        curseLeft = 0; threatNext = 1.0; prophecy = false; deathsHere = 0;
        revealUntilRow = -1; TEMP.clear(); tempUntil = 0; ALLIES.clear();
    }

    public static double prMult() { return prMult; }
    public static double flat(UUID id) { return FLAT.getOrDefault(id, 0.0); }
    public static int discount() { return discount; }
    /**
     * Returns a copy, so callers cannot change the stored counts.
     */
    public static int[] trophies() { return TROPHIES.clone(); }

    /** Applique un bonus temporaire jusqu'à la prochaine conquête. */
    static void addTemp(MinecraftServer s, String id) {
        // Adding an id that is already present changes nothing in the set, but the deadline is
        // still moved forward.
        TEMP.add(id);
        // The deadline is shared by all effects, so a new effect also lengthens the old ones; for
        // example, if conquered() is 3, every effect ends once it reaches 4.
        tempUntil = ConquestManager.conquered() + 1;
        for (ServerPlayer p : ConquestEvents.team(s)) apply(p);
    }

    static void apply(ServerPlayer p) {
        // Stripping first means an effect no longer in TEMP loses its modifier, and the rest are
        // added again fresh.
        strip(p);
        // FRAIL and BLOOD act on the same attribute; with a base of 20, the -8 addition gives 12
        // and the -50% total multiplier then gives 6.
        if (TEMP.contains("frail")) add(p, Attributes.f_22276_, FRAIL, -8, AttributeModifier.Operation.ADDITION);
        if (TEMP.contains("blood")) add(p, Attributes.f_22276_, BLOOD, -0.5, AttributeModifier.Operation.MULTIPLY_TOTAL);
        if (TEMP.contains("blessed")) add(p, Attributes.f_22281_, BLESSED, 0.1, AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Once the cap has been lowered, a current value above the new cap is cut down to it.
        if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
    }

    /**
     * Fixed UUIDs let strip and add find the same modifiers again; they differ only in their last
     * two characters.
     */
    private static final java.util.UUID FRAIL =
            java.util.UUID.fromString("6d1f3c0e-2b8a-4f7e-9e51-0c3a1b7d2201");
    private static final java.util.UUID BLOOD =
            java.util.UUID.fromString("6d1f3c0e-2b8a-4f7e-9e51-0c3a1b7d2202");
    private static final java.util.UUID BLESSED =
            java.util.UUID.fromString("6d1f3c0e-2b8a-4f7e-9e51-0c3a1b7d2203");

    /**
     * Modifier names end with the UUID's last two characters, for example "ws_conquest_01".
     */
    private static void add(ServerPlayer p, Attribute a, java.util.UUID id, double v, AttributeModifier.Operation op) {
        AttributeInstance ai = p.m_21051_(a);
        // The modifier is skipped if one with this id is already present, so repeat calls never
        // stack a second copy.
        if (ai != null && ai.m_22111_(id) == null)
            ai.m_22118_(new AttributeModifier(id, "ws_conquest_" + id.toString().substring(34), v, op));
    }

    /**
     * Public so that code outside this class can remove every conquest modifier from a player.
     */
    public static void strip(ServerPlayer p) {
        for (java.util.UUID id : new java.util.UUID[] { FRAIL, BLOOD }) {
            AttributeInstance ai = p.m_21051_(Attributes.f_22276_);
            if (ai != null) ai.m_22120_(id);
        }
        AttributeInstance blessed = p.m_21051_(Attributes.f_22281_);
        if (blessed != null) blessed.m_22120_(BLESSED);
    }

    /** Applique le résultat d'une fortification (+trophée, +gain, +PR type). */
    static void onConquered(MinecraftServer s, ConquestFortress f) {
        HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        // The trophy is counted for every type, including those that reach the default branch and
        // give no reward.
        TROPHIES[f.type.ordinal()]++;
        List<ServerPlayer> team = ConquestEvents.team(s);
        String msg;
        switch (f.type) {
            // The fraction is shown as a rounded percentage; for example, 0.05 shows as 5.
            case COMBAT -> { prMult += c.bonusCombatPr; msg = WSLang.t("conquest.bonus.combat", Math.round(c.bonusCombatPr * 100)); }
            case TREASURE -> { prMult += c.bonusTreasurePr; msg = WSLang.t("conquest.bonus.treasure", Math.round(c.bonusTreasurePr * 100)); }
            case CURSED -> { prMult += c.bonusCursedPr; msg = WSLang.t("conquest.bonus.cursed", Math.round(c.bonusCursedPr * 100)); }
            case SANCTUARY -> {
                for (ServerPlayer p : team) RogueUpgradeManager.addRerolls(p, c.bonusSanctuaryRerolls);
                msg = WSLang.t("conquest.bonus.sanctuary", c.bonusSanctuaryRerolls);
            }
            case MERCHANT -> {
                // The cap holds each step; for example, 50 plus 15 gives 60.
                discount = Math.min(60, discount + c.bonusMerchantDiscount);
                msg = WSLang.t("conquest.bonus.merchant", discount);
            }
            case BOSS -> {
                for (ServerPlayer p : team)
                    for (int i = 0; i < c.bonusBossLives; i++) ConquestLives.addLife(p.m_20148_());
                msg = WSLang.t("conquest.bonus.boss", c.bonusBossLives);
            }
            default -> msg = "";
        }
        // Types with no reward send no chat message.
        if (!msg.isEmpty())
            for (ServerPlayer p : team) p.m_213846_(WSLang.c("conquest.bonus.got", msg));

        // Prophétie : réussie si aucune mort pendant cette fortification
        if (prophecy) {
            prophecy = false;
            boolean ok = deathsHere == 0;
            // Success with no deaths multiplies the PR by 1.25, so 1.2 becomes 1.5; any death
            // multiplies it by 0.9 instead, so 1.2 becomes 1.08.
            prMult *= ok ? 1.25 : 0.9;
            for (ServerPlayer p : team)
                p.m_213846_(WSLang.c(ok ? "conquest.prophecy_ok" : "conquest.prophecy_ko"));
        }
        // Fin du bonus temporaire
        if (!TEMP.isEmpty() && ConquestManager.conquered() >= tempUntil) {
            TEMP.clear();
            for (ServerPlayer p : team) {
                strip(p);
                p.m_213846_(WSLang.c("conquest.temp_end"));
            }
        }
        // Vie des alliés
        List<Ally> keep = new ArrayList<>();
        // Records cannot be changed, so the list is rebuilt; an ally with left 2 stays with 1, and
        // an ally with left 1 or less is dropped.
        for (Ally a : ALLIES)
            if (a.left > 1) keep.add(new Ally(a.elite, a.name, a.left - 1));
        ALLIES.clear(); ALLIES.addAll(keep);
        TorlaVelMod.LOGGER.info("[Conquête] Bonus de conquête ({}) : PR ×{}, remise {} %.",
                f.type, String.format(Locale.ROOT, "%.2f", prMult), discount);
    }

    /* ============ Récompenses de fin ============ */

    static List<ItemStack> endItems(int seasonPct) {
        HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        List<ItemStack> out = new ArrayList<>();
        // Each row pairs a trophy type's ordinal with the number of items given per trophy.
        int[][] rows = {
                { ConquestMap.Type.BOSS.ordinal(), c.endRelicPerWarlord },
                { ConquestMap.Type.CURSED.ordinal(), c.endShardPerCursed },
                { ConquestMap.Type.TREASURE.ordinal(), c.endKeyPerTreasure }
        };
        // Item ids line up with the rows above by index.
        String[] ids = { "torlavel:reliquaire_scelle", "torlavel:rift_shard", "torlavel:roulette_key" };
        java.util.Random rng = new java.util.Random();
        for (int i = 0; i < rows.length; i++) {
            // Negative config values and a negative season percentage count as zero; for example,
            // 2 trophies × 1 per trophy × 75% gives 1.5.
            double n = TROPHIES[rows[i][0]] * Math.max(0, rows[i][1]) * Math.max(0, seasonPct) / 100.0;
            // partie fractionnaire tirée au hasard
            int count = (int) n + (rng.nextDouble() < n - (int) n ? 1 : 0);
            if (count > 0) out.add(ConquestLoot.stack(ids[i], count));
        }
        out.removeIf(ItemStack::m_41619_);
        return out;
    }

    /**
     * Lists only the types with at least one trophy, in enum order and separated by commas, such
     * as "X ×2, Y ×1"; it returns "-" when there are none.
     */
    static String trophyLine() {
        StringBuilder sb = new StringBuilder();
        for (ConquestMap.Type t : ConquestMap.Type.values())
            if (TROPHIES[t.ordinal()] > 0)
                sb.append(sb.length() > 0 ? ", " : "").append(WSLang.t("conquest.type." + t.key()))
                        .append(" ×").append(TROPHIES[t.ordinal()]);
        return sb.length() == 0 ? "-" : sb.toString();
    }

    /* ============ Sauvegarde ============ */

    static CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("prMult", prMult);
        CompoundTag flat = new CompoundTag();
        for (Map.Entry<UUID, Double> e : FLAT.entrySet()) flat.m_128347_(e.getKey().toString(), e.getValue());
        tag.m_128365_("flat", flat);
        tag.m_128405_("discount", discount);
        tag.m_128385_("trophies", TROPHIES);
        tag.m_128405_("curseLeft", curseLeft);
        tag.m_128347_("threatNext", threatNext);
        tag.m_128379_("prophecy", prophecy);
        tag.m_128405_("reveal", revealUntilRow);
        // TEMP is stored as a single comma-joined string, and load splits it on commas.
        tag.m_128359_("temp", String.join(",", TEMP));
        tag.m_128405_("tempUntil", tempUntil);
        net.minecraft.nbt.ListTag al = new net.minecraft.nbt.ListTag();
        for (Ally a : ALLIES) {
            CompoundTag t = new CompoundTag();
            t.m_128379_("elite", a.elite); t.m_128359_("name", a.name); t.m_128405_("left", a.left);
            al.add(t);
        }
        tag.m_128365_("allies", al);
        return tag;
    }

    static void load(CompoundTag tag) {
        // Resetting first keeps values from the previous conquest out of every field that follows.
        reset();
        if (tag.m_128456_()) return;
        prMult = tag.m_128459_("prMult");
        CompoundTag flat = tag.m_128469_("flat");
        for (String k : flat.m_128431_()) {
            // Keys that are not valid UUIDs are skipped, so the other entries still load.
            try { FLAT.put(UUID.fromString(k), flat.m_128459_(k)); } catch (IllegalArgumentException ignored) {}
        }
        discount = tag.m_128451_("discount");
        int[] tr = tag.m_128465_("trophies");
        // Copies only as many counts as both arrays hold, so a saved array that is longer or
        // shorter than TROPHIES still loads.
        for (int i = 0; i < Math.min(tr.length, TROPHIES.length); i++) TROPHIES[i] = tr[i];
        curseLeft = tag.m_128451_("curseLeft");
        // Checked explicitly, so a missing key gives 1.0 rather than the 0 a plain read would
        // return.
        threatNext = tag.m_128441_("threatNext") ? tag.m_128459_("threatNext") : 1.0;
        prophecy = tag.m_128471_("prophecy");
        revealUntilRow = tag.m_128451_("reveal");
        // Splitting an empty string yields one empty piece, which the blank check drops.
        for (String s : tag.m_128461_("temp").split(",")) if (!s.isBlank()) TEMP.add(s);
        tempUntil = tag.m_128451_("tempUntil");
        // 10 is the NBT type id for compound tags, so only compound entries are read.
        net.minecraft.nbt.ListTag al = tag.m_128437_("allies", 10);
        for (int i = 0; i < al.size(); i++) {
            CompoundTag t = al.m_128728_(i);
            ALLIES.add(new Ally(t.m_128471_("elite"), t.m_128461_("name"), t.m_128451_("left")));
        }
        // A prMult missing from the tag reads as 0 and is turned back into 1.0 here.
        if (prMult <= 0) prMult = 1.0;
    }

    /** Consomme le coefficient de menace préparé (et remet 1.0). */
    static double takeThreat() { double t = threatNext; threatNext = 1.0; deathsHere = 0; return t; }

    /** Consomme une malédiction si dispo. @return true si effet */
    static boolean takeCurse() { if (curseLeft <= 0) return false; curseLeft--; return true; }
}

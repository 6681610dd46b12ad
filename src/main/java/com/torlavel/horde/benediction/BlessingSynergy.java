/*
 * Computes family synergy bonuses from a player's owned blessings and applies them as attribute
 * modifiers. compute reads the "synergies" block of the catalog settings, counts owned blessings
 * per configured family through countFor, turns each count into a tier and an amount, and apply
 * installs the result on the player scaled by the difficulty multiplier. Settings are re-read on
 * every call and nothing is cached.
 */
package com.torlavel.horde.benediction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.horde.editor.HordeJson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Synergies de familles : posséder N bénédictions issues d'une même famille active un
 *  bonus (attribut) dès le palier atteint. */
public final class BlessingSynergy {

    /** Une synergie active (ou non) : famille, progression, attribut appliqué (si palier). */
    public record Entry(String family, int count, int tier, int nextAt,
                        Attribute attr, AttributeModifier.Operation op, double amount) {}

    private BlessingSynergy() {}

    /**
     * An absent or non-object "synergies" yields an empty object, so every lookup takes its
     * default: enabled, thresholds 3/5/7, no families.
     */
    private static JsonObject cfg() {
        JsonObject s = BlessingCatalog.settings();
        return s.has("synergies") && s.get("synergies").isJsonObject()
                ? s.getAsJsonObject("synergies") : new JsonObject();
    }

    public static boolean enabled() { return HordeJson.bool(cfg(), "enabled", true); }

    public static int[] thresholds() {
        JsonObject c = cfg();
        if (c.has("thresholds") && c.get("thresholds").isJsonArray()) {
            JsonArray a = c.getAsJsonArray("thresholds");
            int[] t = new int[a.size()];
            for (int i = 0; i < t.length; i++) t[i] = a.get(i).getAsInt();
            return t;
        }
        return new int[]{3, 5, 7};
    }

    /** Nombre de bénédictions possédées de la famille donnée. */
    public static int countFor(String family, Map<String, Integer> owned) {
        int n = 0;
        // Unknown ids are ignored and negative levels count as 0, e.g. {A:2, B:-1} with both in
        // the family gives 2.
        for (Map.Entry<String, Integer> e : owned.entrySet()) {
            RogueUpgrade u = RogueUpgradeRegistry.get(e.getKey());
            if (u != null && u.family().equals(family)) n += Math.max(0, e.getValue());
        }
        return n;
    }

    /** Prochain palier au-delà du compte (0 si dernier palier atteint). */
    public static int nextAt(int count) {
        // Returns the first threshold in array order that exceeds count: with 3/5/7, count 4 gives
        // 5 and count 7 gives 0.
        for (int t : thresholds()) if (t > count) return t;
        return 0;
    }

    /** Synergies pour une collection donnée. */
    public static List<Entry> compute(Map<String, Integer> owned) {
        List<Entry> out = new ArrayList<>();
        if (!enabled()) return out;
        JsonObject c = cfg();
        if (!(c.has("families") && c.get("families").isJsonObject())) return out;
        int[] th = thresholds();
        for (Map.Entry<String, JsonElement> fe : c.getAsJsonObject("families").entrySet()) {
            if (!fe.getValue().isJsonObject()) continue;
            JsonObject f = fe.getValue().getAsJsonObject();
            Attribute attr = BlessingCatalog.attribute(HordeJson.str(f, "attribute", ""));
            // A family whose attribute cannot be resolved is left out of the result, even if
            // blessings of it are owned.
            if (attr == null) continue;
            int count = countFor(fe.getKey(), owned);
            int tier = 0;
            // Tier is the number of thresholds reached, e.g. count 6 with 3/5/7 gives tier 2.
            for (int t : th) if (count >= t) tier++;
            double amount = 0;
            if (tier > 0 && f.has("amounts") && f.get("amounts").isJsonArray()
                    && f.getAsJsonArray("amounts").size() > 0) {
                JsonArray am = f.getAsJsonArray("amounts");
                // Tier n picks amounts[n-1], clamped to the last entry: two amounts and tier 3
                // give index min(3,2)-1 = 1; tier 0 keeps 0.
                amount = am.get(Math.min(tier, am.size()) - 1).getAsDouble();
            }
            out.add(new Entry(fe.getKey(), count, tier, nextAt(count), attr,
                    BlessingCatalog.operation(HordeJson.str(f, "operation", "addition")), amount));
        }
        return out;
    }

    /**
     * A name-based UUID, so the same family always maps to the same modifier id across calls and
     * restarts.
     */
    private static UUID uuid(String family) {
        return UUID.nameUUIDFromBytes(("rogue_syn_" + family).getBytes(StandardCharsets.UTF_8));
    }

    /** Applique les modificateurs de synergie au joueur. */
    public static void apply(ServerPlayer player) {
        double mult = RogueUpgradeManager.difficultyMult();
        for (Entry e : compute(RogueUpgradeManager.levels(player))) {
            AttributeInstance inst = player.m_21051_(e.attr());
            if (inst == null) continue;
            UUID id = uuid(e.family());
            if (inst.m_22111_(id) != null) inst.m_22120_(id);
            // A zero amount, as for any family below its first threshold, adds no new modifier
            // under the family's id.
            if (e.amount() != 0)
                inst.m_22118_(new AttributeModifier(id, "rogue_syn_" + e.family(),
                        e.amount() * mult, e.op()));
        }
    }
}

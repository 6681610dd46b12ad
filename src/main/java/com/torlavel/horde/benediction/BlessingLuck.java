package com.torlavel.horde.benediction;

import com.google.gson.JsonObject;
import com.torlavel.horde.editor.HordeJson;
import com.torlavel.horde.roulette.RouletteReward;
import com.torlavel.horde.spawn.HordeUnitGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * THE LUCK STAT controller — a per-player luck bonus that multiplies the PROBABILITY of rare rewards:
 * the Roulette wheel's rarities, the Lucky Brazier's outcomes, and a rare EXTRA-LOOT double. Each
 * consumer has an individual on/off (luck.uses) and per-rarity/outcome multipliers
 * (luck.roulette.shift / luck.brazier.shift) so maps can tune how much luck matters.
 *
 * Entries get w * max(0.05, 1 + bonus*shift): a POSITIVE shift inflates odds, a NEGATIVE shift
 * deflates them.
 */
public class BlessingLuck {

    /**
     * One shared generator for all extra-loot rolls.
     */
    private static final Random RNG = new Random();

    private static JsonObject luck() {
        JsonObject s = BlessingCatalog.settings();
        return s.has("luck") && s.get("luck").isJsonObject() ? s.getAsJsonObject("luck") : new JsonObject();
    }

    private static JsonObject child(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    public static boolean on(String use) {
        // Uses that are not listed default to on.
        return HordeJson.bool(child(luck(), "uses"), use, true);
    }

    /** The player's effective luck bonus. */
    public static double bonus(ServerPlayer p) {
        JsonObject l = luck();
        // Defaults: scale 12.0 and maxBonus 1.0 when the settings omit them.
        return BlessingDraw.luckBonus(p, HordeJson.dbl(l, "scale", 12.0), HordeJson.dbl(l, "maxBonus", 1.0));
    }

    /** Reweight the roulette pool by rarity shifts (no player / gated off / no luck -> unchanged). */
    public static List<RouletteReward> adjustRoulette(List<RouletteReward> rewards, ServerPlayer p) {
        if (p == null || !on("roulette")) return rewards;
        double b = bonus(p);
        // A bonus of 0.001 or less counts as no luck, and the original list is returned.
        if (b <= 0.001) return rewards;
        JsonObject shift = child(child(luck(), "roulette"), "shift");
        // One default shift per rarity ordinal. The rarity enum must not exceed five constants.
        double[] def = {-0.30, -0.10, 0.20, 0.60, 1.20};
        List<RouletteReward> out = new ArrayList<>();
        for (RouletteReward r : rewards) {
            double k = HordeJson.dbl(shift, r.rarity().name(), def[r.rarity().ordinal()]);
            // Example: bonus 0.5 with shift 1.20 gives ×1.6, and shift -0.30 gives ×0.85. The 0.05
            // floor keeps a strongly negative shift from zeroing the entry or making it negative.
            out.add(new RouletteReward(r.item(), r.minQty(), r.maxQty(),
                r.chance() * Math.max(0.05, 1.0 + b * k), r.rarity(), r.displayName()));
        }
        return out;
    }

    /** Multiplier for a Lucky Brazier outcome's probability, by outcome id (1.0 with no luck / gated off). */
    public static double brazierFactor(ServerPlayer p, String reward) {
        if (p == null || !on("brazier")) return 1.0;
        double b = bonus(p);
        if (b <= 0.001) return 1.0;
        JsonObject shift = child(child(luck(), "brazier"), "shift");
        // Outcomes without a configured shift stay at 1.0.
        double k = HordeJson.dbl(shift, reward, 0.0);
        return Math.max(0.05, 1.0 + b * k);
    }

    /** EXTRA LOOT: a rare chance for a horde kill to drop a DUPLICATE of its loot (a luck reward). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDrops(LivingDropsEvent e) {
        if (!(e.getSource().m_7639_() instanceof ServerPlayer killer)) return;
        if (e.getDrops().isEmpty()) return;
        if (!HordeUnitGuard.isHordeEntity(e.getEntity()) || !on("extraLoot")) return;
        // Example: bonus 1.0 with maxChance 0.5 gives a 50% chance to double the drops.
        double chance = bonus(killer) * HordeJson.dbl(child(luck(), "extraLoot"), "maxChance", 0.5);
        if (chance <= 0 || RNG.nextDouble() >= chance) return;
        // Built in a separate list because adding to getDrops() while looping over it would break
        // the iteration.
        List<ItemEntity> extra = new ArrayList<>();
        for (ItemEntity d : e.getDrops())
            extra.add(new ItemEntity(e.getEntity().m_9236_(),
                d.m_20185_(), d.m_20186_(), d.m_20189_(), d.m_32055_().m_41777_()));
        e.getDrops().addAll(extra);
        if (e.getEntity().m_9236_() instanceof ServerLevel sl)
            sl.m_8767_(ParticleTypes.f_123748_,
                e.getEntity().m_20185_(), e.getEntity().m_20186_() + 0.8, e.getEntity().m_20189_(), 6, 0.3, 0.3, 0.3, 0.02);
    }
}

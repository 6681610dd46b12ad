/*
 * Checks a player's current stat snapshot against the configured objectives and completes each
 * objective at most once. `check` loads the player's entry from `CarnetData` and skips players
 * with no entry or whose `given` flag is false. It measures progress as the current stat minus the
 * entry's stored base. It records a reached objective's id in `done` before calling `reward`,
 * which adds points, hands out registry items and sends a feed message. `states` rebuilds the same
 * figures for the book display, capping each at its threshold.
 */
package com.torlavel.carnet;

import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Détection des succès du Carnet. La progression est comptée depuis la base enregistrée pour le joueur,
 * à partir de ses stats actuelles.
 */
public final class CarnetObjectives {
    private CarnetObjectives() {}

    /** Progression d'un succès = max(0, stats actuelles - base) sur sa clé de stat. */
    private static long progress(CarnetData.Entry e, CarnetConfig.Objective o, Map<String, Long> cur) {
        // A stat missing from either map counts as 0, and the max floors the result at 0 when the
        // current value is below the base: base 50 and current 40 give 0, not -10.
        return Math.max(0, cur.getOrDefault(o.stat(), 0L) - e.base.getOrDefault(o.stat(), 0L));
    }

    /** Vérifie les seuils atteints et valide les succès (récompenses PR + items). */
    public static void check(ServerPlayer p, Map<String, Long> cur) {
        if (p == null || p.m_20194_() == null) return;
        CarnetData data = CarnetData.get(p.m_20194_());
        CarnetData.Entry e = data.find(p.m_20148_());
        // Nothing is checked until the entry exists and `given` is set, so progress made before
        // then only shows up through the base subtraction.
        if (e == null || !e.given) return;
        for (CarnetConfig.Objective o : CarnetConfig.objectives()) {
            if (e.done.contains(o.id())) continue;
            if (progress(e, o, cur) >= o.threshold()) {
                // The id is stored before `reward` runs, so a later call skips this objective and
                // its rewards are granted once.
                e.done.add(o.id());
                data.m_77762_();
                reward(p, o);
            }
        }
    }

    private static void reward(ServerPlayer p, CarnetConfig.Objective o) {
        if (o.pr() > 0) RenaissanceStore.addPoints(p, o.pr());
        for (CarnetConfig.Reward r : o.items()) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(r.item()));
            // An id that resolves to nothing or to the empty placeholder item is skipped rather
            // than given as an empty stack.
            if (item == null || item == Items.f_41852_) continue;
            ItemStack st = new ItemStack(item, r.count());
            // If the inventory insert reports failure, the stack goes to the player's drop call
            // instead of being lost.
            if (!p.m_150109_().m_36054_(st)) p.m_36176_(st, false);
        }
        EventFeedPacket.toPlayer(p, Component.m_237113_(WSLang.t("carnet.done",
                WSLang.t("carnet.obj." + o.id()))), "minecraft:writable_book", 0xFF6FE08A, true);
    }

    /** État d'affichage du livre : progression + validé (reconstruit depuis les stats du joueur). */
    public record State(CarnetConfig.Objective objective, long progress, boolean done) {}

    public static List<State> states(ServerPlayer p) {
        List<State> out = new ArrayList<>();
        CarnetData.Entry e = CarnetData.get(p.m_20194_()).find(p.m_20148_());
        Map<String, Long> cur = PlayerStats.snapshotOf(p);
        for (CarnetConfig.Objective o : CarnetConfig.objectives()) {
            boolean done = e != null && e.done.contains(o.id());
            // With no entry, progress is 0. A completed objective shows its full threshold even if
            // the stats have since moved. Otherwise the value is capped, so threshold 10 with
            // progress 14 shows 10.
            long prog = e == null ? 0 : done ? o.threshold() : Math.min(o.threshold(), progress(e, o, cur));
            out.add(new State(o, prog, done));
        }
        return out;
    }
}

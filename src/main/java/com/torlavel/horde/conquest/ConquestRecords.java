/*
 * Keeps a world-wide ranked list of finished conquest runs as saved data on the overworld, so each
 * server has one list. submit inserts an entry, re-sorts by tier, then conquered nodes, then time,
 * trims the list and marks it dirty so the save method writes it. load rebuilds the list in its
 * stored order. show prints the first ten entries and the caller's personal best, which comes from
 * player stats rather than from this list.
 */
package com.torlavel.horde.conquest;

import com.torlavel.horde.endless.Endless;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Classement « La Conquête » : top du monde des meilleures descentes — équipe, palier, nœuds conquis,
 * temps — + affichage du meilleur palier personnel suivi dans {@link PlayerStats}.
 */
public class ConquestRecords extends SavedData {
    private static final String NAME = "torlavel_conquest";

    public record Entry(String players, int fortress, int conquered, long ticks, boolean cashedOut) {}

    private final List<Entry> list = new ArrayList<>();

    public static ConquestRecords get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ConquestRecords::load, ConquestRecords::new, NAME);
    }

    /** Soumet une descente ; renvoie le rang (1 = meilleur, -1 = hors classement). */
    public int submit(Entry e, int keep) {
        // Within each ordering, a higher tier ranks first, then more conquered nodes, then a
        // shorter time.
        list.add(e);
        // Tri : palier décroissant, puis nœuds conquis décroissants, puis temps croissant.
        list.sort((a, b) -> a.fortress() != b.fortress()
                ? Integer.compare(b.fortress(), a.fortress())
                : a.conquered() != b.conquered()
                        ? Integer.compare(b.conquered(), a.conquered())
                        : Long.compare(a.ticks(), b.ticks()));
        // The rank is taken before trimming. If the new entry lands past the kept size, it is
        // removed and reported as -1.
        int rank = list.indexOf(e) + 1;
        // A keep of zero or less is treated as 1, so the list always retains at least the best
        // entry.
        while (list.size() > Math.max(1, keep)) {
            list.remove(list.size() - 1);
        }
        rank = rank > list.size() ? -1 : rank;
        // Without marking the data dirty, the new entry would not be written to disk.
        m_77762_();
        return rank;
    }

    public List<Entry> top() {
        return list;
    }

    /** Affiche le top 10 dans le chat + le record personnel de l'exécutant. */
    public static int show(CommandSourceStack src) {
        MinecraftServer server = src.m_81377_();
        List<Entry> list = get(server).top();
        if (list.isEmpty()) {
            src.m_288197_(() -> WSLang.c("conquest.top_none"), false);
        } else {
            src.m_288197_(() -> WSLang.c("conquest.top_head"), false);
            // Only the first ten lines are printed, even when submit keeps more entries.
            for (int i = 0; i < Math.min(10, list.size()); i++) {
                Entry e = list.get(i);
                int n = i + 1;
                src.m_288197_(() -> WSLang.c("conquest.top_line", n, e.fortress(), e.conquered(),
                        Endless.formatTime(e.ticks()),
                        WSLang.t(e.cashedOut() ? "conquest.top_cash" : "conquest.top_fall"),
                        e.players()), false);
            }
        }
        if (src.m_81373_() instanceof ServerPlayer p) {
            // A player with no recorded best sees 0.
            long best = PlayerStats.snapshotOf(p).getOrDefault("conquest_best_fortress", 0L);
            src.m_288197_(() -> WSLang.c("conquest.top_mine", best), false);
        }
        // Returns 1 as the command result, even when the list is empty.
        return 1;
    }

    // === Persistance ===

    private static ConquestRecords load(CompoundTag tag) {
        ConquestRecords r = new ConquestRecords();
        // Tag type 10 selects compound entries, and a missing list yields an empty one. Entries
        // are read in saved order without re-sorting, because they were saved already ranked.
        ListTag list = tag.m_128437_("entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            r.list.add(new Entry(t.m_128461_("players"), t.m_128451_("fortress"),
                    t.m_128451_("conquered"), t.m_128454_("ticks"), t.m_128471_("cash")));
        }
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (Entry e : list) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("players", e.players());
            t.m_128405_("fortress", e.fortress());
            t.m_128405_("conquered", e.conquered());
            t.m_128356_("ticks", e.ticks());
            t.m_128379_("cash", e.cashedOut());
            entries.add(t);
        }
        tag.m_128365_("entries", entries);
        return tag;
    }
}

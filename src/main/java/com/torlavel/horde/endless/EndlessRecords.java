/*
 * Keeps a ranked list of Endless runs per board name in world saved data. submit inserts a run,
 * re-sorts the board, trims it to a size limit and reports the run's rank, while keys and top read
 * the boards back. load and the save method convert between the boards and a "boards" compound
 * with one entry list per board, stored in ranked order.
 */
package com.torlavel.horde.endless;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Classements Endless du monde, un par horde : équipe, vagues tenues, durée.
 * Meilleur = le plus de vagues, puis le plus rapide.
 */
public class EndlessRecords extends SavedData {
    private static final String NAME = "torlavel_endless";

    public record Entry(String players, int waves, long ticks) {}

    /** Horde → classement trié. */
    private final Map<String, List<Entry>> boards = new LinkedHashMap<>();

    /**
     * One shared instance per server, looked up under NAME, with load as the reader and the
     * no-argument constructor used when nothing is saved yet.
     */
    public static EndlessRecords get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                EndlessRecords::load, EndlessRecords::new, NAME);
    }

    /** Soumet un run ; renvoie le rang (1 = meilleur, -1 = hors classement). */
    public int submit(String board, String players, int waves, long ticks, int keep) {
        // A null board name is filed under the empty string.
        List<Entry> list = boards.computeIfAbsent(board == null ? "" : board, k -> new ArrayList<>());
        Entry e = new Entry(players, waves, ticks);
        list.add(e);
        // Stable sort: a tie ranks after the entries already there.
        list.sort((a, b) -> a.waves() != b.waves()
                ? Integer.compare(b.waves(), a.waves())
                : Long.compare(a.ticks(), b.ticks()));
        // Entries are records, so an earlier run with the same players, waves and ticks equals e.
        // lastIndexOf still finds the new one, because the stable sort leaves it after its equal.
        int rank = list.lastIndexOf(e) + 1;
        while (list.size() > Math.max(1, keep)) list.remove(list.size() - 1);
        m_77762_();
        // Example with keep 3 and a board of 10, 8 and 5 waves: a slower new 5-wave run sorts to
        // index 3, giving rank 4. It is trimmed away, so the call returns -1. A keep of zero or
        // less still keeps one entry.
        return rank > list.size() ? -1 : rank;
    }

    /**
     * The live key set, in the order boards were first created or loaded.
     */
    public Set<String> keys() {
        return boards.keySet();
    }

    public List<Entry> top(String board) {
        return boards.getOrDefault(board, List.of());
    }

    // === Persistance ===

    private static EndlessRecords load(CompoundTag tag) {
        EndlessRecords r = new EndlessRecords();
        CompoundTag all = tag.m_128469_("boards");
        for (String k : all.m_128431_()) {
            // 10 is the compound tag type.
            ListTag l = all.m_128437_(k, 10);
            List<Entry> list = new ArrayList<>();
            for (int i = 0; i < l.size(); i++) {
                CompoundTag t = l.m_128728_(i);
                list.add(new Entry(t.m_128461_("players"), t.m_128451_("waves"), t.m_128454_("ticks")));
            }
            r.boards.put(k, list);
        }
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        for (var b : boards.entrySet()) {
            ListTag l = new ListTag();
            for (Entry e : b.getValue()) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("players", e.players());
                t.m_128405_("waves", e.waves());
                t.m_128356_("ticks", e.ticks());
                l.add(t);
            }
            all.m_128365_(b.getKey(), l);
        }
        tag.m_128365_("boards", all);
        return tag;
    }
}

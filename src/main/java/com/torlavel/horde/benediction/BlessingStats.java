package com.torlavel.horde.benediction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent aggregate blessing DRAFT stats: which blessings get offered, get chosen, get banned —
 * and how runs END when players have them.
 *
 * Keys: blessing IDs, or {@code cat:<category>} for BAN counters. Resettable via {@link #reset}.
 */
public class BlessingStats extends SavedData {
    /** Column indices into the 5-long counter array. */
    public static final int OFFERED = 0, CHOSEN = 1, BANNED = 2, RUNS = 3, WINS = 4;
    private static final String NAME = "torlavel_blessing_stats";
    private static final String CAT = "cat:";

    /**
     * Each value is a 5-long row indexed by OFFERED..WINS.
     */
    private final Map<String, int[]> data = new HashMap<>();

    public static BlessingStats get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
            .m_164861_(BlessingStats::load, BlessingStats::new, NAME);
    }

    /**
     * An unknown key starts at all zeros.
     */
    private int[] row(String key) {
        return data.computeIfAbsent(key, k -> new int[5]);
    }

    private void add(String key, int idx) {
        row(key)[idx]++;
        m_77762_();
    }

    /** Every blessing on a draft was OFFERED once. */
    public static void offered(MinecraftServer s, List<String> ids) {
        if (s == null) return;
        BlessingStats st = get(s);
        // Duplicate ids in one draft count once each.
        for (String id : ids) st.add(id, OFFERED);
    }

    public static void chosen(MinecraftServer s, String id) {
        if (s != null) get(s).add(id, CHOSEN);
    }

    public static void banned(MinecraftServer s, String category) {
        // Stored under "cat:" + category, so a category never collides with a blessing id.
        if (s != null) get(s).add(CAT + category, BANNED);
    }

    /** A run just ended: every blessing on every online player counts a RUN (+WIN when won). */
    public static void recordRun(MinecraftServer s, boolean win) {
        if (s == null) return;
        BlessingStats st = get(s);
        // Only players online at this moment count. A blessing held by two players gets two RUNS.
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            for (String id : RogueUpgradeManager.levels(p).keySet()) {
                st.add(id, RUNS);
                if (win) st.add(id, WINS);
            }
        }
    }

    /** Reset — start measuring from a clean slate. */
    public void reset() {
        data.clear();
        m_77762_();
    }

    public Map<String, int[]> snapshot() {
        Map<String, int[]> m = new HashMap<>();
        // Rows are cloned, so callers can't change the stored counters.
        for (var e : data.entrySet()) m.put(e.getKey(), e.getValue().clone());
        return m;
    }

    public static boolean isCategoryKey(String key) { return key.startsWith(CAT); }

    /**
     * Only valid for keys where isCategoryKey is true; otherwise it strips the first four
     * characters of an id.
     */
    public static String categoryOf(String key) { return key.substring(CAT.length()); }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        for (var e : data.entrySet()) t.m_128385_(e.getKey(), e.getValue());
        tag.m_128365_("stats", t);
        return tag;
    }

    private static BlessingStats load(CompoundTag tag) {
        BlessingStats st = new BlessingStats();
        CompoundTag t = tag.m_128469_("stats");
        for (String k : t.m_128431_()) {
            int[] stored = t.m_128465_(k);
            int[] fixed = new int[5];
            // Missing columns load as 0.
            System.arraycopy(stored, 0, fixed, 0, Math.min(stored.length, 5)); // pad or trim to 5 columns
            st.data.put(k, fixed);
        }
        return st;
    }
}

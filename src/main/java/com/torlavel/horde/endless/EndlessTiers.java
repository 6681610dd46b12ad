package com.torlavel.horde.endless;

import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.renaissance.RenaissanceRewards;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EndlessTierPacket;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tiered Endless loop: after every {@code tierEvery} cleared Endless waves the run pauses,
 * every teammate receives a configurable reward chest (items and/or renaissance Points) and the
 * survivors vote: CONTINUE resumes the loop; CASH-OUT banks the run at {@code cashPercent}
 * of full credit via the defeat path + cash scale.
 * Voting is authoritative here; the client renders the panel. All hooks are config-gated and
 * inert when not Endless or {@code tierEvery <= 0}.
 */
public final class EndlessTiers {

    private EndlessTiers() {}

    private static boolean voting = false;
    private static long voteEnd = 0L;
    private static int tier = 0;
    private static int wave = 0;
    private static final Map<UUID, Boolean> VOTES = new HashMap<>();
    private static boolean cashedOut = false;

    public static boolean cashedOut() { return cashedOut; }

    public static boolean voting() { return voting; }

    public static void clear() {
        voting = false;
        VOTES.clear();
        cashedOut = false;
    }

    private static List<ServerPlayer> team(MinecraftServer srv) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : srv.m_6846_().m_11314_()) if (!p.m_5833_()) l.add(p);
        return l;
    }

    /** The deciding host is the singleplayer owner if present, else an op, else the first player. */
    private static boolean isHost(MinecraftServer srv, ServerPlayer p) {
        if (srv.m_7779_(p.m_36316_())) return true;
        for (ServerPlayer q : srv.m_6846_().m_11314_()) {
            if (srv.m_7779_(q.m_36316_())) return false;
        }
        for (ServerPlayer q : srv.m_6846_().m_11314_()) {
            if (q.m_20310_(4)) return q == p;
        }
        return srv.m_6846_().m_11314_().get(0) == p;
    }

    /** Called from the wave-cleared pause. Returns true if a tier pause was started. */
    public static boolean onPause(MinecraftServer srv, int clearedWave, long now) {
        HordeConfigMultiData.EndlessSettings s = Endless.settings();
        if (!Endless.active() || srv == null || s.tierEvery <= 0) return false;
        // Tier pauses fire only at or beyond the base waves and on multiples of tierEvery. With
        // tierEvery 5, wave 15 is tier 3.
        if (clearedWave < Endless.baseTotal() || clearedWave % s.tierEvery != 0) return false;
        tier = clearedWave / s.tierEvery;
        wave = clearedWave;

        List<ServerPlayer> team = team(srv);
        if (team.isEmpty()) return false;

        // 1) Reward chest + broadcast to every teammate.
        for (ServerPlayer p : team) giveChest(p, s);

        // 2) Open the vote (the tier pause holds through it via extendPause).
        int seconds = Math.max(5, s.voteSeconds);
        voting = true;
        // Twenty ticks per second, so voteSeconds 3 is raised to 5 and gives a 100-tick window.
        voteEnd = now + seconds * 20L;
        VOTES.clear();
        // The extra 40 keeps the pause running past voteEnd, so the timeout in tick fires while
        // the run is still paused.
        HordeManager.get().extendPause(voteEnd + 40L, now);
        for (ServerPlayer p : team) {
            EventFeedPacket.say(p, Component.m_237113_(WSLang.t("endless.tier", tier, wave)));
            EndlessTierPacket.send(p, new EndlessTierPacket(tier, wave, seconds,
                Math.max(0, Math.min(100, s.cashPercent)), s.hostDecides, isHost(srv, p), false));
        }
        return true;
    }

    /** Item rewards scale per tier; {@code "pr"} routes to renaissance Points instead of an item. */
    private static void giveChest(ServerPlayer p, HordeConfigMultiData.EndlessSettings s) {
        List<String> got = new ArrayList<>();
        if (s.tierChest != null) {
            for (HordeConfigMultiData.TierItem t : s.tierChest) {
                if (t == null || t.item == null) continue;
                // Item amount grows linearly from the first tier: count 4 with perTier 2 gives 4
                // at tier 1 and 8 at tier 3. A negative perTier can drive it to zero, which skips
                // the entry.
                int n = Math.max(0, t.count + t.perTier * (tier - 1));
                if (n <= 0) continue;
                if (t.item.equals("pr")) {
                    RenaissanceStore.addPoints(p, n);
                    got.add(n + " PR");
                    continue;
                }
                Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(t.item));
                if (it == null || it == Items.f_41852_) continue;
                int left = n;
                while (left > 0) {
                    // Splits the amount into full stacks: 100 of a 64-stack item gives 64 then 36.
                    int k = Math.min(left, it.getMaxStackSize(new ItemStack(it)));
                    ItemStack st = new ItemStack(it, k);
                    // Whatever the inventory add rejects goes to m_36176_ instead, so no reward is
                    // lost.
                    if (!p.m_150109_().m_36054_(st)) p.m_36176_(st, false);
                    left -= k;
                }
                got.add(n + "× " + Component.m_237115_(it.m_5524_()).getString());
            }
        }
        p.m_213846_(Component.m_237113_(WSLang.t("endless.tier_chest", tier, String.join(", ", got))));
    }

    /**
     * Shares its lock with tick, so a vote and the timeout cannot resolve the same tier together.
     */
    public static synchronized void vote(ServerPlayer p, boolean cash) {
        if (!voting || p.m_20194_() == null || p.m_5833_()) return;
        VOTES.put(p.m_20148_(), cash);
        MinecraftServer srv = p.m_20194_();
        List<ServerPlayer> team = team(srv);
        int yes = 0;
        // Only current teammates are counted, so votes from players who have since left are
        // ignored.
        for (ServerPlayer q : team) if (Boolean.TRUE.equals(VOTES.get(q.m_20148_()))) yes++;
        Component msg = Component.m_237113_(WSLang.t("endless.vote", yes, team.size() - yes));
        for (ServerPlayer q : team) q.m_5661_(msg, true);

        HordeConfigMultiData.EndlessSettings s = Endless.settings();
        // Host-decides ends as soon as the host has cast its choice.
        boolean allVoted = true;
        for (ServerPlayer q : team) if (!VOTES.containsKey(q.m_20148_())) allVoted = false;
        boolean hostVoted = s.hostDecides && VOTES.containsKey(hostId(srv, team));
        // Without host-decides the vote closes early only once every current teammate has voted.
        // Otherwise it waits for the timeout in tick.
        if (allVoted || hostVoted) resolve(srv);
    }

    private static UUID hostId(MinecraftServer srv, List<ServerPlayer> team) {
        for (ServerPlayer p : team) if (isHost(srv, p)) return p.m_20148_();
        return new UUID(0L, 0L);
    }

    public static synchronized void tick(MinecraftServer srv) {
        if (voting && srv.m_129921_() >= voteEnd) resolve(srv);
    }

    private static void resolve(MinecraftServer srv) {
        // Both vote and tick can reach this. Clearing the flag first makes the second call a
        // no-op.
        if (!voting) return;
        voting = false;
        HordeConfigMultiData.EndlessSettings s = Endless.settings();
        List<ServerPlayer> team = team(srv);
        boolean cash;
        if (s.hostDecides) {
            cash = Boolean.TRUE.equals(VOTES.get(hostId(srv, team)));
        } else {
            int yes = 0;
            for (ServerPlayer p : team) if (Boolean.TRUE.equals(VOTES.get(p.m_20148_()))) yes++;
            // A tie continues the run: 2 yes of 4 continues, 3 of 4 cashes out. An empty team
            // always continues.
            cash = team.size() > 0 && yes * 2 > team.size(); // strict majority cashes out
        }
        VOTES.clear();
        for (ServerPlayer p : team) {
            EndlessTierPacket.send(p, new EndlessTierPacket(tier, wave, 0, 0, false, false, true));
        }
        if (!cash) {
            for (ServerPlayer p : team) {
                EventFeedPacket.say(p, Component.m_237113_(WSLang.t("endless.continue", wave)));
            }
            return;
        }

        // CASH-OUT: bank the run at the configured fraction of full credit, end gracefully
        // through the defeat path.
        int pct = Math.max(0, Math.min(100, s.cashPercent));
        for (ServerPlayer p : team) {
            EventFeedPacket.say(p, Component.m_237113_(WSLang.t("endless.cashout", wave, pct)));
        }
        // The flag, cash scale and defeat mark are all set before stop is queued, so the stop
        // already sees a cash-out.
        cashedOut = true;
        RenaissanceRewards.setCashScale(pct / 100.0);
        RenaissanceRewards.markDefeat();
        // The stop is queued on the server rather than run inside this vote or tick call.
        DelayedActionScheduler.schedule(srv, 1, () -> HordeManager.get().stop(), "endless cash-out");
    }
}

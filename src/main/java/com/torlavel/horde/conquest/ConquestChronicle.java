package com.torlavel.horde.conquest;

import com.torlavel.horde.rewards.KillTracker;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.network.ChroniclePacket;
import com.torlavel.network.NetworkHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Records a conquest run for the {@link ChroniclePacket} book. Two layers:
 *
 * <ul>
 *   <li>WATCHERS (only while a conquest is active): count kills, elites, seals and deaths per
 *       member, note who slew the Nemesis, and journal milestone moments as short events.</li>
 *   <li>SNAPSHOT: at the end of a run the whole record (difficulty, depth, team rows, events,
 *       the isles visited) is frozen and then delivered into each player's saved chronicles.</li>
 * </ul>
 *
 * The live record can be saved and loaded through {@link #save()} and {@link #load(CompoundTag)}.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestChronicle {
    private ConquestChronicle() {}

    /** How many chronicles each player keeps; the oldest drops off. */
    private static final int KEEP = 5;
    /**
     * Once the cap is reached, further journal entries are dropped.
     */
    private static final int MAX_EVENTS = 300; // journal cap

    // ── Live record (reset by start(), frozen by freeze()) ──
    private static final ListTag ISLES = new ListTag();
    private static final ListTag EVENTS = new ListTag();
    private static final Map<UUID, CompoundTag> STATS = new LinkedHashMap<>();
    private static String nemesisKiller = "";

    /** The frozen run awaiting delivery. */
    private static CompoundTag frozen;

    static void start() {
        ISLES.clear();
        EVENTS.clear();
        STATS.clear();
        nemesisKiller = "";
        frozen = null;
    }

    private static long secs() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Seconds at 20 ticks per second, for example 1200 ticks gives 60. Without a running
        // server this is 0.
        return server == null ? 0L : ConquestManager.elapsedTicks(server) / 20L;
    }

    // ── Event journal (the battle report) ──
    static void event(String icon, String key, Object... args) {
        if (EVENTS.size() >= MAX_EVENTS) return;
        CompoundTag t = new CompoundTag();
        t.m_128356_("t", secs());
        t.m_128359_("icon", icon);
        t.m_128359_("key", key);
        ListTag a = new ListTag();
        // Arguments are stored as strings, so a null argument becomes the text "null".
        for (Object o : args) a.add(StringTag.m_129297_(String.valueOf(o)));
        t.m_128365_("args", a);
        EVENTS.add(t);
    }

    // ── The chapters (one per isle) ──
    static void isle(int n, ConquestMap.Type type, String theme, int size) {
        // Skip if this node is already the last entry.
        if (!ISLES.isEmpty() && ISLES.m_128728_(ISLES.size() - 1).m_128451_("node") == n) return;
        CompoundTag t = new CompoundTag();
        t.m_128405_("node", n);
        t.m_128359_("type", type == null ? "combat" : type.key());
        t.m_128359_("theme", theme == null ? "" : theme);
        t.m_128405_("n", size);
        ISLES.add(t);
    }

    /** The current (last) isle, or null if none yet. */
    private static CompoundTag lastIsle() {
        return ISLES.isEmpty() ? null : ISLES.m_128728_(ISLES.size() - 1);
    }

    // ── Watcher tallies (name and banner refreshed from the live player) ──
    private static CompoundTag stats(ServerPlayer p) {
        CompoundTag t = STATS.computeIfAbsent(p.m_20148_(), u -> new CompoundTag());
        // Name and banner are rewritten on every call, so the record holds their latest values.
        t.m_128359_("name", p.m_36316_().getName());
        ConquestBanner banner = ConquestStandards.bannerOf(p);
        if (banner != null) t.m_128359_("banner", banner.id);
        return t;
    }

    /** Adds power points to the player's tally. */
    static void pr(ServerPlayer p, int n) {
        // Zero or negative amounts are ignored.
        if (n <= 0) return;
        stats(p).m_128405_("pr", stats(p).m_128451_("pr") + n);
    }

    /** Records who slew the Nemesis. */
    static void nemesisSlainBy(String who) {
        nemesisKiller = who == null ? "" : who;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Only counted while a conquest is active, and only on the server side.
        if (!ConquestManager.active() || e.getEntity().m_9236_().m_5776_()) return;
        LivingEntity victim = e.getEntity();
        if (victim instanceof ServerPlayer p) {
            if (ConquestManager.member(p.m_20148_()) && ConquestManager.inDim(p)) {
                CompoundTag t = stats(p);
                t.m_128405_("deaths", t.m_128451_("deaths") + 1);
                ConquestFortress fort = ConquestRun.fortress();
                int n = ConquestRun.currentFloor();
                // The floor is shown 1-based: floor 0 reads as 1, and a negative value still reads
                // as 1.
                event("life", "chronicle.ev.death", p.m_36316_().getName(),
                        fort == null ? 0 : fort.n, Math.max(1, n + 1));
            }
            // A player's death never reaches the kill credit below.
            return;
        }

        // A boss fell: its name goes on the current isle and into the journal.
        if (ConquestRun.isBoss(victim.m_20148_())) {
            CompoundTag c = lastIsle();
            String bossName = victim.m_7755_().getString();
            // Without any isle recorded yet, the boss only reaches the journal.
            if (c != null) c.m_128359_("boss", bossName);
            ConquestFortress fort = ConquestRun.fortress();
            // A boss on a BOSS-type fortress is journalled as a warlord.
            boolean warlord = fort != null && fort.type == ConquestMap.Type.BOSS;
            event(warlord ? "boss" : "conquered", warlord ? "chronicle.ev.warlord" : "chronicle.ev.boss",
                    bossName, fort == null ? 0 : fort.n);
        }

        // A tagged conquest unit fell: credit the member who killed it.
        if (!victim.getPersistentData().m_128471_("ws_conquest_unit")) return;
        Entity att = KillTracker.creditedKiller(victim, e.getSource());
        if (!(att instanceof ServerPlayer p) || !ConquestManager.member(p.m_20148_())) return;
        CompoundTag t = stats(p);
        t.m_128405_("kills", t.m_128451_("kills") + 1);
        // An elite also counts as a kill, so one elite adds 1 to both tallies.
        if (victim.getPersistentData().m_128471_("ws_elite")) t.m_128405_("elites", t.m_128451_("elites") + 1);
    }

    @SubscribeEvent
    public static void onPickup(PlayerEvent.ItemPickupEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !ConquestManager.active()
                || !ConquestManager.member(p.m_20148_())) return;
        ItemStack stack = e.getStack();
        if (stack.m_41619_()) return;
        var reg = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // Count picked-up conquest seals.
        if ("torlavel:conquest_seal".equals(reg.toString())) {
            CompoundTag t = stats(p);
            // Adds the whole stack size, so picking up a stack of 3 seals adds 3.
            t.m_128405_("seals", t.m_128451_("seals") + stack.m_41613_());
        }
    }

    // ── Snapshot at the end of a run ──
    /** Freeze the run into the pending payload; nothing is stored yet (deliver() stamps "me"
     *  and the personal PR per recipient). */
    static void freeze(MinecraftServer server, boolean cashedOut, int maxN,
                       int banked, long ticks) {
        CompoundTag snap = new CompoundTag();
        // Wall-clock milliseconds at freeze time.
        snap.m_128356_("date", System.currentTimeMillis());
        snap.m_128379_("cashed", cashedOut);
        snap.m_128405_("maxN", maxN);
        snap.m_128405_("conquered", banked);
        snap.m_128356_("ticks", ticks);
        snap.m_128359_("difficulty", ConquestManager.difficultyId());
        snap.m_128359_("nemesisKiller", nemesisKiller);
        // Copies are taken so a later start() clearing the live lists leaves the snapshot intact.
        snap.m_128365_("isles", ISLES.m_6426_());
        snap.m_128365_("events", EVENTS.m_6426_());
        // One row per member: online members from live stats, offline ones from their recorded
        // tally; members without any tally are left out.
        ListTag team = new ListTag();
        for (UUID mid : ConquestManager.members()) {
            ServerPlayer mp = server.m_6846_().m_11259_(mid);
            // stats() creates an entry for an online member, so an online member always gets a
            // row, even with all tallies at zero.
            CompoundTag t = mp != null ? stats(mp) : STATS.get(mid);
            if (t == null) continue;
            // The row is copied before the uuid is added, so the live tally is left untouched.
            CompoundTag row = t.m_6426_();
            row.m_128359_("uuid", mid.toString());
            team.add(row);
        }
        snap.m_128365_("team", team);
        frozen = snap;
    }

    /** Save the frozen run into one player's chronicles, stamped with their own PR, then send
     *  it to them 60 ticks later if they are still online. */
    static void deliver(ServerPlayer p, int myPr) {
        if (frozen == null) return;
        // Each recipient gets their own copy, so their "me" and "myPr" do not end up in anyone
        // else's snapshot.
        CompoundTag snap = frozen.m_6426_();
        CompoundTag mine = STATS.get(p.m_20148_());
        snap.m_128359_("me", p.m_20148_().toString());
        // The passed PR is floored at 0 and the recorded tally is added, for example myPr 40 with
        // a tally of 15 gives 55.
        snap.m_128405_("myPr", Math.max(0, myPr) + (mine == null ? 0 : mine.m_128451_("pr")));
        // Saved before the send, so the run is kept even if the player leaves within the 60 ticks
        // (3 s).
        Store.get(p.f_8924_).add(p.m_20148_(), snap);
        UUID id = p.m_20148_();
        DelayedActionScheduler.schedule(p.f_8924_, 60, () -> {
            // Looked up again by uuid because the player may have left, or been replaced by a new
            // entity, in the meantime.
            ServerPlayer now = p.f_8924_.m_6846_().m_11259_(id);
            if (now != null) NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> now),
                    new ChroniclePacket(snap, 0, Store.get(now.f_8924_).count(id)));
        }, "conquest chronicle");
    }

    // ── Opening ──
    /** Send slot {@code index} of a player's saved chronicles (0 = newest); false if there is none. */
    public static boolean open(ServerPlayer p, int index) {
        Store store = Store.get(p.f_8924_);
        CompoundTag t = store.at(p.m_20148_(), index);
        if (t == null) return false;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new ChroniclePacket(t, index, store.count(p.m_20148_())));
        return true;
    }

    // ── Persistence ──
    static void reset() { start(); }

    static CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128365_("isles", ISLES.m_6426_());
        t.m_128365_("events", EVENTS.m_6426_());
        CompoundTag stats = new CompoundTag();
        for (var e : STATS.entrySet()) stats.m_128365_(e.getKey().toString(), e.getValue().m_6426_());
        t.m_128365_("stats", stats);
        t.m_128359_("nemesisKiller", nemesisKiller);
        return t;
    }

    static void load(CompoundTag t) {
        // Always starts from an empty record, so a null tag leaves the live record empty. The
        // frozen snapshot is not restored.
        start();
        if (t == null) return;
        for (Tag e : t.m_128437_("isles", 10))
            ISLES.add(e.m_6426_());
        for (Tag e : t.m_128437_("events", 10))
            EVENTS.add(e.m_6426_());
        CompoundTag stats = t.m_128469_("stats");
        for (String k : stats.m_128431_()) {
            // Keys that are not valid UUIDs are skipped.
            try { STATS.put(UUID.fromString(k), stats.m_128469_(k)); } catch (IllegalArgumentException ignored) {}
        }
        // getString gives "" when the key is missing.
        nemesisKiller = t.m_128461_("nemesisKiller");
    }

    /** Saved chronicles per player, in the overworld's saved data: one list per player-uuid key,
     *  newest first. */
    static final class Store extends SavedData {
        private final CompoundTag data;
        private Store(CompoundTag d) { this.data = d; }

        static Store get(MinecraftServer server) {
            // Created empty the first time, then loaded from the "players" compound that m_7176_
            // writes.
            return server.m_129783_().m_8895_().m_164861_(
                    t -> new Store(t.m_128469_("players")), () -> new Store(new CompoundTag()),
                    "torlavel_conquest_chronicles");
        }

        void add(UUID player, CompoundTag run) {
            // getList hands back a fresh, detached list when the key is absent, which is why it is
            // put back below.
            ListTag list = data.m_128437_(player.toString(), 10);
            list.add(0, run); // newest first: slot 0 is the latest run
            while (list.size() > KEEP) list.remove(list.size() - 1); // keep the last KEEP
            data.m_128365_(player.toString(), list);
            // Marks the data dirty so the change is written on the next save.
            m_77762_();
        }

        int count(UUID player) {
            return data.m_128437_(player.toString(), 10).size();
        }

        CompoundTag at(UUID player, int index) {
            ListTag list = data.m_128437_(player.toString(), 10);
            if (index < 0 || index >= list.size()) return null;
            return list.m_128728_(index);
        }

        @Override public CompoundTag m_7176_(CompoundTag tag) { tag.m_128365_("players", data); return tag; }
    }
}

package com.torlavel.vestige;

import com.torlavel.config.RulesConfig;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.VestigeTargetPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Registre serveur des vestiges connus (SavedData de l'overworld) et de leurs réclamations :
 * <ul>
 *   <li>Les vestiges sont enregistrés via {@link #record} / {@link #recordArena}.</li>
 *   <li>Ouvrir un conteneur à butin réclame la ruine la plus proche.</li>
 * </ul>
 * Les réclamations sont par joueur, ou partagées si {@link RulesConfig#vestigeShared()}. Le balayage est confié à
 * {@link VestigeScanner}.
 */
public class VestigeRegistry extends SavedData {

    /**
     * Kinds line up with compass filters minus one: filter 1 is HORDE, 2 is SHRINE, 3 is RUIN.
     */
    public static final int HORDE = 0, SHRINE = 1, RUIN = 2;

    /**
     * Ids d'arène qui comptent comme « Ruines » — les autres arènes sont enregistrées comme « Horde ».
     */
    private static final Set<String> RUIN_IDS = Set.of("chapelle", "autel_souille", "reliquaire_scelle");

    /** Une position de vestige connue. */
    public record Entry(String dim, int kind, String id, int x, int y, int z) {
        /**
         * The key leaves out y and id, so two vestiges at the same x and z in one dimension share
         * one key.
         */
        public String key() { return dim + "|" + x + "|" + z; }
        public BlockPos pos() { return new BlockPos(x, y, z); }
    }

    private static final String NAME = "torlavel_vestiges";
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<UUID, Set<String>> claims = new HashMap<>();
    /** Découvertes mises en file (file concurrente) puis drainées dans {@link #entries} à la lecture du registre. */
    private static final Queue<Entry> PENDING = new ConcurrentLinkedQueue<>();

    public static VestigeRegistry get(MinecraftServer server) {
        // There is one registry per server, and each entry carries its own dimension string.
        return server.m_129783_().m_8895_().m_164861_(VestigeRegistry::load, VestigeRegistry::new, NAME);
    }

    // ----- Déclenchements -----

    /** Enregistre une arène : RUIN si son id est dans {@link #RUIN_IDS}, sinon HORDE. */
    public static void recordArena(ServerLevel level, String arenaId, BlockPos center) {
        record(level, RUIN_IDS.contains(arenaId) ? RUIN : HORDE, arenaId, center);
    }

    /** Met un vestige en file pour enregistrement. */
    public static void record(ServerLevel level, int kind, String id, BlockPos center) {
        // This only queues the entry in the concurrent queue. The saved data is untouched until a
        // read drains it.
        PENDING.add(new Entry(level.m_46472_().m_135782_().toString(), kind, id,
                center.m_123341_(), center.m_123342_(), center.m_123343_()));
    }

    /** Draine les découvertes en file dans le registre, avec dédup par clé et par proximité. */
    private void drain() {
        boolean dirty = false;
        Entry e;
        while ((e = PENDING.poll()) != null) {
            // First one wins. A queued entry is dropped if its key exists already or if a
            // same-kind entry lies within 6 blocks.
            if (entries.containsKey(e.key()) || hasNear(e)) continue;
            entries.put(e.key(), e);
            dirty = true;
        }
        // Drains that add nothing leave the data unchanged.
        if (dirty) m_77762_();
    }

    /** Une entrée du même type et de la même dimension à 6 blocs ou moins sur X et Z. */
    private boolean hasNear(Entry n) {
        for (Entry e : entries.values())
            if (e.kind == n.kind && e.dim.equals(n.dim) && Math.abs(e.x - n.x) <= 6 && Math.abs(e.z - n.z) <= 6) return true;
        return false;
    }

    // ----- Requêtes -----

    public static boolean scanning(ServerPlayer p) { return VestigeScanner.busy(p); }

    /** Rapport de diagnostic : celui du scanner, suivi de l'état du registre. */
    public static List<String> report(ServerPlayer p, boolean scanAll) {
        List<String> l = VestigeScanner.report(p, scanAll);
        // Drained first so the count includes queued discoveries.
        VestigeRegistry r = get(p.m_20194_()); r.drain();
        l.add("§7Registre : " + r.entries.size() + " structure(s) connue(s), "
                + r.claims.values().stream().mapToInt(Set::size).sum() + " réclamation(s).");
        // Clearing the last sent key makes the next periodic sync send again.
        Events.LAST.remove(p.m_20148_());
        return l;
    }

    /** Identité de propriété pour la réclamation : UUID du joueur, ou l'UUID zéro si les vestiges sont partagés. */
    private static UUID owner(Player p) {
        // In shared mode every player maps to one common owner, so a single claim counts for
        // everyone.
        return RulesConfig.vestigeShared() ? new UUID(0L, 0L) : p.m_20148_();
    }

    private boolean claimed(Player p, Entry e) {
        Set<String> s = claims.get(owner(p));
        return s != null && s.contains(e.key());
    }

    /** Réclame le vestige {@code kind} non réclamé le plus proche (opt. {@code id}) dans {@code radius} blocs (horizontalement) de {@code pos}. */
    public static boolean claimNear(ServerPlayer p, int kind, BlockPos pos, int radius, String id) {
        if (p.m_20194_() == null) return false;
        VestigeRegistry r = get(p.m_20194_()); r.drain();
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        // The best distance starts at radius squared, which bounds the search.
        Entry best = null; double bestD = (double) radius * radius;
        for (Entry e : r.entries.values()) {
            if (e.kind != kind || !e.dim.equals(dim) || (id != null && !id.equals(e.id)) || r.claimed(p, e)) continue;
            // The candidate is moved to pos's own Y so only horizontal distance counts.
            double d = pos.m_123331_(new BlockPos(e.x, pos.m_123342_(), e.z));
            // With <= an entry exactly at the radius qualifies. On ties the later entry in
            // insertion order wins.
            if (d <= bestD) { best = e; bestD = d; }
        }
        if (best == null) return false;
        r.claims.computeIfAbsent(owner(p), k -> new HashSet<>()).add(best.key());
        r.m_77762_();
        // The claimed vestige is no longer eligible, so the next periodic sync must resend.
        Events.LAST.remove(p.m_20148_());
        return true;
    }

    /** Vestige non réclamé le plus proche du joueur dans sa dimension, correspondant à {@code filter}
     *  (0 tout, 1 horde, 2 sanctuaires, 3 ruines), dans {@link RulesConfig#vestigeRadius()} — distance sur X/Z seulement. */
    public static Entry nearest(ServerPlayer p, int filter) {
        if (p.m_20194_() == null) return null;
        VestigeRegistry r = get(p.m_20194_());
        r.drain();
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        double max = RulesConfig.vestigeRadius();
        double bestD = max * max;
        Entry best = null;
        for (Entry e : r.entries.values()) {
            // Filter 0 takes every kind, and filters 1 to 3 select kind filter minus 1. Claimed
            // entries are skipped.
            if (!e.dim.equals(dim) || (filter > 0 && e.kind != (filter - 1)) || r.claimed(p, e)) continue;
            // Measures to the block centre (+0.5), and only X and Z enter the distance.
            double dx = e.x + 0.5 - p.m_20185_(), dz = e.z + 0.5 - p.m_20189_();
            double d = dx * dx + dz * dz;
            if (d <= bestD) { best = e; bestD = d; }
        }
        return best;
    }

    /**
     * Same horizontal measure as nearest, but rooted: dx 3 and dz 4 give 5.
     */
    public static double distance(ServerPlayer p, Entry e) {
        return Math.sqrt((e.x + 0.5 - p.m_20185_()) * (e.x + 0.5 - p.m_20185_())
                + (e.z + 0.5 - p.m_20189_()) * (e.z + 0.5 - p.m_20189_()));
    }

    /** La {@link VestigeCompassItem} du joueur (main, seconde main, puis inventaire principal) ou EMPTY. */
    public static ItemStack compassOf(Player p) {
        if (p.m_21205_().m_41720_() instanceof VestigeCompassItem) return p.m_21205_();
        if (p.m_21206_().m_41720_() instanceof VestigeCompassItem) return p.m_21206_();
        // The main inventory is searched only after both hands, and the first matching slot wins.
        for (ItemStack s : p.m_150109_().f_35974_)
            if (s.m_41720_() instanceof VestigeCompassItem) return s;
        return ItemStack.f_41583_;
    }

    // ----- Synchronisation -----

    /** Pousse la cible actuelle au client (ou la vide). Sans {@code force}, n'envoie rien si la cible n'a pas changé.
     *  Le filtre est celui de la boussole du joueur. */
    public static void sync(ServerPlayer p, boolean force) {
        ItemStack compass = compassOf(p);
        if (compass.m_41619_()) return; // pas de boussole : rien n'est envoyé
        VestigeRegistry.Entry e = VestigeRegistry.nearest(p, VestigeCompassItem.filterOf(compass));
        // An empty string stands for no target, so losing the target also counts as a change.
        String sig = e == null ? "" : e.key();
        // Unforced calls send only when the key differs from the last one sent to this player.
        if (!force && sig.equals(Events.LAST.get(p.m_20148_()))) return;
        Events.LAST.put(p.m_20148_(), sig);
        // With no target, a placeholder dimension and origin go out with the flag set to false.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> p),
                e == null ? new VestigeTargetPacket(false, new ResourceLocation("minecraft:overworld"), BlockPos.f_121853_)
                          : new VestigeTargetPacket(true, new ResourceLocation(e.dim), e.pos()));
    }

    // ----- SavedData -----

    static VestigeRegistry load(CompoundTag tag) {
        VestigeRegistry r = new VestigeRegistry();
        for (Tag t : tag.m_128437_("entries", 10)) {
            CompoundTag c = (CompoundTag) t;
            Entry e = new Entry(c.m_128461_("dim"), c.m_128451_("kind"), c.m_128461_("id"),
                    c.m_128451_("x"), c.m_128451_("y"), c.m_128451_("z"));
            // Entries are loaded without the proximity dedup. A repeated key keeps the later
            // entry.
            r.entries.put(e.key(), e);
        }
        CompoundTag cl = tag.m_128469_("claims");
        for (String k : cl.m_128431_()) {
            Set<String> s = new HashSet<>();
            for (Tag t : cl.m_128437_(k, 8)) s.add(t.m_7916_());
            // Claims whose owner key does not parse as a UUID are dropped.
            try { r.claims.put(UUID.fromString(k), s); } catch (IllegalArgumentException ignored) {}
        }
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag l = new ListTag();
        for (Entry e : entries.values()) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("dim", e.dim); c.m_128405_("kind", e.kind); c.m_128359_("id", e.id);
            c.m_128405_("x", e.x); c.m_128405_("y", e.y); c.m_128405_("z", e.z);
            l.add(c);
        }
        tag.m_128365_("entries", l);
        CompoundTag cl = new CompoundTag();
        for (Map.Entry<UUID, Set<String>> en : claims.entrySet()) {
            ListTag s = new ListTag();
            for (String k : en.getValue()) s.add(StringTag.m_129297_(k));
            cl.m_128365_(en.getKey().toString(), s);
        }
        tag.m_128365_("claims", cl);
        return tag;
    }

    /** Événements : balayage et synchronisation périodiques de la boussole, réinitialisation à la connexion, réclamation par coffre. */
    public static class Events {

        /**
         * Last key sent per player. A missing key makes the next sync always send.
         */
        static final Map<UUID, String> LAST = new HashMap<>();

        @SubscribeEvent
        public void onTick(TickEvent.PlayerTickEvent e) {
            // Runs once per tick, at END, and only for server players.
            if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
            // le balayage ne progresse que si le joueur porte une boussole
            if (p.f_19797_ % 4 == 0 && !VestigeRegistry.compassOf(p).m_41619_())
                VestigeScanner.tick(p);
            if (p.f_19797_ % 40 != 0) return; // synchronisation toutes les 2 s
            VestigeRegistry.sync(p, false);
        }

        @SubscribeEvent
        public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
            LAST.remove(e.getEntity().m_20148_()); // force le prochain envoi
            // Scanner state for this player is reset at every login.
            VestigeScanner.forget(e.getEntity().m_20148_());
        }

        /**
         * Ouvrir (main principale) un conteneur à butin réclame la ruine la plus proche dans un rayon de 40 blocs.
         */
        @SubscribeEvent
        public void onChest(PlayerInteractEvent.RightClickBlock e) {
            if (!(e.getEntity() instanceof ServerPlayer p) || e.getHand() != InteractionHand.MAIN_HAND) return;
            if (!(p.m_9236_().m_7702_(e.getPos()) instanceof RandomizableContainerBlockEntity))
                return;
            // Claims the nearest unclaimed RUIN of any id within 40 blocks horizontally. If none
            // is nearby, nothing happens.
            VestigeRegistry.claimNear(p, VestigeRegistry.RUIN, e.getPos(), 40, null);
        }

    }

}

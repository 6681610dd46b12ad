package com.torlavel.horde.benediction;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Coexisting absorption layers on top of the vanilla absorption total.
 *
 * <p>Model:
 * <ul>
 *   <li>Each <em>layer</em> has a key and its own remaining amount and expiry.
 *       Several layers coexist; each is granted independently and expires
 *       independently.</li>
 *   <li>Granting a layer adds its amount to the vanilla absorption value;
 *       removing a layer takes its remaining amount back off.</li>
 *   <li>Damage is attributed by comparing the observed vanilla total against the
 *       last value seen: the shortfall is drained across layers in the
 *       {@link #PRIORITY} order, then from any remaining layers in insertion
 *       order.</li>
 *   <li>A layer that has reached zero is removed; once no layers remain, the
 *       tracker entry is dropped.</li>
 * </ul>
 */
public final class AbsorptionLayers {

    public static final String RIFT_SHIELD = "rift_shield";
    public static final String HERITAGE = "heritage_s1";
    public static final String SANCTUARY = "sanctuary_life";
    public static final String VOCATION = "arcanist_resonance";
    public static final String GRACE_TOTEM = "grace_totem";

    /** Drain order when absorption is lost: rift shield first, grace totem last. */
    private static final String[] PRIORITY = {RIFT_SHIELD, HERITAGE, SANCTUARY, VOCATION, GRACE_TOTEM};

    private AbsorptionLayers() {}

    private static final class State {
        /** key -> {amount, absoluteExpireTick (<0 = no expiry)} */
        final Map<String, double[]> layers = new LinkedHashMap<>();
        /** Vanilla absorption we believe the player holds right now. */
        float lastSeen;
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Replaces layer {@code key} with {@code amount}, lasting
     * {@code durationTicks} from now (≤ 0 = no expiry), and adds the amount to
     * the vanilla absorption total.
     */
    public static void give(ServerPlayer p, String key, float amount, int durationTicks) {
        // Non-positive amounts are ignored, so a layer never starts at zero or below.
        if (p == null || amount <= 0f) return;
        // Takes off any existing layer with this key first; otherwise granting it again would
        // leave the old remainder in the vanilla total on top of the new amount.
        remove(p, key);
        State s = STATES.computeIfAbsent(p.m_20148_(), u -> new State());
        float newTotal = p.m_6103_() + amount;
        p.m_7911_(newTotal);
        // Expiry is absolute: granting at tick 1000 for 200 ticks stores 1200, and -1 marks no
        // expiry.
        s.layers.put(key, new double[] {
                amount,
                durationTicks > 0 ? p.m_20194_().m_129921_() + durationTicks : -1d });
        // Recording the new total keeps the next sync from reading this grant as a change.
        s.lastSeen = newTotal;
    }

    /** Removes this layer and takes its remaining amount off the vanilla absorption. */
    public static void remove(ServerPlayer p, String key) {
        State s = p == null ? null : STATES.get(p.m_20148_());
        if (s == null) return;
        // Damage since the last look is attributed first, so only what is really left of this
        // layer gets subtracted.
        sync(p, s);
        double[] layer = s.layers.remove(key);
        if (layer != null && layer[0] > 0d) {
            float cur = p.m_6103_();
            // Never subtracts more than the current total, so the result stays at or above zero.
            p.m_7911_((float) Math.max(0d, cur - Math.min(layer[0], cur)));
        }
        // Refreshed after our own change so it is not later mistaken for damage.
        s.lastSeen = p.m_6103_();
        if (s.layers.isEmpty()) STATES.remove(p.m_20148_());
    }

    /**
     * Removes the rift shield and heritage layers from every online player,
     * leaving the other layers in place.
     */
    public static void clearWaveLayers(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            remove(p, RIFT_SHIELD);
            remove(p, HERITAGE);
        }
    }

    /**
     * Reconciles the stored layers with actual damage: any drop in vanilla
     * absorption since we last looked is distributed across layers in
     * {@link #PRIORITY} order.
     */
    private static void sync(ServerPlayer p, State s) {
        float cur = p.m_6103_();
        // Only a drop is attributed; a rise from elsewhere just becomes the new baseline. Example:
        // lastSeen 10, now 4, rift shield 3 and grace totem 8 leaves rift shield 0 and grace totem
        // 5.
        if (cur < s.lastSeen) {
            double drop = s.lastSeen - cur;
            for (String k : PRIORITY) {
                double[] l = s.layers.get(k);
                if (l == null || drop <= 0d) continue;
                double take = Math.min(l[0], drop);
                l[0] -= take;
                drop -= take;
            }
            // whatever remains is taken from the layers in insertion order
            for (double[] l : s.layers.values()) {
                // If any drop is left, every priority layer present is already empty, so this only
                // reaches other keys; a drop larger than all layers together is discarded.
                if (drop <= 0d) break;
                double take = Math.min(l[0], drop);
                l[0] -= take;
                drop -= take;
            }
        }
        s.lastSeen = cur;
    }

    /**
     * Run each server tick: attribute damage, expire timed-out layers, and drop
     * the tracker entry once empty.
     */
    public static void tick(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        if (s == null) return;
        sync(p, s);
        long now = p.m_20194_().m_129921_();
        // Iterates a copy because remove() changes s.layers and may drop the STATES entry.
        for (Map.Entry<String, double[]> e : new LinkedHashMap<>(s.layers).entrySet()) {
            // A drained layer leaves without touching the vanilla total, since nothing of it
            // remains to subtract.
            if (e.getValue()[0] <= 0d) { s.layers.remove(e.getKey()); continue; }
            // Only a positive expiry counts; -1 never expires.
            if (e.getValue()[1] > 0d && now >= e.getValue()[1]) remove(p, e.getKey());
        }
        if (s.layers.isEmpty()) STATES.remove(p.m_20148_());
    }

    public static void forget(UUID id) { STATES.remove(id); }
}

/*
 * Sends each player in the conquest dimension a sky mood that mood() picks from the current room.
 * onTick runs on every tenth server tick at END phase and sends a packet only when a player's mood
 * differs from the last one sent. SENT holds the last mood per player and is trimmed to the
 * players seen that tick. The packet's flag marks the first mood a player gets since entering.
 */
package com.torlavel.horde.conquest;

import com.torlavel.network.ConquestSkyPacket;
import com.torlavel.network.NetworkHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Diffuse l'ambiance du ciel de la Conquête (mood déterminé par la salle). */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestSky {
    private ConquestSky() {}

    /**
     * Server-thread map of player UUID to the mood last sent to that player.
     */
    private static final Map<UUID, String> SENT = new HashMap<>();

    /**
     * Checks run from most to least specific, so BOSS and the last fortress floor win over the
     * room-type switch.
     */
    public static String mood() {
        if (!ConquestManager.active()) return "conquete";
        ConquestMap.Type t = ConquestMap.currentType();
        if (t == null) return "conquete";
        if (t == ConquestMap.Type.BOSS) return "warlord";
        if (!t.fortress()) {
            return t == ConquestMap.Type.PACT
                    ? "pacte" : "campement";
        }
        ConquestFortress f = ConquestRun.fortress();
        // Gives "orage" only on the fortress's own room at its last floor; for example, with 3
        // floors an index of 2 matches.
        if (f != null && ConquestMap.currentBuiltN() == f.n
                && ConquestRun.floorIndex() >= 0
                && ConquestRun.floorIndex() >= ConquestRun.floorCount() - 1) {
            return "orage";
        }
        if (ConquestMap.beforeBoss()) return "warlord";
        return switch (t) {
            case TREASURE, MERCHANT -> "tresor";
            case SANCTUARY -> "sanctuaire";
            case CURSED -> "maudite";
            default -> "conquete";
        };
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END
                || e.getServer().m_129921_() % 10 != 0) return;
        Set<UUID> here = new HashSet<>();
        String m = null;
        for (var p : e.getServer().m_6846_().m_11314_()) {
            if (!ConquestManager.inDim(p)) continue;
            // mood() is computed at most once per tick, and only if some player is in the
            // dimension.
            if (m == null) m = mood();
            UUID id = p.m_20148_();
            here.add(id);
            String old = SENT.get(id);
            if (m.equals(old)) continue;
            SENT.put(id, m);
            final String mood = m;
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> p),
                    new ConquestSkyPacket(mood, old == null));
        }
        // Players who left the dimension or disconnected are forgotten, so on return old is null
        // and the packet is flagged as first again.
        SENT.keySet().retainAll(here);
    }
}

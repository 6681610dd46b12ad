/*
 * Places the shipped arena and starts a kingdom from its altar. It then checks that the gates,
 * wandering traders and roulette chests stand where the arena's markers put them, and that the
 * traders leave when the horde stops. merchants() lists the wandering traders that pass m_6084_ in
 * the player's level.
 */
package com.torlavel.horde.kingdom;

import static com.torlavel.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.HordeManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.WanderingTrader;

import org.junit.jupiter.api.Test;

class KingdomArenaTest {

    private static List<BlockPos> merchants() {
        List<BlockPos> out = new ArrayList<>();
        for (Entity e : TestHost.host().player.m_284548_().m_8583_())
            if (e instanceof WanderingTrader && e.m_6084_()) out.add(e.m_20183_());
        return out;
    }

    @Test
    void aKingdomAtTheShippedKingdomArenaTakesItsGatesMerchantsAndChestsFromTheMarkers() {
        // Placed ahead of the player: origin -7 5 at ground 63, altar at 0 64 12.
        run("/ws arena place val_de_la_couronne");
        // Stands two blocks short of the altar, opens it and presses button 9, the same last click
        // startKingdom in KingdomCycleTest uses to confirm a launch.
        for (String line : List.of("tp 0 64 10", "useblock 0 64 12", "click 9")) run(line);
        assertTrue(KingdomManager.isActive());
        // The gates lie 6 blocks either side of the altar's z of 12 (6 and 18), and the traders 4
        // blocks either side of its x of 0 (-4 and 4).
        assertEquals(List.of(new BlockPos(0, 64, 6), new BlockPos(0, 64, 18)),
                KingdomManager.gates().stream().map(KingdomManager.GateView::pos).toList());
        assertEquals(List.of(new BlockPos(-4, 64, 12), new BlockPos(4, 64, 12)), merchants());
        // A search within 30 blocks must find exactly the two chests, at -3 64 9 and 3 64 15.
        assertEquals(List.of("[host] find torlavel:roulette_chest: [-3 64 9, 3 64 15] of 2"), run("find torlavel:roulette_chest 30"));

        HordeManager.get().stop();
        assertEquals(List.of(), merchants(), "the market leaves with the kingdom");
    }
}

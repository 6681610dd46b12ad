package com.torlavel.horde.conquest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlavel.TestHost;
import com.torlavel.config.model.HordeConfigMultiData;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.host.Host;

/** The mods a conquest needs (the shipped conquest horde does the rest), and the steps into a run. */
final class ConquestKit {
    private ConquestKit() {}

    static Host host() {
        Host h = TestHost.host();
        for (String id : ConquestManager.REQUIRED_MODS.keySet()) {
            if (!ModList.get().isLoaded(id)) ModList.get().add(new ModContainer(id));
        }
        return h;
    }

    static ServerLevel dim() {
        return host().server.m_129880_(ConquestManager.DIM);
    }

    /** Started by command, the banner confirmed: the lobby's map vote is open. */
    static void lobby() {
        host();
        TestHost.run("/ws conquest start");
        TestHost.run("tick 20");
        TestHost.run("click 9"); // the banner screen's confirm
        TestHost.run("tick 40");
    }

    /** Clicks across the open map until a reachable node is picked (the launch button turns on). */
    static void pickNode() {
        for (int y = 60; y <= 380; y += 20) {
            for (int x = 40; x <= 600; x += 20) {
                if (TestHost.run("click " + x + " " + y).get(0).endsWith("true")
                        && TestHost.run("screen").stream().anyMatch(l -> l.endsWith("button 0: conquest.map.launch"))) return;
            }
        }
        throw new AssertionError("no reachable node on the map");
    }

    /** Lobby, then the first fortress voted, built and entered. */
    static void run() {
        run(c -> { });
    }

    /** The same, the run's conquest settings set as a pack would. */
    static void run(Consumer<HordeConfigMultiData.ConquestSettings> pack) {
        lobby();
        HordeConfigMultiData h = new HordeConfigMultiData();
        h.configData.mode = "conquest";
        pack.accept(h.configData.conquest());
        ConquestRules.horde = h;
        pickNode();
        TestHost.run("click 0"); // launch
        TestHost.run("tick 120");
        assertEquals(ConquestManager.Phase.RUN, ConquestManager.phase());
    }

    static boolean chat(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }
}

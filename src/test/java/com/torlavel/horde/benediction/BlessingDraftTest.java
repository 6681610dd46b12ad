/*
 * Plays the blessing draft from the client screen and from the server side. The first test
 * launches a horde, kills the wave's units until BenedictionSelectionScreen opens, picks a card,
 * then checks the blessing list and its reset. The second test opens a draft directly and
 * exercises reroll, ban, extra and the summary screen through their button numbers and click
 * coordinates, plus a forged packet. The third test sends BlessingCatalogPacket to the player and
 * checks which catalogue the registry keeps.
 */
package com.torlavel.horde.benediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.client.BenedictionSelectionScreen;
import com.torlavel.horde.HordeManager;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class BlessingDraftTest {

    /**
     * Runs each console line in order and joins all their outputs into one list.
     */
    static List<String> run(String... lines) {
        List<String> out = new java.util.ArrayList<>();
        for (String l : lines) out.addAll(TestHost.run(l));
        return out;
    }

    @Test
    void aClearedWaveOpensTheDraftAPickTakesTheCardAndTheListCountsTheRun() {
        ServerPlayer p = TestHost.host().player;
        // "click 0" on the first use binds the altar; the second use then opens the launch screen
        // where button 10 launches.
        run("place torlavel:altar_runic 0 64 3", "useblock 0 64 3", "click 0", "useblock 0 64 3", "click 10", "/ws ready", "tick 100");
        // The wave is fought down to its last unit; the draft opens when it is cleared.
        for (int i = 0; i < 60 && !(Minecraft.m_91087_().f_91080_ instanceof BenedictionSelectionScreen); i++) {
            // When no entity is left in range, 20 ticks are run so that more units can come. The
            // loop stops after 60 passes or as soon as the draft screen is open.
            if (TestHost.run("kill 300").contains("[host] no entity 300")) run("tick 20");
        }
        assertInstanceOf(BenedictionSelectionScreen.class, Minecraft.m_91087_().f_91080_);
        // Button 0 is the pick button of the first card.
        List<String> out = run("click 0");
        Map<String, Integer> owned = RogueUpgradeManager.levels(p);
        assertEquals(1, owned.size());
        String id = owned.keySet().iterator().next();
        assertEquals(1, owned.get(id));
        assertTrue(out.contains("[action bar] ✦ bless.chosen " + RogueUpgradeRegistry.get(id).name() + " 1"), out.toString());
        // Picking a card closes the draft screen.
        assertNull(Minecraft.m_91087_().f_91080_);

        HordeManager.get().stop();
        // Stopping the horde ends the run, which clears the owned blessings.
        assertTrue(RogueUpgradeManager.levels(p).isEmpty(), "the run is over");
        run("/ws blessings");
        // The pick was recorded in the draft statistics that the blessing list shows, and the
        // reset below empties them.
        assertTrue(run("screen").contains("[host]   | " + RogueUpgradeRegistry.get(id).name() + " bless.list_row 1 1 100 1 0"));
        assertTrue(run("/ws blessings reset").contains("[chat] [TorlaVel] statistiques des tirages remises à zéro"));
        run("/ws blessings");
        assertTrue(run("screen").contains("[host]   | bless.list_none"));
    }

    /**
     * Three cards: buttons pick/ban/extra per card (0-8), then reroll 9 and summary 10. In the 427x240 GUI the
     * lower half of reroll and summary lies under the ban/extra row of the cards: they are clicked at their top.
     */
    @Test
    void rerollBanExtraAndSummaryAnswerInTheDraft() {
        ServerPlayer p = TestHost.host().player;
        com.google.gson.JsonObject settings = BlessingCatalog.settings().deepCopy();
        // The settings now allow one ban from the start. The catalogue is reloaded so that the
        // change applies before the draft opens.
        settings.add("bans", com.google.gson.JsonParser.parseString("{\"start\":1}"));
        CustomBlessingStore.putSettings(settings);
        BlessingCatalog.load();
        RogueUpgradeManager.clearAll(p);

        // The draft is opened directly for wave 3, without any horde running.
        RogueUpgradeManager.openMenu(p, 3);
        List<String> screen = run("screen");
        assertTrue(screen.containsAll(List.of("[host]   button 1: bless.ban", "[host]   button 2: bless.extra (inactive)",
                "[host]   button 9: bless.reroll 1", "[host]   | bless.wave 3  ·  bless.bans_left 1")), screen.toString());
        // The click lands at the top of the reroll button (button 9), where the card buttons do
        // not cover it. This spends the single reroll.
        run("click 100 217");
        assertTrue(run("screen").contains("[host]   button 9: bless.reroll 0 (inactive)"));
        // A late click on the spent reroll: the server checks it again.
        com.torlavel.network.NetworkHandler.CHANNEL.sendToServer(new com.torlavel.network.BenedictionActionPacket(
                com.torlavel.network.BenedictionActionPacket.REROLL, ""));
        assertTrue(run("tick 1").contains("[action bar] bless.no_reroll"));

        // Using the held item is what makes the extra action available, as the screen read after
        // the ban shows one extra left.
        run("hold torlavel:destin_faille", "use");
        // Button 1 bans the first card.
        run("click 1");
        assertEquals(1, RogueUpgradeManager.banned(p).size());
        screen = run("screen");
        assertTrue(screen.containsAll(List.of("[host]   button 1: bless.ban (inactive)", "[host]   button 2: bless.extra",
                "[host]   | bless.wave 3  ·  bless.bans_left 0  ·  bless.extra_left 1")), screen.toString());
        // Button 2 takes the first card as an extra. With two cards left, the buttons shift, so
        // summary becomes button 7 (2 × 3 card buttons, then reroll 6).
        run("click 2");
        assertEquals(1, RogueUpgradeManager.levels(p).size(), "the extra card is taken");
        assertTrue(run("screen").contains("[host]   button 7: bless.summary"), "the draft goes on with two cards");

        // The click lands at the top of the summary button, for the same overlap reason as the
        // reroll click.
        run("click 277 217");
        assertInstanceOf(com.torlavel.client.BlessingSummaryScreen.class, Minecraft.m_91087_().f_91080_);
        String name = RogueUpgradeRegistry.get(RogueUpgradeManager.levels(p).keySet().iterator().next()).name();
        assertTrue(run("screen").contains("[host]   | " + name), "the summary lists the owned blessing");
        run("click 0");
        assertInstanceOf(BenedictionSelectionScreen.class, Minecraft.m_91087_().f_91080_, "closing it goes back to the draft");
        run("click 0");
        // The extra card and this last pick give two levels in total.
        assertEquals(2, RogueUpgradeManager.levels(p).values().stream().mapToInt(Integer::intValue).sum());
        assertNull(Minecraft.m_91087_().f_91080_);
    }

    @Test
    void theCatalogueTheServerSendsIsTheOneInUseAndUnreadableDataKeepsTheLast() {
        ServerPlayer p = TestHost.host().player;
        String one = "[{\"id\":\"SEUL\",\"name\":\"Seul\",\"tiers\":{\"RARE\":{\"heal\":3}}}]";
        // A one-category catalogue is sent. Its RARE tier becomes the single registry id
        // BENEDICTION_DE_SEUL_RARE.
        send(p, one, "{\"choices\":1}");
        assertEquals(List.of("BENEDICTION_DE_SEUL_RARE"), RogueUpgradeRegistry.all().stream().map(RogueUpgrade::id).toList());
        // Neither string is a valid catalogue, so both the registry and the settings keep what the
        // last valid packet set.
        send(p, "{not json", "[1]");
        assertEquals(1, RogueUpgradeRegistry.all().size(), "the last catalogue stays");
        assertEquals(1, BlessingCatalog.settings().get("choices").getAsInt(), "and its settings");
        BlessingCatalog.load();
        // Reloading on the server and syncing again restores the full catalogue.
        BlessingCatalog.syncTo(p);
        assertTrue(RogueUpgradeRegistry.all().size() > 1);
    }

    /**
     * Sends the packet to this one player's client.
     */
    private static void send(ServerPlayer p, String catalogue, String settings) {
        com.torlavel.network.NetworkHandler.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                new com.torlavel.network.BlessingCatalogPacket(catalogue, settings));
    }
}

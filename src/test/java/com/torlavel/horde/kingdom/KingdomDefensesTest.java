/*
 * Drives the host through text commands to check three kingdom defenses: a gate whose touching
 * cells open and close together, gleaner collectors that pick up dropped items by filter and merge
 * their stock, and an alchemy flask whose splash weakens with distance. All helpers read the host
 * server's one level, so every test shares a world. Each test keeps its placed blocks apart by
 * working in its own x range: 100, 200 to 220, and 300.
 */
package com.torlavel.horde.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.client.GleanerScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class KingdomDefensesTest {

    private static ServerLevel level() {
        return TestHost.host().server.m_129783_();
    }

    private static void run(String... lines) {
        for (String line : lines) TestHost.run(line);
    }

    /**
     * Reads the OPEN property of the gate part at that position, so a gate block must stand there.
     */
    private static boolean open(int x, int y, int z) {
        return level().m_8055_(new BlockPos(x, y, z)).m_61143_(GatePartBlock.OPEN);
    }

    /**
     * Sums the counts of every storage slot whose stack matches kind, for the defense block entity
     * at (x, 64, 0). The cast assumes such a block entity stands there.
     */
    private static int count(int x, ItemStack kind) {
        var storage = ((DefenseBlockEntity) level().m_7702_(new BlockPos(x, 64, 0))).getStorage();
        int n = 0;
        for (int i = 0; i < storage.m_6643_(); i++) if (ItemStack.m_150942_(storage.m_8020_(i), kind)) n += storage.m_8020_(i).m_41613_();
        return n;
    }

    @Test
    void usingAGateCellOpensThenClosesTheWholeGate() {
        // Three cells touch one another (100,64 / 101,64 / 100,65), while 104,64 is cut off by a
        // gap and so forms a gate of its own.
        run("tp 100 64 0", "place torlavel:kingdom_gate 100 64 2", "place torlavel:kingdom_gate 101 64 2",
                "place torlavel:kingdom_gate 100 65 2", "place torlavel:kingdom_gate 104 64 2");
        // Using one cell gives CONSUME and a single opened message, yet the assertions below find
        // all three touching cells open.
        assertEquals(List.of("[host] useblock Block{torlavel:kingdom_gate}[open=false,col=1,row=0,axis=x]: CONSUME",
                "[action bar] kingdom.gate.opened"), TestHost.run("useblock 101 64 2"));
        assertTrue(open(100, 64, 2) && open(101, 64, 2) && open(100, 65, 2));
        assertFalse(open(104, 64, 2), "a cell that does not touch the gate is another gate");
        // Using a different cell of the same gate closes the whole group, so any cell toggles
        // every connected cell.
        assertTrue(TestHost.run("useblock 100 65 2").contains("[action bar] kingdom.gate.closed"));
        assertFalse(open(100, 64, 2) || open(101, 64, 2) || open(100, 65, 2));
    }

    @Test
    void gleanersPickUpWhatTheirFilterTakesAndMergeIntoTheFullest() {
        ItemStack iron = new ItemStack(Items.f_42416_), food = new ItemStack(Items.f_42406_);
        // The two collectors stand 17 blocks apart and each gathers what is dropped near it: 10
        // iron at 203, then 5 iron at 220. The final useblock opens the second collector's screen.
        run("tp 200 64 0", "place torlavel:kingdom_collector 203 64 0", "hold minecraft:iron_ingot 10", "drop", "tick 20",
                "tp 220 64 0", "place torlavel:kingdom_collector 220 64 0", "hold minecraft:iron_ingot 5", "drop", "tick 20",
                "useblock 220 64 0");
        assertInstanceOf(GleanerScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals(10, count(203, iron));
        assertEquals(5, count(220, iron));

        // Tabs #1 #2, merge, then the category toggles: resources only for this one.
        run("click 3", "hold minecraft:bread 3", "drop", "tick 20");
        // Bread dropped after the toggle is not stored, so this collector's filter now refuses
        // food.
        assertEquals(0, count(220, food));
        assertEquals(1, level().m_45976_(ItemEntity.class, new AABB(new BlockPos(220, 64, 0)).m_82400_(8)).size(), "the food stays");

        // Merging moves the 5 iron into the collector that holds more, the one at 203: 10 + 5
        // leaves 15 there and none here.
        assertTrue(TestHost.run("click 2").contains("[action bar] ui.gleaner.merged 5"));
        assertEquals(15, count(203, iron));
        assertEquals(0, count(220, iron));
    }

    @Test
    void aThrownAlchemyFlaskSplashesItsFlavourOnThoseNearby() {
        // The stone column three blocks along z gives the thrown flask something to hit near the
        // player, who holds 2 flasks. One tick lets the flask get its flavour.
        run("tp 300 64 0", "place minecraft:stone 300 65 3", "place minecraft:stone 300 66 3",
                "hold torlavel:alchemy_flask 2", "tick 1");
        var player = TestHost.host().player;
        ItemStack flask = player.m_21205_();
        // The ws_flask tag must hold one of the names in KingdomAlchemy.FLASKS.
        assertTrue(List.of(KingdomAlchemy.FLASKS).contains(flask.m_41783_().m_128461_("ws_flask")), "a flavour is stamped on it");
        List<MobEffectInstance> effects = PotionUtils.m_43547_(flask);
        assertFalse(effects.isEmpty());

        assertTrue(TestHost.run("use").get(0).startsWith("[host] use: CONSUME"));
        // Throwing uses one of the two flasks, so one stays in hand.
        assertEquals(1, player.m_21205_().m_41613_());
        run("tick 10");
        for (MobEffectInstance e : effects) {
            // Effects for which m_8093_ holds are skipped. Each of the rest must reach the player
            // with less than half its stamped duration.
            if (e.m_19544_().m_8093_()) continue;
            MobEffectInstance got = player.m_21124_(e.m_19544_());
            assertTrue(got != null && got.m_19557_() < e.m_19557_() / 2, "weaker three blocks away: " + e);
        }
    }
}

/*
 * Exercises the /rift test commands inside an open rift: forcing the sky, giving relics, setting
 * the relic gauge, placing or dropping a Titan chest, spawning test titans at a scale, and posing
 * them or triggering their skills. The fog helper posts a Forge fog-colour event and packs the
 * result as an int, so the sky checks read what the client would draw. Out-of-range arguments are
 * answered with Brigadier's messages.
 */
package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static com.torlavel.horde.rift.RiftCommandTest.block;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlavel.TestHost;
import com.torlavel.compat.PehkuiCompat;
import com.torlavel.entity.Colosse;
import com.torlavel.entity.Devoreur;
import com.torlavel.item.RiftRelics;
import com.torlavel.registry.ModItems;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** The /rift test tools, used inside an open rift. */
class RiftAdminTest {

    /** The fog the client draws in the rift, as 0xRRGGBB. */
    private static int fog() {
        // The event starts at zero colour. Listeners on the bus write the rift's colour into it.
        var e = new ViewportEvent.ComputeFogColor(new Camera(), 0f, Minecraft.m_91087_().f_91063_, 0f, 0f, 0f);
        MinecraftForge.EVENT_BUS.post(e);
        // Each channel goes from 0 to 1, is scaled to 0 to 255 and packed, so 0x26123E is red
        // 0x26, green 0x12, blue 0x3E.
        return Math.round(e.getRed() * 255) << 16 | Math.round(e.getGreen() * 255) << 8 | Math.round(e.getBlue() * 255);
    }

    @Test
    void skyIsForcedThenGivenBackToThePhase() {
        run("/rift open");
        run("/rift enter");
        // One tick lets the client take on the horde phase's fog.
        run("tick 1");
        assertEquals(0x26123E, fog(), "the horde's fog");
        assertEquals(List.of("[chat] rift.test.sky_now horde"), run("/rift sky"));
        assertEquals(List.of("[chat] rift.test.sky_set titan"), run("/rift sky TITAN"));
        // 100 ticks let the fog fade to the forced phase's colour. Later, auto hands the sky back
        // to the phase.
        run("tick 100");
        assertEquals(0x380A24, fog(), "the Titan's fog, once faded in");
        assertEquals(List.of("[chat] rift.test.sky_bad"), run("/rift sky nope"));
        assertEquals(List.of("[chat] rift.test.sky_set horde"), run("/rift sky auto"));
        run("tick 100");
        assertEquals(0x26123E, fog());
    }

    @Test
    void relicsGaugeAndTheTitanChestOnDemand() {
        var player = TestHost.host().player;
        run("tp 0.5 64 0.5");
        assertEquals(List.of("[chat] rift.test.relics_given"), run("/rift relics"));
        // /rift relics gives 48 dust and one crown.
        assertEquals(48, RiftKit.count(ModItems.POUSSIERE_FAILLE.get()));
        assertEquals(1, RiftKit.count(ModItems.COURONNE_TITAN.get()));
        assertEquals(List.of("[chat] rift.test.gauge_set 40"), run("/rift gauge 40"));
        assertEquals(40, RiftRelics.gauge(player));
        // The gauge argument is capped at 100.
        assertEquals("[chat] Integer must not be more than 100, found 101", run("/rift gauge 101").get(0));

        // Four blocks ahead of the player (facing +z), with a Titan key in hand's reach.
        assertEquals(List.of("[chat] titan_chest.key_received titan_chest.gauge 40", "[chat] rift.test.chest_placed"),
                run("/rift chest place"));
        assertEquals("torlavel:roulette_chest", block(player.m_9236_(), 0, 64, 4));
        // /rift chest plays the landing scene instead. After 160 ticks a new chest stands five
        // blocks ahead, the placed one is gone, and a second key is in the inventory.
        assertEquals(List.of("[chat] rift.test.chest_scene"), run("/rift chest"));
        assertEquals(List.of("[chat] titan_chest.key_received titan_chest.gauge 40"), run("tick 160"));
        assertEquals("torlavel:roulette_chest", block(player.m_9236_(), 0, 64, 5), "landed 5 blocks ahead");
        assertEquals("minecraft:air", block(player.m_9236_(), 0, 64, 4), "one Titan chest at a time");
        assertEquals(2, RiftKit.count(ModItems.ROULETTE_KEY.get()));
    }

    @Test
    void testTitansStandBeforeThePlayerAtTheirScale() {
        run("tp 0.5 64 0.5");
        assertEquals(List.of("[chat] rift.test.devoreur_ok"), run("/rift devoreur"));
        assertEquals(List.of("[chat] rift.test.colosse_ok"), run("/rift colosse 2.5"));
        assertEquals("[chat] Double must not be less than 0.2, found 0.1", run("/rift archonte 0.1").get(0));
        Devoreur d = RiftKit.all(Devoreur.class).get(0);
        Colosse c = RiftKit.all(Colosse.class).get(0);
        // The Devoreur stands 12 blocks and the Colosse 16 blocks ahead of the player at z 0.5.
        assertEquals(12.5, d.m_20189_(), 1e-6);
        assertEquals(16.5, c.m_20189_(), 1e-6);
        assertEquals(180f, d.m_146908_(), "facing the player");
        assertEquals(1.0, PehkuiCompat.getScale(d));
        assertEquals(2.5, PehkuiCompat.getScale(c), 1e-6);
        assertEquals(3000.0, c.m_21051_(Attributes.f_22276_).m_22115_(), "the titan's own health, which the game caps at 1024");
        // The pose name is echoed in capitals with the number given.
        assertEquals(List.of("[chat] rift.test.pose_ok SLAM 40 2"), run("/rift pose slam 40"));
        assertEquals(List.of("[chat] rift.test.pose_unknown dance"), run("/rift pose dance"));
        assertEquals(List.of("[chat] rift.titan.skill_fail stomp"), run("/rift skill stomp"), "no rift Titan");
        // Suggestions filter pose names by prefix, and roar is the only one offered for r.
        assertEquals(List.of("[host] suggestions: [roar]"), run("suggest /rift pose r"));
    }
}

/*
 * Builds each of the four built-in fortresses with the /rift fortress test command and checks
 * sample blocks in its plan material: the bridge, the air beside it, the gate wall, the portcullis
 * and a far corner. The command is refused outside the rift dimension and echoes an unknown name
 * in its failure. With fast, a build is complete after one tick. Without it, the wall is still air
 * at first, the player is held by an effect, and both change once 420 ticks have passed.
 */
package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static com.torlavel.horde.rift.RiftCommandTest.block;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.util.List;

import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

class RiftPlansTest {

    @Test
    void eachBuiltInFortressIsBuiltFromItsPlanAtTheSiegeRadius() {
        var player = TestHost.host().player;
        // The fortress command is refused here because the player is not yet in the rift
        // dimension.
        assertEquals(List.of("[chat] rift.test.need_dim"), run("/rift fortress citadelle"));
        run("/rift open");
        run("/rift enter");
        var rift = player.m_284548_();
        assertEquals(List.of("[chat] rift.test.fortress_fail nope"), run("/rift fortress nope"));
        // Siege radius 40: the bridge starts at x 40, the gate wall stands at x 48 with its portcullis.
        String[][] forms = {{"citadelle", "stone"}, {"ruche", "tuff"}, {"bastion", "deepslate"}, {"ziggurat", "andesite"}};
        for (String[] f : forms) {
            assertEquals(List.of("[chat] rift.test.fortress_ok rift.fortress." + f[0]), run("/rift fortress " + f[0] + " fast"));
            run("tick 1");
            assertEquals("minecraft:" + f[1], block(rift, 42, 100, 0), "bridge of " + f[0]);
            // Air at z -3 shows that the bridge is narrower than three blocks on each side of its
            // centre line.
            assertEquals("minecraft:air", block(rift, 42, 100, -3), "beside the bridge");
            assertEquals("minecraft:" + f[1], block(rift, 48, 101, -7), "wall of " + f[0]);
            assertEquals("minecraft:iron_bars", block(rift, 48, 101, 0), "portcullis of " + f[0]);
            assertEquals("minecraft:" + f[1], block(rift, 63, 104, 7), "far corner of " + f[0]);
        }
        // Without "fast" the fortress rises in a cinematic: the player is held still until it ends.
        run("/rift fortress citadelle");
        assertTrue(player.m_21023_(MobEffects.f_19597_));
        assertEquals("minecraft:air", block(rift, 48, 101, -7));
        run("tick 420");
        assertEquals("minecraft:stone", block(rift, 48, 101, -7));
        assertFalse(player.m_21023_(MobEffects.f_19597_));
        assertEquals(List.of("[chat] rift.test.catalysts_ok 4"), run("/rift catalysts"));
        // The count the catalysts command reports matches the number of targets RiftFortress
        // keeps.
        assertEquals(4, RiftFortress.TARGETS.size());
    }
}

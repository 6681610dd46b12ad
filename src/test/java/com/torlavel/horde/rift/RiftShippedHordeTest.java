package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import org.junit.jupiter.api.Test;

/** On a fresh run folder, the rift horde that ships opens a rift from an altar. */
class RiftShippedHordeTest {

    @Test
    void anAltarBoundToTheShippedRiftHordeOpensARift() {
        run("place torlavel:altar_runic 0 64 3");
        run("useblock 0 64 3");
        assertTrue(run("click 3").contains("[chat] altar.bound Faille"));
        run("click 9"); // confirm
        assertTrue(RiftManager.isActive());
        run("tick 150");
        run("/rift enter");
        assertSame(TestHost.host().server.m_129880_(RiftManager.RIFT_DIM), TestHost.host().player.m_9236_());
    }
}

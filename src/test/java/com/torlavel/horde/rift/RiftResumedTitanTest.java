package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.entity.TitanHitboxEntity;
import com.torlavel.horde.kingdom.KingdomManager;

import java.util.List;

import net.minecraft.world.entity.boss.enderdragon.EndCrystal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A rift stopped at its counter-attack, resumed there, then its Titan brought down by its own rules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RiftResumedTitanTest {

    @BeforeAll
    static void openFromAnAltar() throws Exception {
        // Weak points of 10 health (5 hits) that each take 40 % of the Titan's 4 health.
        RiftKit.riftHorde(",\"titanCrystalHp\":10,\"titanCrystalPercent\":40");
        RiftKit.openAtAltarAndEnter();
        RiftKit.fightThrough(RiftManager.Phase.HORDE);
        run("tick 100");
        RiftKit.fightThrough(RiftManager.Phase.SIEGE);
        run("tick 200");
        assertSame(RiftManager.Phase.COUNTER, RiftManager.phasePublic());
    }

    /** The ids of the listed entities whose line holds that text. */
    private static List<String> listed(String text) {
        return run("entities 100").stream().filter(l -> l.startsWith("[host]   ") && l.contains(text))
                .map(l -> l.split(" ")[4]).toList();
    }

    @Test
    @Order(1)
    void aResumedCounterAttackKeepsTheSiegeKingdomHeld() {
        assertTrue(RiftSessionTest.stopAndLogIn().contains("[chat] rift.session.pending Faille rift.session.phase.3 0"));
        run("/torlavel riftresume");
        run("tick 400");
        assertSame(RiftManager.Phase.COUNTER, RiftManager.phasePublic());
        // Past the siege's 15 s calm: no assault comes back.
        assertSame(KingdomManager.Phase.HOLD, KingdomManager.phase());
        assertEquals(1, KingdomManager.cycle());
    }

    @Test
    @Order(2)
    void theCatalystsAndTheCoreAreListedAndHitByTheirIds() {
        List<String> catalysts = listed("\"rift.catalyst ❤ 4/4 ⛓3\"");
        assertEquals(2, catalysts.size());
        for (String id : catalysts) run("attack " + id);
        assertEquals(2, listed("\"rift.catalyst ❤ 2/4 ⛓2\"").size(), "2 a hit, a chain broken");
        for (String id : catalysts) run("attack " + id);
        run("tick 40");
        for (String id : listed("\"rift.core ❤ 4/4\"")) run("attack " + id);
        for (String id : listed("\"rift.core ❤ 2/4\"")) run("attack " + id);
        run("tick 40");
        assertSame(RiftManager.Phase.INTERLUDE, RiftManager.phasePublic());
    }

    @Test
    @Order(3)
    void aWeakPointBrokenAtTheLastHealthLeavesTheChargeOpenToHits() {
        run("gamemode creative");
        run("tick 500");
        assertSame(RiftManager.Phase.TITAN, RiftManager.phasePublic());
        String hitbox = RiftKit.all(TitanHitboxEntity.class).get(0).m_20148_().toString();
        // Two weak points: 4 - 1.6 = 2.4, then no lower than 1.
        for (String id : listed("rift.t.weak_point").subList(0, 2)) for (int i = 0; i < 5; i++) run("attack " + id);
        assertEquals(1.0f, RiftTitan.entity().m_21223_());
        // The last quarter calls a charge; a weak point broken in it takes nothing more.
        for (int i = 0; i < 40 && !run("tick 5").contains("[action bar] ⚠ rift.t.charge_warn"); i++) { }
        for (int i = 0; i < 5; i++) run("attack " + listed("rift.t.weak_point").get(0));
        run("attack " + hitbox);
        assertEquals(0.808f, RiftTitan.entity().m_21223_(), 0.001f, "half the hit through its armour, within the charge's 8 %");
        // After the charge, each hit takes half its damage: the Titan falls and the rift is won.
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < 60 && RiftManager.phasePublic() == RiftManager.Phase.TITAN; i++) {
            run("attack " + hitbox);
            out.addAll(run("tick 20"));
        }
        assertSame(RiftManager.Phase.ENDING, RiftManager.phasePublic());
        assertTrue(out.contains("[chat] rift.loot"), out.toString());
    }
}

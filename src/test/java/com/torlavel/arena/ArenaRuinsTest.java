/*
 * Places ruin structures and checks their scripted events. The chapel raises guardians when the
 * player enters and more near its main chest. The tainted altar starts a wave whose defeat
 * uncovers its chest, and opening a reliquary seal or the chapel's chest adds a vestige claim.
 * ruin locates the placed piece, markers turns its plan's named markers into world positions, and
 * tp, mobs and claims move the player and probe the results. Each test uses its own chunk X (2,
 * 12, 24, 36) so the ruins don't overlap in the shared world.
 */
package com.torlavel.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Each ruin is laid by /place structure from its shipped structure and plan, on flat ground in chunk (chunkX, 0). */
class ArenaRuinsTest {

    /**
     * ground puts its top block at y 40, so the search starts at the chunk's middle one block
     * above it; for chunk 2 that is 40 41 8.
     */
    static ChapelGuardians.Found ruin(String id, int chunkX) {
        ArenaStructureTest.ground(chunkX, 0);
        TestHost.run("/place structure torlavel:" + id + " " + chunkX * 16 + " 64 0");
        return ChapelGuardians.locate(TestHost.host().player.m_284548_(), new BlockPos(chunkX * 16 + 8, 41, 8), id);
    }

    static Map<String, List<BlockPos>> markers(ChapelGuardians.Found f) {
        // Passes the piece's origin, base height and rotation, so marker positions follow however
        // the piece was placed.
        return f.bp().worldMarkers(f.piece().ox(), f.piece().oz(), f.piece().y0(), f.piece().rotation());
    }

    /**
     * Builds a console tp line from a block position, for example "tp 40 41 8".
     */
    static String tp(BlockPos p) {
        return "tp " + p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    static List<Mob> mobs() {
        List<Mob> out = new ArrayList<>();
        // Only living mobs count, so killed ones still in the entity list are left out.
        for (Entity e : TestHost.host().player.m_284548_().m_8583_()) if (e instanceof Mob m && m.m_6084_()) out.add(m);
        return out;
    }

    static int claims() {
        List<String> report = TestHost.run("/ws vestige report");
        // Reads the number just before " réclamation" on the report's last line; a line ending ",
        // 3 réclamations" gives 3.
        return Integer.parseInt(report.get(report.size() - 1).replaceAll(".*, (\\d+) réclamation.*", "$1"));
    }

    @Test
    void standingInAPlacedChapelRaisesTheGraveyardAndNearingItsChestTheNave() {
        var m = markers(ruin("chapelle", 2));
        // Standing at the entrance for 20 ticks raises the graveyard.
        TestHost.run(tp(m.get("entrance").get(0)));
        assertTrue(TestHost.run("tick 20").contains("[action bar] ruin.chapel.guardians"));
        assertEquals(4, mobs().size(), "4 to 6 dead, as many as there are graves");
        TestHost.run(tp(m.get("chest_main").get(0)));
        assertTrue(TestHost.run("tick 20").contains("[action bar] ruin.chapel.nave"));
        // Near the main chest the nave adds two more, for six in all.
        assertEquals(6, mobs().size());
        // Kills everything so later tests in the shared world start without these mobs.
        for (Mob mob : mobs()) TestHost.run("kill " + mob.m_20148_());
    }

    @Test
    void thePlacedTaintedAltarStartsItsWaveAndItsDefeatUncoversTheChest() {
        var m = markers(ruin("autel_souille", 12));
        BlockPos obelisk = m.get("obelisks").get(0), chest = m.get("chest").get(0);
        TestHost.run(tp(m.get("trigger").get(0)));
        assertTrue(TestHost.run("tick 20").contains("[action bar] ruin.altar.wave"));
        var level = TestHost.host().player.m_284548_();
        // The wave's mobs are the ones carrying the ws_altar_ritual tag.
        assertEquals(6, mobs().stream().filter(mob -> mob.m_19880_().contains("ws_altar_ritual")).count());
        assertEquals(Blocks.f_152480_, level.m_8055_(obelisk.m_6630_(2)).m_60734_());

        for (Mob mob : mobs()) TestHost.run("kill " + mob.m_20148_());
        // With every mob dead, the next 20 ticks end the wave and report the chest open.
        assertTrue(TestHost.run("tick 20").contains("[action bar] ruin.altar.done_open"));
        assertTrue(level.m_8055_(chest.m_7494_()).m_60795_(), "the cover is broken");
        assertEquals(Blocks.f_50087_, level.m_8055_(chest).m_60734_());
    }

    @Test
    void openingTheSealOfAPlacedReliquaryAndTheChestOfAPlacedChapelRecordClaims() {
        // Claims are compared with the count taken before, since other tests may already have
        // added some.
        int before = claims();
        var reliquary = ruin("reliquaire_scelle", 24);
        // The first 'L' cell of the plan, in world coordinates, is the seal used here.
        BlockPos seal = reliquary.bp().cellsOf('L', reliquary.piece().ox(), reliquary.piece().oz(), reliquary.piece().y0(),
                reliquary.piece().rotation()).get(0);
        // Stands three blocks along +Z from the seal, at y 41 on the laid ground.
        TestHost.run("tp " + seal.m_123341_() + " 41 " + (seal.m_123343_() + 3));
        // The key needs its sealedKey flag set to open the seal.
        TestHost.run("hold torlavel:roulette_key{sealedKey:1b}");
        assertTrue(TestHost.run("useblock " + seal.m_123341_() + " " + seal.m_123342_() + " " + seal.m_123343_())
                .contains("[action bar] reliquary_seal.opened"));
        assertEquals(before + 1, claims());

        BlockPos chest = markers(ruin("chapelle", 36)).get("chest_main").get(0);
        // An empty hand, so using the chest opens it instead of using an item on it.
        TestHost.run("hold minecraft:air");
        TestHost.run("useblock " + chest.m_123341_() + " " + chest.m_123342_() + " " + chest.m_123343_());
        assertEquals(before + 2, claims());
    }
}

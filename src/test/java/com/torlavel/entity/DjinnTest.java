/*
 * Checks that evoker fangs and a vex, built with the Djinn's own entity types and owned by a
 * Djinn, are replaced by DjinnFangs and DjinnSpirit. Adding the originals to the level returns
 * false. After one tick the level holds exactly one of each replacement, with the same owner and
 * position.
 */
package com.torlavel.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.projectile.EvokerFangs;

import org.junit.jupiter.api.Test;

class DjinnTest {

    @Test
    void fangsAndVexesADjinnCastsJoinAsItsOwnSummons() {
        var level = TestHost.host().player.m_284548_();
        Djinn djinn = ModEntities.DJINN.get().m_20615_(level);
        djinn.m_7678_(5, 64, 5, 0, 0);
        level.m_7967_(djinn);
        // What the Evoker's spells add: fangs and a vex owned by the caster (the stand-in has no vanilla types for them).
        CompoundTag fangsTag = new CompoundTag();
        // The fangs get their owner from the Owner UUID in a tag, as a loaded entity would, while
        // the vex gets the Djinn directly.
        fangsTag.m_128362_("Owner", djinn.m_20148_());
        EvokerFangs fangs = new EvokerFangs(ModEntities.DJINN_FANGS.get(), level);
        fangs.m_20258_(fangsTag);
        fangs.m_6034_(6, 64, 5);
        Vex vex = new Vex(ModEntities.DJINN_SPIRIT.get(), level);
        vex.m_33994_(djinn);
        vex.m_7678_(5, 66, 6, 0, 0);
        // Both adds return false and nothing of theirs is counted later, so the level keeps only
        // what appears after the tick.
        assertFalse(level.m_7967_(fangs));
        assertFalse(level.m_7967_(vex));

        TestHost.run("tick 1");
        List<Entity> summons = new ArrayList<>();
        for (Entity e : level.m_8583_()) if (e instanceof EvokerFangs || e instanceof Vex) summons.add(e);
        // Exactly two summons in all, one of each kind, means neither original is left beside its
        // replacement.
        assertEquals(2, summons.size(), summons.toString());
        DjinnFangs df = (DjinnFangs) summons.stream().filter(e -> e instanceof DjinnFangs).findFirst().orElseThrow();
        DjinnSpirit ds = (DjinnSpirit) summons.stream().filter(e -> e instanceof DjinnSpirit).findFirst().orElseThrow();
        assertEquals(djinn, df.m_19749_());
        assertEquals(6, df.m_20185_());
        assertEquals(djinn, ds.m_19749_());
        assertTrue(ds.m_20186_() == 66 && ds.m_20185_() == 5);
    }
}

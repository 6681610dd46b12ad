/*
 * Checks the ShowFx helpers in the host's server level. The first test spawns a block display and
 * an item display, queues three delayed steps with ShowFx.later, and advances ticks to see the
 * displays expire and the steps run in delay order. One of those steps throws, and the test checks
 * the others still run. The second test checks that the level refuses an entity carrying
 * ShowFx.TAG that ShowFx did not spawn, while an untagged entity of the same type is accepted.
 */
package com.torlavel.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ShowFxTest {

    @Test
    void displaysExpireAfterTheirDurationAndStepsRunInOrder() {
        var level = TestHost.host().server.m_129783_();
        // The block display is still present after one tick and gone after three, matching the
        // last argument of 3.
        var block = ShowFx.block(level, new BlockPos(3, 64, 3), Blocks.f_50016_.m_49966_(), 3);
        // The stack holds 4 items and the last argument is 0, which the assertion message reads as
        // a duration below 1.
        var item = ShowFx.item(level, 1, 65, 1, new ItemStack(Items.f_42448_, 4), 0.5f, 0);
        assertTrue(block.m_19880_().contains(ShowFx.TAG));
        // The display's saved NBT is read back: its "item" compound holds a Count of 1 although
        // the stack had 4.
        assertEquals(1, item.m_20240_(new CompoundTag()).m_128469_("item").m_128445_("Count"), "one item is shown");
        List<String> ran = new ArrayList<>();
        ShowFx.later(2, () -> ran.add("b"));
        // This delay-0 step throws, and it is queued between the other two so that both of them
        // must survive its failure.
        ShowFx.later(0, () -> { throw new IllegalStateException("step fails"); });
        ShowFx.later(1, () -> ran.add("a"));

        // After one tick the delay-1 step has run but the delay-2 step has not.
        TestHost.run("tick 1");
        assertTrue(item.m_213877_(), "a duration below 1 lasts one tick");
        assertFalse(block.m_213877_());
        assertEquals(List.of("a"), ran, "a failing step does not stop the others");
        // Two more ticks make three in all, which reaches the block's duration and the last step's
        // delay.
        TestHost.run("tick 2");
        assertTrue(block.m_213877_());
        assertEquals(List.of("a", "b"), ran);
    }

    @Test
    void taggedDisplayNotSpawnedByShowFxIsKeptOut() {
        var level = TestHost.host().server.m_129783_();
        var orphan = EntityType.f_268573_.m_20615_(level);
        orphan.m_20049_(ShowFx.TAG);
        // A tagged entity added directly to the level is refused, so the tag alone cannot slip an
        // entity past ShowFx.
        assertFalse(level.m_7967_(orphan));
        var plain = EntityType.f_268573_.m_20615_(level);
        assertTrue(level.m_7967_(plain));
    }
}

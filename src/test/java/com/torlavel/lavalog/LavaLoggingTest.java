/*
 * Tests the LavaLogging helpers against a slab built in the test, whose state definition gains
 * LAVALOGGED and whose fluid state consults LavaLogging.fluid before the slab's own. All tests
 * share three states: EMPTY, the default; WATER, with f_61362_ set; and LAVA, with LAVALOGGED set
 * to TRUE. Each test builds its own Level through level(client), and that Level's scheduledTicks
 * list records the ticks that placement and updates schedule, so no test sees another test's
 * ticks.
 */
package com.torlavel.lavalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.lavalog.LavaLogging.Lava;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/** The slab as the mixin makes it: LAVALOGGED added to its states, and a lava fluid state when set. */
class LavaLoggingTest {

    /**
     * Adding LAVALOGGED after the slab's own properties gives every state of this block that
     * property, which the with() calls on LAVALOGGED below rely on.
     */
    private static final Block SLAB = new SlabBlock(BlockBehaviour.Properties.m_284310_()) {
        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            super.m_7926_(builder);
            builder.m_61104_(LavaLogging.LAVALOGGED);
        }

        @Override
        public FluidState m_5888_(BlockState state) {
            // A null from LavaLogging.fluid hands the state back to the slab's own fluid handling,
            // which covers the waterlogged and empty cases.
            FluidState lava = LavaLogging.fluid(state);
            return lava != null ? lava : super.m_5888_(state);
        }
    };

    /**
     * Block states built from the same property values are shared instances, so assertSame can
     * compare any result against these three constants.
     */
    private static final BlockState EMPTY = SLAB.m_49966_();
    private static final BlockState WATER = EMPTY.m_61124_(BlockStateProperties.f_61362_, true);
    private static final BlockState LAVA = EMPTY.m_61124_(LavaLogging.LAVALOGGED, Lava.TRUE);
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    /**
     * The flag decides which side the level acts as; the place test below expects changes only on
     * the server side.
     */
    private static Level level(boolean client) {
        return new Level(Level.f_46428_, client) { };
    }

    @Test
    void canPlaceKeepsWaterAndLavaApart() {
        assertTrue(LavaLogging.canPlace(EMPTY, Fluids.f_76195_, false));
        assertFalse(LavaLogging.canPlace(WATER, Fluids.f_76195_, false));
        assertFalse(LavaLogging.canPlace(LAVA, Fluids.f_76195_, false));
        assertTrue(LavaLogging.canPlace(WATER, Fluids.f_76193_, false), "water into water is accepted here");
        assertFalse(LavaLogging.canPlace(LAVA, Fluids.f_76193_, false));
        assertFalse(LavaLogging.canPlace(EMPTY, Fluids.f_76194_, false), "flowing lava is no source");
        // A double slab refuses lava even with the last argument true, and a fresh SlabBlock that
        // lacks LAVALOGGED refuses it as well.
        assertFalse(LavaLogging.canPlace(EMPTY.m_61124_(SlabBlock.f_56353_, SlabType.DOUBLE), Fluids.f_76195_, true));
        assertFalse(LavaLogging.canPlace(new SlabBlock(BlockBehaviour.Properties.m_284310_()).m_49966_(), Fluids.f_76195_, false));
    }

    @Test
    void placeSetsTheFlagAndSchedulesATickOnTheServerOnly() {
        Level server = level(false);
        // On the server, placing source lava into EMPTY yields exactly the LAVA state, schedules a
        // tick at 30 and makes the slab light at 15.
        assertTrue(LavaLogging.place(server, POS, EMPTY, Fluids.f_76195_.m_76068_(false), false));
        assertSame(LAVA, server.m_8055_(POS));
        assertEquals(30, server.scheduledTicks.get(0).at());
        assertEquals(15, LavaLogging.light(server.m_8055_(POS), 0));

        Level client = level(true);
        assertTrue(LavaLogging.place(client, POS, EMPTY, Fluids.f_76195_.m_76068_(false), false));
        assertTrue(client.m_8055_(POS).m_60795_(), "the client changes nothing");

        Level water = level(false);
        // A slab already holding water refuses more water here, while an empty one takes it and
        // ends as the plain WATER state, with no lava flag.
        assertFalse(LavaLogging.place(water, POS, WATER, Fluids.f_76193_.m_76068_(false), false));
        assertTrue(LavaLogging.place(water, POS, EMPTY, Fluids.f_76193_.m_76068_(false), false));
        assertSame(WATER, water.m_8055_(POS));
    }

    @Test
    void pickupEmptiesLavaFirstThenWater() {
        Level level = level(false);
        // A slab holding both fluids gives up the lava first and is left as WATER; the next pickup
        // takes the water, and an empty slab returns an empty stack while still offering a pickup
        // sound.
        ItemStack lava = LavaLogging.pickup(level, POS, LAVA.m_61124_(BlockStateProperties.f_61362_, true));
        assertTrue(lava.m_150930_(Items.f_42448_));
        assertSame(WATER, level.m_8055_(POS));
        assertTrue(LavaLogging.pickup(level, POS, WATER).m_150930_(Items.f_42447_));
        assertTrue(LavaLogging.pickup(level, POS, EMPTY).m_41619_());
        assertTrue(LavaLogging.pickupSound(EMPTY).isPresent());
    }

    @Test
    void neighbourWaterPutsTheLavaOutAndAnyOtherUpdateSchedulesATick() {
        Level level = level(false);
        // A water neighbour resets LAVA to EMPTY without a tick, any other neighbour keeps LAVA
        // and schedules one tick, and a state without lava comes back unchanged.
        assertSame(EMPTY, LavaLogging.onUpdate(LAVA, WATER, level, POS));
        assertTrue(level.scheduledTicks.isEmpty());
        assertSame(LAVA, LavaLogging.onUpdate(LAVA, EMPTY, level, POS));
        assertEquals(1, level.scheduledTicks.size());
        assertSame(WATER, LavaLogging.onUpdate(WATER, EMPTY, level, POS));
    }

    @Test
    void placementTakesLavaFromTheSpotUnlessFullOrWaterlogged() {
        Level level = level(false);
        // With lava already at POS, an empty slab placed there takes it over but a waterlogged one
        // does not; a double slab with the last argument true ends with LAVALOGGED FALSE, and a
        // null state passes through as null.
        level.m_7731_(POS, LAVA, 3);
        assertSame(LAVA, LavaLogging.onPlacement(EMPTY, level, POS, false));
        assertSame(WATER, LavaLogging.onPlacement(WATER, level, POS, false));
        BlockState full = LAVA.m_61124_(SlabBlock.f_56353_, SlabType.DOUBLE);
        assertEquals(Lava.FALSE, LavaLogging.onPlacement(full, level, POS, true).m_61143_(LavaLogging.LAVALOGGED));
        assertEquals(null, LavaLogging.onPlacement(null, level, POS, false));
    }
}

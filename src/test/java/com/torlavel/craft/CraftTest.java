/*
 * Plays the mod's crafted foods, blocks, weapons and totems through the test host's console and
 * checks their effects on the player, nearby monsters and the world. The @BeforeAll step writes
 * config/torlavel/crafting_fragments.json before any test, so the values read at first use are the
 * ones given there. Many expected numbers come straight from that file: nutrition 6, +50% damage,
 * a 3 s buff, a loss of 4 maximum health, a wave of 2 zombies, and a shrine craft of 3 fragments
 * for 2 breads. All tests share one host and player. That is why several end by teleporting back
 * to 0.5 64 0.5, restoring health or discarding the zombies they spawned.
 */
package com.torlavel.craft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The crafting settings a user writes in config/torlavel/crafting_fragments.json (read at first use). */
class CraftTest {

    @BeforeAll
    static void settings() throws Exception {
        TestHost.host();
        Path f = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("crafting_fragments.json");
        Files.createDirectories(f.getParent());
        // With waveChance and waveFragmentChance at 100 and waveMin equal to waveMax, the bait
        // totem always calls exactly 2 zombies that always drop fragments, which keeps the totem
        // test's counts fixed.
        Files.writeString(f, """
                {"food":{"blessed_bread":{"nutrition":6,"cleanse":1,"damageBonusPercent":50,"maxHealthLoss":4,"buffSeconds":3,
                  "effects":[{"effect":"minecraft:regeneration","seconds":5},{"effect":"minecraft:speed","seconds":5,"delay":2}]}},
                 "feast":{"heal":4,"effects":[{"effect":"minecraft:absorption","seconds":10}]},
                 "blocks":{"bait_totem":{"waveChance":100,"waveMin":2,"waveMax":2,"waveRingMin":3,"waveRingMax":5,
                  "waveFragmentChance":100,"waveMobs":[{"id":"minecraft:zombie"}]}},
                 "shrineCrafts":[{"id":"pain","result":"torlavel:blessed_bread","count":2,"cost":[{"item":"torlavel:grace_fragment","count":3}]}]}""");
    }

    /**
     * Runs the console lines in order and joins their outputs, so a test can search the output of
     * a whole sequence at once.
     */
    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(TestHost.run(l));
        return out;
    }

    /**
     * Spawns a zombie at height 64 over the given x and z in the player's level; callers discard
     * it themselves when done.
     */
    static Zombie zombie(double x, double z) {
        ServerLevel level = TestHost.host().player.m_284548_();
        Zombie e = EntityType.f_20501_.m_20615_(level);
        e.m_6034_(x, 64, z);
        level.m_7967_(e);
        return e;
    }

    /** A stone floor under x0..x1, z0..z1 at y 63. */
    static void floor(int x0, int x1, int z0, int z1) {
        ServerLevel level = TestHost.host().player.m_284548_();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
    }

    @Test
    void blessedBreadFeedsCleansesAndBuffsForItsTime() {
        ServerPlayer p = TestHost.host().player;
        // Starts at food 10 with an effect the bread's cleanse should remove; after the 32 ticks
        // of eating, food is 10 + 6 = 16 and one of the two breads is left.
        p.m_36324_().m_38705_(10);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 400));
        assertTrue(run("hold torlavel:blessed_bread 2", "use").contains("[host] use: CONSUME"));
        run("tick 32");
        assertEquals(16, p.m_36324_().m_38702_());
        assertEquals(1, p.m_21205_().m_41613_());
        assertFalse(p.m_21023_(MobEffects.f_19614_), "cleansed");
        assertTrue(p.m_21023_(MobEffects.f_19605_));
        // Regeneration starts at once, while speed waits for its 2 s delay; maximum health is
        // lowered by the configured 4, from 20 to 16.
        assertFalse(p.m_21023_(MobEffects.f_19596_), "the speed comes 2 s later");
        assertEquals(16f, p.m_21233_());
        Zombie z = zombie(1.5, 0.5);
        run("attack " + z.m_20148_());
        // An unarmed hit of 1 with the +50% bonus takes the zombie from 20 to 18.5.
        assertEquals(20f - 1.5f, z.m_21223_(), "+50% damage");
        // 65 more ticks pass both the 2 s speed delay and the 3 s buff of 60 ticks, so speed is on
        // and maximum health is back at 20.
        run("tick 65");
        assertTrue(p.m_21023_(MobEffects.f_19596_));
        assertEquals(20f, p.m_21233_(), "the 3 s buff is over");
        z.m_146870_();
    }

    @Test
    void theGraceFeastServesSixPortionsToWhoeverNeedsThem() {
        ServerPlayer p = TestHost.host().player;
        run("place minecraft:stone 8 63 8", "place torlavel:grace_feast 8 64 8");
        p.m_36324_().m_38705_(20);
        p.m_21153_(20);
        List<String> out = run("useblock 8 64 8");
        // With food and health full, using the feast passes and takes no bite.
        assertTrue(out.contains("[host] useblock Block{torlavel:grace_feast}[bites=0]: PASS"), out.toString());
        // Hurt for 10, the player is at 10, and one portion heals the configured 4 to reach 14.
        run("hurt 10");
        assertTrue(run("useblock 8 64 8").contains("[host] useblock Block{torlavel:grace_feast}[bites=0]: CONSUME"));
        assertEquals(14f, p.m_21223_());
        assertTrue(p.m_21023_(MobEffects.f_19617_));
        // Five more portions, food emptied before each, make six in all; after the last, food
        // reads 8 and the block is gone.
        for (int i = 1; i < 6; i++) {
            p.m_36324_().m_38705_(0);
            run("useblock 8 64 8");
        }
        assertEquals(8, p.m_36324_().m_38702_());
        assertTrue(p.m_284548_().m_8055_(new BlockPos(8, 64, 8)).m_60795_(), "the sixth portion was the last");
    }

    @Test
    void candleAltarFountainObeliskAndLanternWorkAroundThem() {
        ServerPlayer p = TestHost.host().player;
        ServerLevel level = p.m_284548_();
        // The lit candle must deny a natural spawn check for the zombie 4.5 blocks away and leave
        // the one 18.5 blocks away at the default result.
        run("tp 20.5 64 20.5", "place minecraft:stone 22 63 20", "place torlavel:votive_candle 22 64 20");
        assertTrue(run("useblock 22 64 20").contains("[host] useblock Block{torlavel:votive_candle}[lit=false,hanging=false,candles=1,half=lower]: CONSUME"));
        Zombie near = zombie(26.5, 20.5), far = zombie(40.5, 20.5);
        for (Zombie z : List.of(near, far)) {
            var check = new net.minecraftforge.event.entity.living.MobSpawnEvent.PositionCheck(z, level, net.minecraft.world.entity.MobSpawnType.NATURAL);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(check);
            assertEquals(z == near ? net.minecraftforge.eventbus.api.Event.Result.DENY : net.minecraftforge.eventbus.api.Event.Result.DEFAULT, check.getResult());
        }

        run("place torlavel:blood_altar 20 64 22");
        // Clears effects and resets the values that could soften the altar's cost, so it shows
        // exactly: 8 health, from 20 down to 12, for 120 experience.
        p.m_21219_();
        p.m_7911_(0);
        p.m_21153_(20);
        p.f_19802_ = 0;
        int xp = p.f_36079_;
        run("useblock 20 64 22");
        assertEquals(12f, p.m_21223_());
        assertEquals(xp + 120, p.f_36079_);
        assertTrue(run("useblock 20 64 22").contains("[action bar] craft.block.cooldown 30"));
        // 600 ticks end the 30 s cooldown; at 8 health the altar then refuses the player as too
        // weak.
        run("tick 600");
        p.m_21153_(8);
        assertTrue(run("useblock 20 64 22").contains("[action bar] craft.block.altar_weak"), "8 health is not enough");

        // Within 40 ticks the fountain must give regeneration, and the obelisk hunger to the
        // player and damage to the near zombie.
        run("place torlavel:holy_fountain 18 64 20", "place torlavel:profane_obelisk 24 64 22", "tick 40");
        assertTrue(p.m_21023_(MobEffects.f_19605_), "the fountain's regeneration");
        assertTrue(p.m_21023_(MobEffects.f_19612_), "the obelisk's hunger");
        assertTrue(near.m_21223_() < 20f, "and its damage to monsters");

        run("place minecraft:stone 21 63 18", "place torlavel:grace_lantern 21 64 18");
        p.m_21153_(20);
        p.f_19802_ = 0;
        // From 20 health, a hit of 10 from the undead in the lantern's light is cut by 20% to 8,
        // leaving 12.
        p.m_6469_(level.m_269111_().m_269333_(near), 10);
        assertEquals(12f, p.m_21223_(), "an undead in the lantern's light hits 20% softer");
        near.m_146870_();
        far.m_146870_();
        run("tp 0.5 64 0.5");
        p.m_21153_(20);
    }

    @Test
    void theBaitTotemCallsAWaveWhoseMonstersDropTaintFragments() {
        ServerPlayer p = TestHost.host().player;
        // The stone floor gives the wave solid ground inside the configured ring of 3 to 5 blocks
        // around the totem.
        floor(-50, -30, -10, 10);
        run("tp -40.5 64 0.5", "place torlavel:bait_totem -40 64 0");
        List<String> out = run("useblock -40 64 0");
        assertTrue(out.contains("[action bar] craft.block.bait_on 30"), out.toString());
        List<Zombie> wave = new ArrayList<>();
        // Wave members are told apart by the BaitWave.TAG entity tag; the kill must leave exactly
        // one taint fragment within 2 blocks of the body.
        for (var e : p.m_284548_().m_8583_()) if (e instanceof Zombie z && z.m_19880_().contains(BaitWave.TAG)) wave.add(z);
        assertEquals(2, wave.size());
        assertEquals(p, wave.get(0).m_5448_(), "they come for the player");
        run("kill " + wave.get(0).m_20148_());
        assertEquals(1, p.m_284548_().m_6443_(net.minecraft.world.entity.item.ItemEntity.class, wave.get(0).m_20191_().m_82400_(2),
                i -> i.m_32055_().m_150930_(com.torlavel.registry.ModItems.TAINT_FRAGMENT.get())).size());
        // A second use of the totem reports its 90 s cooldown instead of calling another wave.
        assertTrue(run("useblock -40 64 0").contains("[action bar] craft.block.cooldown 90"));
        wave.get(1).m_146870_();
        run("tp 0.5 64 0.5");
    }

    /** Seraph shrine screen at GUI scale 2: panel at 125 3, craft tab 263 15, craft button 257 124. */
    @Test
    void theShrineCraftTurnsFragmentsIntoTheRecipe() {
        ServerPlayer p = TestHost.host().player;
        // Places and opens the shrine and clicks the craft tab; the inventory is then cleared, so
        // only the fragments held next are counted.
        run("place torlavel:seraph_shrine -3 64 -8", "tick 1", "useblock -3 64 -8", "click 263 15");
        p.m_150109_().m_6211_();
        run("hold torlavel:grace_fragment 2");
        // 2 fragments fall short of the cost of 3; with 5 the craft pays 3, leaving 2 in hand, and
        // the player then has the recipe's 2 breads.
        assertTrue(run("click 257 124").contains("[action bar] shrine.craft_need"));
        run("hold torlavel:grace_fragment 5");
        assertTrue(run("click 257 124").contains("[action bar] shrine.craft_done item.torlavel.blessed_bread"));
        assertEquals(2, p.m_21205_().m_41613_(), "3 of the 5 fragments paid");
        assertEquals(2, CraftRecipes.count(p, "torlavel:blessed_bread"));
        run("tp 0.5 64 0.5");
    }

    @Test
    void dawnBladeScytheAndMarkedArrowsStrikeAsForged() {
        ServerPlayer p = TestHost.host().player;
        p.m_21219_();
        Zombie a = zombie(1.5, 2.5), b = zombie(2.5, 2.5);
        List<String> out = run("hold torlavel:dawn_blade", "tick 1", "attack " + a.m_20148_());
        // The blade's 8 damage with +50% against an undead makes 12, reported on the action bar.
        assertTrue(out.contains("[action bar] craft.item.dawn_bonus 12"), "8 damage +50% on the undead: " + out);
        run("kill " + a.m_20148_());
        assertTrue(p.m_21023_(MobEffects.f_19600_), "a slain undead gives strength");
        p.m_21219_();

        // At 10 health with the scythe, the target takes 9 and the zombie beside it 60% of that,
        // 5.4; 5% of both, (9 + 5.4) × 0.05 = 0.72, comes back, giving 10.72.
        p.m_21153_(10);
        run("hold torlavel:taint_scythe", "tick 20");
        Zombie c = zombie(2.5, 3.5);
        run("attack " + b.m_20148_());
        assertEquals(20f - 9f, b.m_21223_());
        assertEquals(10f + (9f + 9f * 0.6f) * 0.05f, p.m_21223_(), 1e-4, "5% lifesteal on the hit and on the sweep");
        assertEquals(20f - 9f * 0.6f, c.m_21223_(), 1e-4, "the sweep hits the monster beside it");

        run("hold minecraft:bow");
        // Puts two tainted arrows in the inventory for the bow to fire; the hit zombie must then
        // carry wither and slowness.
        p.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(com.torlavel.registry.ModItems.TAINTED_ARROW.get(), 2));
        assertTrue(run("shoot " + c.m_20148_()).get(0).startsWith("[host] shoot entity.minecraft.zombie: true"));
        assertTrue(c.m_21023_(MobEffects.f_19615_) && c.m_21023_(MobEffects.f_19597_), "wither and slowness");
        for (Zombie z : List.of(b, c)) z.m_146870_();
    }

    @Test
    void aTotemInHandTurnsTheKillingBlowIntoItsBargain() {
        ServerPlayer p = TestHost.host().player;
        p.f_19802_ = 0;
        run("hold torlavel:grace_totem");
        // A hit of 100 with the grace totem in hand leaves 1 of 20 health, uses up the totem and
        // gives two effects, with 8 read back as the extra value.
        assertTrue(run("hurt 100").contains("[host] hurt: true, health 1.0/20.0"));
        assertTrue(p.m_21205_().m_41619_(), "the totem is used up");
        assertEquals(8f, p.m_6103_());
        assertTrue(p.m_21023_(MobEffects.f_19605_) && p.m_21023_(MobEffects.f_19607_));

        run("tick 20", "hold torlavel:taint_totem");
        // The taint totem heals to full at once; 610 ticks, past 30 s of 600, bring the maximum
        // down to 8, and 2400 more end the penalty.
        assertTrue(run("hurt 100").contains("[host] hurt: true, health 20.0/20.0"), "the bargain's full heal");
        run("tick 610");
        assertEquals(8f, p.m_21233_(), "after 30 s the maximum falls to 8");
        run("tick 2400");
        assertEquals(20f, p.m_21233_(), "and comes back when the penalty ends");
        // With no totem left in hand, a hit of 100 now brings health to 0.
        assertTrue(run("hurt 100").contains("[host] hurt: true, health 0.0/20.0"), "no totem left");
        p.m_21153_(20);
    }

    @Test
    void aSecondTaintTotemLiftsTheFirstBargainsCap() {
        ServerPlayer p = TestHost.host().player;
        p.f_19802_ = 0;
        // The first bargain's cap of 8 is in place before a second taint totem is held; that totem
        // must still heal to the full 20.
        run("hold torlavel:taint_totem", "hurt 100", "tick 610");
        assertEquals(8f, p.m_21233_());
        run("hold torlavel:taint_totem");
        assertTrue(run("hurt 100").contains("[host] hurt: true, health 20.0/20.0"), "healed past the first bargain's cap");
        // The long tick lets the penalty time run out before health is restored for the tests that
        // follow.
        run("tick 3100");
        p.m_21153_(20);
    }
}

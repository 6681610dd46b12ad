/*
 * Exercises roulette chests from placement to payout: spawned and hand-placed chests, keys and
 * wrong keys, timed spins, weighted draws, the key pouch, chest keys scoped to a running game, and
 * sealed keys dropped by bosses. Small helpers reach the host player and its m_129783_ level,
 * place a chest through RouletteChestSpawner, run useblock at a position, and sum an item over the
 * player's inventory list by its loot id. All tests share one host, so they empty the inventory
 * and use different block positions to keep spins on separate chests. Game-scoped behaviour is
 * checked inside a horde that is started with startAt and stopped in a finally block, so later
 * tests run outside a game.
 */
package com.torlavel.horde.roulette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.TorlaVelMod;
import com.google.gson.Gson;
import com.torlavel.client.RouletteSummaryScreen;
import com.torlavel.config.RulesConfig;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.loot.LootItems;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class RouletteChestTest {

    static ServerPlayer player() { return TestHost.host().player; }

    static ServerLevel level() { return TestHost.host().server.m_129783_(); }

    /** A chest of this config put down by the spawner, as a game does. */
    static RouletteChestConfig spawn(String key, BlockPos pos) {
        RouletteChestConfig cfg = RouletteChestRegistry.get(key);
        // The chest goes through the spawner with a one-entry map, so it is set up the way a game
        // places it rather than as a bare block.
        RouletteChestSpawner.spawnAtSpots(level(), Map.of(pos, cfg));
        return cfg;
    }

    static String use(BlockPos p) {
        // The host's output lines are joined so that a test can search them with contains.
        return String.join("\n", TestHost.run("useblock " + p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_()));
    }

    static void hold(ItemStack s) { player().m_21008_(InteractionHand.MAIN_HAND, s); }

    /**
     * Every slot of the list that count reads is set to the empty stack, so counts start at zero.
     */
    static void emptyInventory() { player().m_150109_().f_35974_.replaceAll(s -> ItemStack.f_41583_); }

    static int count(String itemId) {
        int n = 0;
        // Stack sizes are added over all matching slots, so a reward split across several stacks
        // still counts in full.
        for (ItemStack s : player().m_150109_().f_35974_) if (LootItems.idOf(s).equals(itemId)) n += s.m_41613_();
        return n;
    }

    @Test
    void chestPlacedBySpawnerOpensWithItsKeySpinsThenPaysFromItsTable() {
        BlockPos pos = new BlockPos(10, 64, 0);
        RouletteChestConfig cfg = spawn("reliquaire_boss", pos);
        emptyInventory();
        hold(LootItems.resolve("roulettechest:key_reliquaire_boss", 1));

        // Using the chest with its key prints nothing at once, because the spin runs on ticks.
        assertFalse(use(pos).contains("roulette."), "the spin starts silently");
        assertTrue(player().m_21205_().m_41619_(), "the key is used up");
        // No win message appears during the first 119 ticks, and the reward arrives on the next
        // tick, 120 ticks after the use.
        assertFalse(String.join("", TestHost.run("tick 119")).contains("roulette.won"), "nothing before the give tick");
        assertTrue(level().m_8055_(pos).m_61143_(RouletteChestBlock.OPEN), "the lid is open once the spin stops");
        assertTrue(String.join("", TestHost.run("tick 1")).contains("roulette.won"));
        // The won reward is taken to be the first reward in the config that the player now holds;
        // its count must fall within that reward's minQty..maxQty.
        RouletteReward won = cfg.rewards().stream().filter(r -> count(r.item()) > 0).findFirst().orElseThrow();
        int n = count(won.item());
        assertTrue(n >= won.minQty() && n <= won.maxQty(), won + " x" + n);
        // 40 more ticks free the chest and close the lid again.
        TestHost.run("tick 40");
        assertFalse(RouletteChestManager.isBusy(pos));
        assertFalse(level().m_8055_(pos).m_61143_(RouletteChestBlock.OPEN));
    }

    @Test
    void namedChestItemPlacedTakesTheConfigOfItsName() {
        RouletteChestConfig cfg = RouletteChestRegistry.get("reliquaire_arcanique");
        hold(RouletteChestManager.createChestItem(cfg));
        // useon places the named chest item at 20 64 0, and the block entity there is read back
        // for its name, colour and facing.
        TestHost.run("useon 20 64 0");
        BlockPos pos = new BlockPos(20, 64, 0);
        RouletteChestBlockEntity be = (RouletteChestBlockEntity) level().m_7702_(pos);
        assertEquals("Reliquaire Arcanique", be.m_7770_().getString());
        assertEquals(0xA060CC, be.getColor());
        assertEquals(Direction.NORTH, level().m_8055_(pos).m_61143_(RouletteChestBlock.FACING), "its front faces the player");
        // With an empty hand the chest answers need_key and names the key that its config asks
        // for.
        hold(ItemStack.f_41583_);
        assertTrue(use(pos).contains("roulette.need_key Clé Arcanique"));
    }

    @Test
    void pouchPicksUpKeysAndSneakingSpendsThemAllWithASummary() {
        TestHost.run("hold torlavel:key_pouch");
        ItemStack pouch = player().m_21205_();
        RouletteChestConfig cfg = spawn("reliquaire_boss", new BlockPos(30, 64, 0));
        ItemStack keys = RouletteChestManager.createKeyItem(cfg);
        // A stack of three keys is dropped at the player's feet; after one tick the item entity is
        // gone and the pouch summary counts all three under the key's name.
        keys.m_41764_(3);
        ItemEntity drop = new ItemEntity(level(), player().m_20185_(), player().m_20186_(), player().m_20189_(), keys);
        level().m_7967_(drop);
        TestHost.run("tick 1");
        assertTrue(drop.m_213877_());
        assertEquals(Map.of("Clé du Reliquaire", 3), KeyPouch.summary(pouch));

        // Using the chest while sneaking spends every key in the pouch at once.
        TestHost.run("sneak on");
        use(new BlockPos(30, 64, 0));
        TestHost.run("sneak off");
        assertTrue(KeyPouch.summary(pouch).isEmpty(), "all three keys are spent at once");
        // 160 ticks cover the spins, after which the client shows the summary screen reporting 3
        // openings.
        TestHost.run("tick 160");
        assertInstanceOf(RouletteSummaryScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(TestHost.run("screen").contains("[host]   | roulette.summary.opens 3"));
    }

    @Test
    void lootKeyOfAChestAbsentFromTheGameOpensAPlacedOne() {
        HordeManager hm = HordeManager.get();
        // startAt has to succeed, because the key below resolves only while a game runs.
        assertTrue(hm.startAt(TorlaVelMod.getConfig().findHorde("Horde des Plaines"), TestHost.host().server,
                new BlockPos(0, 64, 100), "minecraft:overworld"));
        try {
            // A key for a chest id that is not in the registry still resolves during the game, and
            // its rouletteConfigKey names one of the chests the game allows.
            ItemStack key = LootItems.resolve("roulettechest:key_nope", 1);
            assertTrue(GameChestKeys.allowed().contains(key.m_41783_().m_128461_("rouletteConfigKey")), "a chest of this game");
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the horde running into
            // later tests.
            hm.stop();
        }
        // Once the horde has stopped, the same id resolves to an empty stack.
        assertTrue(LootItems.resolve("roulettechest:key_nope", 1).m_41619_(), "out of a game the key stays unknown");
    }

    @Test
    void bossDropsASealedKeyAndAFlawlessWinGivesEveryoneOneButADeathDeniesIt() throws Exception {
        // rules.json is written next to RulesConfig's file with sealedKey.bossChance set to 100
        // and then reloaded, because the drop assertion below expects a key on every run.
        Files.writeString(Files.createDirectories(RulesConfig.file().getParent()).resolve("rules.json"),
                "{sealedKey:{bossChance:100}}");
        RulesConfig.load();
        // This builds a one-wave horde from JSON in which wave 1 is a zombie boss wave; it is
        // normalized before use.
        HordeConfigMultiData h = new Gson().fromJson("{hordeName:'Test',configData:{totalWaves:1,useBossWaves:true,"
                + "hordeEntities:[{entity_type:'minecraft:zombie',base_count:1}],"
                + "bossWaves:[{waveNumber:1,entity_type:'minecraft:zombie'}]}}", HordeConfigMultiData.class);
        h.normalize();
        emptyInventory();
        assertTrue(HordeManager.get().startAt(h, TestHost.host().server, new BlockPos(0, 64, 60), "minecraft:overworld"));
        // 201 ticks let the wave start, and the two kill commands then clear what it spawned.
        TestHost.run("tick 201");
        TestHost.run("kill");
        TestHost.run("kill");
        // The box around the start point is searched for a dropped item entity holding a sealed
        // key.
        assertTrue(level().m_45976_(ItemEntity.class, new AABB(-50, 0, 0, 50, 128, 120)).stream()
                .anyMatch(i -> SealedKey.is(i.m_32055_())), "the boss dropped a sealed key");
        // After 20 more ticks the won horde announces the flawless reward, and a sealed key
        // reaches the inventory.
        assertTrue(TestHost.run("tick 20").contains("[chat] sealed_key.flawless 1"));
        assertTrue(player().m_150109_().f_35974_.stream().anyMatch(SealedKey::is));

        emptyInventory();
        // Deaths are reset and one is recorded before onHordeWon is called directly, so the win
        // gives no sealed key.
        SealedKey.resetDeaths();
        SealedKey.onPlayerDeath();
        SealedKey.onHordeWon(TestHost.host().server);
        assertFalse(player().m_150109_().f_35974_.stream().anyMatch(SealedKey::is));
    }

    // ───── rules the jobs rest on ─────

    @Test
    void weightedDrawFollowsTheWeightsAndNeverDrawsAZeroWeight() {
        RouletteChestConfig cfg = new RouletteChestConfig();
        cfg.chestName = "Test";
        // Weights are 0, 1 and 3: diamond can never come up, gold has 1 chance in 4 and iron 3 in
        // 4.
        cfg.rewards = List.of(new RouletteReward("minecraft:diamond", 1, 1, 0, null, null),
                new RouletteReward("minecraft:gold_ingot", 1, 1, 1, null, null),
                new RouletteReward("minecraft:iron_ingot", 1, 1, 3, null, null));
        BlockPos pos = new BlockPos(40, 64, 0);
        emptyInventory();
        ItemStack keys = RouletteChestManager.createKeyItem(cfg);
        // 2000 keys spent in one sneaking open give 2000 draws; gold is expected near 500, and the
        // 400..600 band leaves room for chance.
        keys.m_41764_(2000);
        hold(keys);
        TestHost.run("sneak on");
        // tryOpenChest is called directly with the config, so no chest block is placed at this
        // position.
        RouletteChestManager.tryOpenChest(player(), level(), pos, cfg, player().m_21205_());
        TestHost.run("sneak off");
        TestHost.run("tick 160");
        assertEquals(0, count("minecraft:diamond"));
        int gold = count("minecraft:gold_ingot"), iron = count("minecraft:iron_ingot");
        assertEquals(2000, gold + iron);
        assertTrue(gold > 400 && gold < 600, "1 in 4: " + gold);

        // A table whose only reward has weight 0 has nothing to draw, so the open ends with a
        // roulette.empty message.
        cfg.rewards = List.of(new RouletteReward("minecraft:diamond", 1, 1, 0, null, null));
        RouletteChestManager.tryOpenChest(player(), level(), pos, cfg, null);
        assertTrue(player().received().get(player().received().size() - 1).text().getString().startsWith("roulette.empty"));
    }

    @Test
    void aRewardNamedInJsonTextIsAnnouncedByThatName() {
        emptyInventory();
        RouletteChestConfig cfg = new RouletteChestConfig();
        cfg.chestName = "Test";
        // The item string carries NBT whose display name is JSON text with an extra part, and the
        // announcement must join the parts into "Diamant maudit".
        cfg.rewards = List.of(new RouletteReward("minecraft:diamond{display:{Name:'{\"text\":\"Diamant \",\"extra\":"
                + "[{\"text\":\"maudit\",\"color\":\"gold\"}]}'}}", 1, 1, 1, null, null));
        hold(RouletteChestManager.createKeyItem(cfg));
        RouletteChestManager.tryOpenChest(player(), level(), new BlockPos(48, 64, 0), cfg, player().m_21205_());
        // 160 ticks cover both the spin and the payout.
        List<String> out = TestHost.run("tick 160");
        assertTrue(out.stream().anyMatch(l -> l.contains("1× Diamant maudit")), out.toString());
    }

    @Test
    void keysOpenOnlyTheirChestByNameAndABusyChestRefusesThem() {
        BlockPos pos = new BlockPos(50, 64, 0);
        RouletteChestConfig boss = spawn("reliquaire_boss", pos);
        RouletteChestConfig arc = RouletteChestRegistry.get("reliquaire_arcanique");
        // The chest item itself is not counted as a key.
        assertFalse(KeyPouch.isKey(RouletteChestManager.createChestItem(boss)));
        ItemStack key = RouletteChestManager.createKeyItem(boss);
        // The key's stored chest name is rewritten with different case and padding, and keyMatches
        // still accepts it for boss but not for arc.
        key.m_41783_().m_128359_("rouletteChestName", "  reliquaire DU boss ");
        assertTrue(RouletteChestManager.keyMatches(key, boss), "case and spaces do not matter");
        assertFalse(RouletteChestManager.keyMatches(key, arc));

        hold(ItemStack.f_41583_);
        assertTrue(use(pos).contains("roulette.need_key Clé du Reliquaire"));
        hold(RouletteChestManager.createKeyItem(arc));
        // A wrong key gets wrong_key, naming the key's chest and then this chest, and the key
        // stays in hand.
        assertTrue(use(pos).contains("roulette.wrong_key Reliquaire Arcanique Reliquaire du Boss"));
        assertEquals(1, player().m_21205_().m_41613_(), "a wrong key is kept");
        hold(key);
        // The matching key starts a spin, so a second key offered right away gets busy and keeps
        // its count.
        use(pos);
        ItemStack second = RouletteChestManager.createKeyItem(boss);
        hold(second);
        assertTrue(use(pos).contains("roulette.busy"));
        assertEquals(1, second.m_41613_(), "a busy chest takes no key");
        TestHost.run("tick 160");
        TestHost.run("place torlavel:roulette_chest 52 64 0");
        assertTrue(use(new BlockPos(52, 64, 0)).contains("roulette.unknown"), "a chest without a name has no config");
    }

    @Test
    void gameChestKeysRemapOnlyKeysOfChestsAbsentFromTheGame() {
        String boss = "roulettechest:key_reliquaire_boss", arc = "roulettechest:key_reliquaire_arcanique";
        // Outside a game, remap returns the id unchanged.
        assertEquals(boss, GameChestKeys.remap(boss), "out of a game keys are kept");
        HordeManager hm = HordeManager.get();
        hm.startAt(TorlaVelMod.getConfig().findHorde("Horde des Plaines"), TestHost.host().server,
                new BlockPos(0, 64, -100), "minecraft:overworld");
        try {
            // After clear, placed records reliquaire_arcanique as the only chest of this game: a
            // boss key then maps to the arcane key, the arcane key stays as it is, and an id that
            // is not a key passes through.
            GameChestKeys.clear();
            GameChestKeys.placed("reliquaire_arcanique");
            assertEquals(arc, GameChestKeys.remap(boss));
            assertEquals(arc, GameChestKeys.remap(arc));
            assertEquals("minecraft:diamond", GameChestKeys.remap("minecraft:diamond"));
        } finally {
            hm.stop();
        }
    }

    @Test
    void pouchAutoPickupTogglesAndItsMenuTakesOnlyKeys() {
        emptyInventory();
        TestHost.run("hold torlavel:key_pouch");
        ItemStack pouch = player().m_21205_();
        // Using the pouch while sneaking toggles auto-pickup, which switches it off here.
        TestHost.run("sneak on");
        assertTrue(String.join("", TestHost.run("use")).contains("pouch.auto_off"));
        TestHost.run("sneak off");
        ItemStack key = RouletteChestManager.createKeyItem(RouletteChestRegistry.get("reliquaire_boss"));
        // A copy is dropped so that the original key stack stays free for the menu check below.
        level().m_7967_(new ItemEntity(level(), player().m_20185_(), player().m_20186_(), player().m_20189_(), key.m_41777_()));
        TestHost.run("tick 1");
        assertTrue(KeyPouch.summary(pouch).isEmpty());
        assertTrue(player().m_150109_().f_35974_.stream().anyMatch(KeyPouch::isKey), "auto-pickup off: the key goes to the inventory");

        // A plain use opens the pouch as a ChestMenu; slot 0 refuses an ordinary item but accepts
        // the key, which lands in the pouch.
        TestHost.run("use");
        ChestMenu menu = assertInstanceOf(ChestMenu.class, player().f_36096_);
        assertFalse(menu.f_38839_.get(0).m_5857_(new ItemStack(Items.f_42416_)));
        menu.f_38839_.get(0).m_5852_(key);
        assertEquals(Map.of("Clé du Reliquaire", 1), KeyPouch.summary(pouch));
    }

    @Test
    void aKeyPickedUpWhileThePouchIsOpenStaysInItWhenTheMenuChanges() {
        emptyInventory();
        TestHost.run("hold torlavel:key_pouch");
        ItemStack pouch = player().m_21205_();
        // The pouch menu is already open when the key is picked up, and the picked-up key goes
        // into the pouch.
        TestHost.run("use");
        ChestMenu menu = assertInstanceOf(ChestMenu.class, player().f_36096_);
        ItemStack key = RouletteChestManager.createKeyItem(RouletteChestRegistry.get("reliquaire_boss"));
        level().m_7967_(new ItemEntity(level(), player().m_20185_(), player().m_20186_(), player().m_20189_(), key.m_41777_()));
        TestHost.run("tick 1");
        // Putting a key into slot 1 afterwards must add to the contents the pickup changed rather
        // than replace them, so the summary reads 2.
        menu.f_38839_.get(1).m_5852_(key);
        assertEquals(Map.of("Clé du Reliquaire", 2), KeyPouch.summary(pouch), "the picked-up key is not written over");
    }
}

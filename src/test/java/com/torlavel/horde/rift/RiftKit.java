package com.torlavel.horde.rift;

import com.torlavel.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.loading.FMLPaths;

/** A short rift horde written where a user puts it, and the console lines that bring a run to a phase. */
final class RiftKit {
    private RiftKit() {}

    /** One wave, one siege assault, weak targets and Titan: the whole campaign in a few hundred ticks. */
    static void riftHorde() throws Exception {
        riftHorde("");
    }

    /** The same horde with more rift settings (",\"key\":value…") after the others. */
    static void riftHorde(String moreRift) throws Exception {
        TestHost.host();
        Path f = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("hordes.json");
        Files.createDirectories(f.getParent());
        Files.writeString(f, """
                {"hordeConfigMulti":[{"hordeName":"Faille","configData":{"mode":"rift","totalWaves":1,"spawnRadius":8,
                 "hordeEntities":[{"entity_type":"minecraft:zombie","max_health":20,"base_count":2,"count_increment":0}],
                 "rift":{"startDelaySeconds":1,"interludeSeconds":3,"siegeAssaults":1,"siegeCalmSeconds":15,"endPauseSeconds":10,
                  "fortressCine":false,"catalysts":2,"catalystHp":4,"coreHp":4,"titanHp":4,"titanEntity":"torlavel:devoreur","titanDamageCapPercent":100,
                  "altarCaptureSeconds":5,"bridgeWood":0,"bridgeStone":0,"altarRaidSize":0,"breakerEnabled":false%s}}}]}""".formatted(moreRift));
    }

    /** Binds a new altar to the rift horde, confirms it, waits for the portal and walks in: the horde starts. */
    static void openAtAltarAndEnter() {
        run("place torlavel:altar_runic 0 64 3", "useblock 0 64 3", "click 0", "useblock 0 64 3", "click 9",
                "tick 150", "/rift enter", "tick 30", "/ws ready", "tick 100");
    }

    /** Kills every living entity of that class in the player's level, as the player would, one by one. */
    static void killAll(Class<? extends Entity> type) {
        for (Entity e : all(type)) TestHost.run("kill " + e.m_20148_());
    }

    static void hitAll(Class<? extends Entity> type, int times) {
        for (int i = 0; i < times; i++) for (Entity e : all(type)) TestHost.run("attack " + e.m_20148_());
    }

    /** Kills the waves as they come (zombies) until the rift leaves the phase it is in, within 40 s. */
    static void fightThrough(RiftManager.Phase phase) {
        for (int i = 0; i < 8 && RiftManager.phasePublic() == phase; i++) {
            killAll(net.minecraft.world.entity.monster.Zombie.class);
            TestHost.run("tick 100");
        }
    }

    static <T extends Entity> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : TestHost.host().player.m_284548_().m_8583_())
            if (type.isInstance(e) && e.m_6084_()) out.add(type.cast(e));
        return out;
    }

    static int count(net.minecraft.world.item.Item item) {
        int n = 0;
        for (var st : TestHost.host().player.m_150109_().f_35974_) if (st.m_150930_(item)) n += st.m_41613_();
        return n;
    }

    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(TestHost.run(l));
        return out;
    }
}

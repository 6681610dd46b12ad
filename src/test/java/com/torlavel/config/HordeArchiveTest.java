/*
 * Tests HordeArchive, which packs one horde together with what it cites from a ModConfig into a
 * JsonObject and reads that back as Contents or a reject message. Also tests HordeExchange, which
 * writes archives to its folder and imports them into the live config. The horde helper builds,
 * through HordeArchive.GSON, a horde that cites the creature Goule, the boss skill Morsure, a
 * chest key item and a mob from othermod. Each test then checks which of these the archive
 * carries. The creature and skill helpers build only the fields the archive looks at.
 */
package com.torlavel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TestHost;
import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.config.model.CustomSkillData;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.roulette.RouletteChestRegistry;
import com.torlavel.horde.roulette.RouletteReward;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HordeArchiveTest {

    private static CustomEntityData creature(String name, double health, String... skills) {
        CustomEntityData d = new CustomEntityData();
        d.name = name;
        d.baseEntityType = "minecraft:zombie";
        d.maxHealth = health;
        d.skills.addAll(List.of(skills));
        return d;
    }

    private static CustomSkillData skill(String name) {
        CustomSkillData d = new CustomSkillData();
        d.skillName = name;
        d.skillType = "fireball";
        return d;
    }

    private static Set<String> names(Iterable<JsonObject> list, String key) {
        Set<String> out = new HashSet<>();
        for (JsonObject o : list) out.add(o.get(key).getAsString());
        return out;
    }

    /**
     * Reads the JSON against an empty config and returns only the reject message; an accepted
     * archive gives null here.
     */
    private static HordeArchive.Msg reject(String json) {
        return HordeArchive.read(JsonParser.parseString(json).getAsJsonObject(), new ModConfig()).reject;
    }

    /** A horde citing the creature Goule (with a skill of its own), a boss skill, a chest key and another mod's mob. */
    private static HordeConfigMultiData horde(String name, int waves) {
        // The JSON uses unquoted names and single quotes, which the lenient parsing accepts; name
        // and waves are spliced in as raw text.
        return HordeArchive.GSON.fromJson("{hordeName: '" + name + "', configData: {totalWaves: " + waves + ","
                + " hordeEntities: [{entity_type: 'Goule', loot_table: [{item: 'roulettechest:key_reliquaire_boss'}]}],"
                + " bossWaves: [{entity_type: 'othermod:ogre', skills: ['Morsure']}]}}", HordeConfigMultiData.class);
    }

    @Test
    void anArchiveCarriesWhatItsHordeCitesAndReadsBack() {
        TestHost.host();
        ModConfig cfg = new ModConfig();
        // Of two creatures and three skills, only Goule, its own skill Hurlement and the boss
        // skill Morsure are cited, so Spectre and Sommeil must stay out. The key item brings in
        // chest reliquaire_boss, and othermod:ogre makes othermod a missing mod.
        cfg.customEntities.addAll(List.of(creature("Goule", 40, "Hurlement"), creature("Spectre", 10)));
        cfg.customSkills.addAll(List.of(skill("Morsure"), skill("Hurlement"), skill("Sommeil")));
        JsonObject archive = HordeArchive.pack(horde("Nuit", 3), cfg, "Dev", "");

        HordeArchive.Contents c = HordeArchive.read(archive, new ModConfig());
        assertNull(c.reject);
        assertEquals(Set.of("Goule"), names(c.entities, "name"));
        assertEquals(Set.of("Morsure", "Hurlement"), names(c.skills, "skillName"));
        assertEquals(Set.of("reliquaire_boss"), c.chests.keySet());
        assertEquals(List.of("othermod"), c.missingMods());
        assertEquals(3, c.waves());
        assertEquals(1, c.bosses());

        // Each malformed archive gets its own key: no format, format 2, no horde, a horde without
        // hordeName, and a field of the wrong type (totalWaves given as text).
        assertEquals("exchange.err.not_archive", reject("{}").key());
        assertEquals("exchange.err.format", reject("{format: 2, horde: {hordeName: 'x'}}").key());
        assertEquals("exchange.err.no_horde", reject("{format: 1}").key());
        assertEquals("exchange.err.no_name", reject("{format: 1, horde: {}}").key());
        assertEquals("exchange.err.damaged", reject("{format: 1, horde: {hordeName: 'x', configData: {totalWaves: 'many'}}}").key());
    }

    @Test
    void aChestWhoseRewardIsAnotherChestsKeyPacksBoth() {
        TestHost.host();
        // The rewards list belongs to the registered chest, so the added key of
        // reliquaire_arcanique must make packing include that second chest too, and the finally
        // block removes the key again for the tests that follow.
        List<RouletteReward> rewards = RouletteChestRegistry.get("reliquaire_boss").rewards;
        RouletteReward key = new RouletteReward("roulettechest:key_reliquaire_arcanique", 1, 1, 5, null, null);
        rewards.add(key);
        try {
            JsonObject archive = HordeArchive.pack(horde("Nuit", 3), new ModConfig(), "Dev", "");
            assertEquals(Set.of("reliquaire_boss", "reliquaire_arcanique"), HordeArchive.read(archive, new ModConfig()).chests.keySet());
        } finally {
            rewards.remove(key);
        }
    }

    @Test
    void importKeepsBothOrReplacesTheHordeAndItsCreatures() throws Exception {
        // The live config holds Nuit with 3 waves and a Goule with 40 health, while nuit.json
        // carries Nuit with 8 waves and a Goule with 99.
        var player = TestHost.host().player;
        TorlaVelMod.getConfig().hordeConfigMulti.add(horde("Nuit", 3));
        TorlaVelMod.getConfig().customEntities.add(creature("Goule", 40));
        ModConfig other = new ModConfig();
        other.customEntities.add(creature("Goule", 99));
        HordeExchange.writeJson(HordeExchange.folder().resolve("nuit.json"), HordeArchive.pack(horde("Nuit", 8), other, "Dev", ""));

        // MODE_COPY keeps both hordes, naming the imported one "Nuit (2)", and leaves the existing
        // Goule as it was.
        HordeExchange.doImport(player, "nuit.json", HordeExchange.MODE_COPY);
        ModConfig cfg = TorlaVelMod.getConfig();
        assertEquals(3, cfg.findHorde("Nuit").configData.totalWaves);
        assertEquals(8, cfg.findHorde("Nuit (2)").configData.totalWaves);
        assertEquals(40, cfg.customEntities.get(0).maxHealth, "an existing creature is kept");

        // MODE_REPLACE overwrites Nuit in place, so no "Nuit (3)" appears, and the imported Goule
        // replaces the local one; reloading the file must still show "Nuit (2)" from the first
        // import.
        HordeExchange.doImport(player, "nuit.json", HordeExchange.MODE_REPLACE);
        cfg = TorlaVelMod.getConfig();
        assertEquals(8, cfg.findHorde("Nuit").configData.totalWaves);
        assertNull(cfg.findHorde("Nuit (3)"));
        assertEquals(99, cfg.customEntities.get(0).maxHealth);
        assertNotNull(ModConfig.load().findHorde("Nuit (2)"), "both imports are written to the file");
    }
}

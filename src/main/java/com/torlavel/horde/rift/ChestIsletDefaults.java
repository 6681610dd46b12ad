/*
 * Holds two inline JSON strings for the chest islet's mobs: GUARDIAN is one object for a named
 * ravager, and ELITES is an array of three objects for a wither skeleton, a vindicator and a
 * stray. Every object sets the entity type, a custom name whose section-sign escapes are Minecraft
 * formatting codes, max health, attack damage, movement speed, a follow range of 32, an equipment
 * map and a loot_table. Each loot entry gives an item id, a quantity range from minQty to maxQty
 * and a chance. The guardian has empty equipment and full knockback resistance, while every elite
 * wears gold gear and sets no_weapon_drop and no_armor_drop.
 */
package com.torlavel.horde.rift;

/**
 * Valeurs par défaut (JSON inline) pour le gardien et les élites de l'îlot coffre.
 */
public final class ChestIsletDefaults {

    /**
     * Private so the class cannot be instantiated from outside; it only serves as a holder for the
     * two static strings.
     */
    private ChestIsletDefaults() {}

    /** Gardien : ravager nommé, avec son loot_table. */
    public static final String GUARDIAN =
        "{"
        + "\"entity_type\":\"minecraft:ravager\","
        + "\"custom_name\":\"\u00a76\u00a7lGardien du tr\u00e9sor\","
        + "\"max_health\":220,\"attack_damage\":12,"
        + "\"movement_speed\":0.3,\"follow_range\":32,\"knockback_resistance\":1.0,"
        + "\"equipment\":{},"
        + "\"loot_table\":["
        +   "{\"item\":\"minecraft:emerald\",\"minQty\":4,\"maxQty\":8,\"chance\":100},"
        +   "{\"item\":\"minecraft:amethyst_shard\",\"minQty\":3,\"maxQty\":6,\"chance\":100},"
        +   "{\"item\":\"torlavel:poussiere_faille\",\"minQty\":2,\"maxQty\":4,\"chance\":50}"
        + "]"
        + "}";

    /** Élites : wither skeleton, vindicator et stray, équipement doré. */
    public static final String ELITES =
        "["
        + "{\"entity_type\":\"minecraft:wither_skeleton\",\"custom_name\":\"\u00a76Gardien des ruines\","
        +  "\"max_health\":60,\"attack_damage\":8,\"movement_speed\":0.27,\"follow_range\":32,"
        +  "\"equipment\":{\"mainhand\":{\"item\":\"minecraft:golden_sword\"},\"head\":{\"item\":\"minecraft:golden_helmet\"}},"
        +  "\"no_weapon_drop\":true,\"no_armor_drop\":true,"
        +  "\"loot_table\":[{\"item\":\"minecraft:amethyst_shard\",\"minQty\":1,\"maxQty\":3,\"chance\":60}]},"
        + "{\"entity_type\":\"minecraft:vindicator\",\"custom_name\":\"\u00a76Lame des ruines\","
        +  "\"max_health\":50,\"attack_damage\":9,\"movement_speed\":0.33,\"follow_range\":32,"
        +  "\"equipment\":{\"mainhand\":{\"item\":\"minecraft:golden_axe\"}},"
        +  "\"no_weapon_drop\":true,\"no_armor_drop\":true,"
        +  "\"loot_table\":[{\"item\":\"minecraft:emerald\",\"minQty\":1,\"maxQty\":2,\"chance\":50}]},"
        + "{\"entity_type\":\"minecraft:stray\",\"custom_name\":\"\u00a76Archer des ruines\","
        +  "\"max_health\":40,\"attack_damage\":5,\"movement_speed\":0.27,\"follow_range\":32,"
        +  "\"equipment\":{\"head\":{\"item\":\"minecraft:golden_helmet\"}},"
        +  "\"no_weapon_drop\":true,\"no_armor_drop\":true,"
        +  "\"loot_table\":[{\"item\":\"minecraft:arrow\",\"minQty\":2,\"maxQty\":6,\"chance\":60}]}"
        + "]";
}

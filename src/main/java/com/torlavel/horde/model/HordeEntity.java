package com.torlavel.horde.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Fiche d'une unité de horde (lue par gson, clés {@code entity_type}, {@code max_health}…) :
 * entité, nom, statistiques, équipement, butin, fenêtre de vagues et effectifs.
 */
public class HordeEntity {

    /** Id de l'entité (ex. {@code minecraft:zombie}) ou nom d'une créature personnalisée. */
    @SerializedName(value = "entity_type", alternate = {"entityType"})
    public String entityType;
    @SerializedName(value = "custom_name", alternate = {"customName"})
    public String customName;

    @SerializedName(value = "max_health", alternate = {"maxHealth"})
    public double maxHealth = 20.0;
    @SerializedName(value = "attack_damage", alternate = {"attackDamage"})
    public double attackDamage = 3.0;
    @SerializedName(value = "movement_speed", alternate = {"movementSpeed"})
    public double movementSpeed = 0.23;
    @SerializedName(value = "follow_range", alternate = {"followRange"})
    public double followRange = 32.0;
    /** 0 = résistance de l'entité gardée. */
    @SerializedName(value = "knockback_resistance", alternate = {"knockbackResistance"})
    public double knockbackResistance = 0.0;

    /**
     * Équipement : {@code {"mainhand": {"item": …}, "head": …}} (emplacement → objet) ou liste
     * {@code [{"slot": …, "item": …}]} ; null = celui de l'entité.
     */
    public JsonElement equipment;
    /** L'arme / l'armure portées ne tombent pas à la mort. */
    @SerializedName(value = "no_weapon_drop", alternate = {"noWeaponDrop"})
    public boolean noWeaponDrop = false;
    @SerializedName(value = "no_armor_drop", alternate = {"noArmorDrop"})
    public boolean noArmorDrop = false;

    @SerializedName(value = "loot_table", alternate = {"lootTable"})
    public List<LootEntry> lootTable = new ArrayList<>();

    /** Première / dernière vague où l'unité paraît (0 = sans borne). */
    @SerializedName(value = "min_wave", alternate = {"minWave"})
    public int minWave = 0;
    @SerializedName(value = "max_wave", alternate = {"maxWave"})
    public int maxWave = 0;
    /** Effectif à la première vague, puis en plus à chaque vague. */
    @SerializedName(value = "base_count", alternate = {"baseCount"})
    public int baseCount = 3;
    @SerializedName(value = "count_increment", alternate = {"countIncrement"})
    public int countIncrement = 1;

    /** Thèmes de forteresse où l'unité est recrutée en Conquête (vide = tous). */
    public List<String> conquestThemes;
    /** Coût en budget de Conquête (0 = dérivé de la santé et des dégâts). */
    public int conquestCost = 0;
}

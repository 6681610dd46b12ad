package com.torlavel.config.model;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Créature personnalisée ({@code customEntities} de la config) : une entité de base renommée,
 * avec ses statistiques, son équipement et ses compétences. Les hordes la citent par son
 * {@code name}. Une statistique à 0 garde celle de l'entité de base.
 */
public class CustomEntityData {
    public String name;
    /** Entité de base (id, ex. {@code minecraft:zombie}). */
    public String baseEntityType;
    /** Nom affiché (vide = celui de l'entité). */
    public String displayName;
    public double maxHealth;
    public double attackDamage;
    public double movementSpeed;
    public double knockbackResistance;
    /** Taille (1 = normale). */
    public double scale = 1.0;
    /** Équipement : {@code {"mainhand": {"item": …}, …}} ou liste {@code [{"slot": …, "item": …}]}. */
    public JsonElement equipment;
    /** Noms des compétences (voir {@code customSkills}). */
    public List<String> skills = new ArrayList<>();
}

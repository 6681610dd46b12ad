package com.torlavel.horde.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Boss d'une vague : la fiche de son unité, la vague où il paraît, ses compétences, et ce que la
 * Conquête en retient (rôle, fourchette de forteresses, thèmes, poids, arène).
 */
public class BossWave extends HordeEntity {

    public int waveNumber = 1;
    /** Noms des compétences (voir {@code customSkills}). */
    public List<String> skills = new ArrayList<>();
    /** Affixes du boss (ids). */
    public List<String> affixes = new ArrayList<>();
    /** Taille (1 = normale). */
    public double scale = 1.0;
    /** Couleur de la barre de boss (nom vanilla, ex. {@code red}). */
    public String barColor = "red";
    /** Camp affiché sur la barre : {@code ours}, {@code theirs} ou vide. */
    public String barMode = "";

    /** Arène de boss (id de {@code conquest.arenas}), vide = aucune. */
    public String arena = "";
    /** {@code guardian}, {@code warlord} ou {@code both}. */
    public String conquestRole = "both";
    /** Fourchette de forteresses (0 = sans borne). */
    public int conquestFrom = 0;
    public int conquestTo = 0;
    public int conquestWeight = 1;
    public List<String> conquestSkills = new ArrayList<>();

    public BossWave() {
        maxHealth = 150.0;
        attackDamage = 8.0;
        knockbackResistance = 0.6;
        baseCount = 1;
        countIncrement = 0;
    }
}

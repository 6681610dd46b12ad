package com.torlavel.horde.roulette;

import java.util.ArrayList;
import java.util.List;

/**
 * Un type de coffre à roulette, tel que lu dans le fichier des coffres
 * ({@link RouletteChestRegistry}) : nom du coffre et de sa clé, couleur, durée du tirage, table des
 * récompenses et aspect personnalisé. La clé de config est le nom de l'entrée dans le fichier.
 */
public class RouletteChestConfig {

    /** Clé de l'entrée (posée au chargement, pas lue dans l'objet). */
    transient String configKey = "";

    /** Nom du coffre : posé comme nom du bloc, il désigne la config d'un coffre du monde. */
    public String chestName = "";
    /** Nom de la clé ; vide = « Clé — » + nom du coffre. */
    public String keyName = "";
    /** Couleur d'accent "#RRGGBB" ; vide = dérivée du nom du coffre. */
    public String color = "";
    /** Durée du tirage (rotation jusqu'à la sortie du butin), en secondes. */
    public int animationDuration = 6;
    /** Table des récompenses, tirée au poids ({@link RouletteReward#chance()}). */
    public List<RouletteReward> rewards = new ArrayList<>();
    /** Aspect personnalisé ; null = aspect par défaut de la couleur. */
    public CustomChestData custom;

    public String configKey() { return configKey; }

    public String chestName() { return chestName == null ? "" : chestName; }

    public String keyName() {
        return keyName == null || keyName.isBlank() ? "Clé — " + chestName() : keyName;
    }

    public String color() { return color == null ? "" : color; }

    /** Au moins une seconde. */
    public int animationDurationSeconds() { return Math.max(1, animationDuration); }

    public List<RouletteReward> rewards() {
        List<RouletteReward> out = new ArrayList<>();
        // Null entries from the file are dropped.
        if (rewards != null) for (RouletteReward r : rewards) if (r != null) out.add(r);
        return out;
    }

    public CustomChestData custom() { return custom; }
}

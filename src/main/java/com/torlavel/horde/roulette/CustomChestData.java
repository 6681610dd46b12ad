package com.torlavel.horde.roulette;

import java.util.List;
import java.util.Map;

/**
 * Aspect personnalisé d'un type de coffre à roulette, tel qu'écrit dans le fichier des coffres
 * (bloc {@code custom}) ou dans un préréglage. Lu par gson : champs publics, tout est facultatif ;
 * {@link RouletteStyle#resolve} complète ce qui manque avec les défauts.
 */
public class CustomChestData {

    /** Bois et ferrures : nom de nuancier ({@link RouletteColors}) ou "#RRGGBB". */
    public String woodColor;
    public String ironColor;
    /** Pierre : "#RRGGBB", "accent"/"auto" ou vide = couleur d'accent. */
    public String gemColor;

    /** Médaillons par face ("front", "back", "left", "right", "top"), couches du fond vers le dessus. */
    public Map<String, List<Medallion>> medallions;
    /** Symboles dessinés ("custom:nom" → lignes du motif). */
    public Map<String, List<String>> customSymbols;

    /** Clé : tête, panneton, couleur "#RRGGBB". */
    public String keyHead;
    public String keyBit;
    public String keyColor;

    /** Effets de particules par moment ("idle", "spin", "reveal"). */
    public Particles particles;

    /** Taille du coffre (1 = un bloc ; bornée à 0.25..4). */
    public Double scale;

    /** Une couche de médaillon. */
    public static class Medallion {
        /** Nom de forme, ou "custom:nom". */
        public String symbol;
        /** "small" ou "large". */
        public String size;
        /** "#RRGGBB", "accent"/"auto" ou vide = accent. */
        public String color;
    }

    public static class Particles {
        public Map<String, Effect> fx;
    }

    /**
     * Un effet de particules : particule principale {@code a} (id de registre, "dust",
     * "dust_color_transition" ou "none"), secondaire {@code b} facultative, motif et réglages.
     */
    public static class Effect {
        public String a;
        public String b;
        /** Motif de {@link ParticlePatterns} ; vide = "circle". */
        public String pattern = "circle";
        /** Couleurs des poussières ("#RRGGBB" ; vide = accent). */
        public String color;
        public String color2;
        /** 1..20 : particules par tick (÷ 5). */
        public double density = 5;
        /** 1..10 : vitesse du motif. */
        public double speed = 5;
        /** Rayon et hauteur du motif, en blocs (0.2..4). */
        public double radius = 0.6;
        public double height = 1.0;
        /** Taille des poussières (0.5..3). */
        public double size = 1.0;
    }
}

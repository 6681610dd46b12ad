package com.torlavel.horde.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Événement du Chaos d'une horde (tempête, arbre, gisement, sables mouvants…) : son type et ses
 * réglages ; les arbres et gisements donnent leurs {@code drops}.
 */
public class ChaosEvent {

    /** Butin d'une ressource : objet, quantité, chance en %. */
    public static class Drop {
        public String item;
        public int minQty = 1;
        public int maxQty = 1;
        public double chance = 100.0;
    }

    public String type;
    public int count = 1;
    public double radius = 6.0;
    /** Entité invoquée par l'événement (vide = celle du type). */
    public String entityType;
    /** Durée des événements du désert, en secondes (0 = défaut du type). */
    public int desertDuration = 0;
    public double desertIntensity = 1.0;
    /** Aspect de la tempête ({@code sand} = tempête de sable). */
    public String stormLook = "";
    /** Blocs de la ressource (arbre, gisement). */
    public List<String> blocks = new ArrayList<>();
    /** Butin à la destruction, et à chaque coup. */
    public List<Drop> drops = new ArrayList<>();
    public List<Drop> hitDrops = new ArrayList<>();
    /** Palier d'outil minimal pour récolter. */
    public int minTier = 0;
    /** Nombre garanti par partie. */
    public int guaranteed = 0;
}

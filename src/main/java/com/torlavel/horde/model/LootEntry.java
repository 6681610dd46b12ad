package com.torlavel.horde.model;

/** Une ligne de butin : objet, quantité entre {@code minQty} et {@code maxQty}, chance en %. */
public class LootEntry {
    public String item;
    public int minQty = 1;
    public int maxQty = 1;
    /** Chance (0–100). */
    public int chance = 100;
}

package com.torlavel.horde.roulette;

/**
 * Une récompense du tirage d'un coffre à roulette : l'item (id de registre, SNBT ou clé de coffre,
 * comme les tables de butin), sa quantité, son poids de tirage et sa rareté.
 *
 * @param item        id relu par {@link com.torlavel.horde.loot.LootItems#resolve}
 * @param minQty      quantité minimale (au moins 1)
 * @param maxQty      quantité maximale (jamais sous minQty)
 * @param chance      poids relatif dans le tirage (≤ 0 = jamais tiré)
 * @param rarity      rareté affichée (couleur, récap, bonus de chance)
 * @param displayName nom affiché ; vide = nom de l'item
 */
public record RouletteReward(String item, int minQty, int maxQty, double chance, Rarity rarity,
                             String displayName) {

    /** Raretés, de la plus commune à la plus rare (l'ordre sert d'indice). */
    public enum Rarity { COMMON, UNCOMMON, RARE, EPIC, LEGENDARY }

    public RouletteReward {
        if (item == null) item = "";
        // Quantities are kept sane: at least 1, max never below min.
        minQty = Math.max(1, minQty);
        maxQty = Math.max(minQty, maxQty);
        if (rarity == null) rarity = Rarity.COMMON;
        if (displayName == null) displayName = "";
    }
}

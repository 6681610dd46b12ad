package com.torlavel.item;

import java.util.List;

/**
 * A legendary Rift relic. The {U} token in its effect lines is replaced with the number of uses
 * at the relic's level.
 */
public class RiftLegendaryItem extends LegendaryRelicItem {
    public RiftLegendaryItem(String slot, String quote, String... effects) {
        super("Relique légendaire", slot, quote, effects);
    }

    @Override
    public List<String> effectTexts(int lvl) {
        // {U} resolves to the use count at the piece's level.
        String u = String.valueOf(RiftRelics.destinyUses(lvl));
        // Lines without {U} pass through unchanged; {U} becomes 1 at levels 1–2, 2 from level 3
        // up.
        return super.effectTexts(lvl).stream().map(k -> k.replace("{U}", u)).toList();
    }
}

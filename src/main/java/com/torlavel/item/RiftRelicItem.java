package com.torlavel.item;

import java.util.List;

import net.minecraft.world.item.Rarity;

/**
 * An epic Faille relic. Its effect lines are read from {@link RiftRelics#effects}, so changing the
 * values there updates the tooltip.
 */
public class RiftRelicItem extends RelicItem {
    private final String id;
    public RiftRelicItem(String id, String slot) {
        // The quote is a translation key built from the id, e.g. "relic.de_faille.quote".
        super(Rarity.EPIC, "Relique de la Faille", slot, "relic." + id + ".quote");
        this.id = id;
    }
    /**
     * An id with no case in RiftRelics.effects gives no effect lines.
     */
    @Override public List<String> effectTexts(int lvl) { return RiftRelics.effects(id, lvl); }
}

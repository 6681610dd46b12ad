/*
 * Defines an epic-rarity item whose glint override always returns true and whose tooltip comes
 * from one localized string.
 */
package com.torlavel.item;

import com.torlavel.i18n.WSLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Rift shard — epic rarity, always glinting, with a localized purple tooltip. */
public class RiftShardItem extends Item {
    /**
     * The rarity is set on the passed properties before the superclass constructor receives them.
     */
    public RiftShardItem(Item.Properties props) { super(props.m_41497_(Rarity.EPIC)); }
    @Override public boolean m_5812_(ItemStack stack) { return true; }
    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Splitting on newlines makes each line of the localized text its own light-purple tooltip
        // entry.
        for (String line : WSLang.t("item.rift_shard.desc").split("\n")) tooltip.add(Component.m_237113_(line).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }
}

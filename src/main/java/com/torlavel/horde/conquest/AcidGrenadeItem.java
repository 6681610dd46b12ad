/*
 * Defines a throwable potion-based item that puts a fixed CustomPotionColor on the stacks its
 * superclass builds. It returns the same name key whatever the stack holds, and adds one gray
 * tooltip line from WSLang.
 */
package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Savgránát — dobható bájital alapú tárgy, 8-as stack, saját színnel.
 */
public class AcidGrenadeItem extends ThrowablePotionItem {

    public AcidGrenadeItem() {
        super(new Item.Properties().m_41487_(8));
    }

    @Override
    public ItemStack m_7968_() {
        ItemStack st = super.m_7968_();
        // The colour goes into the tag of the stack the superclass already built, so every stack
        // made this way carries the value 0x7BD14A.
        st.m_41784_().m_128405_("CustomPotionColor", 0x7BD14A);
        return st;
    }

    @Override
    public String m_5671_(ItemStack st) {
        // The stack argument is ignored, so every stack yields the same result as the no-argument
        // m_5524_.
        return m_5524_(); // ne "potion.effect.empty" — a desc-kulcs továbbra is külön
    }

    @Override
    public void m_7373_(ItemStack st, @Nullable Level level, List<Component> tip,
                        TooltipFlag flag) {
        // Only one line is added; the level and flag are not consulted, so the text is the same in
        // every context.
        tip.add(WSLang.c("conquest.item.acid_grenade.tip")
            .m_6881_().m_130940_(ChatFormatting.GRAY));
    }
}

/*
 * Defines a single-stack horn item. On the server its use passes the held stack and the player's
 * sneak state to ConquestStandards.horn, and its tooltip names the call stored in the stack's tag.
 */
package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Herald's Horn: using it hands the held horn and the player's sneak state to
 * {@link ConquestStandards#horn}. The selected call (0..2) is kept in the stack's {@link #CALL} tag.
 */
public class HeraldHornItem extends Item
{
    public static final String CALL = "ws_herald_call";

    public HeraldHornItem()
    {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    public static int call(ItemStack stack)
    {
        // A stack without a tag reads as call 0. A stored value is wrapped into 0..2, so 4 gives 1
        // and -1 gives 2.
        return stack.m_41782_() ? Math.floorMod(stack.m_41783_().m_128451_(CALL), 3) : 0;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand)
    {
        ItemStack stack = player.m_21120_(hand);
        // The horn's effect runs only on the server and only for a ServerPlayer.
        if (!level.f_46443_ && player instanceof ServerPlayer sp)
            ConquestStandards.horn(sp, stack, player.m_6144_());
        // The same stack is returned on both sides, with the client-side flag passed as the
        // argument.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag)
    {
        // The index from call() picks the translation key, for example herald.call.2, which is
        // inserted into the herald.horn.call line.
        tip.add(WSLang.c("herald.horn.call", WSLang.t("herald.call." + call(stack)))
                .m_6881_().m_130940_(ChatFormatting.GOLD));
        tip.add(WSLang.c("herald.horn.tooltip").m_6881_().m_130940_(ChatFormatting.GRAY));
    }
}

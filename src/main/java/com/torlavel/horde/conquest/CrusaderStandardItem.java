/*
 * Handles using the Crusader's Standard on a block. The server checks the player's dimension and
 * banner, the clicked face and the two blocks above it. Only then does it record the banner
 * through ConquestStandards, place the standard block, play sounds and particles, and start the
 * item cooldown. plantCrusaderBanner runs before StandardBannerBlockEntity.place, because place
 * reads the player's banner through ConquestStandards.bannerOf when it stamps the new block.
 */
package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Crusader's Standard. Right-click a block's top face inside the Conquest dimension while carrying
 * the Crusader banner to plant a standard there. Crusaders only.
 */
public class CrusaderStandardItem extends Item
{
    /** Re-plant cooldown in ticks. */
    public static final int COOLDOWN = 600;

    public CrusaderStandardItem(Properties props)
    {
        super(props.m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx)
    {
        Level level = ctx.m_43725_();
        // On the client copy of the call the use reports success without doing anything, so every
        // check and effect below happens on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(ctx.m_43723_() instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // The dimension and banner check runs before the face check, so a player who fails it gets
        // the message even when clicking a side face.
        if (!ConquestManager.inDim(sp) || ConquestStandards.bannerOf(sp) != ConquestBanner.CRUSADER)
        {
            sp.m_5661_(WSLang.c("conquest.crusader_standard.only"), true);
            return InteractionResult.FAIL;
        }
        if (ctx.m_43719_() != Direction.UP) return InteractionResult.PASS;
        // at is the block directly above the clicked one; the standard stands in at, and the block
        // above at must also be free.
        BlockPos at = ctx.m_8083_().m_7494_();
        // The standard needs two free blocks above the clicked face.
        if (!level.m_8055_(at).m_60795_() || !level.m_8055_(at.m_7494_()).m_60795_())
        {
            sp.m_5661_(WSLang.c("conquest.crusader_standard.no_room"), true);
            return InteractionResult.FAIL;
        }
        ServerLevel sl = (ServerLevel) level;
        ConquestStandards.plantCrusaderBanner(sl, sp, at);
        StandardBannerBlockEntity.place(sl, at, sp);
        sl.m_5594_(null, at, SoundEvents.f_11677_, SoundSource.PLAYERS, 1f, 0.8f);
        sl.m_5594_(null, at, SoundEvents.f_11699_, SoundSource.PLAYERS, 0.6f, 1.4f);
        // Twenty particles spread around a point half a block into at on x and z and 1.2 blocks
        // above its base.
        sl.m_8767_(ParticleTypes.f_123810_, at.m_123341_() + 0.5, at.m_123342_() + 1.2, at.m_123343_() + 0.5,
                20, 0.3, 0.6, 0.3, 0.03);
        // 600 ticks is 30 seconds at 20 ticks per second; each failed attempt returns earlier, so
        // only a successful plant starts the cooldown.
        sp.m_36335_().m_41524_(this, COOLDOWN);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag)
    {
        tip.add(Component.m_237113_(WSLang.t("conquest.crusader_standard.tip")).m_130940_(ChatFormatting.GRAY));
    }
}

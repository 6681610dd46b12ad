/*
 * Bandage item: right-clicking only starts a held use, and only when the player is below max
 * health. When the 30-tick use completes, the server heals, applies the effect and plays a sound.
 * One bandage is then taken unless the player is in creative.
 */
package com.torlavel.item;

import com.torlavel.i18n.WSLang;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Le bandage : après une utilisation maintenue, soigne 6 PV et donne une
 * courte régénération. Inutilisable à santé pleine.
 */
public class BandageItem extends Item {

  public BandageItem(Properties props) {
    // Stacks are capped at 16, whatever the passed properties set.
    super(props.m_41487_(16));
  }

  @Override
  public int m_8105_(ItemStack stack) {
    // Use length in ticks: the finish step runs only once the use has been held this long, so 30
    // ticks is 1.5 seconds.
    return 30;
  }

  @Override
  public UseAnim m_6164_(ItemStack stack) {
    return UseAnim.BOW;
  }

  @Override
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
    ItemStack stack = player.m_21120_(hand);
    // At full health the use fails without starting, so no bandage is spent.
    if (player.m_21223_() >= player.m_21233_()) {
      return InteractionResultHolder.m_19100_(stack);
    }
    player.m_6672_(hand);
    return InteractionResultHolder.m_19096_(stack);
  }

  @Override
  public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
    // Healing, effect and sound run only on the server; the stack shrink below runs on both sides.
    if (!level.f_46443_) {
      entity.m_5634_(6.0F);
      // 80 ticks gives 4 seconds at amplifier 0.
      entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 80, 0));
      level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11678_, SoundSource.PLAYERS, 1.0F, 1.3F);
    }
    if (!(entity instanceof Player player) || !player.m_150110_().f_35937_) {
      stack.m_41774_(1);
    }
    return stack;
  }

  @Override
  public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
    tip.add(Component.m_237113_(WSLang.t("item.bandage.tip"))
        .m_130940_(ChatFormatting.GRAY));
  }
}

/*
 * Three desert utilities share one item class and are switched on kind. The gourde is a held drink
 * that, on finish, passes 180 to DesertEvents.drink on the server. The fiole arms the DesertEvents
 * shield on right-click unless it is already armed. The tablet lists the next KingdomManager
 * assault. Each kind spends one item per successful use outside creative, while a refused fiole or
 * tablet use keeps the stack.
 */
package com.torlavel.item;

import com.torlavel.horde.chaos.DesertEvents;
import com.torlavel.horde.kingdom.KingdomManager;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** Objets du Grand Désert : gourde (consommable à maintenir),
 *  fiole-bouclier (consommée à l'usage), tablette (aperçu du prochain assaut). */
public class DesertUtilityItem extends Item {

  public enum Kind { GOURDE, FIOLE, TABLETTE }

  private final Kind kind;

  public DesertUtilityItem(Kind kind, Properties props) {
    super(props.m_41487_(16));
    this.kind = kind;
  }

  @Override
  public UseAnim m_6164_(ItemStack s) {
    // Only the gourde has a drinking animation and a 32-tick use; the other kinds act at once on
    // right-click.
    return kind == Kind.GOURDE ? UseAnim.DRINK : UseAnim.NONE;
  }

  @Override
  public int m_8105_(ItemStack s) {
    return kind == Kind.GOURDE ? 32 : 0;
  }

  @Override
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
    ItemStack stack = player.m_21120_(hand);
    if (kind == Kind.GOURDE) {
      // The gourde only starts its use here; its effect comes from the finish method once the 32
      // ticks are held.
      player.m_6672_(hand);
      return InteractionResultHolder.m_19096_(stack);
    }
    // Fiole and tablet act only on the server with a ServerPlayer; on the client the click simply
    // passes.
    if (level.f_46443_ || !(player instanceof ServerPlayer sp)) {
      return InteractionResultHolder.m_19090_(stack);
    }
    if (kind == Kind.FIOLE) {
      // Using a second fiole while the shield is still armed fails with an action-bar message, and
      // the fiole is not spent.
      if (DesertEvents.shieldArmed()) {
        sp.m_5661_(WSLang.c("desert.fiole_already"), true);
        return InteractionResultHolder.m_19100_(stack);
      }
      DesertEvents.armShield();
      level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
          SoundEvents.f_11983_, SoundSource.PLAYERS, 0.8F, 1.2F);
      EventFeedPacket.toPlayer(sp, WSLang.c("desert.fiole_used"),
          "minecraft:potion", 0xFFFF9A3C, false);
    } else { // TABLETTE
      if (!KingdomManager.isActive()) {
        sp.m_5661_(WSLang.c("tablet.none"), true);
        return InteractionResultHolder.m_19100_(stack);
      }
      // The cycle is shown one higher than KingdomManager reports, e.g. cycle 0 displays as 1.
      sp.m_213846_(WSLang.c("tablet.title", KingdomManager.cycle() + 1));
      for (Component c : KingdomManager.previewNextAssault()) sp.m_213846_(c);
      level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
          SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0F, 0.8F);
    }
    // Reached only after a fiole or tablet use went through, since every refusal above returns
    // early.
    if (!player.m_150110_().f_35937_) stack.m_41774_(1);
    return InteractionResultHolder.m_19096_(stack);
  }

  @Override
  public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
    // Other kinds, or a user who is not a player, finish without effect or cost.
    if (kind != Kind.GOURDE || !(entity instanceof Player player)) return stack;
    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
        SoundEvents.f_11911_, SoundSource.PLAYERS, 1.0F, 1.0F);
    // The sound plays on both sides, but the drink and its message happen only on the server.
    if (player instanceof ServerPlayer sp) {
      DesertEvents.drink(sp, 180);
      sp.m_5661_(WSLang.c("desert.gourde_used"), true);
    }
    if (!player.m_150110_().f_35937_) stack.m_41774_(1);
    return stack;
  }

  @Override
  public void m_7373_(ItemStack s, Level l, List<Component> tip, TooltipFlag f) {
    // The tooltip key is built from the kind name, e.g. FIOLE gives desert.tip.fiole.
    tip.add(WSLang.c("desert.tip." + kind.name().toLowerCase(Locale.ROOT)));
  }
}

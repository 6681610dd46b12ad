/*
 * An edible or drinkable item whose nutrition and effects are read from CraftConfig.food(id) on
 * every use, so a config reload changes them without re-registering the item. When use finishes,
 * it feeds the player with those values, plays the eat or drink sound and a second sound, records
 * a stat, and on the server fires a trigger and hands the effects to CraftBuffs. It then shrinks
 * the stack by one and, for drinks, gives back a bottle.
 */
package com.torlavel.craft;

import com.torlavel.i18n.WSLang;

import java.util.List;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * CraftFoodItem — MANGER ou BOIRE un plat crafté : nourrit selon les réglages
 * de CraftConfig et applique ses effets via CraftBuffs.
 */
public class CraftFoodItem extends Item {

    /**
     * The same id selects the config section food.<id> and the translation key craft.food.<id>.
     */
    private final String id;
    /**
     * Chooses between the drink and eat animation and sound, and decides whether a bottle is
     * returned.
     */
    private final boolean drink;

    public CraftFoodItem(String id, boolean drink, Properties props) {
        super(props.m_41487_(16)
                .m_41489_(new FoodProperties.Builder().m_38760_(1).m_38765_().m_38767_()));
        this.id = id;
        this.drink = drink;
    }

    /** Valeurs nutritives depuis le JSON. */
    @Override
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) {
        // Read again on each call rather than cached, so values edited before load() is called
        // again are picked up.
        CraftConfig.Food f = CraftConfig.food(id);
        return new FoodProperties.Builder().m_38760_(f.nutrition()).m_38758_(f.saturation())
                .m_38765_().m_38767_();
    }

    @Override public UseAnim m_6164_(ItemStack s) { return drink ? UseAnim.DRINK : UseAnim.EAT; }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (entity instanceof Player player) {
            CraftConfig.Food f = CraftConfig.food(id);
            // Hunger and saturation are applied directly here with the configured values.
            player.m_36324_().m_38707_(f.nutrition(), f.saturation());
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    drink ? stack.m_41615_() : stack.m_41616_(), SoundSource.NEUTRAL, 1f,
                    1f + (level.f_46441_.m_188501_() - level.f_46441_.m_188501_()) * 0.4f);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12321_, SoundSource.PLAYERS, 0.5f,
                    level.f_46441_.m_188501_() * 0.1f + 0.9f);
            player.m_36246_(Stats.f_12982_.m_12902_(this));

            // Advancement triggers and CraftBuffs effects run only on the server player; the
            // client side only feeds and plays sounds.
            if (player instanceof ServerPlayer sp) {
                CriteriaTriggers.f_10592_.m_23682_(sp, stack);
                // Les effets du plat sont appliqués par CraftBuffs.
                CraftBuffs.apply(sp, id, f);
            }
            // When this ability flag is set, the stack comes back unchanged: nothing is consumed
            // and no bottle is given.
            if (player.m_150110_().f_35937_) return stack;
            stack.m_41774_(1);
            if (drink) {
                ItemStack bottle = new ItemStack(Items.f_42590_);
                // If the shrunk stack passes this check, the bottle is returned in its place;
                // otherwise the bottle goes to the inventory, and the player fallback is used when
                // that call returns false.
                if (stack.m_41619_()) return bottle;
                if (!player.m_150109_().m_36054_(bottle)) player.m_36176_(bottle, false);
            }
        }
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        // The translation is split on newlines so that one entry can fill several tooltip lines.
        for (String line : WSLang.t("craft.food." + id).split("\n")) tip.add(Component.m_237113_(line));
    }
}

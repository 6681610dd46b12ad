/*
 * Compass item that, on the server, either cycles a per-stack filter or reports the nearest
 * unclaimed vestige that matches the filter, then forces VestigeRegistry to push the current
 * target to the client. Both the use handler and the tooltip read the filter through filterOf.
 */
package com.torlavel.vestige;

import com.torlavel.config.RulesConfig;
import com.torlavel.i18n.WSLang;

import java.util.List;

import javax.annotation.Nullable;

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
 * La Boussole des Vestiges. Le serveur suit le vestige connu non réclamé le plus proche et pousse la cible au client.
 * Clic droit : affiche la distance. Accroupi + clic droit (si le filtre est activé) : passe au filtre suivant.
 */
public class VestigeCompassItem extends Item {

    /**
     * The number is the kind plus one: nearest() keeps entries whose kind equals filter - 1, so 3
     * matches RUIN (2).
     */
    public static final String TAG_FILTER = "VestigeFilter"; // 0 tous, 1 horde, 2 sanctuaires, 3 ruines

    public VestigeCompassItem(Properties props) {
        super(props.m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    /**
     * A stack with no tag reads as 0. Stored values are clamped, so 7 becomes 3 and -2 becomes 0,
     * and a bad tag still names an existing filter key.
     */
    public static int filterOf(ItemStack s) {
        return s.m_41782_() ? Math.max(0, Math.min(3, s.m_41783_().m_128451_(TAG_FILTER))) : 0;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Client-side calls and players that are not server players return before anything
        // changes, so the tag edit and the messages happen only on the server.
        if (level.f_46443_ || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        if (player.m_6144_() && RulesConfig.vestigeFilter()) {
            // The filter cycles 0, 1, 2, 3 and back to 0: 3 + 1 = 4, and 4 % 4 = 0.
            int f = (filterOf(stack) + 1) % 4;
            stack.m_41784_().m_128405_(TAG_FILTER, f);
            sp.m_5661_(Component.m_237113_(WSLang.t("vestige.filter_set", WSLang.t("vestige.filter." + f))), true);
            // A forced sync sends the new filter's target now, even if it matches the last one
            // sent.
            VestigeRegistry.sync(sp, true);
            return InteractionResultHolder.m_19090_(stack);
        }
        VestigeRegistry.Entry e = VestigeRegistry.nearest(sp, filterOf(stack));
        // When nothing matches, the player sees "scanning" while VestigeScanner is busy for them,
        // and "none" otherwise.
        if (e == null) sp.m_5661_(Component.m_237113_(WSLang.t(VestigeRegistry.scanning(sp) ? "vestige.scanning" : "vestige.none")), true);
        else sp.m_5661_(Component.m_237113_(WSLang.t("vestige.unknown",
                Math.round(VestigeRegistry.distance(sp, e)))), true);
        VestigeRegistry.sync(sp, true);
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237113_("§7" + WSLang.t("vestige.tip")));
        if (RulesConfig.vestigeFilter()) {
            tip.add(Component.m_237113_("§8" + WSLang.t("vestige.tip_filter")));
            tip.add(Component.m_237113_("§8" + WSLang.t("vestige.filter_set",
                    WSLang.t("vestige.filter." + filterOf(stack)))));
        }
    }
}

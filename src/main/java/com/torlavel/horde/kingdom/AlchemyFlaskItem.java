package com.torlavel.horde.kingdom;

import com.torlavel.i18n.WSLang;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SplashPotionItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The alchemy research bottle. A vanilla splash potion wearing an NBT flavour
 * tag (see {@link KingdomAlchemy#conquestFlask}), so it reuses the vanilla
 * splash throw.
 */
public class AlchemyFlaskItem extends SplashPotionItem {

    public AlchemyFlaskItem(Item.Properties props) {
        super(props);
    }

    // One translation serves every flavour — the bottle reads as a generic
    // "Alchemy Flask" and the tooltip reveals the brew.
    @Override
    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    // Flasks without a flavour tag get a random one stamped on, server side.
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // Runs only on the server, and a stack whose flavour string is empty counts as untagged,
        // so it also gets a flavour.
        if (!level.f_46443_ && (!stack.m_41782_() || stack.m_41783_().m_128461_("ws_flask").isEmpty())) {
            // Picks a random flavour index below FLASKS.length.
            ItemStack tagged = KingdomAlchemy.conquestFlask(level.f_46441_.m_188503_(KingdomAlchemy.FLASKS.length));
            // Replaces the stack's whole tag with the one built for that flavour; a null tag is
            // passed on as null.
            stack.m_41751_(tagged.m_41783_() == null ? null : tagged.m_41783_().m_6426_());
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                        List<Component> tooltip,
                        TooltipFlag flag) {
        if (!stack.m_41782_()) return;
        String flavor = stack.m_41783_().m_128461_("ws_flask");
        if (flavor.isEmpty()) return;
        String[] lines = WSLang.t("kingdom.alchemy.desc." + flavor).split("\n");
        if (lines.length > 1) {
            tooltip.add(Component.m_237113_(lines[1]));
        }
        // The line for this flask's level, highlighted.
        int lvl = Math.max(1, stack.m_41783_().m_128451_("ws_flask_lvl"));
        // A missing or zero level reads as 1, so level 2 shows lines[3] and needs at least four
        // lines.
        if (lines.length > 1 + lvl) {
            tooltip.add(Component.m_237113_(lines[1 + lvl].replace("§8", "§e")));
        }
        tooltip.add(WSLang.c("kingdom.alchemy.throw_hint"));
    }
}

/*
 * Defines the Survivor's Notebook item: a right click opens the notebook screen for the player,
 * and the tooltip shows translated text split into lines.
 */
package com.torlavel.carnet;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.CarnetPacket;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Le Carnet du Survivant : un clic droit l'ouvre.
 */
public class CarnetItem extends Item {

    public CarnetItem(Properties props) {
        super(props);
    }

    /** Clic droit : le serveur envoie l'ouverture du Carnet au joueur. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server side with a ServerPlayer sends the opening packet.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            CarnetPacket.openFor(sp);
        }
        // The held stack is returned unchanged, with the result sided on whether this is the
        // client.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** Infobulle : une ligne par ligne du texte traduit. */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // Each newline in the translation becomes a separate tooltip line.
        for (String line : WSLang.t("carnet.item.tip").split("\n")) {
            tip.add(Component.m_237113_(line));
        }
    }
}

/*
 * Places a siege engine in the block next to the clicked face via RiftManager.placeEngine, shows
 * the player the result code as a translated action-bar message, and uses up one item only when
 * placement succeeds.
 */
package com.torlavel.horde.rift;

import com.torlavel.i18n.WSLang;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Item d'engin de siège : posé contre la face cliquée, l'engin est installé
 * via RiftManager et le joueur reçoit le résultat.
 */
public class SiegeEngineItem extends Item {
    private final boolean ballista;

    public SiegeEngineItem(Item.Properties props, boolean ballista) {
        super(props);
        this.ballista = ballista;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        // Only the server places anything; the client just reports SUCCESS.
        if (!(ctx.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // The clicked block's neighbour across the clicked face, so clicking the top of a block at
        // y=64 targets y=65.
        BlockPos n = ctx.m_8083_().m_121945_(ctx.m_43719_());
        int r = RiftManager.placeEngine(level, n, ballista);
        if (ctx.m_43723_() != null)
            ctx.m_43723_().m_5661_(Component.m_237113_(WSLang.t(switch (r) {
                case 0 -> "rift.engine.placed";
                case 1 -> "rift.engine.no_room";
                case 2 -> "rift.engine.too_far";
                default -> "rift.engine.only_rift"; } )), true);
        if (r != 0) return InteractionResult.FAIL;
        // No item is taken when a failing code returned above; with no player the item is always
        // taken.
        if (ctx.m_43723_() == null || !ctx.m_43723_().m_150110_().f_35937_) ctx.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}

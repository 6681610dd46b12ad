package com.torlavel.horde.rift;

import com.torlavel.horde.conquest.ConquestManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Faille — portail jouable. Au contact, un joueur vivant non spectateur
 *  entre dans la Faille, ou en sort s'il y est déjà. Hors d'une Faille
 *  active, le toucher est sans effet (sauf portail de conquête). */
public class RiftPortalBlock extends Block {
    /** Intensité lumineuse du cadre (0-7). */
    public static final IntegerProperty GLOW = IntegerProperty.m_61631_("glow", 0, 7);

    public RiftPortalBlock(BlockBehaviour.Properties props) {
        super(props);
        // valeur par défaut : intensité 4
        m_49959_(f_49792_.m_61090_().m_61124_(GLOW, 4));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(GLOW);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // The client side and non-player entities are ignored. Only a ServerPlayer acts here.
        if (level.f_46443_ || !(entity instanceof ServerPlayer p)) return;
        // Portails de conquête : gérés par ConquestManager.
        if (ConquestManager.isPortal(level, pos)) {
            if (!p.m_5833_() && p.m_6084_()) ConquestManager.enterLater(p);
            return;
        }
        if (!RiftManager.isActive() || p.m_5833_() || !p.m_6084_()) return;
        // In RIFT_DIM the touch leads out. Anywhere else it schedules entry.
        if (p.m_9236_().m_46472_() == RiftManager.RIFT_DIM)
            RiftManager.portalTouch(p);                 // sortir par ce portail
        else RiftManager.enterLater(p);
    }
}

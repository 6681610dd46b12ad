package com.torlavel.entity;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Crocs du Djinn : des crocs d'Evoker (même morsure, même délai, repris tels quels par
 * {@link Djinn}) qui jaillissent dans un nuage de sable, avec leur propre texture.
 */
public class DjinnFangs extends EvokerFangs {

    private static final BlockParticleOption SAND = new BlockParticleOption(ParticleTypes.f_123814_,
            Blocks.f_49992_.m_49966_());

    public DjinnFangs(EntityType<? extends DjinnFangs> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Un peu de sable soulevé sous les crocs, côté serveur.
        if (this.m_9236_() instanceof ServerLevel sl && this.f_19797_ % 3 == 1)
            sl.m_8767_(SAND, this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(), 3, 0.25, 0.05, 0.25, 0.02);
    }
}

package com.torlavel.entity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Esprit du Djinn : un Vex (maître, point d'ancrage et durée de vie posés par {@link Djinn}) qui
 * laisse une traînée de poussière turquoise, avec sa propre texture.
 */
public class DjinnSpirit extends Vex {

    private static final DustParticleOptions TURQ = new DustParticleOptions(new Vector3f(0.30f, 0.95f, 0.90f), 0.7f);

    public DjinnSpirit(EntityType<? extends DjinnSpirit> type, Level level) {
        super(type, level);
    }

    /** Attributs : 14 PV, 4 de dégâts, comme un Vex. */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 14.0).m_22268_(Attributes.f_22281_, 4.0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_() instanceof ServerLevel sl && this.f_19797_ % 4 == 0)
            sl.m_8767_(TURQ, this.m_20185_(), this.m_20186_() + 0.4, this.m_20189_(), 1, 0.15, 0.15, 0.15, 0);
    }
}

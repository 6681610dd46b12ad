package com.torlavel.client;

import com.torlavel.altar.AltarBlock;
import com.torlavel.altar.AltarBlockEntity;
import com.torlavel.altar.AltarColors;
import com.torlavel.altar.AltarParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Particules du Monolithe côté client, selon le preset choisi :
 * - **orbite** : anneau ovale autour du cristal ;
 * - **spirale** : montée en spirale autour du fût ;
 * - **motes montantes** : uniquement quand la statue est activée.
 */
@OnlyIn(Dist.CLIENT)
public final class MonolithFx {
    private MonolithFx() {}

    private static final RandomSource RNG = RandomSource.m_216327_();
    private static final double RANGE = 48.0;

    public static void tick(Level level, BlockPos pos, BlockState state, AltarBlockEntity be) {
        // Runs only on a client level, and only for states that carry LINK.
        if (!(level instanceof ClientLevel cl) || !state.m_61138_(AltarBlock.LINK)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.m_91104_()) return; // jeu en pause : on fige (pas de queue de particules)
        // Hors portée : rien à faire.
        double cx = pos.m_123341_() + 0.5, cz = pos.m_123343_() + 0.5, by = pos.m_123342_();
        // Compares squared distance against 48^2 = 2304 to avoid a sqrt, measured 1.5 above the
        // base.
        if (mc.f_91074_.m_20275_(cx, by + 1.5, cz) > RANGE * RANGE) return;
        AltarBlock.Link link = state.m_61143_(AltarBlock.LINK);
        // FREE spawns nothing at all, rising motes included.
        if (link == AltarBlock.Link.FREE || be.particle() == null) return;
        AltarParticles preset = AltarParticles.byId(be.particle());
        if (preset == AltarParticles.AUCUNE) return;
        DyeColor dye = state.m_61138_(AltarBlock.COLOR) ? state.m_61143_(AltarBlock.COLOR) : DyeColor.PURPLE;
        int rgb = AltarColors.rgb(dye);
        long t = level.m_46467_();
        int style = preset.moteStyle();
        // A negative moteStyle means no orbit or spiral; ACTIVE motes still spawn.
        if (style >= 0) {
            // orbite : une tick sur deux (~18 particules actives / statue)
            if (t % 2 == 0) {
                add(MonolithMoteParticle.orbit(cl, cx, cz, 0.95, 0.75,
                        RNG.m_188500_() * Math.PI * 2, 0.06, by + 1.35, 0.28, style, rgb, 0.075f, 36));
            }
            // spirale : une tick sur quatre
            if (t % 4 == 0) {
                add(MonolithMoteParticle.spiral(cl, cx, cz, 0.6, 0.5,
                        RNG.m_188500_() * Math.PI * 2, 0.12, by + 0.4, by + 2.6, style, rgb, 0.05f, 40));
            }
        }
        if (link == AltarBlock.Link.ACTIVE) {
            // motes montantes quand activée
            double a = RNG.m_188500_() * Math.PI * 2, r = 0.25 + RNG.m_188500_() * 0.45;
            add(MonolithMoteParticle.linear(cl, cx + Math.cos(a) * r, by + 0.3 + RNG.m_188500_() * 2.7,
                    cz + Math.sin(a) * r, 0.0, 0.03, 0.0, 2, rgb, 0.06f, 30));
        }
    }

    private static void add(Particle p) {
        // The factories return null before the sprites are set; such particles are dropped here.
        if (p != null) Minecraft.m_91087_().f_91061_.m_107344_(p);
    }
}

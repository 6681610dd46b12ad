package com.torlavel.altar;

import com.torlavel.horde.roulette.RouletteChestConfig;
import com.torlavel.horde.roulette.RouletteChestRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Disposition des coffres roulette autour d'un autel : les emplacements fixes de la zone,
 * puis (sans zone ou en mode auto) un anneau régulier de coffres choisis dans le registre.
 * La sélection automatique est déterministe : les mêmes réglages donnent les mêmes coffres.
 */
public final class AltarLayout {
    private AltarLayout() {}

    /** Nombre de coffres quand la zone ne le fixe pas. */
    static final int DEFAULT_CHESTS = 3;

    /** Coffres à poser : position → configuration, dans l'ordre de pose. */
    public record Result(Map<BlockPos, RouletteChestConfig> chests) {}

    /**
     * Configurations des coffres de la disposition automatique : celles du registre, hors
     * exclusions de la zone, prises dans l'ordre et répétées jusqu'au nombre voulu.
     */
    public static List<RouletteChestConfig> autoChestConfigs(AltarRecipes.Zone zone) {
        int n = zone != null && zone.maxChests > 0 ? zone.maxChests : DEFAULT_CHESTS;
        List<RouletteChestConfig> pool = new ArrayList<>();
        for (RouletteChestConfig c : RouletteChestRegistry.all())
            if (c != null && !excluded(zone, c)) pool.add(c);
        List<RouletteChestConfig> out = new ArrayList<>();
        if (pool.isEmpty()) return out;
        for (int i = 0; i < n; i++) out.add(pool.get(i % pool.size()));
        return out;
    }

    private static boolean excluded(AltarRecipes.Zone zone, RouletteChestConfig c) {
        if (zone == null || zone.excludedChests == null) return false;
        for (String x : zone.excludedChests)
            if (x != null && (x.equals(c.configKey()) || x.equals(c.chestName()))) return true;
        return false;
    }

    /**
     * Calcule les places des coffres autour de {@code center} : emplacements "chest" de la zone
     * (décalés depuis l'autel), puis, sans zone ou en mode auto, un anneau de rayon
     * {@code radius}. Les places à moins de 3 blocs d'une place prise ({@code taken} ou déjà
     * choisie) sont écartées ; l'anneau décale alors l'angle.
     */
    public static Result compute(ServerLevel level, BlockPos center, int radius, AltarRecipes.Zone zone,
                                 List<BlockPos> taken) {
        Map<BlockPos, RouletteChestConfig> out = new LinkedHashMap<>();
        List<BlockPos> used = new ArrayList<>();
        if (taken != null) used.addAll(taken);
        used.add(center);
        if (zone != null && zone.slots != null) {
            for (AltarRecipes.Slot s : zone.slots) {
                if (s == null || !"chest".equals(s.type) || s.configKey == null) continue;
                RouletteChestConfig cfg = RouletteChestRegistry.get(s.configKey);
                if (cfg == null) continue;
                BlockPos p = ground(level, center.m_7918_(s.x, s.y, s.z));
                if (!free(p, used)) continue;
                out.put(p, cfg);
                used.add(p);
            }
        }
        if (zone == null || zone.autoLayout) {
            List<RouletteChestConfig> cfgs = autoChestConfigs(zone);
            int n = cfgs.size();
            int r = Math.max(2, radius);
            for (int i = 0; i < n; i++) {
                // Angles equally spaced, shifted half a step off the axes; up to 8 nudges of
                // 0.15 rad when the spot is too close to another one.
                double base = (i + 0.5) * Math.PI * 2 / n;
                for (int k = 0; k < 8; k++) {
                    double a = base + (k % 2 == 0 ? 1 : -1) * ((k + 1) / 2) * 0.15;
                    BlockPos p = ground(level, center.m_7918_(
                            (int) Math.round(Math.cos(a) * r), 0, (int) Math.round(Math.sin(a) * r)));
                    if (!free(p, used)) continue;
                    out.put(p, cfgs.get(i));
                    used.add(p);
                    break;
                }
            }
        }
        return new Result(out);
    }

    /** Première case d'air posée sur un bloc solide, de 4 blocs au-dessus à 6 en dessous ; sinon la case donnée. */
    private static BlockPos ground(ServerLevel l, BlockPos p) {
        for (int dy = 4; dy >= -6; dy--) {
            BlockPos q = p.m_6630_(dy);
            if (l.m_8055_(q).m_60795_() && l.m_8055_(q.m_7494_()).m_60795_()
                    && !l.m_8055_(q.m_7495_()).m_60812_(l, q.m_7495_()).m_83281_()) return q;
        }
        return p;
    }

    private static boolean free(BlockPos p, List<BlockPos> used) {
        for (BlockPos u : used)
            if (Math.abs(u.m_123341_() - p.m_123341_()) < 3 && Math.abs(u.m_123343_() - p.m_123343_()) < 3
                    && Math.abs(u.m_123342_() - p.m_123342_()) < 3) return false;
        return true;
    }
}

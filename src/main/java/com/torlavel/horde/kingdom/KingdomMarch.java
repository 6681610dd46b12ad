package com.torlavel.horde.kingdom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * La marche des unités de l'Assaut : de leur porte au Monolithe, par étapes de 8 blocs posées au
 * sol. Une unité marche tant qu'elle n'a pas de cible et n'est pas entrée dans le rayon
 * d'engagement ; le but de marche ({@link KingdomStuckGuard.MarchGoal}) suit l'étape en cours.
 */
final class KingdomMarch {

    private KingdomMarch() {}

    private static final double STEP = 8.0;

    private static final class Route {
        final List<Vec3> points;
        int idx;
        boolean paused;

        Route(List<Vec3> points) { this.points = points; }
    }

    private static final Map<UUID, Route> ROUTES = new HashMap<>();

    /** Trace la route de l'unité, de sa position au bord du rayon d'engagement du centre. */
    static void start(ServerLevel l, Mob m, BlockPos center, int engage) {
        Vec3 from = m.m_20182_();
        Vec3 to = Vec3.m_82539_(center);
        double dx = to.f_82479_ - from.f_82479_, dz = to.f_82481_ - from.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        List<Vec3> pts = new ArrayList<>();
        double stop = Math.max(0.0, len - Math.max(2, engage - 2));
        for (double d = STEP; d < stop; d += STEP) pts.add(ground(l, from.f_82479_ + dx * d / len, from.f_82481_ + dz * d / len));
        pts.add(ground(l, from.f_82479_ + dx * stop / Math.max(1e-6, len), from.f_82481_ + dz * stop / Math.max(1e-6, len)));
        ROUTES.put(m.m_20148_(), new Route(pts));
    }

    private static Vec3 ground(ServerLevel l, double x, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        return new Vec3(bx + 0.5, l.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz), bz + 0.5);
    }

    static boolean isMarching(UUID id) {
        Route r = ROUTES.get(id);
        return r != null && !r.paused && r.idx < r.points.size();
    }

    /** Étape en cours de l'unité, ou null si elle ne marche pas. */
    static Vec3 marchTarget(UUID id) {
        Route r = ROUTES.get(id);
        return r == null || r.idx >= r.points.size() ? null : r.points.get(r.idx);
    }

    /**
     * Avance les routes : étape atteinte (3 blocs) → suivante ; une unité qui combat fait halte ;
     * arrivée dans le rayon d'engagement → la marche prend fin.
     */
    static void update(ServerLevel l, BlockPos center, int engage) {
        Iterator<Map.Entry<UUID, Route>> it = ROUTES.entrySet().iterator();
        double e2 = (double) engage * engage;
        while (it.hasNext()) {
            Map.Entry<UUID, Route> en = it.next();
            Entity e = l.m_8791_(en.getKey());
            if (!(e instanceof Mob m) || !m.m_6084_()) { it.remove(); continue; }
            Route r = en.getValue();
            if (m.m_20275_(center.m_123341_() + 0.5, m.m_20186_(), center.m_123343_() + 0.5) <= e2) { it.remove(); continue; }
            r.paused = m.m_5448_() != null && m.m_5448_().m_6084_();
            while (r.idx < r.points.size() && m.m_20238_(r.points.get(r.idx)) < 9.0) r.idx++;
            if (r.idx >= r.points.size()) it.remove();
        }
    }

    static void forget(UUID id) {
        ROUTES.remove(id);
    }

    static void clear() {
        ROUTES.clear();
    }
}

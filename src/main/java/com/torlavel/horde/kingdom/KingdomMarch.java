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
 * sol. Une unité marche tant qu'elle n'a pas de cible ; le but de marche
 * ({@link KingdomStuckGuard.MarchGoal}) suit l'étape en cours.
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

    /** Trace la route de l'unité, de sa position jusqu'au pied du Monolithe (2 blocs). */
    static void start(ServerLevel l, Mob m, BlockPos center) {
        Vec3 from = m.m_20182_();
        Vec3 to = Vec3.m_82539_(center);
        double dx = to.f_82479_ - from.f_82479_, dz = to.f_82481_ - from.f_82481_;
        double len = Math.max(1e-6, Math.sqrt(dx * dx + dz * dz));
        List<Vec3> pts = new ArrayList<>();
        double stop = Math.max(0.0, len - 2.0);
        for (double d = STEP; d < stop; d += STEP) pts.add(ground(l, from.f_82479_ + dx * d / len, from.f_82481_ + dz * d / len));
        pts.add(ground(l, from.f_82479_ + dx * stop / len, from.f_82481_ + dz * stop / len));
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
     * Avance les routes : une étape atteinte (3 blocs) ou déjà dépassée (plus loin du centre que
     * l'unité, après un déplacement forcé) laisse place à la suivante ; une unité qui combat fait
     * halte ; la dernière étape atteinte, la marche prend fin.
     */
    static void update(ServerLevel l, BlockPos center) {
        Iterator<Map.Entry<UUID, Route>> it = ROUTES.entrySet().iterator();
        Vec3 c = Vec3.m_82539_(center);
        while (it.hasNext()) {
            Map.Entry<UUID, Route> en = it.next();
            Entity e = l.m_8791_(en.getKey());
            if (!(e instanceof Mob m) || !m.m_6084_()) { it.remove(); continue; }
            Route r = en.getValue();
            r.paused = m.m_5448_() != null && m.m_5448_().m_6084_();
            double mine = horizontal(m.m_20182_(), c);
            while (r.idx < r.points.size() && (m.m_20238_(r.points.get(r.idx)) < 9.0
                    || horizontal(r.points.get(r.idx), c) > mine + 1.0)) r.idx++;
            if (r.idx >= r.points.size()) it.remove();
        }
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    static void forget(UUID id) {
        ROUTES.remove(id);
    }

    static void clear() {
        ROUTES.clear();
    }
}

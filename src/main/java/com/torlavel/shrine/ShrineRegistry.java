package com.torlavel.shrine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Registre des sanctuaires actuellement chargés, pour éviter de balayer le monde lors des recherches de proximité.
 */
public final class ShrineRegistry {

    // Ensemble concurrent : ajouts/retraits possibles pendant qu'un autre appel l'itère.
    private static final Set<SeraphShrineBlockEntity> LOADED = ConcurrentHashMap.newKeySet();

    private ShrineRegistry() {}

    public static void add(SeraphShrineBlockEntity be) { LOADED.add(be); }

    /** Retirer est idempotent. */
    public static void remove(SeraphShrineBlockEntity be) { LOADED.remove(be); }

    /** Efface tous les sanctuaires enregistrés. */
    public static void clear() { LOADED.clear(); }

    /** Tous les sanctuaires non retirés dans {@code level} dans un rayon {@code radius} de {@code pos}. */
    public static List<SeraphShrineBlockEntity> nearby(ServerLevel level, Vec3 pos, double radius) {
        List<SeraphShrineBlockEntity> out = new ArrayList<>();
        // Compares squared distances so no square root is needed: a radius of 4 gives r2 = 16.
        double r2 = radius * radius;
        // Iterating the concurrent set is weakly consistent, so shrines added or removed during
        // the loop may or may not be seen.
        for (SeraphShrineBlockEntity be : LOADED) {
            // Shrines in another level, or flagged by m_58901_, stay in the set but are left out
            // of the result.
            if (be.m_58904_() != level || be.m_58901_()) continue;
            if (be.m_58899_().m_252807_().m_82557_(pos) <= r2) out.add(be);
        }
        return out;
    }
}

package com.torlavel.horde.spawn;

import com.torlavel.horde.model.HordeEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

/**
 * Unités vivantes de la horde, par UUID, avec la fiche qui les a fait naître. Une unité morte
 * reste listée jusqu'au prochain {@link #prune} (le butin et les autres écouteurs de la mort
 * la reconnaissent encore).
 */
public final class MobRegistry {

    private MobRegistry() {}

    private static final Map<UUID, HordeEntity> UNITS = new LinkedHashMap<>();
    /** L'entité elle-même, pour savoir si elle vit encore. */
    private static final Map<UUID, Entity> LIVE = new LinkedHashMap<>();

    public static synchronized void register(Entity e, HordeEntity template) {
        if (e == null) return;
        UNITS.put(e.m_20148_(), template != null ? template : new HordeEntity());
        LIVE.put(e.m_20148_(), e);
    }

    /** La fiche de l'unité, ou null si l'UUID n'est pas une unité de la horde. */
    public static synchronized HordeEntity get(UUID id) {
        return id == null ? null : UNITS.get(id);
    }

    /** L'entité suivie (peut être morte ou retirée), ou null. */
    public static synchronized Entity entity(UUID id) {
        return id == null ? null : LIVE.get(id);
    }

    public static synchronized void remove(UUID id) {
        if (id == null) return;
        UNITS.remove(id);
        LIVE.remove(id);
    }

    public static synchronized int size() {
        return UNITS.size();
    }

    /** Copie des entrées : l'appelant peut retirer des unités pendant son parcours. */
    public static synchronized List<Map.Entry<UUID, HordeEntity>> entries() {
        List<Map.Entry<UUID, HordeEntity>> out = new ArrayList<>();
        for (Map.Entry<UUID, HordeEntity> en : UNITS.entrySet()) out.add(Map.entry(en.getKey(), en.getValue()));
        return out;
    }

    /** Oublie les unités mortes ou sorties du monde. Renvoie le nombre d'unités encore en vie. */
    public static synchronized int prune() {
        LIVE.entrySet().removeIf(en -> {
            Entity e = en.getValue();
            boolean gone = e == null || e.m_213877_() || !e.m_6084_();
            if (gone) UNITS.remove(en.getKey());
            return gone;
        });
        // Une fiche sans entité connue ne peut plus être suivie.
        UNITS.keySet().removeIf(id -> !LIVE.containsKey(id));
        return UNITS.size();
    }

    public static synchronized void clear() {
        UNITS.clear();
        LIVE.clear();
    }
}

package com.torlavel.carnet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistance serveur du Carnet du Survivant : par joueur (overworld), si le
 * carnet a déjà été remis, l'instantané des stats <b>à la remise</b> et les
 * objectifs déjà cochés.
 */
public class CarnetData extends SavedData {

    /**
     * Name of the saved file in the overworld data storage; renaming it orphans the existing
     * saves.
     */
    private static final String NAME = "torlavel_carnet";

    public static class Entry {
        /** Le carnet a déjà été remis (idempotence du don). */
        public boolean given = false;
        /** Stats canoniques à la remise — base des deltas d'objectifs. */
        public final Map<String, Long> base = new HashMap<>();
        /** Objectifs déjà cochés. */
        public final Set<String> done = new HashSet<>();
    }

    private final Map<UUID, Entry> data = new HashMap<>();

    public static CarnetData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(CarnetData::load, CarnetData::new, NAME);
    }

    /** Lecture seule : null si le joueur n'a pas d'entrée (sans en créer). */
    public Entry find(UUID id) {
        // Returns null for unknown players without creating an entry.
        return data.get(id);
    }

    public Entry getOrCreate(UUID id) {
        // Creates an empty entry when missing but does not mark the data for saving; callers that
        // change an entry must do it, as onLogin does.
        return data.computeIfAbsent(id, u -> new Entry());
    }

    static CarnetData load(CompoundTag tag) {
        var d = new CarnetData();
        // Type 10 selects compound entries and type 8 (below) string entries; missing keys give
        // defaults (false, empty).
        ListTag list = tag.m_128437_("players", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.m_128728_(i);
            var e = new Entry();
            e.given = p.m_128471_("given");
            CompoundTag b = p.m_128469_("base");
            for (String k : b.m_128431_()) e.base.put(k, b.m_128454_(k));
            // Duplicate ids collapse in the set.
            for (Tag t : p.m_128437_("done", 8)) e.done.add(t.m_7916_());
            d.data.put(p.m_128342_("id"), e);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var en : data.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.m_128362_("id", en.getKey());
            p.m_128379_("given", en.getValue().given);
            CompoundTag b = new CompoundTag();
            for (var s : en.getValue().base.entrySet()) b.m_128356_(s.getKey(), s.getValue());
            p.m_128365_("base", b);
            var done = new ListTag();
            for (String k : en.getValue().done) done.add(StringTag.m_129297_(k));
            p.m_128365_("done", done);
            list.add(p);
        }
        tag.m_128365_("players", list);
        return tag;
    }
}

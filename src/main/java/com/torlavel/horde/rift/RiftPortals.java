/*
 * Keeps a persistent list of playable portal records in the server's saved data under the name
 * torlavel_rift_portals. Each record is written as a compound tag with its positions packed as
 * longs, and read back the same way. find looks up a record by dimension and altar, and add
 * appends one and marks the data for saving. all hands out a copy of the list.
 */
package com.torlavel.horde.rift;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Faille — registre persistant des portails jouables : dimension, autel,
 *  origine et décalages fx/fz. */
public final class RiftPortals extends SavedData {
    /**
     * dim holds the dimension key's location as text, and find compares it by plain string
     * equality.
     */
    public record Rec(String dim, BlockPos altar, BlockPos origin, int fx, int fz) {}

    private final List<Rec> list = new ArrayList<>();

    /**
     * Returns the instance held by the storage, loading it from the named file or creating an
     * empty one on first access.
     */
    public static RiftPortals get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                RiftPortals::load, RiftPortals::new, "torlavel_rift_portals");
    }

    /** Enregistrement du portail de cet autel dans cette dimension, sinon null. */
    public static Rec find(MinecraftServer server, ServerLevel level, BlockPos altar) {
        // Builds the same text form that callers are expected to store in Rec.dim, so the
        // comparison below can match.
        String dim = level.m_46472_().m_135782_().toString();
        // Scans linearly and returns the first match; add does not reject duplicates, so an
        // earlier record for the same altar hides later ones.
        for (Rec r : get(server).list)
            if (r.dim.equals(dim) && r.altar.equals(altar)) return r;
        return null;
    }

    public static void add(MinecraftServer server, Rec rec) {
        RiftPortals d = get(server);
        d.list.add(rec);
        // Without marking the data dirty, the new record would stay in memory and never be written
        // to disk.
        d.m_77762_();
    }

    public static List<Rec> all(MinecraftServer server) {
        // Returns a copy, so callers can iterate or modify it without touching the stored list.
        return new ArrayList<>(get(server).list);
    }

    private static RiftPortals load(CompoundTag tag) {
        RiftPortals d = new RiftPortals();
        ListTag l = tag.m_128437_("portals", 10);   // 10 = CompoundTag
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.m_128728_(i);
            // Positions were packed to longs in m_7176_ and are unpacked here; a missing key reads
            // as 0 and yields that position.
            d.list.add(new Rec(c.m_128461_("dim"), BlockPos.m_122022_(c.m_128454_("altar")),
                    BlockPos.m_122022_(c.m_128454_("origin")), c.m_128451_("fx"), c.m_128451_("fz")));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag l = new ListTag();
        for (Rec r : list) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("dim", r.dim);
            c.m_128356_("altar", r.altar.m_121878_());
            c.m_128356_("origin", r.origin.m_121878_());
            c.m_128405_("fx", r.fx);
            c.m_128405_("fz", r.fz);
            l.add(c);
        }
        tag.m_128365_("portals", l);
        return tag;
    }
}

package com.torlavel.altar;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registre des autels liés (SavedData de l'overworld, {@code torlavel_altars}) : pour chaque
 * autel, sa horde, son type, son verrou (autel d'arène), sa zone et son style.
 */
public class AltarStore extends SavedData {

    /** Un autel connu. Modifier une entrée puis la repasser à {@link #register} l'enregistre. */
    public static class AltarEntry {
        public String hordeName;
        public String dim;
        public int x, y, z;
        public String type;
        /** Verrouillé : la horde ne peut plus être changée (autel d'arène). */
        public boolean locked;
        /** Arène portée par l'autel, ou null. */
        public String arenaId;
        /** Rayon de la zone de jeu autour de l'autel (0 = celui de la horde). */
        public int zoneRadius;
        /** Style appliqué : nom de teinture et preset de particules ("" = aucun). */
        public String color = "";
        public String particles = "";

        public AltarEntry(String hordeName, String dim, int x, int y, int z, String type) {
            this.hordeName = hordeName;
            this.dim = dim;
            this.x = x; this.y = y; this.z = z;
            this.type = type;
        }

        public BlockPos pos() { return new BlockPos(x, y, z); }

        String key() { return AltarStore.key(dim, x, y, z); }
    }

    private static final String NAME = "torlavel_altars";
    private final Map<String, AltarEntry> entries = new LinkedHashMap<>();

    private static String key(String dim, int x, int y, int z) {
        return dim + "|" + x + "|" + y + "|" + z;
    }

    /** Données du serveur en cours, ou null hors serveur. */
    private static AltarStore data() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129783_() == null) return null;
        return server.m_129783_().m_8895_().m_164861_(AltarStore::load, AltarStore::new, NAME);
    }

    /** Entrée de l'autel en {@code pos} dans la dimension {@code dim}, ou null. */
    public static AltarEntry get(String dim, BlockPos pos) {
        AltarStore d = data();
        if (d == null || dim == null || pos == null) return null;
        return d.entries.get(key(dim, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
    }

    /** Ajoute ou remplace l'entrée (clé : dimension + position) et marque les données à sauver. */
    public static void register(AltarEntry e) {
        AltarStore d = data();
        if (d == null || e == null || e.dim == null) return;
        d.entries.put(e.key(), e);
        d.m_77762_();
    }

    /** Oublie l'autel en {@code pos} (cassé ou délié). */
    static void remove(String dim, BlockPos pos) {
        AltarStore d = data();
        if (d == null || dim == null || pos == null) return;
        if (d.entries.remove(key(dim, pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) != null) d.m_77762_();
    }

    // ----- SavedData -----

    static AltarStore load(CompoundTag tag) {
        AltarStore s = new AltarStore();
        for (Tag t : tag.m_128437_("altars", 10)) {
            CompoundTag c = (CompoundTag) t;
            AltarEntry e = new AltarEntry(c.m_128461_("horde"), c.m_128461_("dim"),
                    c.m_128451_("x"), c.m_128451_("y"), c.m_128451_("z"), c.m_128461_("type"));
            e.locked = c.m_128471_("locked");
            String arena = c.m_128461_("arena");
            e.arenaId = arena.isEmpty() ? null : arena;
            e.zoneRadius = c.m_128451_("zoneRadius");
            e.color = c.m_128461_("color");
            e.particles = c.m_128461_("particles");
            s.entries.put(e.key(), e);
        }
        return s;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag l = new ListTag();
        for (AltarEntry e : entries.values()) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("horde", nn(e.hordeName));
            c.m_128359_("dim", nn(e.dim));
            c.m_128405_("x", e.x); c.m_128405_("y", e.y); c.m_128405_("z", e.z);
            c.m_128359_("type", nn(e.type));
            c.m_128379_("locked", e.locked);
            c.m_128359_("arena", nn(e.arenaId));
            c.m_128405_("zoneRadius", e.zoneRadius);
            c.m_128359_("color", nn(e.color));
            c.m_128359_("particles", nn(e.particles));
            l.add(c);
        }
        tag.m_128365_("altars", l);
        return tag;
    }

    private static String nn(String s) { return s == null ? "" : s; }
}

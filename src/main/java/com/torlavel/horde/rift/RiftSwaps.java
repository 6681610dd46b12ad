package com.torlavel.horde.rift;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Remplacement, à la pose, des blocs d'un plan par d'autres blocs (table
 * blockSwaps des réglages de Faille). Clé = id de bloc (tous ses états) ou
 * bloc avec états (paire d'états exacte) ; les propriétés absentes du bloc
 * cible sont ignorées sans bruit.
 */
public final class RiftSwaps {
    private RiftSwaps() {}

    /** Table source des tables compilées — recompilées quand elle change. */
    private static Map<String, String> source;
    private static final Map<Block, Block> BLOCKS = new HashMap<>();
    private static final Map<BlockState, BlockState> EXACT = new HashMap<>();

    static void load(HordeConfigMultiData.RiftSettings rs) {
        var m = rs != null ? rs.blockSwaps : null;
        // Compared by reference: the tables are rebuilt only when a different map object arrives,
        // so the same map edited in place is not recompiled. A null after a null does nothing.
        if (m == source) return;
        source = m;
        BLOCKS.clear();
        EXACT.clear();
        // With no table, both maps stay empty and sw returns every state unchanged.
        if (m == null) return;
        for (Map.Entry<String, String> e : m.entrySet()) {
            try {
                var to = ResourceLocation.m_135820_(e.getValue().trim());
                if (to == null || !BuiltInRegistries.f_256975_.m_7804_(to)) { warn(e.getValue()); continue; }
                Block target = BuiltInRegistries.f_256975_.m_7745_(to);
                String k = e.getKey().trim();
                // A key with "[" names one exact state. Only that state is swapped, to the
                // target's default state plus the carried properties.
                if (k.contains("[")) {
                    BlockState from = BlockStateParser.m_245437_(BuiltInRegistries.f_256975_
                            .m_255303_(), k, false).f_234748_();
                    EXACT.put(from, carry(from, target.m_49966_()));
                } else {
                    var fr = ResourceLocation.m_135820_(k);
                    if (fr == null || !BuiltInRegistries.f_256975_.m_7804_(fr)) { warn(k); continue; }
                    BLOCKS.put(BuiltInRegistries.f_256975_.m_7745_(fr), target);
                }
            } catch (Exception ex) { warn(e.getKey() + " → " + e.getValue()); }
        }
        TorlaVelMod.LOGGER.info("[Faille] Remplacements de blocs : {} bloc(s), {} état(s).", BLOCKS.size(), EXACT.size());
    }

    private static void warn(String what) {
        TorlaVelMod.LOGGER.warn("[Faille] blockSwaps : bloc inconnu « {} » (ignoré).", what);
    }

    /** L'état de remplacement de [st] — lui-même si aucune règle. */
    public static BlockState sw(BlockState st) {
        if (st == null || (BLOCKS.isEmpty() && EXACT.isEmpty())) return st;
        // Exact-state rules are checked first, so they win over a rule on the whole block.
        BlockState ex = EXACT.get(st);
        if (ex != null) return ex;
        Block to = BLOCKS.get(st.m_60734_());
        return to == null ? st : carry(st, to.m_49966_());
    }

    /** Porte les propriétés communes sur l'état cible (par nom et valeur). */
    private static BlockState carry(BlockState from, BlockState to) {
        for (Property<?> p : from.m_61147_()) {
            var q = to.m_60734_().m_49965_().m_61081_(p.m_61708_());
            if (q == null) continue;
            // The value goes through its text name and is re-parsed by the target's property. So
            // "facing=north" carries onto any block with a "facing" that accepts "north". A value
            // the target rejects leaves the target's default.
            String v = ((Property) p).m_6940_(from.m_61143_(p));
            Optional<?> val = q.m_6215_(v);
            if (val.isPresent()) to = (BlockState) to.m_61124_((Property) q, (Comparable) val.get());
        }
        return to;
    }

    /** Fichiers déjà signalés, pour ne prévenir qu'une fois. */
    private static final Set<String> WARNED = new HashSet<>();

    public static Path dir() { return FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("rift"); }

    /** Ouvre un plan : embarqué dans le mod si builtin (un fichier de config
     *  du même nom est alors ignoré, avec un avertissement), sinon depuis le
     *  dossier de config — null si absent. */
    static InputStream open(String file, boolean builtin) throws IOException {
        Path f = dir().resolve(file);
        if (builtin) {
            // WARNED.add is false for a name already seen, so each file warns at most once per
            // run.
            if (Files.exists(f) && WARNED.add(file))
                TorlaVelMod.LOGGER.warn(
                        "[Faille] config/torlavel/rift/{} porte le nom d'un plan du mod : ignoré (choisis un autre identifiant).", file);
            // Returns null if the mod has no resource of that name.
            return RiftSwaps.class.getResourceAsStream("/data/torlavel/rift/" + file);
        }
        // Null when the file is missing. The caller closes the stream it gets.
        return Files.exists(f) ? Files.newInputStream(f) : null;
    }
}

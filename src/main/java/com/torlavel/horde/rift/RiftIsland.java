package com.torlavel.horde.rift;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Faille — colle les plans d'îles statiques (fichiers JSON). Le plan est
 *  compté depuis son marqueur de centre et décalé au centre de la Faille.
 *  Plans du mod : r16, r32, r48. Les anneaux sont collés au fur et à mesure
 *  que le rayon grandit (écroûtage de 2 blocs sur le bord intérieur). */
final class RiftIsland {
    private RiftIsland() {}

    private static int bucket(int radius) {
        // Radius 16 or less uses the r16 plan and 17 to 32 uses r32. Everything larger uses r48,
        // so a radius above 48 adds nothing past the edge of that plan.
        return radius <= 16 ? 16 : radius <= 32 ? 32 : 48;
    }

    private static final class Plan {
        int cx, cy, cz;
        String[][] layers;          // [y][z] chaînes de caractères de palette
        Map<Character, BlockState> pal = new HashMap<>();
    }
    /**
     * This is keyed by bucket. A failed read is not cached, so it is retried and logged again on
     * every call.
     */
    private static final Map<Integer, Plan> CACHE = new HashMap<>();
    /**
     * -1 means nothing has been pasted yet, so the first ring() also fills the interior.
     */
    private static int innerBucket = -1;           // palier du dernier collage

    private static final Map<String, Plan> CUSTOM = new HashMap<>();  // nom → plan lu
    /**
     * Each name here has already been warned about, so the warning is logged once per name for the
     * life of the process.
     */
    private static final Set<String> BAD = new HashSet<>();

    /** Plan d'île personnalisé (Rift-settings `islandPlan` = nom, fichier
     *  `island_<nom>.json`). null quand le champ est vide, quand il désigne un
     *  plan du mod (r16/r32/r48) ou quand le plan est introuvable/illisible :
     *  on retombe alors sur le plan du mod, en l'annonçant. */
    private static Plan custom() {
        String name = RiftManager.settings().islandPlan;
        if (name == null || name.isBlank()) return null;
        name = name.trim();
        // Les noms des plans du mod sont refusés ici : le plan du mod est utilisé.
        if (name.matches("(?i)r(16|32|48)")) {
            if (BAD.add(name)) TorlaVelMod.LOGGER.warn(
                    "[Faille] islandPlan « {} » : nom d'un plan du mod, plan du mod utilisé.", name);
            return null;
        }
        Plan c = CUSTOM.get(name);
        if (c != null) return c;
        // A name that failed once is not read again while the process runs, even if the file
        // appears later.
        if (BAD.contains(name)) return null;
        c = read("island_" + name + ".json", false);
        if (c == null) {
            BAD.add(name);
            TorlaVelMod.LOGGER.warn(
                    "[Faille] Plan d'île « {} » introuvable ou illisible : île du mod.", name);
            return null;
        }
        CUSTOM.put(name, c);
        return c;
    }

    private static Plan plan(int b) {
        Plan cu = custom();
        // A custom plan replaces all three buckets, whatever the radius.
        if (cu != null) return cu;
        Plan cached = CACHE.get(b);
        if (cached != null) return cached;
        Plan p = read("island_r" + b + ".json", true);
        if (p != null) CACHE.put(b, p);
        return p;
    }

    private static Plan read(String file, boolean builtin) {
        Plan p = new Plan();
        try (InputStream in = RiftSwaps.open(file, builtin)) {
            if (in == null) throw new IllegalStateException("plan d'île introuvable : " + file);
            JsonObject o = JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("palette").entrySet()) {
                // Palette keys must be a single character. Any other key is skipped, and its cells
                // then read as null and are left empty.
                if (e.getKey().length() != 1) continue;
                // A block string that fails to parse throws, and the whole plan is dropped in the
                // catch below.
                BlockState st = BlockStateParser.m_245437_(
                                BuiltInRegistries.f_256975_.m_255303_(), e.getValue().getAsString(), false)
                        .f_234748_();
                // Multiface blocks get their down face set, so the pasted block sits on the block
                // below it.
                if (st.m_60734_() instanceof MultifaceBlock)
                    st = st.m_61124_(MultifaceBlock.m_153933_(Direction.DOWN), true);
                p.pal.put(e.getKey().charAt(0), st);
            }
            JsonArray c = o.getAsJsonObject("markers").getAsJsonArray("center_surface");
            // The center_surface cell is placed on CENTER. For example, with cx = 16, plan column
            // x = 20 lands at CENTER.x + 4.
            p.cx = c.get(0).getAsInt(); p.cy = c.get(1).getAsInt(); p.cz = c.get(2).getAsInt();
            JsonArray ly = o.getAsJsonArray("layers");
            p.layers = new String[ly.size()][];
            for (int y = 0; y < ly.size(); y++) {
                JsonArray rows = ly.get(y).getAsJsonArray();
                p.layers[y] = new String[rows.size()];
                for (int z = 0; z < rows.size(); z++)
                    p.layers[y][z] = rows.get(z).getAsString();
            }
            return p;
        } catch (Exception ex) {
            TorlaVelMod.LOGGER.error("[Faille] Plan d'île {} illisible : {}", file, ex.getMessage());
            return null;
        }
    }

    /** Collage complet jusqu'au rayon donné. false = pas de plan disponible. */
    static boolean place(ServerLevel l, int radius) {
        Plan p = plan(bucket(radius));
        if (p == null) return false;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos c = RiftManager.CENTER;
        for (int y = 0; y < p.layers.length; y++)
            for (int z = 0; z < p.layers[y].length; z++) {
                String row = p.layers[y][z];
                for (int x = 0; x < row.length(); x++) {
                    BlockState st = p.pal.get(row.charAt(x));
                    if (st == null || st.m_60795_()) continue;
                    // This clips to a disc: a column at distance 16.4 is kept for radius 16, and
                    // one at 16.6 is dropped.
                    if (Math.hypot(x - p.cx, z - p.cz) > radius + 0.5) continue;
                    l.m_7731_(m.m_122178_(c.m_123341_() + x - p.cx,
                            c.m_123342_() + y - p.cy, c.m_123343_() + z - p.cz),
                            RiftSwaps.sw(st), 2);      // 2 = pas de mise à jour des voisins
                }
            }
        // The bucket is recorded so that a later ring() fills the interior only when the bucket
        // changes.
        innerBucket = bucket(radius);
        return true;
    }

    /** Collage de l'anneau from→to. false = pas de plan disponible. */
    static boolean ring(ServerLevel l, int from, int to, int finalRadius) {
        // The bucket follows the larger of finalRadius and to, so the whole growth uses the plan
        // of the final size.
        Plan p = plan(bucket(Math.max(finalRadius, to)));
        if (p == null) return false;
        // le palier a changé depuis le dernier collage : on comble aussi
        // l'air restant à l'intérieur de l'anneau
        boolean inner = innerBucket != bucket(Math.max(finalRadius, to));
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos c = RiftManager.CENTER;
        for (int y = 0; y < p.layers.length; y++)
            for (int z = 0; z < p.layers[y].length; z++) {
                String row = p.layers[y][z];
                for (int x = 0; x < row.length(); x++) {
                    double d = Math.hypot(x - p.cx, z - p.cz);
                    if (d > to + 0.5) continue;
                    BlockState st = p.pal.get(row.charAt(x));
                    boolean air0 = st == null || st.m_60795_();   // absent ou air dans le plan
                    m.m_122178_(c.m_123341_() + x - p.cx, c.m_123342_() + y - p.cy,
                            c.m_123343_() + z - p.cz);
                    // Cells at distances in (from - 2, to + 0.5] are pasted over whatever is
                    // there. For from = 10 and to = 12 that is (8, 12.5].
                    if (d > from - 2) {
                        if (!air0) l.m_7731_(m, RiftSwaps.sw(st), 2);   // anneau + bord intérieur
                    } else if (inner && !air0 && l.m_8055_(m).m_60795_()) {
                        l.m_7731_(m, RiftSwaps.sw(st), 2);  // combler l'air à l'intérieur
                    }
                }
            }
        innerBucket = bucket(Math.max(finalRadius, to));
        return true;
    }
}

package com.torlavel.arena;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.editor.HordeJson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.fml.ModList;

/**
 * Plan d'une arène, lu dans {@code /data/torlavel/arenas/<id>.json} : une palette (un caractère →
 * un état de bloc), des couches de lignes (y du bas vers le haut, z ligne par ligne, x caractère
 * par caractère), des marqueurs nommés en coordonnées du plan ({@code [x, y, z]}) et les réglages
 * de pose. Un espace laisse le terrain tel quel ; un caractère absent de la palette aussi.
 *
 * <p>Dans le monde, l'origine {@code (ox, oz)} est le coin nord-ouest de l'emprise tournée et la
 * couche {@code groundY} du plan est posée à la hauteur {@code y0}.</p>
 */
public final class ArenaBlueprint {

    private static final Map<String, ArenaBlueprint> CACHE = new ConcurrentHashMap<>();
    /** Ids déjà introuvables ou illisibles : pas relus (ni re-signalés) avant {@link #clearCache}. */
    private static final Set<String> BAD = ConcurrentHashMap.newKeySet();

    public final String id;
    /** Horde de l'autel de l'arène ("" = autel non adopté). */
    public final String hordeName;
    /** Emprise du plan non tourné (x, z) et nombre de couches. */
    public final int sx, sz, sy;

    private final char[][][] cells;                 // [y][z][x], ' ' = rien
    private final Map<Character, BlockState> palette;
    private final Map<String, List<int[]>> markers; // coordonnées du plan
    private final String requiresMod;
    private final boolean square, floating, aquatic, kingdom;
    private final double radius;
    private final int maxSlope, floatY, groundY, clearHeight, blendWidth;
    private final List<String> marketChests;
    private final String calmKey;

    private ArenaBlueprint(String id, JsonObject o) {
        this.id = id;
        this.hordeName = HordeJson.str(o, "hordeName", "");
        this.requiresMod = HordeJson.str(o, "requiresMod", "");
        this.square = !"round".equalsIgnoreCase(HordeJson.str(o, "shape", "square"));
        this.floating = HordeJson.bool(o, "floating", false);
        this.aquatic = HordeJson.bool(o, "aquatic", false);
        this.kingdom = HordeJson.bool(o, "kingdom", false);
        this.maxSlope = HordeJson.num(o, "maxSlope", -1);
        this.floatY = HordeJson.num(o, "floatY", 100);
        this.groundY = Math.max(0, HordeJson.num(o, "groundY", 0));
        this.clearHeight = Math.max(0, HordeJson.num(o, "clearHeight", 12));
        this.blendWidth = Math.max(0, HordeJson.num(o, "blendWidth", 4));
        this.calmKey = HordeJson.str(o, "calmKey", "");

        palette = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("palette").entrySet()) {
            // Keys must be one character; a block string that fails to parse throws, and the whole
            // plan is refused by load.
            if (e.getKey().length() != 1) continue;
            try {
                palette.put(e.getKey().charAt(0), BlockStateParser.m_245437_(
                        BuiltInRegistries.f_256975_.m_255303_(), e.getValue().getAsString(), false).f_234748_());
            } catch (CommandSyntaxException ex) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }

        JsonArray ly = o.getAsJsonArray("layers");
        int w = 0, d = 0;
        for (JsonElement l : ly) {
            JsonArray rows = l.getAsJsonArray();
            d = Math.max(d, rows.size());
            for (JsonElement r : rows) w = Math.max(w, r.getAsString().length());
        }
        sx = w; sz = d; sy = ly.size();
        cells = new char[sy][sz][sx];
        for (int y = 0; y < sy; y++) {
            JsonArray rows = ly.get(y).getAsJsonArray();
            for (int z = 0; z < sz; z++) {
                // Short rows and missing rows are padded with spaces (terrain kept).
                String row = z < rows.size() ? rows.get(z).getAsString() : "";
                for (int x = 0; x < sx; x++) cells[y][z][x] = x < row.length() ? row.charAt(x) : ' ';
            }
        }

        markers = new LinkedHashMap<>();
        if (o.has("markers") && o.get("markers").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("markers").entrySet()) {
                List<int[]> pts = new ArrayList<>();
                JsonArray a = e.getValue().getAsJsonArray();
                // A single point may be written [x, y, z] instead of [[x, y, z]].
                if (!a.isEmpty() && a.get(0).isJsonPrimitive()) pts.add(point(a));
                else for (JsonElement p : a) pts.add(point(p.getAsJsonArray()));
                markers.put(e.getKey(), pts);
            }
        }

        this.radius = HordeJson.dbl(o, "radius", Math.min(sx, sz) / 2.0);
        List<String> mc = new ArrayList<>();
        if (o.has("marketChests") && o.get("marketChests").isJsonArray())
            for (JsonElement e : o.getAsJsonArray("marketChests")) mc.add(e.getAsString());
        this.marketChests = List.copyOf(mc);
    }

    private static int[] point(JsonArray a) {
        return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
    }

    // ───────────────────────── chargement ─────────────────────────

    /** Plan de l'arène {@code id}, ou null s'il est introuvable ou illisible (signalé au journal une fois). */
    public static ArenaBlueprint load(String id) {
        if (id == null || !id.matches("[a-z0-9_]+")) return null;
        ArenaBlueprint b = CACHE.get(id);
        if (b != null || BAD.contains(id)) return b;
        String res = "/data/torlavel/arenas/" + id + ".json";
        try (InputStream in = ArenaBlueprint.class.getResourceAsStream(res)) {
            if (in == null) {
                TorlaVelMod.LOGGER.warn("[Arènes] Plan « {} » introuvable ({}).", id, res);
            } else {
                b = new ArenaBlueprint(id, JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Arènes] Plan « {} » illisible : {}", id, e.getMessage());
            b = null;
        }
        if (b == null) BAD.add(id);
        else CACHE.put(id, b);
        return b;
    }

    /** Oublie les plans chargés (et les échecs) : ils seront relus. */
    public static void clearCache() {
        CACHE.clear();
        BAD.clear();
    }

    // ───────────────────────── réglages ─────────────────────────

    /** Faux si l'arène demande un mod absent. */
    public boolean available() { return requiresMod.isBlank() || ModList.get().isLoaded(requiresMod); }
    public String requiresMod() { return requiresMod; }
    public boolean square() { return square; }
    public boolean floating() { return floating; }
    public boolean aquatic() { return aquatic; }
    /** Arène du mode royaume (portes fixes, marché). */
    public boolean kingdom() { return kingdom; }
    /** Rayon de jeu autour du centre, en blocs. */
    public double radius() { return radius; }
    /** Pente tolérée sous le plan ; négatif = réglage global (et pose forcée pour une arène carrée). */
    public int maxSlope() { return maxSlope; }
    /** Hauteur minimale d'une arène flottante. */
    public int floatY() { return floatY; }
    /** Couche du plan posée au niveau du sol. */
    public int planGroundY() { return groundY; }
    /** Hauteur dégagée au-dessus du sol. */
    public int clearHeight() { return clearHeight; }
    /** Largeur de l'anneau de raccord au terrain autour de l'emprise. */
    public int blendWidth() { return blendWidth; }
    /** Noms des coffres du marché (arène royaume). */
    public List<String> marketChests() { return marketChests; }
    /** Clé de lang de l'accalmie du marché ("" = aucune). */
    public String calmKey() { return calmKey; }

    // ───────────────────────── géométrie ─────────────────────────

    private static boolean quarter(Rotation rot) {
        return rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90;
    }

    /** Emprise tournée {largeur x, profondeur z}. */
    public int[] size(Rotation rot) {
        return quarter(rot) ? new int[]{sz, sx} : new int[]{sx, sz};
    }

    /** Case du plan (x, z) → décalage dans l'emprise tournée. */
    private int[] turn(int x, int z, Rotation rot) {
        return switch (rot) {
            case CLOCKWISE_90 -> new int[]{sz - 1 - z, x};
            case CLOCKWISE_180 -> new int[]{sx - 1 - x, sz - 1 - z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, sx - 1 - x};
            default -> new int[]{x, z};
        };
    }

    /** Décalage dans l'emprise tournée → case du plan (x, z). */
    private int[] unturn(int rx, int rz, Rotation rot) {
        return switch (rot) {
            case CLOCKWISE_90 -> new int[]{rz, sz - 1 - rx};
            case CLOCKWISE_180 -> new int[]{sx - 1 - rx, sz - 1 - rz};
            case COUNTERCLOCKWISE_90 -> new int[]{sx - 1 - rz, rx};
            default -> new int[]{rx, rz};
        };
    }

    private BlockPos world(int x, int y, int z, int ox, int oz, int y0, Rotation rot) {
        int[] r = turn(x, z, rot);
        return new BlockPos(ox + r[0], y0 + y - groundY, oz + r[1]);
    }

    /** Marqueurs dans le monde, pour cette origine et cette rotation. */
    public Map<String, List<BlockPos>> worldMarkers(int ox, int oz, int y0, Rotation rot) {
        Map<String, List<BlockPos>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<int[]>> e : markers.entrySet()) {
            List<BlockPos> l = new ArrayList<>();
            for (int[] p : e.getValue()) l.add(world(p[0], p[1], p[2], ox, oz, y0, rot));
            out.put(e.getKey(), l);
        }
        return out;
    }

    /** Positions dans le monde des cases portant le caractère {@code c}. */
    public List<BlockPos> cellsOf(char c, int ox, int oz, int y0, Rotation rot) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = 0; y < sy; y++)
            for (int z = 0; z < sz; z++)
                for (int x = 0; x < sx; x++)
                    if (cells[y][z][x] == c) out.add(world(x, y, z, ox, oz, y0, rot));
        return out;
    }

    /** Positions dans le monde des cases dont le bloc de palette est {@code b}. */
    public List<BlockPos> cellsOfBlock(Block b, int ox, int oz, int y0, Rotation rot) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = 0; y < sy; y++)
            for (int z = 0; z < sz; z++)
                for (int x = 0; x < sx; x++) {
                    BlockState st = palette.get(cells[y][z][x]);
                    if (st != null && st.m_60734_() == b) out.add(world(x, y, z, ox, oz, y0, rot));
                }
        return out;
    }

    /** Vrai si la colonne (x, z) du plan porte au moins une case. */
    private boolean column(int x, int z) {
        for (int y = 0; y < sy; y++) if (cells[y][z][x] != ' ') return true;
        return false;
    }

    // ───────────────────────── pose ─────────────────────────

    /** Une pose par commande : origine, niveau du sol, centre et marqueurs dans le monde. */
    public record Placement(BlockPos origin, int groundY, BlockPos center, Map<String, List<BlockPos>> markers) {
        /** Premier marqueur de ce nom, ou null. */
        public BlockPos marker(String name) {
            List<BlockPos> l = markers.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }
    }

    /**
     * Pose l'arène centrée sur {@code center}, sol au bloc sous {@code center} (celui où l'on se
     * tient), sans découpe.
     */
    public Placement place(ServerLevel level, BlockPos center, Rotation rot) {
        int[] d = size(rot);
        int ox = center.m_123341_() - d[0] / 2, oz = center.m_123343_() - d[1] / 2;
        int y0 = center.m_123342_() - 1;
        build(level, ox, oz, y0, rot, null, false);
        return new Placement(new BlockPos(ox, y0, oz), y0, new BlockPos(ox + d[0] / 2, y0, oz + d[1] / 2),
                worldMarkers(ox, oz, y0, rot));
    }

    /**
     * Construit l'arène : dégage le volume au-dessus de l'emprise, comble le dessous jusqu'au
     * terrain (sauf arène flottante ou aquatique), rabote l'anneau de raccord, puis pose les cases
     * du plan. {@code clip} limite les écritures (null = aucune limite) ; {@code worldgen} écrit sans
     * mise à jour des voisins, comme pendant la génération.
     */
    public void build(WorldGenLevel level, int ox, int oz, int y0, Rotation rot, BoundingBox clip, boolean worldgen) {
        int flags = worldgen ? Block.UPDATE_CLIENTS : 3;
        int[] d = size(rot);
        int bottom = y0 - groundY, top = y0 + Math.max(clearHeight, sy - groundY);
        BlockState air = Blocks.f_50016_.m_49966_();
        boolean terrain = !floating && !aquatic;
        for (int rx = 0; rx < d[0]; rx++)
            for (int rz = 0; rz < d[1]; rz++) {
                int[] c = unturn(rx, rz, rot);
                if (!column(c[0], c[1])) continue;
                int wx = ox + rx, wz = oz + rz;
                // Dégagement au-dessus du plan.
                for (int y = y0 + sy - groundY; y <= top; y++) put(level, wx, y, wz, air, clip, flags, true);
                if (!terrain) continue;
                // Fondations : la case la plus basse de la colonne descend jusqu'au terrain (48 au plus).
                BlockState fill = null;
                for (int y = 0; y < sy && fill == null; y++) {
                    BlockState st = palette.get(cells[y][c[1]][c[0]]);
                    if (st != null && !st.m_60795_()) fill = st.m_60717_(rot);
                }
                if (fill == null) continue;
                for (int y = bottom - 1; y >= bottom - 48; y--) {
                    BlockState cur = level.m_8055_(new BlockPos(wx, y, wz));
                    if (!cur.m_60795_() && !cur.m_247087_() && cur.m_60819_().m_76178_()) break;
                    put(level, wx, y, wz, fill, clip, flags, false);
                }
            }
        if (terrain) {
            // Anneau de raccord : au pas d de l'emprise, le terrain est rasé au-dessus de y0 + d.
            for (int rx = -blendWidth; rx < d[0] + blendWidth; rx++)
                for (int rz = -blendWidth; rz < d[1] + blendWidth; rz++) {
                    int dist = Math.max(Math.max(-rx, rx - d[0] + 1), Math.max(-rz, rz - d[1] + 1));
                    if (dist <= 0) continue;
                    for (int y = y0 + dist + 1; y <= top; y++) put(level, ox + rx, y, oz + rz, air, clip, flags, true);
                }
        }
        for (int y = 0; y < sy; y++)
            for (int z = 0; z < sz; z++)
                for (int x = 0; x < sx; x++) {
                    BlockState st = palette.get(cells[y][z][x]);
                    if (st == null) continue;
                    BlockPos p = world(x, y, z, ox, oz, y0, rot);
                    put(level, p.m_123341_(), p.m_123342_(), p.m_123343_(), st.m_60717_(rot), clip, flags, false);
                }
    }

    private static void put(WorldGenLevel level, int x, int y, int z, BlockState st, BoundingBox clip, int flags,
                            boolean onlyIfSolid) {
        BlockPos p = new BlockPos(x, y, z);
        if (clip != null && !clip.m_71051_(p)) return;
        // Clearing skips cells that are already air, so empty sky costs no write.
        if (onlyIfSolid && level.m_8055_(p).m_60795_()) return;
        level.m_7731_(p, st, flags);
    }

    // ───────────────────────── végétation ─────────────────────────

    /** Arbres et plantes : troncs, feuillages, et tout bloc remplaçable qui n'est ni air ni fluide. */
    private static boolean vegetation(BlockState st) {
        if (st.m_60795_()) return false;
        return st.m_204336_(BlockTags.f_13106_) || st.m_60734_() instanceof LeavesBlock
                || st.m_247087_() && st.m_60819_().m_76178_();
    }

    /**
     * Retire, dans l'emprise (et {@code clip}), les arbres et plantes que le plan ne pose pas
     * lui-même, du bas du plan jusqu'à 10 blocs au-dessus du volume dégagé.
     */
    public void sweepVegetation(ServerLevel level, int ox, int oz, int y0, Rotation rot, BoundingBox clip) {
        int[] d = size(rot);
        int bottom = y0 - groundY, top = y0 + Math.max(clearHeight, sy - groundY) + 10;
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int rx = 0; rx < d[0]; rx++)
            for (int rz = 0; rz < d[1]; rz++) {
                int wx = ox + rx, wz = oz + rz;
                int[] c = unturn(rx, rz, rot);
                for (int y = bottom; y <= top; y++) {
                    BlockPos p = new BlockPos(wx, y, wz);
                    if (clip != null && !clip.m_71051_(p)) continue;
                    BlockState st = level.m_8055_(p);
                    if (!vegetation(st)) continue;
                    int ly = y - bottom;
                    BlockState planned = ly < sy ? palette.get(cells[ly][c[1]][c[0]]) : null;
                    // What the plan itself places stays (a planted bush, a leaf roof).
                    if (planned != null && planned.m_60734_() == st.m_60734_()) continue;
                    level.m_7731_(p, air, Block.UPDATE_CLIENTS);
                }
            }
    }
}

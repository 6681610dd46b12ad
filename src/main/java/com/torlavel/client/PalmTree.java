package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.torlavel.entity.GisementEntity;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a palm tree from the entity's block list as real blocks (leaves made
 * persistent): a trunk that drifts sideways in its upper half, a leaf crown with
 * drooping fronds, and fruits hanging under the crown. The tree shrinks and
 * tilts as it loses health.
 */
@OnlyIn(Dist.CLIENT)
public final class PalmTree {

    private PalmTree() {}

    private static final float U = 0.62F; // units per block

    /**
     * Parses comma-separated block ids. Blank entries, ids that throw, and ids resolving to the
     * registry's default block are dropped. If nothing is left, the fallback is used; a null
     * fallback gives an empty list.
     */
    private static List<net.minecraft.world.level.block.state.BlockState> states(String csv, net.minecraft.world.level.block.state.BlockState fallback) {
        java.util.List<net.minecraft.world.level.block.state.BlockState> out = new java.util.ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.isBlank()) {
            try {
                net.minecraft.world.level.block.Block b = net.minecraft.core.registries.BuiltInRegistries.f_256975_
                        .m_7745_(new net.minecraft.resources.ResourceLocation(s.trim()));
                if (b != net.minecraft.world.level.block.Blocks.f_50016_) out.add(b.m_49966_());
            } catch (Exception ignored) {}
        }
        if (out.isEmpty() && fallback != null) out.add(fallback);
        return out;
    }

    /** Sets PERSISTENT on leaf states so they never decay. */
    private static List<net.minecraft.world.level.block.state.BlockState> persistent(
            List<net.minecraft.world.level.block.state.BlockState> in) {
        java.util.List<net.minecraft.world.level.block.state.BlockState> out = new java.util.ArrayList<>();
        for (var s : in) {
            out.add(s.m_61138_(net.minecraft.world.level.block.LeavesBlock.f_54419_)
                    ? s.m_61124_(net.minecraft.world.level.block.LeavesBlock.f_54419_, true) : s);
        }
        return out;
    }

    /** {@code *_log} / {@code *_wood} → {@code stripped_*} when that block exists, else unchanged. */
    private static net.minecraft.world.level.block.state.BlockState stripped(
            net.minecraft.world.level.block.state.BlockState s) {
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(s.m_60734_());
        if (id.m_135815_().endsWith("_log") || id.m_135815_().endsWith("_wood")) {
            net.minecraft.resources.ResourceLocation sid = new net.minecraft.resources.ResourceLocation(
                    id.m_135827_(), "stripped_" + id.m_135815_());
            net.minecraft.world.level.block.Block b =
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(sid);
            if (b != net.minecraft.world.level.block.Blocks.f_50016_) return b.m_49966_();
        }
        return s;
    }

    public static void render(GisementEntity e, float pt, PoseStack pose, MultiBufferSource buffers,
            int packed, BlockRenderDispatcher dispatcher, float progress, float scale) {
        // The limit of -1 keeps trailing empty segments, so "a||" yields three parts. parts[0]
        // always exists, even for an empty string.
        String[] parts = e.getBlocksCsv().split("\\|", -1);
        java.util.List<net.minecraft.world.level.block.state.BlockState> autresBois =
                states(parts[0],         net.minecraft.world.level.block.Blocks.f_50002_.m_49966_());
        java.util.List<net.minecraft.world.level.block.state.BlockState> feuillages =
                persistent(states(parts.length > 1 ? parts[1] : "",
                                  net.minecraft.world.level.block.Blocks.f_50053_.m_49966_()));
        // No third segment gives one default fruit. An empty third segment can give an empty list,
        // which the fruit loop skips.
        java.util.List<net.minecraft.world.level.block.state.BlockState> oranges =
                parts.length > 2 ? states(parts[2], null)
                                 : java.util.List.of(net.minecraft.world.level.block.Blocks.f_50262_.m_49966_());

        // The tree is 0.82 of its size at progress 0 and full size at 1. The tilt goes from 10
        // degrees down to 0.
        float s = (0.82F + 0.18F * progress) * scale * e.scale();
        pose.m_85841_(s, s, s);
        pose.m_252781_(Axis.f_252403_.m_252977_((1.0F - progress) * 10F));

        // Wind sway, seeded per entity so several next to each other don't
        // move in sync. Gusts are stronger right after a hit.
        float anim = e.f_19797_ + pt;
        int seed = Math.abs(e.m_20148_().hashCode());
        // Seeded from the UUID, so the tree comes out the same every frame. The rng calls must
        // keep their order (trunkH, d, then one float per fruit) or the shape changes between
        // versions of the layout.
        java.util.Random rng = new java.util.Random(seed);
        // For example, seed 1000 gives 372 / 100 = 3.72 radians.
        float phase = (seed % 628) / 100f; // 0..6.28 offset so all don't sway alike
        float gust = 1.0F + (e.f_20916_ > 0 ? 2.5F : 0.0F);
        float windX = (Mth.m_14031_(anim * 0.05F + phase) * 0.07F
                     + Mth.m_14031_(anim * 0.14F + phase) * 0.02F) * gust;
        float windZ = Mth.m_14089_(anim * 0.042F + phase) * 0.05F * gust;

        java.util.Map<Cell, net.minecraft.world.level.block.state.BlockState> grid = new java.util.LinkedHashMap<>();
        // The trunk is 7 to 10 blocks high.
        int trunkH = 7 + rng.nextInt(4);      // 7..10 trunk
        int n = trunkH; // top of trunk ; couronne juste au-dessus

        // Tronc : vertical, puis derive d'une case tous les deux blocs dans sa moitie haute.
        int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};
        int d = rng.nextInt(4);
        int tx = 0, tz = 0;          // derive aleatoire du tronc (commune a tout le palmier)
        for (int y = 0; y < trunkH; y++) {
            // Drift starts at half height and moves one cell every other layer. trunkH 8 shifts at
            // y = 4 and 6, and trunkH 10 at y = 5, 7 and 9. The crown then centres on the shifted
            // top.
            if (y >= trunkH / 2 && (y - trunkH / 2) % 2 == 0 && y > 0) { tx += dirs[d][0]; tz += dirs[d][1]; } // derive aleatoire
            // floorMod keeps the index in range even for a negative seed. Wood cycles through the
            // list, and layers 2, 5 and 8 use the stripped variant.
            var st = autresBois.get(Math.floorMod(seed + y, autresBois.size()));
            put(grid, tx, y, tz, (y % 3 == 2) ? stripped(st) : st, true);
        }

        // Couronne : disque au sommet du tronc, fronds tombants vers les 8 directions,
        // noisettes accrochees dessous.
        final int cx = tx, cz = tz;
        final int T = n;
        // One counter shared by leaves and fruits, so consecutive picks rotate through the lists.
        // It is an array so leaf() can advance it.
        final int[] nuts = {0};

        // Disque central 3x3, plus une feuille au-dessus du centre
        int coronaY = T; // les feuilles de la couronne partent juste au-dessus du tronc
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                put(grid, cx + dx, coronaY, cz + dz, leaf(feuillages, seed, nuts), false);
        put(grid, cx, coronaY + 1, cz, leaf(feuillages, seed, nuts), false);

        // Fronds cardinaux : le bout retombe d'un cran, plus une feuille pendante deux crans sous la couronne.
        int[] fallS = {0, 0, 0, 0, -1};   // longueur 4
        for (int[] q : dirs) {
            for (int l = 2; l <= 4; l++) {
                int xx = cx + q[0] * l, zz = cz + q[1] * l;
                int yy = coronaY + fallS[l];
                put(grid, xx, yy, zz, leaf(feuillages, seed, nuts), false);
                if (fallS[l] < fallS[l - 1]) put(grid, xx, yy + 1, zz, leaf(feuillages, seed, nuts), false);
            }
            put(grid, cx + q[0] * 4, coronaY - 2, cz + q[1] * 4, leaf(feuillages, seed, nuts), false);
        }
        // Diagonales : plus courtes, epaissies d'une case
        int[] fallD = {0, 0, 0, -1};      // longueur 3
        int[][] diags = {{1,1},{-1,-1},{1,-1},{-1,1}};
        for (int[] q : diags) {
            for (int l = 2; l <= 3; l++) {
                int xx = cx + q[0] * l, zz = cz + q[1] * l;
                int yy = coronaY + fallD[l];
                put(grid, xx, yy, zz, leaf(feuillages, seed, nuts), false);
                // Adds a side cell one step back along x at the same z, so diagonal fronds are two
                // cells thick.
                put(grid, xx - q[0], yy, zz, leaf(feuillages, seed, nuts), false); // epaississement
                if (fallD[l] < fallD[l - 1]) put(grid, xx, yy + 1, zz, leaf(feuillages, seed, nuts), false);
            }
            put(grid, cx + q[0] * 3, coronaY - 2, cz + q[1] * 3, leaf(feuillages, seed, nuts), false);
        }

        // NOISETTES : 4 positions cardinales sous la couronne, chacune parfois absente.
        Object[][] noisettes = {
            {0, 1, Direction.NORTH}, {1, 0, Direction.WEST}, {0, -1, Direction.SOUTH}, {-1, 0, Direction.EAST}
        };
        for (Object[] q : noisettes) {
            // Each spot has a 70% chance. The float is drawn before the empty check, so an empty
            // fruit list does not shift later rng values.
            if (rng.nextFloat() >= 0.70F) continue;   // quelquefois pas de noisette
            if (oranges.isEmpty()) continue;
            var nut = oranges.get(Math.floorMod(seed + nuts[0]++, oranges.size()));
            // Cocoa gets age 2, its ripe stage. Its facing points back toward the centre column,
            // where the top trunk block sits at coronaY - 1.
            if (nut.m_60713_(net.minecraft.world.level.block.Blocks.f_50262_)) {// cacao : bien mur, oriente selon la position
                nut = nut
                    .m_61124_(net.minecraft.world.level.block.CocoaBlock.f_51736_, 2)
                    .m_61124_(net.minecraft.world.level.block.HorizontalDirectionalBlock.f_54117_, (Direction) q[2]);
            }
            // Un cran sous la couronne.
            put(grid, cx + (Integer) q[0], coronaY - 1, cz + (Integer) q[1], nut, false);
        }

        // LinkedHashMap keeps the insertion order, so the trunk draws first, then the crown and
        // fruits.
        for (var c : grid.entrySet()) {
            Cell cc = c.getKey();
            block(pose, buffers, packed, dispatcher, c.getValue(), cc.x(), cc.y(), cc.z(), windX, windZ, trunkH);
        }
    }

    private record Cell(int x, int y, int z) {}

    /**
     * Trunk cells always overwrite. Leaf and fruit cells only fill empty cells, so the first block
     * placed in a cell wins.
     */
    private static void put(java.util.Map<Cell, net.minecraft.world.level.block.state.BlockState> g,
            int x, int y, int z, net.minecraft.world.level.block.state.BlockState s, boolean tronc) {
        Cell cc = new Cell(x, y, z);
        if (tronc || !g.containsKey(cc)) g.put(cc, s);
    }

    private static net.minecraft.world.level.block.state.BlockState leaf(List<net.minecraft.world.level.block.state.BlockState> feuillages, int seed, int[] n) {
        return feuillages.get(Math.floorMod(seed + n[0]++, feuillages.size()));
    }

    private static void block(PoseStack pose, MultiBufferSource buffers, int packed,
            BlockRenderDispatcher dispatcher, net.minecraft.world.level.block.state.BlockState state, int ix, int iy, int iz,
            float windX, float windZ, int trunkH) {

        // The higher up, the more the block follows the wind (smooth arc).
        float t = Math.max(0F, Math.min(1F, iy / (float) (trunkH + 2)));
        float ox = windX * t, oz = windZ * t;

        pose.m_85836_();
        // Cells are spaced U apart. After scaling, the -0.5 shift centres each block on its cell
        // in x and z, so the trunk and crown line up.
        pose.m_252880_(ix * U + ox, iy * U, iz * U + oz);
        pose.m_85841_(U, U, U);
        pose.m_85837_(-0.5, 0.0, -0.5);
        dispatcher.m_110912_(state, pose, buffers, packed, OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}

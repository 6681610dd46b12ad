/*
 * Builds a tree as a map of block cells from the entity's block list and draws each cell as a
 * half-size block. Wood and leaves are split either at a pipe or by whether the id contains
 * leaves, and fixed fallback blocks fill in when either list is empty. A Random seeded from the
 * entity's UUID sets the trunk height, the branch heights and the block choice, so the same entity
 * draws the same tree every frame. The wind sway follows the tick count and partial tick. render
 * scales and tilts the caller's pose without restoring it, while each cell pushes and pops its own
 * transform.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.torlavel.entity.GisementEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Dessine un grand arbre en vrais blocs à partir de la liste de l'entité : tronc épais, branches
 * vers les quatre côtés et houppier arrondi. La liste est {@code bois|feuilles}, ou une liste à
 * virgules où les ids contenant « leaves » sont le feuillage. L'arbre rapetisse et penche quand il
 * perd ses points de vie, et ondule au vent.
 */
@OnlyIn(Dist.CLIENT)
public final class MajesticTree {

    private MajesticTree() {}

    /**
     * Each cell is drawn at half a unit, so the tree is half the size of its grid.
     */
    private static final float U = 0.5F; // unités par bloc

    /**
     * Grid coordinate; as a record it has value equality, which lets the map detect occupied
     * cells.
     */
    private record Cell(int x, int y, int z) {}

    private static List<BlockState> parse(String csv) {
        List<BlockState> out = new ArrayList<>();
        // A null list yields an empty result, which the fallbacks in render then fill.
        if (csv == null) return out;
        for (String s : csv.split(",")) {
            if (s.isBlank()) continue;
            try {
                // Malformed ids throw and are skipped by the catch; ids that resolve to
                // Blocks.f_50016_ are dropped by the check below.
                Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(s.trim()));
                if (b != Blocks.f_50016_) out.add(b.m_49966_());
            } catch (Exception ignored) {}
        }
        return out;
    }

    private static BlockState persistent(BlockState s) {
        // Sets the f_54419_ property to true on states that have it; all other states are returned
        // unchanged.
        return s.m_61138_(LeavesBlock.f_54419_) ? s.m_61124_(LeavesBlock.f_54419_, true) : s;
    }

    public static void render(GisementEntity e, float pt, PoseStack pose, MultiBufferSource buffers,
                              int packed, BlockRenderDispatcher dispatcher, float progress, float scale) {
        String csv = e.getBlocksCsv();
        List<BlockState> wood = new ArrayList<>(), leaves = new ArrayList<>();
        if (csv.contains("|")) {
            // The -1 limit keeps a trailing empty part, so "wood|" yields an empty leaves list,
            // which then gets the fallback.
            String[] parts = csv.split("\\|", -1);
            wood.addAll(parse(parts[0]));
            if (parts.length > 1) for (BlockState s : parse(parts[1])) leaves.add(persistent(s));
        } else {
            for (BlockState s : parse(csv)) {
                // Without a pipe, each block is sorted by whether its registry path contains
                // leaves.
                String path = BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).m_135815_();
                if (path.contains("leaves")) leaves.add(persistent(s)); else wood.add(s);
            }
        }
        if (wood.isEmpty()) wood.add(Blocks.f_50002_.m_49966_());
        if (leaves.isEmpty()) leaves.add(persistent(Blocks.f_50053_.m_49966_()));

        // Plus petit et penché quand il est abattu à moitié.
        float s = (0.8F + 0.2F * progress) * scale * e.scale();
        pose.m_85841_(s, s, s);
        pose.m_252781_(Axis.f_252403_.m_252977_((1.0F - progress) * 12F));

        // The UUID hash seeds the layout, so each entity keeps the same tree from frame to frame.
        int seed = Math.abs(e.m_20148_().hashCode());
        Random rng = new Random(seed);
        float anim = e.f_19797_ + pt;
        // Gives a phase of 0 to 6.27, about one sine period, so neighbouring trees sway out of
        // step.
        float phase = (seed % 628) / 100f;
        // The sway is three times stronger while f_20916_ is positive.
        float gust = 1.0F + (e.f_20916_ > 0 ? 2.0F : 0.0F);
        float windX = Mth.m_14031_(anim * 0.04F + phase) * 0.06F * gust;
        float windZ = Mth.m_14089_(anim * 0.035F + phase) * 0.05F * gust;

        // Insertion order fixes the drawing order: trunk, then branches, then crown.
        Map<Cell, BlockState> grid = new LinkedHashMap<>();
        // Trunk height is 8 to 11 cells; the order of rng calls fixes every random value that
        // follows.
        int trunkH = 8 + rng.nextInt(4);
        // Tronc de 2 × 2.
        for (int y = 0; y < trunkH; y++)
            for (int dx = 0; dx <= 1; dx++)
                for (int dz = 0; dz <= 1; dz++)
                    grid.put(new Cell(dx, y, dz), wood.get(Math.floorMod(seed + y + dx + dz, wood.size())));
        // Branches vers les quatre côtés, aux deux tiers du tronc.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : dirs) {
            // The branch base is two thirds of the trunk plus 0 or 1; for example, trunkH 9 gives
            // 6 or 7.
            int by = trunkH * 2 / 3 + rng.nextInt(2);
            for (int l = 1; l <= 3; l++) {
                // The trunk occupies 0 and 1 on each axis, so positive directions start one cell
                // further out.
                int x = (d[0] > 0 ? 1 : 0) + d[0] * l, z = (d[1] > 0 ? 1 : 0) + d[1] * l;
                // Rises one cell every two steps; putIfAbsent leaves trunk cells already placed
                // untouched.
                grid.putIfAbsent(new Cell(x, by + l / 2, z), wood.get(Math.floorMod(seed + l, wood.size())));
            }
        }
        // Houppier : ellipsoïde autour du sommet.
        int n = 0;
        // Ellipsoid centred on the 2 × 2 trunk top (the 0.5 offset), with radius 4.5 across and 3
        // vertically, from two below to three above trunkH.
        for (int dy = -2; dy <= 3; dy++)
            for (int dx = -4; dx <= 5; dx++)
                for (int dz = -4; dz <= 5; dz++) {
                    double fx = (dx - 0.5) / 4.5, fy = dy / 3.0, fz = (dz - 0.5) / 4.5;
                    if (fx * fx + fy * fy + fz * fz > 1.0) continue;
                    Cell c = new Cell(dx, trunkH + dy, dz);
                    // Leaves never overwrite wood; n advances only when a leaf is placed, cycling
                    // through the leaf list.
                    if (!grid.containsKey(c)) grid.put(c, leaves.get(Math.floorMod(seed + n++, leaves.size())));
                }

        for (Map.Entry<Cell, BlockState> c : grid.entrySet()) {
            Cell cc = c.getKey();
            // The sway weight grows with height, from 0 at the base to 1 at trunkH + 3 and above,
            // so the top bends while the base stays put.
            float t = Math.max(0F, Math.min(1F, cc.y() / (float) (trunkH + 3)));
            pose.m_85836_();
            // The -0.5 centres the cells on the middle of the trunk before they are scaled by U.
            pose.m_252880_((cc.x() - 0.5F) * U + windX * t, cc.y() * U, (cc.z() - 0.5F) * U + windZ * t);
            pose.m_85841_(U, U, U);
            // Shifts the block by half a cell in x and z, so it is centred on its cell
            // horizontally.
            pose.m_85837_(-0.5, 0.0, -0.5);
            dispatcher.m_110912_(c.getValue(), pose, buffers, packed, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }
}

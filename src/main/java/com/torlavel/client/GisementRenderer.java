package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.torlavel.entity.GisementEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders a gisement entity as a CHUNKY multi-part ore outcrop / tree: a tall central spire
 * plus several tilted boulders/columns of mixed ore blocks, scaled by remaining health.
 */
@OnlyIn(Dist.CLIENT)
public class GisementRenderer extends EntityRenderer<GisementEntity> {

    // dx, dy(base), dz, scale, rx, rz. dy measured in blocks.
    private static final float[][] PARTS = {
            {-0.32f, 0.00f, -0.20f, 0.70f, 12,  4},
            {+0.30f, 0.00f, +0.15f, 0.64f, -20, -6},
            {+0.00f, 0.00f, +0.36f, 0.50f, 35,  8},
            {-0.08f, 0.42f, -0.02f, 0.60f, -8, 12},   // the main spire (tilted)
            {+0.36f, 0.34f, -0.30f, 0.44f, 25, -10},
            {-0.40f, 0.30f, +0.30f, 0.40f, -30, 6},
            {+0.05f, 0.86f, +0.05f, 0.34f, 45, 15},   // capstone spire
    };
    /** Extra blocks added by the larger (size 1/2) variants. */
    private static final float[][] EXTRA = {
            {+0.62f, 0.00f, -0.45f, 0.42f, 18, 5},
            {-0.66f, 0.00f, -0.40f, 0.38f, -12, -8},
            {-0.10f, 0.00f, -0.70f, 0.40f, 30, 10},
            {+0.55f, 0.00f, +0.62f, 0.36f, -25, 6},
            {-0.62f, 0.00f, +0.66f, 0.34f, 40, -5},
            {+0.30f, 0.62f, +0.40f, 0.32f, 10, 20},
            {-0.42f, 0.66f, -0.36f, 0.30f, -35, 14},
    };

    private final BlockRenderDispatcher blocks;
    private static final java.util.Map<String, java.util.List<BlockState>> CACHE = new java.util.HashMap<>();

    /**
     * The dispatcher from the context draws every ore block, spire and sand patch below.
     */
    public GisementRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.blocks = ctx.m_234597_();
        this.f_114477_ = 0.7f; // shadow size: decent footprint for the mass
    }

    @Override
    public ResourceLocation m_5478_(GisementEntity e) {
        return TextureAtlas.f_118259_;
    }

    /**
     * Parses a comma-separated list of block ids once per distinct string. Entries are never
     * evicted, so the map grows with each new CSV seen.
     */
    private static java.util.List<BlockState> states(String csv) {
        return CACHE.computeIfAbsent(csv, k -> {
            java.util.List<BlockState> l = new java.util.ArrayList<>();
            for (String s : k.split(",")) {
                try {
                    // Ids that fail to parse are skipped silently, and ids resolving to
                    // Blocks.f_50016_ are dropped.
                    Block b = BuiltInRegistries.f_256975_.m_7745_(new net.minecraft.resources.ResourceLocation(s.trim()));
                    if (b != Blocks.f_50016_) l.add(b.m_49966_());
                } catch (Exception ignored) {}
            }
            // Never returns an empty list, so the `i % list.size()` picks below cannot divide by
            // zero.
            if (l.isEmpty()) l.add(Blocks.f_49996_.m_49966_());
            return l;
        });
    }

    @Override
    public void m_7392_(GisementEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        float hp = Mth.m_14036_(e.m_21223_() / e.m_21233_(), 0f, 1f);
        // Shrinks to zero over 12 ticks of f_20919_; at 6 ticks with pt 0 the factor is 0.5.
        float death = e.f_20919_ > 0 ? Mth.m_14036_(1f - (e.f_20919_ + pt) / 12f, 0f, 1f) : 1f;
        // Health keeps at least 55% of full size: hp 0 gives 0.55, hp 0.5 gives 0.775, before the
        // death and entity scale factors.
        float scale = (0.55f + 0.45f * hp) * death * e.scale();
        // Sideways jitter of up to 0.04 blocks while f_20916_ is positive.
        float shake = e.f_20916_ > 0 ? Mth.m_14031_((e.f_20916_ - pt) * 2.2f) * 0.04f : 0f;

        java.util.List<BlockState> list = states(e.getBlocksCsv());

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-e.m_146908_()));  // follow the entity's yaw
        // Applied before the scale below, so the jitter stays 0.04 blocks whatever the size.
        pose.m_252880_(shake, 0f, -shake);

        if (e.isTree()) {
            // A cubic tree: palm for style 1, majestic tree otherwise.
            if (e.style() == 1) PalmTree.render(e, pt, pose, buffers, light, blocks, hp, death);
            else MajesticTree.render(e, pt, pose, buffers, light, blocks, hp, death);
            // Pops before super so the nametag is drawn without the tree transforms; trees ignore
            // `scale`.
            pose.m_85849_();
            super.m_7392_(e, yaw, pt, pose, buffers, light);   // nametag floats above too
            return;
        }

        pose.m_85841_(scale, scale, scale);

        // Desert gisements look DIFFERENT from normal ones: a sand field at the base, the
        // non-ore blocks as boulders and the ore blocks on the higher spires.
        // The blocks CSV still drives the ore choice.
        boolean desert = e.style() == 1;
        java.util.List<BlockState> ores = list, rocks = list;
        if (desert) {
            ores = new java.util.ArrayList<>(); rocks = new java.util.ArrayList<>();
            for (BlockState b : list) {
                (BuiltInRegistries.f_256975_.m_7981_(b.m_60734_()).m_135815_().contains("ore")
                        ? ores : rocks).add(b);
            }
            // Both fallbacks keep the lists non-empty for the modulo picks below.
            if (ores.isEmpty()) ores = list;
            if (rocks.isEmpty()) rocks = java.util.List.of(Blocks.f_50062_.m_49966_(),
                    Blocks.f_50069_.m_49966_(), Blocks.f_50334_.m_49966_());
            // Flat patches of sand and red sand across the plot: one large centre patch
            // and six smaller ones around it.
            BlockState sand = Blocks.f_49992_.m_49966_(), red = Blocks.f_49993_.m_49966_();
            for (int k = 0; k < 7; k++) {
                // Angles run 10°, 61°, 112° … 316°; patch 0 sits at the centre, so its angle has
                // no effect.
                double a = Math.toRadians(k * 51 + 10);
                float d = k == 0 ? 0f : 0.78f;
                pose.m_85836_();
                pose.m_252880_((float) Math.cos(a) * d, -0.02f, (float) Math.sin(a) * d);
                pose.m_252781_(Axis.f_252436_.m_252977_(k * 37f));
                float sz = k == 0 ? 1.7f : 0.7f;
                // Sizes are in the already scaled space: a 1.7-wide centre slab and 0.7-wide side
                // slabs, each 0.14 high.
                pose.m_85841_(sz, 0.14f, sz);
                pose.m_85837_(-0.5, 0, -0.5);
                // Patches 2 and 5 use red sand, the others plain sand.
                blocks.m_110912_(k % 3 == 2 ? red : sand, pose, buffers, light, OverlayTexture.f_118083_);
                pose.m_85849_();
            }
        }

        // Size 0 draws the 7 base parts, size 1 adds the first 4 extras (11), and any other size
        // adds all 7 (14).
        int extra = e.getSize() == 0 ? 0 : e.getSize() == 1 ? 4 : EXTRA.length;
        for (int i = 0; i < PARTS.length + extra; i++) {
            float[] p = i < PARTS.length ? PARTS[i] : EXTRA[i - PARTS.length];
            pose.m_85836_();
            pose.m_252880_(p[0], p[1], p[2]);
            // p[4] turns about the same axis as the yaw above, and p[5] about a second axis; both
            // happen before the part's scale.
            pose.m_252781_(Axis.f_252436_.m_252977_(p[4]));
            pose.m_252781_(Axis.f_252529_.m_252977_(p[5]));
            pose.m_85841_(p[3], p[3], p[3]);
            pose.m_85837_(-0.5, 0, -0.5); // center the unit cube on its pivot
            // Desert: the raised parts (high dy) are the ores, the lower boulders use the other blocks.
            BlockState st = !desert ? list.get(i % list.size())
                    : p[1] >= 0.3f ? ores.get(i % ores.size()) : rocks.get(i % rocks.size());
            blocks.m_110912_(st, pose, buffers, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
        pose.m_85849_();

        super.m_7392_(e, yaw, pt, pose, buffers, light); // draws the nametag above
    }
}

/*
 * Builds and animates the client-side mesh of a long serpentine creature whose parts nest from
 * tail0 through the neck, then head and jaw, so each rotation is inherited by every later part.
 * createBodyLayer defines the boxes, texture offsets and rest poses. The constructor walks that
 * same tree by name and keeps the sixteen spine parts in segs, plus head and jaw. Each animation
 * call first overwrites every kept part from the rest tables and a time-based sine wave. Then, for
 * TitanAnimated entities in a non-IDLE pose, it adds a pose-specific offset scaled by that pose's
 * progress; because the base pass assigns rather than adds, these overlays never pile up between
 * frames.
 */
package com.torlavel.client;

import com.torlavel.entity.TitanAnimated;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Devoreur as a segmented hierarchy: tail0 -> tail1 -> tail2 -> seg0 ->
 * ... -> seg11 -> neck -> head -> jaw. Each part is a child of the one before,
 * so rotating a segment carries everything after it along.
 *
 * <p>The rest curve lives in {@link #REST_X} and {@link #REST_Z}. The animation
 * adds an idle wave along the spine over time and, for {@link TitanAnimated}
 * entities, an overlay for the current pose.
 */
@OnlyIn(Dist.CLIENT)
public class DevoreurModel<T extends Mob> extends HierarchicalModel<T> {

    /**
     * Key pairing this model with the layer built by createBodyLayer: namespace torlavel, path
     * devoreur, layer name main.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(new ResourceLocation("torlavel", "devoreur"), "main");

    /**
     * Top of the part tree, returned by m_142109_ and the starting point of the constructor's walk
     * down the chain.
     */
    private final ModelPart root;
    /**
     * Kept apart from segs because the spine loop only covers the sixteen chain slots; the
     * animation sets these two on their own after that loop.
     */
    private final ModelPart head, jaw;
    // Spine chain: 0..2 tail0..tail2, 3..14 seg0..seg11, 15 neck.
    private final ModelPart[] segs = new ModelPart[16];

    /**
     * Rest rotations of each spine part, matching the poses in the layer
     * definition.
     */
    private static final float[] REST_X = {0.25f, 0.18f, 0.10f, -0.06f, -0.10f, -0.12f, -0.10f, -0.04f, 0.02f, 0.08f, 0.13f, 0.17f, 0.19f, 0.21f, 0.22f, 0.25f};
    /**
     * Slot-aligned with segs and REST_X, sixteen entries each, and indexed with the same i in
     * m_6973_. Adding or removing a spine part therefore means changing all three arrays and the
     * matching layer poses together.
     */
    private static final float[] REST_Z = {0.0f, 0.0f, -0.01f, 0.08f, 0.10f, 0.08f, 0.02f, -0.10f, -0.16f, -0.16f, -0.10f, 0.06f, 0.10f, 0.08f, 0.04f, -0.02f};
    /**
     * Used twice: as the rotation argument of the head and jaw PartPose in createBodyLayer, and as
     * the value the animation starts from on every call, which keeps the rest pose and the
     * animated base in step.
     */
    private static final float HEAD_X = -0.78f, JAW_X = 0.12f;

    /**
     * Each slot is fetched from the slot before it, using the names createBodyLayer gives, so the
     * names and their order here must follow that nesting exactly. Crests, horns and frills are
     * never fetched and move only with their parent.
     */
    public DevoreurModel(ModelPart root) {
        this.root = root;
        segs[0] = root.m_171324_("tail0");
        segs[1] = segs[0].m_171324_("tail1");
        segs[2] = segs[1].m_171324_("tail2");
        segs[3] = segs[2].m_171324_("seg0");
        segs[4] = segs[3].m_171324_("seg1");
        segs[5] = segs[4].m_171324_("seg2");
        segs[6] = segs[5].m_171324_("seg3");
        segs[7] = segs[6].m_171324_("seg4");
        segs[8] = segs[7].m_171324_("seg5");
        segs[9] = segs[8].m_171324_("seg6");
        segs[10] = segs[9].m_171324_("seg7");
        segs[11] = segs[10].m_171324_("seg8");
        segs[12] = segs[11].m_171324_("seg9");
        segs[13] = segs[12].m_171324_("seg10");
        segs[14] = segs[13].m_171324_("seg11");
        segs[15] = segs[14].m_171324_("neck");
        head = segs[15].m_171324_("head");
        jaw = head.m_171324_("jaw");
    }

    /**
     * The rotation arguments of each spine PartPose repeat REST_X and REST_Z for that slot. For
     * example, tail0's 0.25 and 0.0 are REST_X[0] and REST_Z[0], and seg0's -0.06 and 0.08 are
     * slot 3.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Tail chain (slots 0-2), widening toward the body.
        PartDefinition tail0 = root.m_171599_("tail0", CubeListBuilder.m_171558_()
                        .m_171514_(154, 164).m_171481_(-5.0f, -12.0f, -5.0f, 10, 12, 10), PartPose.m_171423_(0.0f, 90.0f, 60.0f, 0.25f, 0.0f, 0.0f));
        // Each child is offset by the negative of its parent's box height. tail0's box starts at
        // -12 with height 12, so tail1 sits at -12; tail2's 13-high box puts seg0 at -13. The same
        // pattern runs up the chain.
        PartDefinition tail1 = tail0.m_171599_("tail1", CubeListBuilder.m_171558_()
                        .m_171514_(294, 129).m_171481_(-8.5f, -12.0f, -8.0f, 17, 12, 16), PartPose.m_171423_(0.0f, -12.0f, 0.0f, 0.18f, 0.0f, 0.0f));
        PartDefinition tail2 = tail1.m_171599_("tail2", CubeListBuilder.m_171558_()
                        .m_171514_(110, 129).m_171481_(-12.0f, -13.0f, -11.0f, 24, 13, 22), PartPose.m_171423_(0.0f, -12.0f, 0.0f, 0.10f, 0.0f, -0.01f));

        // Body segments (slots 3-14). Every other segment carries a dorsal
        // crest that rides along with it.
        PartDefinition seg0 = tail2.m_171599_("seg0", CubeListBuilder.m_171558_()
                .m_171514_(348, 46).m_171481_(-15.0f, -14.0f, -13.5f, 30, 14, 27), PartPose.m_171423_(0.0f, -13.0f, 0.0f, -0.06f, 0.0f, 0.08f));
        // The crest is a child of seg0 but is not in segs, so the animation never sets it and it
        // follows seg0's rotation only. Its three stacked boxes narrow upward: 7, then 4, then 2
        // wide.
        seg0.m_171599_("seg0_crest", CubeListBuilder.m_171558_()
                .m_171514_(286, 164).m_171481_(-3.5f, -11.0f, -3.5f, 7, 11, 7)
                .m_171514_(402, 164).m_171481_(-2.0f, -21.0f, -2.0f, 4, 10, 4)
                .m_171514_(76, 188).m_171481_(-1.0f, -28.0f, -1.0f, 2, 7, 2), PartPose.m_171423_(0.0f, -7.7f, 12.5f, -0.75f, 0.0f, 0.0f));
        PartDefinition seg1 = seg0.m_171599_("seg1", CubeListBuilder.m_171558_()
                .m_171514_(268, 0).m_171481_(-17.0f, -14.0f, -15.0f, 34, 14, 30), PartPose.m_171423_(0.0f, -14.0f, 0.0f, -0.10f, 0.0f, 0.10f));
        // seg2 and seg3 hold the widest boxes, 36 by 32; from there the widths shrink toward the
        // neck.
        PartDefinition seg2 = seg1.m_171599_("seg2", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-18.0f, -14.0f, -16.0f, 36, 14, 32), PartPose.m_171423_(0.0f, -14.0f, 0.0f, -0.12f, 0.0f, 0.08f));
        seg2.m_171599_("seg2_crest", CubeListBuilder.m_171558_()
                .m_171514_(226, 164).m_171481_(-4.0f, -13.0f, -4.0f, 8, 13, 8)
                .m_171514_(358, 164).m_171481_(-2.5f, -24.0f, -2.5f, 5, 11, 5)
                .m_171514_(44, 188).m_171481_(-1.0f, -32.0f, -1.0f, 2, 8, 2), PartPose.m_171423_(0.0f, -7.7f, 15.0f, -0.75f, 0.0f, 0.0f));
        // Same texture offset and box size as seg2, so these two segments share one patch of the
        // texture.
        PartDefinition seg3 = seg2.m_171599_("seg3", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-18.0f, -14.0f, -16.0f, 36, 14, 32), PartPose.m_171423_(0.0f, -14.0f, 0.0f, -0.10f, 0.0f, 0.02f));
        PartDefinition seg4 = seg3.m_171599_("seg4", CubeListBuilder.m_171558_()
                .m_171514_(136, 0).m_171481_(-17.5f, -14.0f, -15.5f, 35, 14, 31), PartPose.m_171423_(0.0f, -14.0f, 0.0f, -0.04f, 0.0f, -0.10f));
        // Same three boxes and texture offsets as seg2's crest; only the z offset differs, 14.5
        // against 15.0.
        seg4.m_171599_("seg4_crest", CubeListBuilder.m_171558_()
                .m_171514_(226, 164).m_171481_(-4.0f, -13.0f, -4.0f, 8, 13, 8)
                .m_171514_(358, 164).m_171481_(-2.5f, -24.0f, -2.5f, 5, 11, 5)
                .m_171514_(44, 188).m_171481_(-1.0f, -32.0f, -1.0f, 2, 8, 2), PartPose.m_171423_(0.0f, -7.7f, 14.5f, -0.75f, 0.0f, 0.0f));
        PartDefinition seg5 = seg4.m_171599_("seg5", CubeListBuilder.m_171558_()
                .m_171514_(268, 0).m_171481_(-17.0f, -14.0f, -15.0f, 34, 14, 30), PartPose.m_171423_(0.0f, -14.0f, 0.0f, 0.02f, 0.0f, -0.16f));
        PartDefinition seg6 = seg5.m_171599_("seg6", CubeListBuilder.m_171558_()
                .m_171514_(0, 46).m_171481_(-16.0f, -14.0f, -14.5f, 32, 14, 29), PartPose.m_171423_(0.0f, -14.0f, 0.0f, 0.08f, 0.0f, -0.16f));
        seg6.m_171599_("seg6_crest", CubeListBuilder.m_171558_()
                .m_171514_(258, 164).m_171481_(-3.5f, -12.0f, -3.5f, 7, 12, 7)
                .m_171514_(402, 164).m_171481_(-2.0f, -22.0f, -2.0f, 4, 10, 4)
                .m_171514_(76, 188).m_171481_(-1.0f, -29.0f, -1.0f, 2, 7, 2), PartPose.m_171423_(0.0f, -7.7f, 13.5f, -0.75f, 0.0f, 0.0f));
        PartDefinition seg7 = seg6.m_171599_("seg7", CubeListBuilder.m_171558_()
                .m_171514_(230, 46).m_171481_(-15.5f, -14.0f, -14.0f, 31, 14, 28), PartPose.m_171423_(0.0f, -14.0f, 0.0f, 0.13f, 0.0f, -0.10f));
        PartDefinition seg8 = seg7.m_171599_("seg8", CubeListBuilder.m_171558_()
                .m_171514_(0, 89).m_171481_(-14.5f, -14.0f, -13.0f, 29, 14, 26), PartPose.m_171423_(0.0f, -14.0f, 0.0f, 0.17f, 0.0f, 0.06f));
        seg8.m_171599_("seg8_crest", CubeListBuilder.m_171558_()
                .m_171514_(286, 164).m_171481_(-3.5f, -11.0f, -3.5f, 7, 11, 7)
                .m_171514_(402, 164).m_171481_(-2.0f, -21.0f, -2.0f, 4, 10, 4)
                .m_171514_(76, 188).m_171481_(-1.0f, -28.0f, -1.0f, 2, 7, 2), PartPose.m_171423_(0.0f, -7.7f, 12.0f, -0.75f, 0.0f, 0.0f));
        PartDefinition seg9 = seg8.m_171599_("seg9", CubeListBuilder.m_171558_()
                .m_171514_(110, 89).m_171481_(-13.5f, -14.0f, -12.5f, 27, 14, 25), PartPose.m_171423_(0.0f, -14.0f, 0.0f, 0.19f, 0.0f, 0.10f));
        // Upper segments and neck (slots 13-15), narrowing toward the head.
        PartDefinition seg10 = seg9.m_171599_("seg10", CubeListBuilder.m_171558_()
                .m_171514_(214, 89).m_171481_(-13.0f, -13.0f, -12.0f, 26, 13, 24), PartPose.m_171423_(0.0f, -14.0f, 0.0f, 0.21f, 0.0f, 0.08f));
        // Each crest's y offset is 0.55 of its parent's box height: -7.7 on the 14-high segments,
        // -7.15 here on seg10's 13-high box, and -6.6 on the 12-high neck.
        seg10.m_171599_("seg10_crest", CubeListBuilder.m_171558_()
                .m_171514_(286, 164).m_171481_(-3.5f, -11.0f, -3.5f, 7, 11, 7)
                .m_171514_(0, 188).m_171481_(-2.0f, -20.0f, -2.0f, 4, 9, 4)
                .m_171514_(76, 188).m_171481_(-1.0f, -27.0f, -1.0f, 2, 7, 2), PartPose.m_171423_(0.0f, -7.15f, 11.0f, -0.75f, 0.0f, 0.0f));
        PartDefinition seg11 = seg10.m_171599_("seg11", CubeListBuilder.m_171558_()
                .m_171514_(406, 89).m_171481_(-12.5f, -13.0f, -11.5f, 25, 13, 23), PartPose.m_171423_(0.0f, -13.0f, 0.0f, 0.22f, 0.0f, 0.04f));
        // Slot 15, the last spine part. The neck both ends segs and parents the head, so any
        // offset on slot 15 also tilts head and jaw.
        PartDefinition neck = seg11.m_171599_("neck", CubeListBuilder.m_171558_()
                .m_171514_(202, 129).m_171481_(-12.0f, -12.0f, -11.0f, 24, 12, 22), PartPose.m_171423_(0.0f, -13.0f, 0.0f, 0.25f, 0.0f, -0.02f));
        neck.m_171599_("neck_crest", CubeListBuilder.m_171558_()
                .m_171514_(334, 164).m_171481_(-3.0f, -10.0f, -3.0f, 6, 10, 6)
                .m_171514_(0, 188).m_171481_(-2.0f, -19.0f, -2.0f, 4, 9, 4)
                .m_171514_(96, 188).m_171481_(-1.0f, -25.0f, -1.0f, 2, 6, 2), PartPose.m_171423_(0.0f, -6.6f, 10.0f, -0.75f, 0.0f, 0.0f));

        // Head: skull, snout, brow, side ridges, upper teeth and palate.
        PartDefinition h = neck.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(122, 46).m_171481_(-16.0f, -18.0f, -13.0f, 31, 20, 23)
                .m_171514_(314, 89).m_171481_(-12.0f, -13.0f, -36.0f, 23, 14, 23)
                .m_171514_(82, 164).m_171481_(-9.0f, -17.0f, -34.0f, 18, 4, 18)
                .m_171514_(418, 164).m_171481_(-17.0f, -21.0f, -20.0f, 34, 4, 9)
                .m_171514_(52, 188).m_171481_(-17.0f, -14.0f, -17.0f, 1, 4, 5)
                .m_171514_(104, 188).m_171481_(-17.0f, -9.0f, -9.0f, 1, 3, 4)
                .m_171514_(114, 188).m_171481_(-12.0f, -14.0f, -35.0f, 1, 3, 3)
                .m_171514_(84, 188).m_171481_(-11.0f, 1.0f, -34.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(-11.0f, 1.0f, -29.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(-11.0f, 1.0f, -24.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(-11.0f, 1.0f, -20.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(-11.0f, 1.0f, -15.0f, 3, 5, 3)
                .m_171514_(52, 188).m_171481_(16.0f, -14.0f, -17.0f, 1, 4, 5)
                .m_171514_(104, 188).m_171481_(16.0f, -9.0f, -9.0f, 1, 3, 4)
                .m_171514_(114, 188).m_171481_(11.0f, -14.0f, -35.0f, 1, 3, 3)
                .m_171514_(84, 188).m_171481_(8.0f, 1.0f, -34.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(8.0f, 1.0f, -29.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(8.0f, 1.0f, -24.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(8.0f, 1.0f, -20.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(8.0f, 1.0f, -15.0f, 3, 5, 3)
                // Palate plank under the upper teeth.
                .m_171514_(360, 129).m_171481_(-9.0f, 0.0f, -34.0f, 18, 1, 23),
                PartPose.m_171423_(0.0f, -12.0f, 0.0f, HEAD_X, 0.0f, 0.0f));
        // Horns: fixed cones on the skull, raked back and outward.
        h.m_171599_("horn_l", CubeListBuilder.m_171558_()
                        .m_171514_(194, 164).m_171481_(-4.0f, -14.0f, -4.0f, 8, 14, 8)
                        .m_171514_(314, 164).m_171481_(-2.5f, -26.0f, -2.5f, 5, 12, 5)
                        .m_171514_(44, 188).m_171481_(-1.0f, -34.0f, -1.0f, 2, 8, 2), PartPose.m_171423_(-10.0f, -18.0f, 3.0f, -1.05f, 0.0f, -0.42f));
        // Mirror of horn_l: the x offset and the last rotation flip sign (-10 to 10, -0.42 to
        // 0.42) while the boxes stay the same.
        h.m_171599_("horn_r", CubeListBuilder.m_171558_()
                        .m_171514_(194, 164).m_171481_(-4.0f, -14.0f, -4.0f, 8, 14, 8)
                        .m_171514_(314, 164).m_171481_(-2.5f, -26.0f, -2.5f, 5, 12, 5)
                        .m_171514_(44, 188).m_171481_(-1.0f, -34.0f, -1.0f, 2, 8, 2), PartPose.m_171423_(10.0f, -18.0f, 3.0f, -1.05f, 0.0f, 0.42f));
        // Frill: a fan of five spikes across the back of the skull.
        h.m_171599_("frill0", CubeListBuilder.m_171558_()
                        .m_171514_(16, 188).m_171481_(-2.0f, -7.0f, -2.0f, 4, 7, 4)
                        .m_171514_(64, 188).m_171481_(-1.5f, -13.0f, -1.5f, 3, 6, 3)
                        .m_171514_(122, 188).m_171481_(-1.0f, -17.0f, -1.0f, 2, 4, 2), PartPose.m_171423_(-10.0f, -15.0f, 9.0f, -1.25f, 0.0f, -0.64f));
        // The five frills step in x from -10 to 10 by 5, and their last rotation steps -0.64,
        // -0.32, 0, 0.32, 0.64, fanning them outward.
        h.m_171599_("frill1", CubeListBuilder.m_171558_()
                        .m_171514_(378, 164).m_171481_(-3.0f, -9.0f, -3.0f, 6, 9, 6)
                        .m_171514_(32, 188).m_171481_(-1.5f, -17.0f, -1.5f, 3, 8, 3)
                        .m_171514_(96, 188).m_171481_(-1.0f, -23.0f, -1.0f, 2, 6, 2), PartPose.m_171423_(-5.0f, -15.0f, 9.0f, -1.25f, 0.0f, -0.32f));
        h.m_171599_("frill2", CubeListBuilder.m_171558_()
                        .m_171514_(334, 164).m_171481_(-3.0f, -10.0f, -3.0f, 6, 10, 6)
                        .m_171514_(0, 188).m_171481_(-2.0f, -19.0f, -2.0f, 4, 9, 4)
                        .m_171514_(96, 188).m_171481_(-1.0f, -25.0f, -1.0f, 2, 6, 2), PartPose.m_171423_(0.0f, -15.0f, 9.0f, -1.25f, 0.0f, 0.0f));
        h.m_171599_("frill3", CubeListBuilder.m_171558_()
                        .m_171514_(378, 164).m_171481_(-3.0f, -9.0f, -3.0f, 6, 9, 6)
                        .m_171514_(32, 188).m_171481_(-1.5f, -17.0f, -1.5f, 3, 8, 3)
                        .m_171514_(96, 188).m_171481_(-1.0f, -23.0f, -1.0f, 2, 6, 2), PartPose.m_171423_(5.0f, -15.0f, 9.0f, -1.25f, 0.0f, 0.32f));
        // Mirrors frill0, just as frill3 mirrors frill1; the two outer and the two inner spikes
        // share boxes and texture offsets.
        h.m_171599_("frill4", CubeListBuilder.m_171558_()
                        .m_171514_(16, 188).m_171481_(-2.0f, -7.0f, -2.0f, 4, 7, 4)
                        .m_171514_(64, 188).m_171481_(-1.5f, -13.0f, -1.5f, 3, 6, 3)
                        .m_171514_(122, 188).m_171481_(-1.0f, -17.0f, -1.0f, 2, 4, 2), PartPose.m_171423_(10.0f, -15.0f, 9.0f, -1.25f, 0.0f, 0.64f));
        // Lower jaw: hinged at its origin, with a floor plate and teeth.
        h.m_171599_("jaw", CubeListBuilder.m_171558_()
                .m_171514_(0, 129).m_171481_(-13.0f, 0.0f, -26.0f, 26, 6, 29)
                .m_171514_(0, 164).m_171481_(-9.0f, -1.0f, -25.0f, 18, 1, 23)
                // Lower teeth: 5 per side.
                .m_171514_(84, 188).m_171481_(-11.0f, -5.0f, -23.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(-11.0f, -5.0f, -19.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(-11.0f, -5.0f, -14.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(-11.0f, -5.0f, -9.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(-11.0f, -5.0f, -5.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(8.0f, -5.0f, -23.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(8.0f, -5.0f, -19.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(8.0f, -5.0f, -14.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(8.0f, -5.0f, -9.0f, 3, 5, 3)
                .m_171514_(84, 188).m_171481_(8.0f, -5.0f, -5.0f, 3, 5, 3), PartPose.m_171423_(0.0f, 1.0f, -10.0f, JAW_X, 0.0f, 0.0f));

        return LayerDefinition.m_171565_(mesh, 512, 256);
    }

    @Override
    public ModelPart m_142109_() {
        // Returns the part given to the constructor, the tree built from createBodyLayer.
        return root;
    }

    // Half-sine envelope: 0 at both ends, 1 in the middle.
    private static float env(float u) {
        // Example: env(0.5) is 1, and env(0.25) is about 0.71.
        return Mth.m_14031_(3.1415927f * Mth.m_14036_(u, 0f, 1f));
    }

    // The envelope stretched over [a, b], zero outside it.
    private static float win(float p, float a, float b) {
        // Maps p in [a, b] onto 0..1 before the envelope, so the peak falls at the window's
        // middle: win(0.75, 0.5, 1.0) is env(0.5), which is 1, and win(0.6, 0.5, 1.0) is env(0.2),
        // about 0.59. b must be greater than a.
        return p < a || p > b ? 0f : env((p - a) / (b - a));
    }

    /**
     * Reads only the entity and t. It rebuilds the rotation of every kept part on each call, so
     * the result depends on the current t and pose, not on the previous frame.
     */
    @Override
    public void m_6973_(T e, float limbSwing, float limbSwingAmount, float t, float netHeadYaw, float headPitch) {
        // n is 16, and every loop bound below is derived from it.
        int n = segs.length;
        // Idle wave travelling along the spine, stronger toward the head.
        for (int i = 0; i < n; i++) {
            // k runs from 0 at tail0 to 1 at the neck (i / 15), so the amplitude factor grows from
            // 0.4 to 1.4. The first wave's swing is therefore 0.014 at the tail and 0.049 at the
            // neck.
            float k = (float) i / (n - 1);
            // Subtracting i * 0.55 delays each slot's phase relative to the one below it, so the
            // bend travels along the body instead of every part swinging together. Assigning
            // rather than adding here is what clears the overlays' += from the last call.
            segs[i].f_104203_ = REST_X[i] + 0.035f * Mth.m_14031_(t * 0.060f - i * 0.55f) * (0.4f + k);
            segs[i].f_104205_ = REST_Z[i] + 0.050f * Mth.m_14031_(t * 0.045f - i * 0.50f) * (0.5f + k);
            // This field has no rest table; it swings around 0 with the same 0.03 amplitude on
            // every slot.
            segs[i].f_104204_ = 0.030f * Mth.m_14031_(t * 0.030f - i * 0.40f);
        }
        // Head and jaw are rebuilt the same way. The head's other two fields are reset to 0
        // because BEAM adds to the middle one, which would otherwise keep growing across calls.
        head.f_104203_ = HEAD_X + 0.05f * Mth.m_14031_(t * 0.07f);
        head.f_104204_ = 0f;
        head.f_104205_ = 0f;
        jaw.f_104203_ = JAW_X + 0.06f * Mth.m_14031_(t * 0.09f);

        // Pose overlay on top of the idle wave, driven by the pose's progress.
        // No pose or IDLE leaves the idle wave alone.
        if (!(e instanceof TitanAnimated anim)) return;
        // titanPose may return null; null and IDLE both leave the idle wave as the final pose.
        TitanAnimated.Pose pose = anim.titanPose();
        if (pose == null || pose == TitanAnimated.Pose.IDLE) return;
        // form is 0 at the start and end of a pose and 1 halfway through, so most overlays blend
        // in and out without a jump.
        float p = Mth.m_14036_(anim.titanPoseProgress(t), 0f, 1f);
        float form = env(p);
        // (int)(16 * 0.6f) is 9, so loops starting at up touch slots 9 to 15, seg6 through the
        // neck.
        int up = (int) (n * 0.6f); // only the upper part of the spine moves in some poses

        switch (pose) {
            // Slots 9 to 15 tilt back by up to 0.09 each and shiver at t * 1.7, much faster than
            // the idle wave. Since each slot is a child of the one before, the tilts add up to
            // 0.63 at the neck before the head's own -0.55.
            case ROAR -> {
                for (int i = up; i < n; i++) {
                    segs[i].f_104203_ -= 0.09f * form;
                    segs[i].f_104205_ += 0.015f * Mth.m_14031_(t * 1.7f + i) * form;
                }
                head.f_104203_ -= 0.55f * form;
                jaw.f_104203_ += 0.75f * form;
            }
            case BEAM -> {
                // Example: p = 0 gives -1.2, limited to -1; p = 0.5 gives 0; p = 1 gives 1.2,
                // limited to 1. The scan therefore crosses from one side to the other and reaches
                // full strength only before about p = 0.08 and after about p = 0.92.
                float sweep = Mth.m_14036_(p * 2.4f - 1.2f, -1f, 1f); // lateral scan
                // n - 6 is 10, so slots 10 to 15, seg7 through the neck, lean with the sweep.
                for (int i = n - 6; i < n; i++) segs[i].f_104205_ += 0.060f * sweep * form;
                head.f_104203_ += 0.18f * form;
                head.f_104204_ += 0.35f * sweep * form;
                jaw.f_104203_ += 0.55f * form;
            }
            case SLAM -> {
                // Brief wind-up, then the front half of the spine slams down.
                float c = -0.10f * win(p, 0.0f, 0.55f) + 0.20f * win(p, 0.5f, 1.0f);
                // Traced: at p = 0.25 only the first window is open, so c is about -0.099. At p =
                // 0.75 only the second is open, at its peak, so c = 0.20 and the head gets 0.40.
                // From 0.5 to 0.55 both windows overlap and partly cancel. n / 2 is 8, so slots 8
                // to 15 carry c.
                for (int i = n / 2; i < n; i++) segs[i].f_104203_ += c;
                head.f_104203_ += 2.0f * c;
                jaw.f_104203_ += 0.40f * win(p, 0.5f, 1.0f);
            }
            case THROW -> {
                // Head draws back, then snaps forward with the jaw opening.
                float c = -0.40f * win(p, 0.0f, 0.6f) + 0.50f * win(p, 0.6f, 1.0f);
                // At p = 0.3, c is -0.40 (the draw-back); at p = 0.8 it is 0.50 (the snap). n - 4
                // is 12, so slots 12 to 15 take only 0.15 of c, and the head moves far more than
                // the neck.
                for (int i = n - 4; i < n; i++) segs[i].f_104203_ += 0.15f * c;
                head.f_104203_ += c;
                // The jaw window opens at 0.55, a little before the forward window starting at
                // 0.6, so the mouth is already opening as the head snaps.
                jaw.f_104203_ += 0.70f * win(p, 0.55f, 1.0f);
            }
            // Only the REST_X part is halved; the idle sine on top and the REST_Z side curve stay.
            // At form 1, tail0's 0.25 base drops to 0.125 and seg1's -0.10 rises to -0.05.
            case SUMMON -> {
                // Straighten the spine by halving the rest curve.
                for (int i = 0; i < n; i++) segs[i].f_104203_ -= REST_X[i] * 0.5f * form;
                head.f_104203_ -= 0.30f * form;
                jaw.f_104203_ += 0.50f * form;
            }
            case CHARGE -> {
                // Coil, then the front half lunges into the bite.
                float coil = win(p, 0.0f, 0.7f), lunge = win(p, 0.55f, 1.0f);
                // At p = 0.625, coil is about 0.33 and lunge 0.5, which gives each of slots 8 to
                // 15 about +0.07. The windows overlap from 0.55 to 0.7, so the change from coiling
                // to lunging is gradual.
                for (int i = n / 2; i < n; i++) segs[i].f_104203_ += -0.12f * coil + 0.22f * lunge;
                head.f_104203_ += -0.30f * coil + 0.35f * lunge;
                // The jaw opens a little while coiling, and its wide 0.80 opening starts at 0.6,
                // after the lunge has begun.
                jaw.f_104203_ += 0.15f * coil + 0.80f * win(p, 0.60f, 1.0f);
            }
            case STUNNED -> {
                // Front half droops and shivers.
                for (int i = n / 2; i < n; i++) {
                    segs[i].f_104203_ += 0.06f * form;
                    // The side offset ranges from 0.02 to 0.06 times form and is never negative,
                    // so the front half leans to one side. The sine adds a slow shiver whose phase
                    // varies along the slots.
                    segs[i].f_104205_ += (0.04f + 0.02f * Mth.m_14031_(t * 0.3f + i * 0.4f)) * form;
                }
                head.f_104203_ += 0.50f * form;
                jaw.f_104203_ += 0.35f * form;
            }
            // The jitter follows p, not t: sin(p * 20) runs about 3.2 cycles over a pose, so its
            // speed depends on how fast titanPoseProgress advances. It covers slots 9 to 15.
            case HURT -> {
                // Pain ripple: a fast jitter in the upper spine.
                for (int i = up; i < n; i++) segs[i].f_104205_ += 0.05f * Mth.m_14031_(p * 20f) * form;
                head.f_104203_ -= 0.15f * form;
                jaw.f_104203_ += 0.30f * form;
            }
            // Any pose value without a case here keeps the idle wave only.
            default -> {
            }
        }
    }
}

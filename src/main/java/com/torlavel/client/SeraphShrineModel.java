/*
 * Defines and animates a statue model with a stepped base, a statue body carrying arms, an orb and
 * a flower, six wings, a ring of twenty halo segments, and patches of moss and vines.
 * createBodyLayer describes the whole tree of named parts. The constructor takes a root built from
 * that description and caches the parts it animates, looking each one up by the same strings. Each
 * frame a caller passes an animation time and a wreckage stage to setupAnim, which writes offsets,
 * turns and visibility into the cached parts; m_7695_ then hands the root tree to m_104306_ to be
 * drawn. setupAnim first runs m_233569_ over every part and marks each one visible, so what it
 * applies afterwards reflects only the current call. The fixed order of the feather list feeds an
 * index formula that picks which feathers vanish, so the same feathers go missing on every frame.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Seraph shrine statue with a halo, an orb and six three-part feathered wings.
 * Higher wreckage stages droop the wings further, slow the halo, and from
 * stage 3 on hide halo segments and some of the feathers.
 */
@OnlyIn(Dist.CLIENT)
public class SeraphShrineModel extends Model {

    /**
     * Layer key built from namespace "torlavel", path "seraph_shrine" and layer name "main". Any
     * root later passed to the constructor must carry every part name that createBodyLayer
     * defines, because the constructor fetches each part by its string name.
     */
    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(new ResourceLocation("torlavel", "seraph_shrine"), "main");

    /** Root parts of the six wings, left side first. */
    private static final String[] WING_ROOTS = {"upLr", "midLr", "lowLr", "upRr", "midRr", "lowRr"};

    /** Halo segments hidden at wreckage stage 3 and stage 4. */
    private static final int[] HALO_BROKEN_3 = {3, 12};
    /**
     * HALO_BROKEN_4 contains both indices of HALO_BROKEN_3 (3 and 12) plus four more. Going from
     * stage 3 to stage 4 therefore only adds gaps to the ring and never brings a segment back.
     * Every index must stay below 20, the length of haloSeg.
     */
    private static final int[] HALO_BROKEN_4 = {2, 3, 7, 11, 12, 16};

    /**
     * Top of the part tree. setupAnim resets and scales it, and m_7695_ draws everything through
     * it. Base, statue, wings, halo and moss are all added directly under the mesh root in
     * createBodyLayer.
     */
    private final ModelPart root;
    /**
     * Holder for the twenty halo segments. It has no cubes of its own, so the single assignment to
     * its f_104205_ in setupAnim carries the whole ring at once.
     */
    private final ModelPart halo;
    /**
     * The only piece of the statue body that setupAnim touches; each call adds a stage-independent
     * bobbing term to its f_104201_.
     */
    private final ModelPart orb;
    /**
     * Entry i is the part named WING_ROOTS[i]. setupAnim relies on that shared index to read the
     * side letter from the name.
     */
    private final ModelPart[] wings = new ModelPart[WING_ROOTS.length];
    /**
     * Index i holds the child named "halo" + i. The numbers in HALO_BROKEN_3 and HALO_BROKEN_4
     * therefore refer directly to those names, and to the angles they sit at in createBodyLayer.
     */
    private final ModelPart[] haloSeg = new ModelPart[20];
    /**
     * Filled once in the constructor with 132 feathers: 22 per wing, made up of 5 on the root
     * segment, 9 on the middle and 8 on the tip. A feather's position in this list is the only
     * thing that decides whether the loss formula in setupAnim hides it.
     */
    private final List<ModelPart> feathers = new ArrayList<>();

    /**
     * Expects a root built from createBodyLayer's definition. Every name used below must exist
     * there with the same nesting. Caching the parts here spares setupAnim any string lookups per
     * frame.
     */
    public SeraphShrineModel(ModelPart root) {
        super(RenderType::m_110452_);
        this.root = root;
        this.halo = root.m_171324_("halo");
        // The two-step path mirrors createBodyLayer, where "orb" is added to the statue part
        // rather than to the root.
        this.orb = root.m_171324_("statue").m_171324_("orb");

        // Follows WING_ROOTS order, so wings[0] to wings[2] are the left roots and wings[3] to
        // wings[5] the right ones.
        for (int i = 0; i < WING_ROOTS.length; i++) wings[i] = root.m_171324_(WING_ROOTS[i]);

        // Feathers are gathered wing by wing in WING_ROOTS order. Within each wing they go root
        // segment first, then middle, then tip, each from f0 upward. Reordering these lines
        // changes which feathers the loss formula picks, because that formula works on list index
        // alone. Index 0 (upLr_f0) is one that already disappears at stage 3.
        feathers.add(root.m_171324_("upLr").m_171324_("upLr_f0"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLr_f1"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLr_f2"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLr_f3"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLr_f4"));
        // Middle-segment feathers are reached through the chain upLr then upLm, matching how upLm
        // is added as a child of upLr in createBodyLayer.
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLm_f0"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLm_f1"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLm_f2"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLm_f3"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLm_f4"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLm_f5"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLm_f6"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLm_f7"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLm_f8"));
        // Tip feathers sit three levels down (upLr, upLm, upLt). Any turn that setupAnim applies
        // to upLr therefore carries them along with the two segments in between.
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLt").m_171324_("upLt_f0"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLt").m_171324_("upLt_f1"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLt").m_171324_("upLt_f2"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLt").m_171324_("upLt_f3"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLt").m_171324_("upLt_f4"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLt").m_171324_("upLt_f5"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLt").m_171324_("upLt_f6"));
        feathers.add(root.m_171324_("upLr").m_171324_("upLm").m_171324_("upLt").m_171324_("upLt_f7"));
        // Indices 22 to 43 belong to the left middle wing, in the same root, middle, tip layout as
        // the upper wing.
        feathers.add(root.m_171324_("midLr").m_171324_("midLr_f0"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLr_f1"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLr_f2"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLr_f3"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLr_f4"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLm_f0"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLm_f1"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLm_f2"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLm_f3"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLm_f4"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLm_f5"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLm_f6"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLm_f7"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLm_f8"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLt").m_171324_("midLt_f0"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLt").m_171324_("midLt_f1"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLt").m_171324_("midLt_f2"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLt").m_171324_("midLt_f3"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLt").m_171324_("midLt_f4"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLt").m_171324_("midLt_f5"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLt").m_171324_("midLt_f6"));
        feathers.add(root.m_171324_("midLr").m_171324_("midLm").m_171324_("midLt").m_171324_("midLt_f7"));
        // Indices 44 to 65 belong to the left lower wing.
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLr_f0"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLr_f1"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLr_f2"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLr_f3"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLr_f4"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLm_f0"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLm_f1"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLm_f2"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLm_f3"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLm_f4"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLm_f5"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLm_f6"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLm_f7"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLm_f8"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLt").m_171324_("lowLt_f0"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLt").m_171324_("lowLt_f1"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLt").m_171324_("lowLt_f2"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLt").m_171324_("lowLt_f3"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLt").m_171324_("lowLt_f4"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLt").m_171324_("lowLt_f5"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLt").m_171324_("lowLt_f6"));
        feathers.add(root.m_171324_("lowLr").m_171324_("lowLm").m_171324_("lowLt").m_171324_("lowLt_f7"));
        // Index 66 starts the right side, which repeats the left layout: upRr takes indices 66 to
        // 87.
        feathers.add(root.m_171324_("upRr").m_171324_("upRr_f0"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRr_f1"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRr_f2"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRr_f3"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRr_f4"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRm_f0"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRm_f1"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRm_f2"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRm_f3"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRm_f4"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRm_f5"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRm_f6"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRm_f7"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRm_f8"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRt").m_171324_("upRt_f0"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRt").m_171324_("upRt_f1"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRt").m_171324_("upRt_f2"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRt").m_171324_("upRt_f3"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRt").m_171324_("upRt_f4"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRt").m_171324_("upRt_f5"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRt").m_171324_("upRt_f6"));
        feathers.add(root.m_171324_("upRr").m_171324_("upRm").m_171324_("upRt").m_171324_("upRt_f7"));
        // Indices 88 to 109 belong to the right middle wing.
        feathers.add(root.m_171324_("midRr").m_171324_("midRr_f0"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRr_f1"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRr_f2"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRr_f3"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRr_f4"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRm_f0"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRm_f1"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRm_f2"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRm_f3"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRm_f4"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRm_f5"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRm_f6"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRm_f7"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRm_f8"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRt").m_171324_("midRt_f0"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRt").m_171324_("midRt_f1"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRt").m_171324_("midRt_f2"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRt").m_171324_("midRt_f3"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRt").m_171324_("midRt_f4"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRt").m_171324_("midRt_f5"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRt").m_171324_("midRt_f6"));
        feathers.add(root.m_171324_("midRr").m_171324_("midRm").m_171324_("midRt").m_171324_("midRt_f7"));
        // Indices 110 to 131 belong to the right lower wing.
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRr_f0"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRr_f1"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRr_f2"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRr_f3"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRr_f4"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRm_f0"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRm_f1"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRm_f2"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRm_f3"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRm_f4"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRm_f5"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRm_f6"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRm_f7"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRm_f8"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRt").m_171324_("lowRt_f0"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRt").m_171324_("lowRt_f1"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRt").m_171324_("lowRt_f2"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRt").m_171324_("lowRt_f3"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRt").m_171324_("lowRt_f4"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRt").m_171324_("lowRt_f5"));
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRt").m_171324_("lowRt_f6"));
        // Last feather, index 131, which leaves 132 entries. With the formula in setupAnim, stage
        // 3 hides 20 of them and any higher stage hides 46.
        feathers.add(root.m_171324_("lowRr").m_171324_("lowRm").m_171324_("lowRt").m_171324_("lowRt_f7"));

        // The names halo0 to halo19 match the twenty children added to the halo part in
        // createBodyLayer. The bound 20 here must agree with the size of haloSeg.
        for (int i = 0; i < 20; i++) haloSeg[i] = halo.m_171324_("halo" + i);
    }

    /**
     * Builds the whole mesh in one pass, adding each part under its parent with a cube list and a
     * pose, then packs it with two sheet sizes into a LayerDefinition. The part names chosen here
     * are the only link to the constructor, which fetches parts by these exact strings. Renaming a
     * part means renaming its lookup too.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Four stacked base blocks share the root's frame. Taking the second box number as start
        // and the fifth as size, their y ranges meet end to end: -12 to -8, -8 to 24, 24 to 36 and
        // 36 to 48. The widest block spans -48 to 48. The moss groups below are placed at y 36, 24
        // and -12 to sit on these tops.
        root.m_171599_("base",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171555_(false).m_171481_(-48.0F, 36.0F, -48.0F, 96.0F, 12.0F, 96.0F)
                        .m_171514_(384, 0).m_171555_(false).m_171481_(-36.0F, 24.0F, -36.0F, 72.0F, 12.0F, 72.0F)
                        .m_171514_(672, 0).m_171555_(false).m_171481_(-20.0F, -8.0F, -20.0F, 40.0F, 32.0F, 40.0F)
                        .m_171514_(832, 0).m_171555_(false).m_171481_(-22.0F, -12.0F, -22.0F, 44.0F, 4.0F, 44.0F),
                PartPose.f_171404_);

        // The statue uses the same PartPose.f_171404_ as the base, so its boxes share the root's
        // frame. The lowest body box reaches from y -34 to -12, where the base cap starts. The
        // others climb to the top piece starting at y -114, all centred near x 0.
        PartDefinition statue = root.m_171599_("statue",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 108).m_171555_(false).m_171481_(-18.0F, -34.0F, -14.0F, 36.0F, 22.0F, 28.0F)
                        .m_171514_(128, 108).m_171555_(false).m_171481_(-15.0F, -60.0F, -11.0F, 30.0F, 26.0F, 22.0F)
                        .m_171514_(232, 108).m_171555_(false).m_171481_(-12.0F, -82.0F, -9.0F, 24.0F, 22.0F, 18.0F)
                        .m_171514_(316, 108).m_171555_(false).m_171481_(-17.0F, -86.0F, -9.0F, 34.0F, 8.0F, 18.0F)
                        .m_171514_(420, 108).m_171555_(false).m_171481_(-4.0F, -90.0F, -4.0F, 8.0F, 4.0F, 8.0F)
                        .m_171514_(452, 108).m_171555_(false).m_171481_(-7.0F, -106.0F, -5.0F, 14.0F, 16.0F, 12.0F)
                        .m_171514_(504, 108).m_171555_(false).m_171481_(-11.0F, -114.0F, -11.0F, 22.0F, 5.0F, 22.0F)
                        .m_171514_(592, 108).m_171555_(false).m_171481_(-11.0F, -109.0F, -11.0F, 3.2F, 22.0F, 18.0F)
                        .m_171514_(634, 108).m_171555_(false).m_171481_(7.8F, -109.0F, -11.0F, 3.2F, 22.0F, 18.0F)
                        .m_171514_(676, 108).m_171555_(false).m_171481_(-11.0F, -109.0F, 6.0F, 22.0F, 24.0F, 5.0F)
                        .m_171514_(730, 108).m_171555_(false).m_171481_(-10.0F, -110.0F, -12.4F, 20.0F, 3.2F, 2.0F)
                        .m_171514_(774, 108).m_171555_(false).m_171481_(-13.0F, -91.0F, -10.0F, 26.0F, 6.0F, 20.0F),
                PartPose.f_171404_);

        // arm_l is a child of the statue and is never looked up, so it is drawn but not animated.
        statue.m_171599_("arm_l",
                CubeListBuilder.m_171558_().m_171514_(866, 108).m_171555_(false)
                        .m_171481_(-3.5F, 0.0F, -3.5F, 7.0F, 20.0F, 7.0F),
                PartPose.m_171423_(-14.0F, -84.0F, 0.0F, -0.95F, 0.0F, 0.2F));

        // Same box as arm_l; x 14 and last rotation -0.2 mirror arm_l's -14 and 0.2.
        statue.m_171599_("arm_r",
                CubeListBuilder.m_171558_().m_171514_(894, 108).m_171555_(false)
                        .m_171481_(-3.5F, 0.0F, -3.5F, 7.0F, 20.0F, 7.0F),
                PartPose.m_171423_(14.0F, -84.0F, 0.0F, -0.95F, 0.0F, -0.2F));

        // The offset (0, -74, -22) puts the orb ahead of the statue body on z. setupAnim adds to
        // its f_104201_ each call, starting from this pose.
        statue.m_171599_("orb",
                CubeListBuilder.m_171558_().m_171514_(922, 108).m_171555_(false)
                        .m_171481_(-6.0F, -6.0F, -6.0F, 12.0F, 12.0F, 12.0F),
                PartPose.m_171419_(0.0F, -74.0F, -22.0F));

        // The flower is placed on the statue at (-12, -88, -2) with its own tilt. The constructor
        // never fetches it, so it stays fixed.
        statue.m_171599_("flower",
                CubeListBuilder.m_171558_()
                        .m_171514_(970, 108).m_171555_(false).m_171481_(-4.0F, -4.0F, -4.0F, 8.0F, 4.0F, 8.0F)
                        .m_171514_(0, 158).m_171555_(false).m_171481_(-2.0F, -6.0F, -6.0F, 4.0F, 2.0F, 12.0F)
                        .m_171514_(32, 158).m_171555_(false).m_171481_(-6.0F, -6.0F, -2.0F, 12.0F, 2.0F, 4.0F),
                PartPose.m_171423_(-12.0F, -88.0F, -2.0F, 0.2F, 0.4F, 0.3F));

        // First left upper segment. Its box runs from x -17 to 0, extending from the pivot toward
        // negative x, and its pose puts the pivot at (-6, -88, 17) with last rotation 1.35. upRr
        // uses x 6 and -1.35, and setupAnim shifts the two by mirrored amounts.
        PartDefinition upLr = root.m_171599_("upLr", CubeListBuilder.m_171558_()
                .m_171514_(454, 367).m_171481_(-17.0F, -2.6F, 0.0F, 17.0F, 10.0F, 0.0F),
                PartPose.m_171423_(-6.0F, -88.0F, 17.0F, 0.0F, 0.0F, 1.35F));

        // Feathers on a segment follow one pattern. The x offset steps along the segment, y stays
        // 1.6, and z picks a row: 3.4, 2.2 or 1.0. Each box has zero third size, so rows at
        // different z stack without touching. Only the last rotation value changes from feather to
        // feather, which fans them out.
        upLr.m_171599_("upLr_f0", CubeListBuilder.m_171558_()
                .m_171514_(298, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(-5.1F, 1.6F, 2.2F, 0.04F, 0.0F, -1.5F));
        upLr.m_171599_("upLr_f1", CubeListBuilder.m_171558_()
                .m_171514_(194, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 15.0F, 0.0F),
                PartPose.m_171423_(-11.05F, 1.6F, 2.2F, 0.04F, 0.0F, -1.43F));
        upLr.m_171599_("upLr_f2", CubeListBuilder.m_171558_()
                .m_171514_(970, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(-16.15F, 1.6F, 2.2F, 0.04F, 0.0F, -1.35F));
        // f3 and f4 are the short pair on each root segment (size 7) at z 1.0, the row with the
        // smallest z offset.
        upLr.m_171599_("upLr_f3", CubeListBuilder.m_171558_()
                .m_171514_(400, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(-6.8F, 1.6F, 1.0F, 0.0F, 0.0F, -1.45F));
        upLr.m_171599_("upLr_f4", CubeListBuilder.m_171558_()
                .m_171514_(413, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(-13.6F, 1.6F, 1.0F, 0.0F, 0.0F, -1.35F));

        // upLm hangs off upLr at x -17, the far end of upLr's 17-unit box, so the segments join
        // end to end. Its own -0.25 turn is applied on top of upLr's, so turning the root in
        // setupAnim bends the whole wing.
        PartDefinition upLm = upLr.m_171599_("upLm", CubeListBuilder.m_171558_()
                .m_171514_(489, 367).m_171481_(-24.0F, -2.6F, 0.0F, 24.0F, 10.0F, 0.0F),
                PartPose.m_171423_(-17.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.25F));

        // The outer row f0 to f3 at z 3.4 grows from 22 to 27 long, and its last rotation eases
        // from -1.05 to -0.8. f4 to f6 at z 2.2 and f7, f8 at z 1.0 repeat this at shorter
        // lengths.
        upLm.m_171599_("upLm_f0", CubeListBuilder.m_171558_()
                .m_171514_(686, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 22.0F, 0.0F),
                PartPose.m_171423_(-1.7F, 1.6F, 3.4F, 0.08F, 0.0F, -1.05F));
        upLm.m_171599_("upLm_f1", CubeListBuilder.m_171558_()
                .m_171514_(634, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 24.0F, 0.0F),
                PartPose.m_171423_(-7.65F, 1.6F, 3.4F, 0.08F, 0.0F, -0.98F));
        upLm.m_171599_("upLm_f2", CubeListBuilder.m_171558_()
                .m_171514_(552, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 26.0F, 0.0F),
                PartPose.m_171423_(-13.6F, 1.6F, 3.4F, 0.08F, 0.0F, -0.9F));
        upLm.m_171599_("upLm_f3", CubeListBuilder.m_171558_()
                .m_171514_(500, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 27.0F, 0.0F),
                PartPose.m_171423_(-19.55F, 1.6F, 3.4F, 0.08F, 0.0F, -0.8F));
        upLm.m_171599_("upLm_f4", CubeListBuilder.m_171558_()
                .m_171514_(311, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(-3.4F, 1.6F, 2.2F, 0.04F, 0.0F, -1.05F));
        upLm.m_171599_("upLm_f5", CubeListBuilder.m_171558_()
                .m_171514_(324, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(-10.2F, 1.6F, 2.2F, 0.04F, 0.0F, -0.98F));
        upLm.m_171599_("upLm_f6", CubeListBuilder.m_171558_()
                .m_171514_(207, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 15.0F, 0.0F),
                PartPose.m_171423_(-17.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.9F));
        upLm.m_171599_("upLm_f7", CubeListBuilder.m_171558_()
                .m_171514_(426, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(-5.1F, 1.6F, 1.0F, 0.0F, 0.0F, -1.1F));
        upLm.m_171599_("upLm_f8", CubeListBuilder.m_171558_()
                .m_171514_(439, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(-13.6F, 1.6F, 1.0F, 0.0F, 0.0F, -1.0F));

        // upLt sits at -23.8 on a 24-unit middle box, 0.2 short of its end. The mid wing differs:
        // its offsets -20 and -28 equal the box lengths exactly.
        PartDefinition upLt = upLm.m_171599_("upLt", CubeListBuilder.m_171558_()
                .m_171514_(538, 367).m_171481_(-22.0F, -2.6F, 0.0F, 22.0F, 10.0F, 0.0F),
                PartPose.m_171423_(-23.8F, 0.0F, 0.0F, 0.0F, 0.0F, -0.15F));

        // Tip feathers are the longest on the upper wing (31 to 39). Their last rotation climbs
        // from -0.5 to 0.1 across f0 to f4, so the outer feathers fan further than the inner ones.
        upLt.m_171599_("upLt_f0", CubeListBuilder.m_171558_()
                .m_171514_(388, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 31.0F, 0.0F),
                PartPose.m_171423_(-1.7F, 1.6F, 3.4F, 0.08F, 0.0F, -0.5F));
        upLt.m_171599_("upLt_f1", CubeListBuilder.m_171558_()
                .m_171514_(224, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 36.0F, 0.0F),
                PartPose.m_171423_(-6.8F, 1.6F, 3.4F, 0.08F, 0.0F, -0.35F));
        upLt.m_171599_("upLt_f2", CubeListBuilder.m_171558_()
                .m_171514_(90, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 39.0F, 0.0F),
                PartPose.m_171423_(-11.9F, 1.6F, 3.4F, 0.08F, 0.0F, -0.2F));
        upLt.m_171599_("upLt_f3", CubeListBuilder.m_171558_()
                .m_171514_(172, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 37.0F, 0.0F),
                PartPose.m_171423_(-17.0F, 1.6F, 3.4F, 0.08F, 0.0F, -0.05F));
        upLt.m_171599_("upLt_f4", CubeListBuilder.m_171558_()
                .m_171514_(306, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 32.0F, 0.0F),
                PartPose.m_171423_(-21.25F, 1.6F, 3.4F, 0.08F, 0.0F, 0.1F));
        upLt.m_171599_("upLt_f5", CubeListBuilder.m_171558_()
                .m_171514_(983, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(-3.4F, 1.6F, 2.2F, 0.04F, 0.0F, -0.55F));
        upLt.m_171599_("upLt_f6", CubeListBuilder.m_171558_()
                .m_171514_(858, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 19.0F, 0.0F),
                PartPose.m_171423_(-10.2F, 1.6F, 2.2F, 0.04F, 0.0F, -0.4F));
        upLt.m_171599_("upLt_f7", CubeListBuilder.m_171558_()
                .m_171514_(996, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(-17.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.25F));

        // The middle left wing pivots lower (y -80) and at z 14 rather than 17, with a root
        // rotation of 0.75. Its segments are 20, 28 and 26 long, against 17, 24 and 22 on the
        // upper wing.
        PartDefinition midLr = root.m_171599_("midLr", CubeListBuilder.m_171558_()
                .m_171514_(583, 367).m_171481_(-20.0F, -2.6F, 0.0F, 20.0F, 10.0F, 0.0F),
                PartPose.m_171423_(-6.0F, -80.0F, 14.0F, 0.0F, 0.0F, 0.75F));

        // Mid-wing feathers use a box 7 wide from -3.5 instead of 6 from -3.0, so they stay
        // centred on their offsets.
        midLr.m_171599_("midLr_f0", CubeListBuilder.m_171558_()
                .m_171514_(104, 367).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 16.0F, 0.0F),
                PartPose.m_171423_(-6.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.9F));
        midLr.m_171599_("midLr_f1", CubeListBuilder.m_171558_()
                .m_171514_(910, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 18.0F, 0.0F),
                PartPose.m_171423_(-13.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.83F));
        midLr.m_171599_("midLr_f2", CubeListBuilder.m_171558_()
                .m_171514_(768, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 20.0F, 0.0F),
                PartPose.m_171423_(-19.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.75F));
        midLr.m_171599_("midLr_f3", CubeListBuilder.m_171558_()
                .m_171514_(280, 385).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 8.0F, 0.0F),
                PartPose.m_171423_(-8.0F, 1.6F, 1.0F, 0.0F, 0.0F, -0.85F));
        midLr.m_171599_("midLr_f4", CubeListBuilder.m_171558_()
                .m_171514_(295, 385).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 8.0F, 0.0F),
                PartPose.m_171423_(-16.0F, 1.6F, 1.0F, 0.0F, 0.0F, -0.75F));

        // The offset -20 equals midLr's 20-unit box length, and the -0.35 turn adds to the 0.75 at
        // the root.
        PartDefinition midLm = midLr.m_171599_("midLm", CubeListBuilder.m_171558_()
                .m_171514_(624, 367).m_171481_(-28.0F, -2.6F, 0.0F, 28.0F, 10.0F, 0.0F),
                PartPose.m_171423_(-20.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.35F));

        // The outer row f0 to f3 at z 3.4 lengthens from 26 to 32 while its rotation eases from
        // -0.35 to -0.1.
        midLm.m_171599_("midLm_f0", CubeListBuilder.m_171558_()
                .m_171514_(565, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 26.0F, 0.0F),
                PartPose.m_171423_(-2.0F, 1.6F, 3.4F, 0.08F, 0.0F, -0.35F));
        midLm.m_171599_("midLm_f1", CubeListBuilder.m_171558_()
                .m_171514_(470, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 28.0F, 0.0F),
                PartPose.m_171423_(-9.0F, 1.6F, 3.4F, 0.08F, 0.0F, -0.28F));
        midLm.m_171599_("midLm_f2", CubeListBuilder.m_171558_()
                .m_171514_(440, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 30.0F, 0.0F),
                PartPose.m_171423_(-16.0F, 1.6F, 3.4F, 0.08F, 0.0F, -0.2F));
        midLm.m_171599_("midLm_f3", CubeListBuilder.m_171558_()
                .m_171514_(319, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 32.0F, 0.0F),
                PartPose.m_171423_(-23.0F, 1.6F, 3.4F, 0.08F, 0.0F, -0.1F));
        midLm.m_171599_("midLm_f4", CubeListBuilder.m_171558_()
                .m_171514_(119, 367).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 16.0F, 0.0F),
                PartPose.m_171423_(-4.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.35F));
        midLm.m_171599_("midLm_f5", CubeListBuilder.m_171558_()
                .m_171514_(134, 367).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 16.0F, 0.0F),
                PartPose.m_171423_(-12.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.28F));
        midLm.m_171599_("midLm_f6", CubeListBuilder.m_171558_()
                .m_171514_(925, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 18.0F, 0.0F),
                PartPose.m_171423_(-20.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.2F));
        midLm.m_171599_("midLm_f7", CubeListBuilder.m_171558_()
                .m_171514_(310, 385).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 8.0F, 0.0F),
                PartPose.m_171423_(-6.0F, 1.6F, 1.0F, 0.0F, 0.0F, -0.4F));
        midLm.m_171599_("midLm_f8", CubeListBuilder.m_171558_()
                .m_171514_(325, 385).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 8.0F, 0.0F),
                PartPose.m_171423_(-16.0F, 1.6F, 1.0F, 0.0F, 0.0F, -0.3F));

        // -28 again equals the parent box length, with a further -0.3 turn.
        PartDefinition midLt = midLm.m_171599_("midLt", CubeListBuilder.m_171558_()
                .m_171514_(681, 367).m_171481_(-26.0F, -2.6F, 0.0F, 26.0F, 10.0F, 0.0F),
                PartPose.m_171423_(-28.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.3F));

        // Unlike on the upper tip, these rotations are all positive and grow from 0.35 to 0.95.
        // This turns the longest feathers in the model, up to 46, the opposite way.
        midLt.m_171599_("midLt_f0", CubeListBuilder.m_171558_()
                .m_171514_(237, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 36.0F, 0.0F),
                PartPose.m_171423_(-2.0F, 1.6F, 3.4F, 0.08F, 0.0F, 0.35F));
        midLt.m_171599_("midLt_f1", CubeListBuilder.m_171558_()
                .m_171514_(60, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 42.0F, 0.0F),
                PartPose.m_171423_(-8.0F, 1.6F, 3.4F, 0.08F, 0.0F, 0.5F));
        midLt.m_171599_("midLt_f2", CubeListBuilder.m_171558_()
                .m_171514_(0, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 46.0F, 0.0F),
                PartPose.m_171423_(-14.0F, 1.6F, 3.4F, 0.08F, 0.0F, 0.65F));
        midLt.m_171599_("midLt_f3", CubeListBuilder.m_171558_()
                .m_171514_(30, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 44.0F, 0.0F),
                PartPose.m_171423_(-20.0F, 1.6F, 3.4F, 0.08F, 0.0F, 0.8F));
        midLt.m_171599_("midLt_f4", CubeListBuilder.m_171558_()
                .m_171514_(142, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 38.0F, 0.0F),
                PartPose.m_171423_(-25.0F, 1.6F, 3.4F, 0.08F, 0.0F, 0.95F));
        midLt.m_171599_("midLt_f5", CubeListBuilder.m_171558_()
                .m_171514_(783, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 20.0F, 0.0F),
                PartPose.m_171423_(-4.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.3F));
        midLt.m_171599_("midLt_f6", CubeListBuilder.m_171558_()
                .m_171514_(699, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 22.0F, 0.0F),
                PartPose.m_171423_(-12.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.45F));
        midLt.m_171599_("midLt_f7", CubeListBuilder.m_171558_()
                .m_171514_(798, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 20.0F, 0.0F),
                PartPose.m_171423_(-20.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.6F));

        // The lower left wing pivots at y -68, z 11 with rotation -0.35, the opposite sign of the
        // two left wings above. The same side factor in setupAnim therefore enlarges this wing's
        // tilt instead of reducing it.
        PartDefinition lowLr = root.m_171599_("lowLr", CubeListBuilder.m_171558_()
                .m_171514_(734, 367).m_171481_(-17.0F, -2.6F, 0.0F, 17.0F, 10.0F, 0.0F),
                PartPose.m_171423_(-6.0F, -68.0F, 11.0F, 0.0F, 0.0F, -0.35F));

        lowLr.m_171599_("lowLr_f0", CubeListBuilder.m_171558_()
                .m_171514_(337, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(-5.1F, 1.6F, 2.2F, 0.04F, 0.0F, 0.2F));
        lowLr.m_171599_("lowLr_f1", CubeListBuilder.m_171558_()
                .m_171514_(220, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 15.0F, 0.0F),
                PartPose.m_171423_(-11.05F, 1.6F, 2.2F, 0.04F, 0.0F, 0.27F));
        lowLr.m_171599_("lowLr_f2", CubeListBuilder.m_171558_()
                .m_171514_(1009, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(-16.15F, 1.6F, 2.2F, 0.04F, 0.0F, 0.35F));
        lowLr.m_171599_("lowLr_f3", CubeListBuilder.m_171558_()
                .m_171514_(452, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(-6.8F, 1.6F, 1.0F, 0.0F, 0.0F, 0.25F));
        lowLr.m_171599_("lowLr_f4", CubeListBuilder.m_171558_()
                .m_171514_(465, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(-13.6F, 1.6F, 1.0F, 0.0F, 0.0F, 0.35F));

        // lowLm's -0.4 adds to lowLr's -0.35, so the lower wing bends further the same way at this
        // joint; lowLt adds another -0.35.
        PartDefinition lowLm = lowLr.m_171599_("lowLm", CubeListBuilder.m_171558_()
                .m_171514_(769, 367).m_171481_(-24.0F, -2.6F, 0.0F, 24.0F, 10.0F, 0.0F),
                PartPose.m_171423_(-17.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.4F));

        // Middle feathers of the lower wing turn positively, from 0.8 to 1.05, although every
        // segment turn on this wing is negative.
        lowLm.m_171599_("lowLm_f0", CubeListBuilder.m_171558_()
                .m_171514_(714, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 22.0F, 0.0F),
                PartPose.m_171423_(-1.7F, 1.6F, 3.4F, 0.08F, 0.0F, 0.8F));
        lowLm.m_171599_("lowLm_f1", CubeListBuilder.m_171558_()
                .m_171514_(647, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 24.0F, 0.0F),
                PartPose.m_171423_(-7.65F, 1.6F, 3.4F, 0.08F, 0.0F, 0.87F));
        lowLm.m_171599_("lowLm_f2", CubeListBuilder.m_171558_()
                .m_171514_(580, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 26.0F, 0.0F),
                PartPose.m_171423_(-13.6F, 1.6F, 3.4F, 0.08F, 0.0F, 0.95F));
        lowLm.m_171599_("lowLm_f3", CubeListBuilder.m_171558_()
                .m_171514_(513, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 27.0F, 0.0F),
                PartPose.m_171423_(-19.55F, 1.6F, 3.4F, 0.08F, 0.0F, 1.05F));
        lowLm.m_171599_("lowLm_f4", CubeListBuilder.m_171558_()
                .m_171514_(350, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(-3.4F, 1.6F, 2.2F, 0.04F, 0.0F, 0.8F));
        lowLm.m_171599_("lowLm_f5", CubeListBuilder.m_171558_()
                .m_171514_(363, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(-10.2F, 1.6F, 2.2F, 0.04F, 0.0F, 0.87F));
        lowLm.m_171599_("lowLm_f6", CubeListBuilder.m_171558_()
                .m_171514_(233, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 15.0F, 0.0F),
                PartPose.m_171423_(-17.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.95F));
        lowLm.m_171599_("lowLm_f7", CubeListBuilder.m_171558_()
                .m_171514_(478, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(-5.1F, 1.6F, 1.0F, 0.0F, 0.0F, 0.75F));
        lowLm.m_171599_("lowLm_f8", CubeListBuilder.m_171558_()
                .m_171514_(491, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(-13.6F, 1.6F, 1.0F, 0.0F, 0.0F, 0.85F));

        // -23.8 as on upLt, leaving the same 0.2 overlap with the 24-unit middle box.
        PartDefinition lowLt = lowLm.m_171599_("lowLt", CubeListBuilder.m_171558_()
                .m_171514_(818, 367).m_171481_(-22.0F, -2.6F, 0.0F, 22.0F, 10.0F, 0.0F),
                PartPose.m_171423_(-23.8F, 0.0F, 0.0F, 0.0F, 0.0F, -0.35F));

        // Lower tip feathers carry the largest rotations in the model: 1.55 to 2.15 for f0 to f4,
        // and 1.5 to 1.8 for the f5 to f7 row.
        lowLt.m_171599_("lowLt_f0", CubeListBuilder.m_171558_()
                .m_171514_(401, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 31.0F, 0.0F),
                PartPose.m_171423_(-1.7F, 1.6F, 3.4F, 0.08F, 0.0F, 1.55F));
        lowLt.m_171599_("lowLt_f1", CubeListBuilder.m_171558_()
                .m_171514_(252, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 36.0F, 0.0F),
                PartPose.m_171423_(-6.8F, 1.6F, 3.4F, 0.08F, 0.0F, 1.7F));
        lowLt.m_171599_("lowLt_f2", CubeListBuilder.m_171558_()
                .m_171514_(103, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 39.0F, 0.0F),
                PartPose.m_171423_(-11.9F, 1.6F, 3.4F, 0.08F, 0.0F, 1.85F));
        lowLt.m_171599_("lowLt_f3", CubeListBuilder.m_171558_()
                .m_171514_(185, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 37.0F, 0.0F),
                PartPose.m_171423_(-17.0F, 1.6F, 3.4F, 0.08F, 0.0F, 2.0F));
        lowLt.m_171599_("lowLt_f4", CubeListBuilder.m_171558_()
                .m_171514_(334, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 32.0F, 0.0F),
                PartPose.m_171423_(-21.25F, 1.6F, 3.4F, 0.08F, 0.0F, 2.15F));
        lowLt.m_171599_("lowLt_f5", CubeListBuilder.m_171558_()
                .m_171514_(0, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(-3.4F, 1.6F, 2.2F, 0.04F, 0.0F, 1.5F));
        lowLt.m_171599_("lowLt_f6", CubeListBuilder.m_171558_()
                .m_171514_(871, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 19.0F, 0.0F),
                PartPose.m_171423_(-10.2F, 1.6F, 2.2F, 0.04F, 0.0F, 1.65F));
        lowLt.m_171599_("lowLt_f7", CubeListBuilder.m_171558_()
                .m_171514_(13, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(-17.0F, 1.6F, 2.2F, 0.04F, 0.0F, 1.8F));

        // The right wings mirror the left. Boxes run from x 0 to the positive length, pivots and
        // child offsets use positive x, and each rotation value is the negative of its left twin
        // (upRr -1.35 against upLr 1.35).
        PartDefinition upRr = root.m_171599_("upRr", CubeListBuilder.m_171558_()
                .m_171514_(863, 367).m_171481_(0.0F, -2.6F, 0.0F, 17.0F, 10.0F, 0.0F),
                PartPose.m_171423_(6.0F, -88.0F, 17.0F, 0.0F, 0.0F, -1.35F));

        // Right feathers keep the left box from -3 to 3, which is already centred on its offset.
        // Only the offset's x and the rotation flip sign, as in upRr_f0 at 5.1 and 1.5 against
        // upLr_f0 at -5.1 and -1.5.
        upRr.m_171599_("upRr_f0", CubeListBuilder.m_171558_()
                .m_171514_(376, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(5.1F, 1.6F, 2.2F, 0.04F, 0.0F, 1.5F));
        upRr.m_171599_("upRr_f1", CubeListBuilder.m_171558_()
                .m_171514_(246, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 15.0F, 0.0F),
                PartPose.m_171423_(11.05F, 1.6F, 2.2F, 0.04F, 0.0F, 1.43F));
        upRr.m_171599_("upRr_f2", CubeListBuilder.m_171558_()
                .m_171514_(26, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(16.15F, 1.6F, 2.2F, 0.04F, 0.0F, 1.35F));
        upRr.m_171599_("upRr_f3", CubeListBuilder.m_171558_()
                .m_171514_(504, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(6.8F, 1.6F, 1.0F, 0.0F, 0.0F, 1.45F));
        upRr.m_171599_("upRr_f4", CubeListBuilder.m_171558_()
                .m_171514_(517, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(13.6F, 1.6F, 1.0F, 0.0F, 0.0F, 1.35F));

        // 17.0 matches upRr's box length, as -17.0 did on the left, and 0.25 mirrors upLm's -0.25.
        PartDefinition upRm = upRr.m_171599_("upRm", CubeListBuilder.m_171558_()
                .m_171514_(898, 367).m_171481_(0.0F, -2.6F, 0.0F, 24.0F, 10.0F, 0.0F),
                PartPose.m_171423_(17.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.25F));

        upRm.m_171599_("upRm_f0", CubeListBuilder.m_171558_()
                .m_171514_(727, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 22.0F, 0.0F),
                PartPose.m_171423_(1.7F, 1.6F, 3.4F, 0.08F, 0.0F, 1.05F));
        upRm.m_171599_("upRm_f1", CubeListBuilder.m_171558_()
                .m_171514_(660, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 24.0F, 0.0F),
                PartPose.m_171423_(7.65F, 1.6F, 3.4F, 0.08F, 0.0F, 0.98F));
        upRm.m_171599_("upRm_f2", CubeListBuilder.m_171558_()
                .m_171514_(593, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 26.0F, 0.0F),
                PartPose.m_171423_(13.6F, 1.6F, 3.4F, 0.08F, 0.0F, 0.9F));
        upRm.m_171599_("upRm_f3", CubeListBuilder.m_171558_()
                .m_171514_(526, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 27.0F, 0.0F),
                PartPose.m_171423_(19.55F, 1.6F, 3.4F, 0.08F, 0.0F, 0.8F));
        upRm.m_171599_("upRm_f4", CubeListBuilder.m_171558_()
                .m_171514_(389, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(3.4F, 1.6F, 2.2F, 0.04F, 0.0F, 1.05F));
        upRm.m_171599_("upRm_f5", CubeListBuilder.m_171558_()
                .m_171514_(402, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(10.2F, 1.6F, 2.2F, 0.04F, 0.0F, 0.98F));
        upRm.m_171599_("upRm_f6", CubeListBuilder.m_171558_()
                .m_171514_(259, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 15.0F, 0.0F),
                PartPose.m_171423_(17.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.9F));
        upRm.m_171599_("upRm_f7", CubeListBuilder.m_171558_()
                .m_171514_(530, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(5.1F, 1.6F, 1.0F, 0.0F, 0.0F, 1.1F));
        upRm.m_171599_("upRm_f8", CubeListBuilder.m_171558_()
                .m_171514_(543, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(13.6F, 1.6F, 1.0F, 0.0F, 0.0F, 1.0F));

        // 23.8 mirrors upLt's -23.8 and leaves the same 0.2 overlap with the 24-unit middle box.
        PartDefinition upRt = upRm.m_171599_("upRt", CubeListBuilder.m_171558_()
                .m_171514_(947, 367).m_171481_(0.0F, -2.6F, 0.0F, 22.0F, 10.0F, 0.0F),
                PartPose.m_171423_(23.8F, 0.0F, 0.0F, 0.0F, 0.0F, 0.15F));

        upRt.m_171599_("upRt_f0", CubeListBuilder.m_171558_()
                .m_171514_(414, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 31.0F, 0.0F),
                PartPose.m_171423_(1.7F, 1.6F, 3.4F, 0.08F, 0.0F, 0.5F));
        upRt.m_171599_("upRt_f1", CubeListBuilder.m_171558_()
                .m_171514_(265, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 36.0F, 0.0F),
                PartPose.m_171423_(6.8F, 1.6F, 3.4F, 0.08F, 0.0F, 0.35F));
        upRt.m_171599_("upRt_f2", CubeListBuilder.m_171558_()
                .m_171514_(116, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 39.0F, 0.0F),
                PartPose.m_171423_(11.9F, 1.6F, 3.4F, 0.08F, 0.0F, 0.2F));
        upRt.m_171599_("upRt_f3", CubeListBuilder.m_171558_()
                .m_171514_(198, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 37.0F, 0.0F),
                PartPose.m_171423_(17.0F, 1.6F, 3.4F, 0.08F, 0.0F, 0.05F));
        upRt.m_171599_("upRt_f4", CubeListBuilder.m_171558_()
                .m_171514_(347, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 32.0F, 0.0F),
                PartPose.m_171423_(21.25F, 1.6F, 3.4F, 0.08F, 0.0F, -0.1F));
        upRt.m_171599_("upRt_f5", CubeListBuilder.m_171558_()
                .m_171514_(39, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(3.4F, 1.6F, 2.2F, 0.04F, 0.0F, 0.55F));
        upRt.m_171599_("upRt_f6", CubeListBuilder.m_171558_()
                .m_171514_(884, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 19.0F, 0.0F),
                PartPose.m_171423_(10.2F, 1.6F, 2.2F, 0.04F, 0.0F, 0.4F));
        upRt.m_171599_("upRt_f7", CubeListBuilder.m_171558_()
                .m_171514_(52, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(17.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.25F));

        // Mirror of midLr at x 6 with rotation -0.75.
        PartDefinition midRr = root.m_171599_("midRr", CubeListBuilder.m_171558_()
                .m_171514_(0, 385).m_171481_(0.0F, -2.6F, 0.0F, 20.0F, 10.0F, 0.0F),
                PartPose.m_171423_(6.0F, -80.0F, 14.0F, 0.0F, 0.0F, -0.75F));

        midRr.m_171599_("midRr_f0", CubeListBuilder.m_171558_()
                .m_171514_(149, 367).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 16.0F, 0.0F),
                PartPose.m_171423_(6.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.9F));
        midRr.m_171599_("midRr_f1", CubeListBuilder.m_171558_()
                .m_171514_(940, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 18.0F, 0.0F),
                PartPose.m_171423_(13.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.83F));
        midRr.m_171599_("midRr_f2", CubeListBuilder.m_171558_()
                .m_171514_(813, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 20.0F, 0.0F),
                PartPose.m_171423_(19.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.75F));
        midRr.m_171599_("midRr_f3", CubeListBuilder.m_171558_()
                .m_171514_(340, 385).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 8.0F, 0.0F),
                PartPose.m_171423_(8.0F, 1.6F, 1.0F, 0.0F, 0.0F, 0.85F));
        midRr.m_171599_("midRr_f4", CubeListBuilder.m_171558_()
                .m_171514_(355, 385).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 8.0F, 0.0F),
                PartPose.m_171423_(16.0F, 1.6F, 1.0F, 0.0F, 0.0F, 0.75F));

        // 20 matches midRr's 20-unit box, and 0.35 mirrors midLm's -0.35.
        PartDefinition midRm = midRr.m_171599_("midRm", CubeListBuilder.m_171558_()
                .m_171514_(41, 385).m_171481_(0.0F, -2.6F, 0.0F, 28.0F, 10.0F, 0.0F),
                PartPose.m_171423_(20.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.35F));

        midRm.m_171599_("midRm_f0", CubeListBuilder.m_171558_()
                .m_171514_(606, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 26.0F, 0.0F),
                PartPose.m_171423_(2.0F, 1.6F, 3.4F, 0.08F, 0.0F, 0.35F));
        midRm.m_171599_("midRm_f1", CubeListBuilder.m_171558_()
                .m_171514_(485, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 28.0F, 0.0F),
                PartPose.m_171423_(9.0F, 1.6F, 3.4F, 0.08F, 0.0F, 0.28F));
        midRm.m_171599_("midRm_f2", CubeListBuilder.m_171558_()
                .m_171514_(455, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 30.0F, 0.0F),
                PartPose.m_171423_(16.0F, 1.6F, 3.4F, 0.08F, 0.0F, 0.2F));
        midRm.m_171599_("midRm_f3", CubeListBuilder.m_171558_()
                .m_171514_(360, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 32.0F, 0.0F),
                PartPose.m_171423_(23.0F, 1.6F, 3.4F, 0.08F, 0.0F, 0.1F));
        midRm.m_171599_("midRm_f4", CubeListBuilder.m_171558_()
                .m_171514_(164, 367).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 16.0F, 0.0F),
                PartPose.m_171423_(4.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.35F));
        midRm.m_171599_("midRm_f5", CubeListBuilder.m_171558_()
                .m_171514_(179, 367).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 16.0F, 0.0F),
                PartPose.m_171423_(12.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.28F));
        midRm.m_171599_("midRm_f6", CubeListBuilder.m_171558_()
                .m_171514_(955, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 18.0F, 0.0F),
                PartPose.m_171423_(20.0F, 1.6F, 2.2F, 0.04F, 0.0F, 0.2F));
        midRm.m_171599_("midRm_f7", CubeListBuilder.m_171558_()
                .m_171514_(370, 385).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 8.0F, 0.0F),
                PartPose.m_171423_(6.0F, 1.6F, 1.0F, 0.0F, 0.0F, 0.4F));
        midRm.m_171599_("midRm_f8", CubeListBuilder.m_171558_()
                .m_171514_(385, 385).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 8.0F, 0.0F),
                PartPose.m_171423_(16.0F, 1.6F, 1.0F, 0.0F, 0.0F, 0.3F));

        // 28 equals midRm's box length. The feathers below have negative rotations, -0.35 to
        // -0.95, mirroring midLt's positive ones.
        PartDefinition midRt = midRm.m_171599_("midRt", CubeListBuilder.m_171558_()
                .m_171514_(98, 385).m_171481_(0.0F, -2.6F, 0.0F, 26.0F, 10.0F, 0.0F),
                PartPose.m_171423_(28.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.3F));

        midRt.m_171599_("midRt_f0", CubeListBuilder.m_171558_()
                .m_171514_(278, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 36.0F, 0.0F),
                PartPose.m_171423_(2.0F, 1.6F, 3.4F, 0.08F, 0.0F, -0.35F));
        midRt.m_171599_("midRt_f1", CubeListBuilder.m_171558_()
                .m_171514_(75, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 42.0F, 0.0F),
                PartPose.m_171423_(8.0F, 1.6F, 3.4F, 0.08F, 0.0F, -0.5F));
        midRt.m_171599_("midRt_f2", CubeListBuilder.m_171558_()
                .m_171514_(15, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 46.0F, 0.0F),
                PartPose.m_171423_(14.0F, 1.6F, 3.4F, 0.08F, 0.0F, -0.65F));
        midRt.m_171599_("midRt_f3", CubeListBuilder.m_171558_()
                .m_171514_(45, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 44.0F, 0.0F),
                PartPose.m_171423_(20.0F, 1.6F, 3.4F, 0.08F, 0.0F, -0.8F));
        midRt.m_171599_("midRt_f4", CubeListBuilder.m_171558_()
                .m_171514_(157, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 38.0F, 0.0F),
                PartPose.m_171423_(25.0F, 1.6F, 3.4F, 0.08F, 0.0F, -0.95F));
        midRt.m_171599_("midRt_f5", CubeListBuilder.m_171558_()
                .m_171514_(828, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 20.0F, 0.0F),
                PartPose.m_171423_(4.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.3F));
        midRt.m_171599_("midRt_f6", CubeListBuilder.m_171558_()
                .m_171514_(740, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 22.0F, 0.0F),
                PartPose.m_171423_(12.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.45F));
        midRt.m_171599_("midRt_f7", CubeListBuilder.m_171558_()
                .m_171514_(843, 320).m_171481_(-3.5F, 0.0F, 0.0F, 7.0F, 20.0F, 0.0F),
                PartPose.m_171423_(20.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.6F));

        // Mirror of lowLr: pivot at x 6, rotation 0.35.
        PartDefinition lowRr = root.m_171599_("lowRr", CubeListBuilder.m_171558_()
                .m_171514_(151, 385).m_171481_(0.0F, -2.6F, 0.0F, 17.0F, 10.0F, 0.0F),
                PartPose.m_171423_(6.0F, -68.0F, 11.0F, 0.0F, 0.0F, 0.35F));

        lowRr.m_171599_("lowRr_f0", CubeListBuilder.m_171558_()
                .m_171514_(415, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(5.1F, 1.6F, 2.2F, 0.04F, 0.0F, -0.2F));
        lowRr.m_171599_("lowRr_f1", CubeListBuilder.m_171558_()
                .m_171514_(272, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 15.0F, 0.0F),
                PartPose.m_171423_(11.05F, 1.6F, 2.2F, 0.04F, 0.0F, -0.27F));
        lowRr.m_171599_("lowRr_f2", CubeListBuilder.m_171558_()
                .m_171514_(65, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(16.15F, 1.6F, 2.2F, 0.04F, 0.0F, -0.35F));
        lowRr.m_171599_("lowRr_f3", CubeListBuilder.m_171558_()
                .m_171514_(556, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(6.8F, 1.6F, 1.0F, 0.0F, 0.0F, -0.25F));
        lowRr.m_171599_("lowRr_f4", CubeListBuilder.m_171558_()
                .m_171514_(569, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(13.6F, 1.6F, 1.0F, 0.0F, 0.0F, -0.35F));

        // 0.4 mirrors lowLm's -0.4, placed at the far end of lowRr's 17-unit box.
        PartDefinition lowRm = lowRr.m_171599_("lowRm", CubeListBuilder.m_171558_()
                .m_171514_(186, 385).m_171481_(0.0F, -2.6F, 0.0F, 24.0F, 10.0F, 0.0F),
                PartPose.m_171423_(17.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.4F));

        lowRm.m_171599_("lowRm_f0", CubeListBuilder.m_171558_()
                .m_171514_(755, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 22.0F, 0.0F),
                PartPose.m_171423_(1.7F, 1.6F, 3.4F, 0.08F, 0.0F, -0.8F));
        lowRm.m_171599_("lowRm_f1", CubeListBuilder.m_171558_()
                .m_171514_(673, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 24.0F, 0.0F),
                PartPose.m_171423_(7.65F, 1.6F, 3.4F, 0.08F, 0.0F, -0.87F));
        lowRm.m_171599_("lowRm_f2", CubeListBuilder.m_171558_()
                .m_171514_(621, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 26.0F, 0.0F),
                PartPose.m_171423_(13.6F, 1.6F, 3.4F, 0.08F, 0.0F, -0.95F));
        lowRm.m_171599_("lowRm_f3", CubeListBuilder.m_171558_()
                .m_171514_(539, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 27.0F, 0.0F),
                PartPose.m_171423_(19.55F, 1.6F, 3.4F, 0.08F, 0.0F, -1.05F));
        lowRm.m_171599_("lowRm_f4", CubeListBuilder.m_171558_()
                .m_171514_(428, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(3.4F, 1.6F, 2.2F, 0.04F, 0.0F, -0.8F));
        lowRm.m_171599_("lowRm_f5", CubeListBuilder.m_171558_()
                .m_171514_(441, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 14.0F, 0.0F),
                PartPose.m_171423_(10.2F, 1.6F, 2.2F, 0.04F, 0.0F, -0.87F));
        lowRm.m_171599_("lowRm_f6", CubeListBuilder.m_171558_()
                .m_171514_(285, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 15.0F, 0.0F),
                PartPose.m_171423_(17.0F, 1.6F, 2.2F, 0.04F, 0.0F, -0.95F));
        lowRm.m_171599_("lowRm_f7", CubeListBuilder.m_171558_()
                .m_171514_(582, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(5.1F, 1.6F, 1.0F, 0.0F, 0.0F, -0.75F));
        lowRm.m_171599_("lowRm_f8", CubeListBuilder.m_171558_()
                .m_171514_(595, 385).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 7.0F, 0.0F),
                PartPose.m_171423_(13.6F, 1.6F, 1.0F, 0.0F, 0.0F, -0.85F));

        // Mirror of lowLt with offset 23.8 and rotation 0.35. Its feathers run from -1.55 to
        // -2.15.
        PartDefinition lowRt = lowRm.m_171599_("lowRt", CubeListBuilder.m_171558_()
                .m_171514_(235, 385).m_171481_(0.0F, -2.6F, 0.0F, 22.0F, 10.0F, 0.0F),
                PartPose.m_171423_(23.8F, 0.0F, 0.0F, 0.0F, 0.0F, 0.35F));

        lowRt.m_171599_("lowRt_f0", CubeListBuilder.m_171558_()
                .m_171514_(427, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 31.0F, 0.0F),
                PartPose.m_171423_(1.7F, 1.6F, 3.4F, 0.08F, 0.0F, -1.55F));
        lowRt.m_171599_("lowRt_f1", CubeListBuilder.m_171558_()
                .m_171514_(293, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 36.0F, 0.0F),
                PartPose.m_171423_(6.8F, 1.6F, 3.4F, 0.08F, 0.0F, -1.7F));
        lowRt.m_171599_("lowRt_f2", CubeListBuilder.m_171558_()
                .m_171514_(129, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 39.0F, 0.0F),
                PartPose.m_171423_(11.9F, 1.6F, 3.4F, 0.08F, 0.0F, -1.85F));
        lowRt.m_171599_("lowRt_f3", CubeListBuilder.m_171558_()
                .m_171514_(211, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 37.0F, 0.0F),
                PartPose.m_171423_(17.0F, 1.6F, 3.4F, 0.08F, 0.0F, -2.0F));
        lowRt.m_171599_("lowRt_f4", CubeListBuilder.m_171558_()
                .m_171514_(375, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 32.0F, 0.0F),
                PartPose.m_171423_(21.25F, 1.6F, 3.4F, 0.08F, 0.0F, -2.15F));
        lowRt.m_171599_("lowRt_f5", CubeListBuilder.m_171558_()
                .m_171514_(78, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(3.4F, 1.6F, 2.2F, 0.04F, 0.0F, -1.5F));
        lowRt.m_171599_("lowRt_f6", CubeListBuilder.m_171558_()
                .m_171514_(897, 320).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 19.0F, 0.0F),
                PartPose.m_171423_(10.2F, 1.6F, 2.2F, 0.04F, 0.0F, -1.65F));
        lowRt.m_171599_("lowRt_f7", CubeListBuilder.m_171558_()
                .m_171514_(91, 367).m_171481_(-3.0F, 0.0F, 0.0F, 6.0F, 17.0F, 0.0F),
                PartPose.m_171423_(17.0F, 1.6F, 2.2F, 0.04F, 0.0F, -1.8F));

        // The halo part has an empty cube list and only an offset, (0, -100, 12). All of its
        // geometry is in its twenty children, which sit on a circle centred on this point, so
        // turning the halo spins the ring about that centre.
        PartDefinition halo = root.m_171599_("halo", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -100.0F, 12.0F));

        // Segment i sits at angle θ = i·π/10 on a circle of radius 22. Its offset is (22·cos θ,
        // 22·sin θ) and its last rotation is θ + π/2. For halo1, θ = 0.314159 gives 20.9232 and
        // 6.79837, and 1.88496 = 0.314159 + 1.5708.
        halo.m_171599_("halo0", CubeListBuilder.m_171558_().m_171514_(994, 247).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(22.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));
        halo.m_171599_("halo1", CubeListBuilder.m_171558_().m_171514_(0, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(20.9232F, 6.79837F, 0.0F, 0.0F, 0.0F, 1.88496F));
        halo.m_171599_("halo2", CubeListBuilder.m_171558_().m_171514_(22, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(17.7984F, 12.9313F, 0.0F, 0.0F, 0.0F, 2.19911F));
        halo.m_171599_("halo3", CubeListBuilder.m_171558_().m_171514_(44, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(12.9313F, 17.7984F, 0.0F, 0.0F, 0.0F, 2.51327F));
        halo.m_171599_("halo4", CubeListBuilder.m_171558_().m_171514_(66, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(6.79837F, 20.9232F, 0.0F, 0.0F, 0.0F, 2.82743F));
        // 22·cos(π/2) in floating point is a tiny nonzero value, hence 1.34711e-15 instead of 0.
        // halo10 and halo15 show the same residue.
        halo.m_171599_("halo5", CubeListBuilder.m_171558_().m_171514_(88, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(1.34711e-15F, 22.0F, 0.0F, 0.0F, 0.0F, 3.14159F));
        halo.m_171599_("halo6", CubeListBuilder.m_171558_().m_171514_(110, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(-6.79837F, 20.9232F, 0.0F, 0.0F, 0.0F, 3.45575F));
        halo.m_171599_("halo7", CubeListBuilder.m_171558_().m_171514_(132, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(-12.9313F, 17.7984F, 0.0F, 0.0F, 0.0F, 3.76991F));
        halo.m_171599_("halo8", CubeListBuilder.m_171558_().m_171514_(154, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(-17.7984F, 12.9313F, 0.0F, 0.0F, 0.0F, 4.08407F));
        halo.m_171599_("halo9", CubeListBuilder.m_171558_().m_171514_(176, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(-20.9232F, 6.79837F, 0.0F, 0.0F, 0.0F, 4.39823F));
        halo.m_171599_("halo10", CubeListBuilder.m_171558_().m_171514_(198, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(-22.0F, 2.69422e-15F, 0.0F, 0.0F, 0.0F, 4.71239F));
        halo.m_171599_("halo11", CubeListBuilder.m_171558_().m_171514_(220, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(-20.9232F, -6.79837F, 0.0F, 0.0F, 0.0F, 5.02655F));
        halo.m_171599_("halo12", CubeListBuilder.m_171558_().m_171514_(242, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(-17.7984F, -12.9313F, 0.0F, 0.0F, 0.0F, 5.34071F));
        halo.m_171599_("halo13", CubeListBuilder.m_171558_().m_171514_(264, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(-12.9313F, -17.7984F, 0.0F, 0.0F, 0.0F, 5.65487F));
        halo.m_171599_("halo14", CubeListBuilder.m_171558_().m_171514_(286, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(-6.79837F, -20.9232F, 0.0F, 0.0F, 0.0F, 5.96903F));
        // θ = 3π/2 puts this segment at y -22, and its rotation 6.28319 equals 2π.
        halo.m_171599_("halo15", CubeListBuilder.m_171558_().m_171514_(308, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(-4.04133e-15F, -22.0F, 0.0F, 0.0F, 0.0F, 6.28319F));
        // Angles keep increasing past 2π instead of wrapping, up to 7.53982 for halo19
        // (19·0.314159 + 1.5708). A value one full turn higher gives the same orientation.
        halo.m_171599_("halo16", CubeListBuilder.m_171558_().m_171514_(330, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(6.79837F, -20.9232F, 0.0F, 0.0F, 0.0F, 6.59734F));
        halo.m_171599_("halo17", CubeListBuilder.m_171558_().m_171514_(352, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(12.9313F, -17.7984F, 0.0F, 0.0F, 0.0F, 6.9115F));
        halo.m_171599_("halo18", CubeListBuilder.m_171558_().m_171514_(374, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(17.7984F, -12.9313F, 0.0F, 0.0F, 0.0F, 7.22566F));
        halo.m_171599_("halo19", CubeListBuilder.m_171558_().m_171514_(396, 295).m_171555_(false)
                .m_171481_(-4.0F, -2.0F, -1.5F, 8.0F, 4.0F, 3.0F), PartPose.m_171423_(20.9232F, -6.79837F, 0.0F, 0.0F, 0.0F, 7.53982F));

        // Moss and vines are grouped under one part using PartPose.f_171404_, so their offsets
        // line up with the base box numbers. The constructor never fetches any of them.
        PartDefinition moss = root.m_171599_("moss", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // moss_a patches sit at y 36, the start of the widest base box, and span -1.2 to 0 on y so
        // they rest on it. Each one's x and z plus half its size stay within ±48, the extent of
        // that box; the largest reach is about 46.5.
        moss.m_171599_("moss_a0", CubeListBuilder.m_171558_().m_171514_(418, 295).m_171555_(false)
                .m_171481_(-2.67464F, -1.2F, -2.72678F, 5.34928F, 1.2F, 5.45357F), PartPose.m_171419_(-40.7004F, 36.0F, -5.83918F));
        moss.m_171599_("moss_a1", CubeListBuilder.m_171558_().m_171514_(438, 295).m_171555_(false)
                .m_171481_(-3.94276F, -1.2F, -3.4917F, 7.88551F, 1.2F, 6.9834F), PartPose.m_171419_(11.2141F, 36.0F, 39.3984F));
        moss.m_171599_("moss_a2", CubeListBuilder.m_171558_().m_171514_(468, 295).m_171555_(false)
                .m_171481_(-4.64617F, -1.2F, -3.22402F, 9.29234F, 1.2F, 6.44805F), PartPose.m_171419_(41.9104F, 36.0F, -39.9007F));
        moss.m_171599_("moss_a3", CubeListBuilder.m_171558_().m_171514_(498, 295).m_171555_(false)
                .m_171481_(-3.54531F, -1.2F, -4.39285F, 7.09061F, 1.2F, 8.7857F), PartPose.m_171419_(42.2554F, 36.0F, -33.6102F));
        moss.m_171599_("moss_a4", CubeListBuilder.m_171558_().m_171514_(530, 295).m_171555_(false)
                .m_171481_(-4.41143F, -1.2F, -3.93256F, 8.82285F, 1.2F, 7.86513F), PartPose.m_171419_(-40.5498F, 36.0F, 14.803F));
        moss.m_171599_("moss_a5", CubeListBuilder.m_171558_().m_171514_(564, 295).m_171555_(false)
                .m_171481_(-3.68525F, -1.2F, -4.16038F, 7.37049F, 1.2F, 8.32076F), PartPose.m_171419_(29.9172F, 36.0F, 39.1319F));
        // moss_b patches sit at y 24, the start of the second base box, whose extent is ±36; the
        // furthest, moss_b1, reaches about -32.9 on x.
        moss.m_171599_("moss_b0", CubeListBuilder.m_171558_().m_171514_(594, 295).m_171555_(false)
                .m_171481_(-3.29426F, -1.2F, -3.98619F, 6.58852F, 1.2F, 7.97238F), PartPose.m_171419_(-28.1172F, 24.0F, 12.8955F));
        moss.m_171599_("moss_b1", CubeListBuilder.m_171558_().m_171514_(624, 295).m_171555_(false)
                .m_171481_(-2.3361F, -1.2F, -2.23419F, 4.67219F, 1.2F, 4.46838F), PartPose.m_171419_(-30.556F, 24.0F, -2.4515F));
        moss.m_171599_("moss_b2", CubeListBuilder.m_171558_().m_171514_(642, 295).m_171555_(false)
                .m_171481_(-2.25868F, -1.2F, -2.49523F, 4.51736F, 1.2F, 4.99046F), PartPose.m_171419_(-28.2269F, 24.0F, 17.1669F));
        moss.m_171599_("moss_b3", CubeListBuilder.m_171558_().m_171514_(662, 295).m_171555_(false)
                .m_171481_(-2.16116F, -1.2F, -2.89837F, 4.32233F, 1.2F, 5.79675F), PartPose.m_171419_(-6.97922F, 24.0F, 23.771F));
        // moss_c patches sit at y -12, the start of the cap box spanning ±22.
        moss.m_171599_("moss_c0", CubeListBuilder.m_171558_().m_171514_(682, 295).m_171555_(false)
                .m_171481_(-3.22892F, -1.2F, -3.22892F, 6.45784F, 1.2F, 6.45784F), PartPose.m_171419_(1.58208F, -12.0F, 12.2683F));
        moss.m_171599_("moss_c1", CubeListBuilder.m_171558_().m_171514_(706, 295).m_171555_(false)
                .m_171481_(-2.62294F, -1.2F, -2.62294F, 5.24589F, 1.2F, 5.24589F), PartPose.m_171419_(11.6475F, -12.0F, -7.09053F));
        moss.m_171599_("moss_c2", CubeListBuilder.m_171558_().m_171514_(726, 295).m_171555_(false)
                .m_171481_(-3.4366F, -1.2F, -3.4366F, 6.87319F, 1.2F, 6.87319F), PartPose.m_171419_(-4.51932F, -12.0F, 12.2942F));
        // Vines hang from y -11 with lengths 12 to 18. vine0 and vine1 sit at z -20.6 with a 1.2
        // depth, so they span z -21.2 to -20.0, flush with the column box face at z -20.
        moss.m_171599_("vine0", CubeListBuilder.m_171558_().m_171514_(754, 295).m_171555_(false)
                .m_171481_(-1.0F, 0.0F, -0.6F, 2.0F, 18.0F, 1.2F), PartPose.m_171419_(-14.0F, -11.0F, -20.6F));
        moss.m_171599_("vine1", CubeListBuilder.m_171558_().m_171514_(760, 295).m_171555_(false)
                .m_171481_(-1.0F, 0.0F, -0.6F, 2.0F, 12.0F, 1.2F), PartPose.m_171419_(12.0F, -11.0F, -20.6F));
        moss.m_171599_("vine2", CubeListBuilder.m_171558_().m_171514_(766, 295).m_171555_(false)
                .m_171481_(-1.0F, 0.0F, -0.6F, 2.0F, 16.0F, 1.2F), PartPose.m_171419_(-20.6F, -11.0F, 8.0F));
        moss.m_171599_("vine3", CubeListBuilder.m_171558_().m_171514_(772, 295).m_171555_(false)
                .m_171481_(-1.0F, 0.0F, -0.6F, 2.0F, 14.0F, 1.2F), PartPose.m_171419_(20.6F, -11.0F, -6.0F));

        // 1024 and 512 are passed with the mesh to m_171565_. Every m_171514_ pair above stays
        // within them; the largest first number is 1009 and the largest second is 385.
        return LayerDefinition.m_171565_(mesh, 1024, 512);
    }

    /**
     * Poses the model for one frame from animTime and stage. Stage 0 leaves the wings at rest
     * apart from the breathing term. Each higher stage adds droop and slows the halo, and stages 3
     * and up also hide halo segments and feathers. No state is kept between calls except what is
     * written into the parts themselves.
     */
    public void setupAnim(float animTime, int stage) {
        // Every part gets m_233569_ before anything else. The wing and orb lines below use += on
        // f_104205_ and f_104201_, so they stay bounded only if each call starts from the same
        // values rather than from last frame's result.
        root.m_171331_().forEach(ModelPart::m_233569_);
        // Visibility is switched back on for every part on each call, so lowering the stage brings
        // back segments and feathers that were hidden before. The hiding steps below must
        // therefore come after this.
        root.m_171331_().forEach(part -> part.f_104207_ = true);
        // Render the whole model at half scale
        root.f_233555_ = 0.5F;
        root.f_233554_ = 0.5F;
        root.f_233553_ = 0.5F;

        // Droop grows linearly with stage: 0.09 at stage 1, 0.18 at stage 2, 0.36 at stage 4.
        float droop = stage * 0.09F;
        // Breathing term: m_14031_ of animTime·0.05, scaled by 0.05, or by 0.02 from stage 3 on,
        // so the wings' motion shrinks on damaged statues.
        float breathe = Mth.m_14031_(animTime * 0.05F) * (stage >= 3 ? 0.02F : 0.05F);
        // wings and WING_ROOTS have the same length, so i indexes both.
        for (int i = 0; i < wings.length; i++) {
            // contains is case sensitive, so "L" matches only the three left names. "lowRr" has a
            // lowercase l and yields 1.0 like the other right names.
            float side = WING_ROOTS[i].contains("L") ? -1.0F : 1.0F;
            // Left and right roots get opposite offsets, matching their opposite-signed rest
            // values. At stage 2 with the breathing term at zero, upLr's 1.35 becomes 1.17 and
            // upRr's -1.35 becomes -1.17, while lowLr's -0.35 moves to -0.53.
            wings[i].f_104205_ += side * (droop - breathe);
        }

        // Halo spin slows with each stage
        halo.f_104205_ = animTime * (0.012F - stage * 0.0022F);
        // The halo line above assigns rather than adds, so the halo angle depends only on animTime
        // and stage. The rate per unit of animTime is 0.012 at stage 0, 0.0076 at stage 2, 0.0032
        // at stage 4 and 0.001 at stage 5.
        if (stage >= 3) {
            // Stage 3 picks the two-entry set and any higher stage the six-entry set. These
            // indices stay hidden until the next call's visibility reset.
            for (int i : stage == 3 ? HALO_BROKEN_3 : HALO_BROKEN_4) haloSeg[i].f_104207_ = false;
        }

        // Added on top of the value left by m_233569_ on every call. The factor on animTime is
        // 0.08, faster than the wings' 0.05, with a scale of 1.2, and stage plays no part.
        orb.f_104201_ += Mth.m_14031_(animTime * 0.08F) * 1.2F;

        // Deterministic pseudo-random feather loss
        if (stage >= 3) {
            // Share of the 0 to 99 residue range that counts as lost: 0.15 at stage 3 and 0.35 at
            // any higher stage.
            float lost = stage == 3 ? 0.15F : 0.35F;
            for (int i = 0; i < feathers.size(); i++) {
                // (i·37 + 11) % 100 visits all 100 residues once per 100 indices, because 37 and
                // 100 share no factor. The hidden share therefore follows the threshold with no
                // random source and never changes between frames. Index 0 gives 11 (hidden from
                // stage 3), index 3 gives 22 (hidden only from stage 4), and index 1 gives 48
                // (never hidden).
                if (((i * 37 + 11) % 100) / 100.0F < lost) feathers.get(i).f_104207_ = false;
            }
        }
    }

    /**
     * Passes everything to the root's m_104306_ with the given light, overlay and colour. Because
     * every part hangs from root, the scale, turns and visibility written by setupAnim reach every
     * child.
     */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                        float r, float g, float b, float a) {
        root.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    }
}

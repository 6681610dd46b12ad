/*
 * Builds and animates the djinn model: createBodyLayer defines a part tree under a single cubeless
 * "main" part on a 128×64 texture, and the constructor looks up parts by the same names, so the
 * two must stay in step. The five tail segments are nested each inside the previous one, and the
 * constructor walks that chain into an array so the animation can bend them as a wave. Each frame
 * the animation resets every part's pose, then sets the head angles, the body bob, the tail angles
 * and one of three arm layouts chosen from the entity's arm pose. The head and arm parts also
 * serve head-attached and held-item rendering through the HeadedModel and ArmedModel methods.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlavel.entity.Djinn;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Hierarchical djinn model with a floating body, turban and curling tail. */
@OnlyIn(Dist.CLIENT)
public class DjinnModel<T extends Djinn> extends HierarchicalModel<T> implements ArmedModel, HeadedModel {

    /**
     * Key the renderer bakes this model from; the layer definition from createBodyLayer has to be
     * stored under the same key.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("torlavel", "djinn"), "main");

    private final ModelPart root;
    private final ModelPart main;
    private final ModelPart head;
    private final ModelPart arms;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    /**
     * Tail segments from base (index 0, hanging from the body) to tip (index 4); each is a child
     * of the previous one, so rotations add up along the chain.
     */
    private final ModelPart[] tail = new ModelPart[5];

    public DjinnModel(ModelPart root) {
        this.root = root;
        this.main = root.m_171324_("main");
        this.head = main.m_171324_("head");
        this.arms = main.m_171324_("arms");
        this.rightArm = main.m_171324_("right_arm");
        this.leftArm = main.m_171324_("left_arm");
        ModelPart t = main.m_171324_("tail1");
        tail[0] = t;
        // Each next segment is looked up as a child of the one before, matching the nesting in
        // createBodyLayer; only tail1 is a direct child of main, so looking the others up on main
        // would not find them.
        for (int i = 1; i < 5; i++) { t = t.m_171324_("tail" + (i + 1)); tail[i] = t; }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition rootDef = mesh.m_171576_();
        // main sits at the origin with no cubes; it only groups every part, so moving it for the
        // idle bob carries the whole model.
        PartDefinition main = rootDef.m_171599_("main", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // Head with nose
        PartDefinition head = main.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.0F, -10.0F, -4.0F, 8.0F, 10.0F, 8.0F), PartPose.f_171404_);
        // The nose is a child of the head, so it turns with head yaw and pitch.
        head.m_171599_("nose", CubeListBuilder.m_171558_()
                .m_171514_(24, 0).m_171481_(-1.0F, -1.0F, -6.0F, 2.0F, 4.0F, 2.0F), PartPose.m_171419_(0.0F, -2.0F, 0.0F));
        // Big tiered turban with a plume
        PartDefinition turban = head.m_171599_("turban", CubeListBuilder.m_171558_()
                .m_171514_(64, 0).m_171481_(-6.0F, -15.0F, -6.0F, 12.0F, 6.0F, 12.0F)
                .m_171514_(64, 18).m_171481_(-4.0F, -17.0F, -4.0F, 8.0F, 2.0F, 8.0F)
                .m_171514_(96, 18).m_171481_(-2.0F, -19.0F, -2.0F, 4.0F, 2.0F, 4.0F)
                .m_171514_(112, 0).m_171481_(-1.5F, -14.0F, -6.5F, 3.0F, 3.0F, 1.0F), PartPose.f_171404_);
        // The plume hangs off the turban, itself a head child, so it also follows the head; it
        // starts tilted by -0.3 rad about X.
        turban.m_171599_("plume", CubeListBuilder.m_171558_()
                .m_171514_(112, 6).m_171481_(-0.5F, -6.0F, -1.0F, 1.0F, 6.0F, 2.0F),
                PartPose.m_171423_(0.0F, -18.5F, 0.0F, -0.3F, 0.0F, 0.0F));

        // Upper body with an inflated overlay layer and a sash
        main.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(16, 20).m_171481_(-4.0F, 0.0F, -3.0F, 8.0F, 12.0F, 6.0F)
                .m_171514_(0, 38).m_171488_(-4.0F, 0.0F, -3.0F, 8.0F, 12.0F, 6.0F, new CubeDeformation(0.5F))
                .m_171514_(64, 28).m_171481_(-4.5F, 10.0F, -3.5F, 9.0F, 2.0F, 7.0F), PartPose.f_171404_);

        // Crossed arms
        PartDefinition arms = main.m_171599_("arms", CubeListBuilder.m_171558_()
                .m_171514_(44, 22).m_171481_(-8.0F, -2.0F, -2.0F, 4.0F, 8.0F, 4.0F)
                .m_171514_(40, 38).m_171481_(-4.0F, 2.0F, -2.0F, 8.0F, 4.0F, 4.0F), PartPose.m_171423_(0.0F, 3.0F, -1.0F, -0.75F, 0.0F, 0.0F));
        // The left shoulder reuses texture region (44, 22) of the right shoulder, mirrored, so one
        // painted area serves both sides.
        arms.m_171599_("left_shoulder", CubeListBuilder.m_171558_()
                .m_171514_(44, 22).m_171480_().m_171481_(4.0F, -2.0F, -2.0F, 4.0F, 8.0F, 4.0F), PartPose.f_171404_);

        // Separate arms with cuffs
        main.m_171599_("right_arm", CubeListBuilder.m_171558_()
                .m_171514_(40, 46).m_171481_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                .m_171514_(96, 28).m_171481_(-3.5F, 5.0F, -2.5F, 5.0F, 3.0F, 5.0F), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        // Pivots at x = ±5 with cube offsets -3..1 and -1..3 keep each arm just outside the 8-wide
        // body.
        main.m_171599_("left_arm", CubeListBuilder.m_171558_()
                .m_171514_(40, 46).m_171480_().m_171481_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                .m_171514_(96, 28).m_171480_().m_171481_(-1.5F, 5.0F, -2.5F, 5.0F, 3.0F, 5.0F), PartPose.m_171419_(5.0F, 2.0F, 0.0F));

        // Posable serpentine tail from the body
        PartDefinition t1 = main.m_171599_("tail1", CubeListBuilder.m_171558_()
                .m_171514_(64, 38).m_171481_(-3.5F, 0.0F, -2.5F, 7.0F, 5.0F, 5.0F), PartPose.m_171419_(0.0F, 12.0F, 0.0F));
        // Each child pivots slightly above its parent's bottom edge (tail1 is 5 tall, tail2 starts
        // 4.5 down), so segments overlap and a bend shows no gap.
        PartDefinition t2 = t1.m_171599_("tail2", CubeListBuilder.m_171558_()
                .m_171514_(88, 38).m_171481_(-2.5F, 0.0F, -2.0F, 5.0F, 4.0F, 4.0F), PartPose.m_171419_(0.0F, 4.5F, 0.0F));
        PartDefinition t3 = t2.m_171599_("tail3", CubeListBuilder.m_171558_()
                .m_171514_(64, 50).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 4.0F, 3.0F), PartPose.m_171419_(0.0F, 3.5F, 0.0F));
        PartDefinition t4 = t3.m_171599_("tail4", CubeListBuilder.m_171558_()
                .m_171514_(80, 50).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 3.0F, 2.0F), PartPose.m_171419_(0.0F, 3.5F, 0.0F));
        t4.m_171599_("tail5", CubeListBuilder.m_171558_()
                .m_171514_(92, 50).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F), PartPose.m_171419_(0.0F, 2.5F, 0.0F));

        // All UV offsets above must fall inside this 128 by 64 texture.
        return LayerDefinition.m_171565_(mesh, 128, 64);
    }

    /**
     * HierarchicalModel draws the whole tree starting from this root.
     */
    @Override public ModelPart m_142109_() { return root; }

    @Override
    public void m_6973_(T djinn, float limbSwing, float limbSwingAmount, float age, float netHeadYaw, float headPitch) {
        // Resets every part to its baked pose first, so values set last frame do not linger; the
        // idle arm pose never sets roll, so the casting roll would otherwise persist.
        root.m_171331_().forEach(ModelPart::m_233569_);
        // Multiplying by π/180 turns the degree angles into radians.
        head.f_104204_ = netHeadYaw * 0.017453292F;
        head.f_104203_ = headPitch * 0.017453292F;
        // Floaty idle bob instead of walking legs.
        main.f_104201_ = -1.5F + Mth.m_14031_(age * 0.08F) * 1.2F;
        // Tail sways and curls in a slow travelling wave.
        for (int i = 0; i < tail.length; i++) {
            // Rest pitch grows from 0.18 rad at the base to 0.42 at the tip, summing to 1.5 rad of
            // curl through the chain; amplitude grows from 0.08 to 0.24 and the -0.6 phase per
            // segment makes each one lag its parent.
            tail[i].f_104203_ = 0.18F + 0.06F * i + Mth.m_14031_(age * 0.12F - i * 0.6F) * (0.08F + 0.04F * i);
            // Side roll uses a slower speed and a different lag (0.5) so it drifts out of step
            // with the pitch; amplitude rises from 0.05 at the base to 0.19 at the tip.
            tail[i].f_104205_ = Mth.m_14031_(age * 0.09F - i * 0.5F) * (0.05F + 0.035F * i);
        }
        // Arms: spread while casting, crossed, or idle sway.
        AbstractIllager.IllagerArmPose pose = djinn.m_6768_();
        // Exactly one arm set is visible: the merged crossed-arms part for CROSSED, the two
        // separate arms for every other pose.
        boolean crossed = pose == AbstractIllager.IllagerArmPose.CROSSED;
        this.arms.f_104207_ = crossed;
        this.rightArm.f_104207_ = !crossed;
        this.leftArm.f_104207_ = !crossed;
        // Casting rolls the arms by ±3π/4 (135°) to raise them outward and swings both together by
        // up to 0.25 rad in pitch.
        if (pose == AbstractIllager.IllagerArmPose.SPELLCASTING) {
            this.rightArm.f_104203_ = Mth.m_14089_(age * 0.6662F) * 0.25F;
            this.leftArm.f_104203_ = Mth.m_14089_(age * 0.6662F) * 0.25F;
            this.rightArm.f_104205_ = 2.3561945F;
            this.leftArm.f_104205_ = -2.3561945F;
        } else if (!crossed) {
            // Idle arms hold about -1.3 rad forward pitch and sway ±0.1 in opposite directions;
            // crossed arms are hidden, so they are left unposed.
            this.rightArm.f_104203_ = -1.3F + Mth.m_14089_(age * 0.3F) * 0.1F;
            this.leftArm.f_104203_ = -1.3F - Mth.m_14089_(age * 0.3F) * 0.1F;
        }
    }

    /**
     * Returned for rendering that attaches to the head, which therefore follows the head angles
     * set above.
     */
    @Override public ModelPart m_5585_() { return head; }

    @Override
    public void m_6002_(HumanoidArm side, PoseStack pose) {
        // Applies main's transform before the arm's, so a held item follows the body bob as well
        // as the arm; skipping it would leave items floating apart from the hand.
        this.main.m_104299_(pose);
        (side == HumanoidArm.LEFT ? this.leftArm : this.rightArm).m_104299_(pose);
    }
}

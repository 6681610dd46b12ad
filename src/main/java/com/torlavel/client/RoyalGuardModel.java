/*
 * Defines, builds and animates a client-side humanoid model for RoyalGuard entities.
 * createBodyLayer declares a named part tree on a 128×64 texture. The constructor looks up the
 * parts it animates by those same names and parent chains, so renaming or reparenting a part in
 * one place means changing both. Each frame m_6973_ first passes every part through m_233569_ and
 * then adds offsets for walking, head look, an attack pulse, idle sway and cloth motion.
 */
package com.torlavel.client;

import com.torlavel.entity.RoyalGuard;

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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RoyalGuardModel<T extends RoyalGuard> extends HierarchicalModel<T> {

    /**
     * Layer key with namespace torlavel, path royal_guard and layer name main.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("torlavel", "royal_guard"), "main");

    /**
     * Only the parts m_6973_ moves are kept. Pauldrons, grips, chain segments and lower legs are
     * never touched directly and simply follow their parents.
     */
    private final ModelPart root, torso, head, jaw, cape, armR, armL, foreR, foreL, legR, legL;
    private final ModelPart strip1, strip2;

    public RoyalGuardModel(ModelPart root) {
        this.root = root;
        this.torso = root.m_171324_("torso");
        this.head = torso.m_171324_("head");
        this.jaw = head.m_171324_("jaw");
        this.cape = torso.m_171324_("cape");
        this.armR = torso.m_171324_("arm_r");
        this.armL = torso.m_171324_("arm_l");
        this.foreR = armR.m_171324_("arm_r_fore");
        this.foreL = armL.m_171324_("arm_l_fore");
        this.legR = root.m_171324_("leg_r");
        this.legL = root.m_171324_("leg_l");
        // hips is needed only as a step to reach the two strips, so it stays a local.
        ModelPart hips = root.m_171324_("hips");
        this.strip1 = hips.m_171324_("strip1");
        this.strip2 = hips.m_171324_("strip2");
    }

    /**
     * Each cube's coordinates are relative to its own part's pivot, and each child's pose is
     * relative to its parent, so moving a parent carries its whole subtree.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The torso pivot sits at y 12 with a 0.28 rad (about 16°) tilt. Its first box spans y -12
        // to -5, so the head pivot below sits on that top face.
        PartDefinition torso = root.m_171599_("torso",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 18).m_171481_(-5.0F, -12.0F, -2.5F, 10.0F, 7.0F, 5.0F)
                        .m_171514_(30, 18).m_171481_(-3.5F, -5.0F, -2.0F, 7.0F, 5.0F, 4.0F)
                        .m_171514_(52, 18).m_171481_(-1.0F, -10.0F, -2.8F, 2.0F, 2.0F, 1.0F)
                        .m_171514_(58, 18).m_171481_(-5.5F, -12.6F, -3.0F, 11.0F, 2.0F, 6.0F),
                PartPose.m_171423_(0.0F, 12.0F, 0.0F, 0.28F, 0.0F, 0.0F));

        PartDefinition head = torso.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-4.5F, -9.0F, -4.5F, 9.0F, 9.0F, 9.0F)
                        .m_171514_(36, 0).m_171481_(-1.5F, -6.0F, -10.5F, 3.0F, 3.0F, 6.0F)
                        .m_171514_(36, 9).m_171481_(-1.0F, -4.5F, -12.0F, 2.0F, 2.0F, 2.0F)
                        .m_171514_(54, 0).m_171481_(-3.5F, -15.0F, -1.0F, 2.0F, 6.0F, 1.0F)
                        .m_171514_(54, 0).m_171555_(true).m_171481_(1.5F, -15.0F, -1.0F, 2.0F, 6.0F, 1.0F)
                        .m_171514_(60, 0).m_171555_(false).m_171481_(-3.0F, -17.0F, -1.0F, 1.0F, 2.0F, 1.0F)
                        .m_171514_(60, 0).m_171555_(true).m_171481_(2.0F, -17.0F, -1.0F, 1.0F, 2.0F, 1.0F),
                PartPose.m_171423_(0.0F, -12.0F, -0.5F, -0.25F, 0.0F, 0.0F));

        // The jaw hangs from the head pivot at the base of the head cube, so opening it swings it
        // away from the skull.
        head.m_171599_("jaw",
                CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-3.0F, 0.0F, -4.5F, 6.0F, 2.0F, 5.0F),
                PartPose.m_171423_(0.0F, 0.0F, -0.5F, 0.15F, 0.0F, 0.0F));

        torso.m_171599_("cape",
                CubeListBuilder.m_171558_().m_171514_(34, 30).m_171481_(-5.0F, 0.0F, 0.0F, 10.0F, 16.0F, 1.0F),
                PartPose.m_171423_(0.0F, -12.0F, 3.1F, 0.38F, 0.0F, 0.0F));

        torso.m_171599_("pauldron_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(56, 30).m_171481_(-3.0F, -3.0F, -3.0F, 6.0F, 4.0F, 6.0F)
                        .m_171514_(80, 30).m_171481_(-0.5F, -6.0F, -0.5F, 1.0F, 3.0F, 1.0F)
                        .m_171514_(80, 30).m_171481_(-2.5F, -5.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.m_171423_(-6.0F, -11.5F, 0.0F, 0.0F, 0.0F, 0.3F));
        // The mirror flag is set to true before the shoulder box and back to false before the
        // first spike. The last spike has no call and keeps false, as on the head's ears and
        // horns.
        torso.m_171599_("pauldron_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(56, 30).m_171555_(true).m_171481_(-3.0F, -3.0F, -3.0F, 6.0F, 4.0F, 6.0F)
                        .m_171514_(80, 30).m_171555_(false).m_171481_(-0.5F, -6.0F, -0.5F, 1.0F, 3.0F, 1.0F)
                        .m_171514_(80, 30).m_171481_(1.5F, -5.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.m_171423_(6.0F, -11.5F, 0.0F, 0.0F, 0.0F, -0.3F));

        // The rest pitch of -2.5 rad (about 143°) holds the right arm raised. The attack swing in
        // m_6973_ pulls it most of the way back down.
        PartDefinition armR = torso.m_171599_("arm_r",
                CubeListBuilder.m_171558_().m_171514_(84, 30).m_171481_(-1.5F, -1.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.m_171423_(-7.0F, -10.0F, 0.0F, -2.5F, 0.2F, 0.1F));
        PartDefinition foreR = armR.m_171599_("arm_r_fore",
                CubeListBuilder.m_171558_().m_171514_(96, 30).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.m_171423_(0.0F, 6.0F, 0.0F, -0.7F, 0.0F, 0.0F));
        // Right-hand held item: grip followed by a three-segment chain.
        PartDefinition foreK = foreR.m_171599_("arm_r_k",
                CubeListBuilder.m_171558_()
                        .m_171514_(24, 48).m_171481_(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 3.0F)
                        .m_171514_(32, 48).m_171481_(-1.5F, -1.0F, -1.5F, 3.0F, 2.0F, 1.0F),
                PartPose.m_171423_(0.0F, 6.5F, 0.0F, -0.6F, 0.0F, 0.0F));
        // Each chain segment extends along -z. The next segment's pivot is placed 0.4 short of the
        // previous segment's end (-6.6 against a depth of 7, -4.6 against 5), so the links
        // overlap. Their 0.6 and 0.85 rad bends add up to a 1.45 rad curl at the tip.
        PartDefinition b1 = foreK.m_171599_("arm_r_k_b1",
                CubeListBuilder.m_171558_().m_171514_(40, 48).m_171481_(-0.5F, -1.5F, -7.0F, 1.0F, 3.0F, 7.0F),
                PartPose.m_171419_(0.0F, 0.0F, -1.5F));
        PartDefinition b2 = b1.m_171599_("arm_r_k_b2",
                CubeListBuilder.m_171558_().m_171514_(56, 48).m_171481_(-0.5F, -2.0F, -5.0F, 1.0F, 4.0F, 5.0F),
                PartPose.m_171423_(0.0F, 0.0F, -6.6F, 0.6F, 0.0F, 0.0F));
        b2.m_171599_("arm_r_k_b3",
                CubeListBuilder.m_171558_().m_171514_(68, 48).m_171481_(-0.5F, -1.5F, -4.0F, 1.0F, 3.0F, 4.0F),
                PartPose.m_171423_(0.0F, 0.0F, -4.6F, 0.85F, 0.0F, 0.0F));

        // The left arm reuses the right arm's texture offsets, mirrored. Only the rest angles
        // differ: pitch -1.0 against -2.5, and grip -0.15 against -0.6.
        PartDefinition armL = torso.m_171599_("arm_l",
                CubeListBuilder.m_171558_().m_171514_(84, 30).m_171555_(true).m_171481_(-1.5F, -1.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.m_171423_(6.5F, -10.0F, 0.0F, -1.0F, -0.15F, -0.25F));
        PartDefinition foreL = armL.m_171599_("arm_l_fore",
                CubeListBuilder.m_171558_().m_171514_(96, 30).m_171555_(true).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.m_171423_(0.0F, 6.0F, 0.0F, -0.45F, 0.0F, 0.0F));
        // Left-hand held item, same shape as the right one.
        PartDefinition foreKl = foreL.m_171599_("arm_l_k",
                CubeListBuilder.m_171558_()
                        .m_171514_(24, 48).m_171481_(-0.5F, -0.5F, -1.0F, 1.0F, 1.0F, 3.0F)
                        .m_171514_(32, 48).m_171481_(-1.5F, -1.0F, -1.5F, 3.0F, 2.0F, 1.0F),
                PartPose.m_171423_(0.0F, 6.5F, 0.0F, -0.15F, 0.0F, 0.0F));
        PartDefinition c1 = foreKl.m_171599_("arm_l_k_b1",
                CubeListBuilder.m_171558_().m_171514_(40, 48).m_171481_(-0.5F, -1.5F, -7.0F, 1.0F, 3.0F, 7.0F),
                PartPose.m_171419_(0.0F, 0.0F, -1.5F));
        PartDefinition c2 = c1.m_171599_("arm_l_k_b2",
                CubeListBuilder.m_171558_().m_171514_(56, 48).m_171481_(-0.5F, -2.0F, -5.0F, 1.0F, 4.0F, 5.0F),
                PartPose.m_171423_(0.0F, 0.0F, -6.6F, 0.6F, 0.0F, 0.0F));
        c2.m_171599_("arm_l_k_b3",
                CubeListBuilder.m_171558_().m_171514_(68, 48).m_171481_(-0.5F, -1.5F, -4.0F, 1.0F, 3.0F, 4.0F),
                PartPose.m_171423_(0.0F, 0.0F, -4.6F, 0.85F, 0.0F, 0.0F));

        // Hips and both legs are siblings of the torso under the root, so torso roll and tilt in
        // m_6973_ leave them in place.
        PartDefinition hips = root.m_171599_("hips",
                CubeListBuilder.m_171558_()
                        .m_171514_(92, 18).m_171481_(-4.0F, -1.0F, -2.5F, 8.0F, 2.0F, 5.0F)
                        .m_171514_(0, 30).m_171481_(-4.0F, 0.5F, -2.5F, 8.0F, 5.0F, 5.0F)
                        .m_171514_(26, 30).m_171481_(-1.5F, 1.0F, -3.0F, 3.0F, 7.0F, 1.0F),
                PartPose.m_171419_(0.0F, 12.0F, 0.0F));
        // strip1 hangs at the front left (z -2.4) and strip2 at the back right (z 2.2), each from
        // a pivot 4 below the hips.
        hips.m_171599_("strip1",
                CubeListBuilder.m_171558_().m_171514_(78, 48).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                PartPose.m_171423_(-3.0F, 4.0F, -2.4F, 0.1F, 0.0F, 0.15F));
        hips.m_171599_("strip2",
                CubeListBuilder.m_171558_().m_171514_(78, 48).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 6.0F, 1.0F),
                PartPose.m_171423_(3.2F, 4.0F, 2.2F, -0.1F, 0.0F, -0.1F));

        // Upper and lower leg are both 7 tall, and the lower one is pivoted at 6.5, so they
        // overlap by 0.5 at the knee. The right leg rests at -0.45 rad and the left at 0.2, giving
        // a staggered stance.
        PartDefinition legR = root.m_171599_("leg_r",
                CubeListBuilder.m_171558_().m_171514_(0, 48).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.m_171423_(-2.4F, 12.0F, 0.0F, -0.45F, 0.0F, 0.08F));
        legR.m_171599_("leg_r_lo",
                CubeListBuilder.m_171558_().m_171514_(12, 48).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.m_171423_(0.0F, 6.5F, 0.0F, 0.55F, 0.0F, 0.0F));
        PartDefinition legL = root.m_171599_("leg_l",
                CubeListBuilder.m_171558_().m_171514_(0, 48).m_171555_(true).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.m_171423_(2.4F, 12.0F, 0.0F, 0.2F, 0.0F, -0.08F));
        legL.m_171599_("leg_l_lo",
                CubeListBuilder.m_171558_().m_171514_(12, 48).m_171555_(true).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F),
                PartPose.m_171423_(0.0F, 6.5F, 0.0F, 0.35F, 0.0F, 0.0F));

        // Every texture offset above must fit inside this 128×64 sheet.
        return LayerDefinition.m_171565_(mesh, 128, 64);
    }

    @Override
    public ModelPart m_142109_() {
        // This is the tree m_6973_ walks, through m_171331_, to reset every part each frame.
        return root;
    }

    @Override
    public void m_6973_(T guard, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Every adjustment below uses += or -= on the pose fields. They depend on this pass to
        // start each frame from the same base instead of piling up across frames.
        root.m_171331_().forEach(ModelPart::m_233569_);

        // This is assigned outright rather than added, so it replaces the root's y every frame.
        root.f_104201_ = -1.3F; // lower the whole model slightly

        // For example, limbSwing 10 gives stride 6.6.
        float stride = limbSwing * 0.66F;
        // Capping at 1 keeps leg, torso, cape and strip motion from exceeding their full
        // amplitudes. A limbSwingAmount of 1.5 acts as 1.
        float amt = Math.min(1.0F, limbSwingAmount);
        legR.f_104203_ += Mth.m_14089_(stride) * 0.7F * amt;
        // Adding π puts the left leg half a cycle behind the right, so the legs swing opposite
        // each other, each by up to 0.7 rad.
        legL.f_104203_ += Mth.m_14089_(stride + (float) Math.PI) * 0.7F * amt;
        torso.f_104205_ += Mth.m_14031_(stride) * 0.05F * amt;
        torso.f_104203_ += Mth.m_14031_(ageInTicks * 0.07F) * 0.02F; // slow breathing sway

        // Degrees are converted to radians, and the head takes only part of the turn: a 90° yaw
        // becomes about 1.10 rad.
        head.f_104204_ += netHeadYaw * (float) (Math.PI / 180.0) * 0.7F;
        head.f_104203_ += headPitch * (float) (Math.PI / 180.0) * 0.5F;

        // Attack pulse driven by the attack animation progress.
        float swing = Mth.m_14031_(Mth.m_14116_(f_102608_) * (float) Math.PI); // out+back
        // snap stays 0 until f_102608_ reaches 0.375 (0.375 × 1.6 - 0.6 = 0). It peaks at 0.6875
        // and returns to 0 at 1.0. The left arm therefore acts after the right arm's swing, which
        // peaks at 0.25 because the square root of 0.25 is 0.5.
        float snap = Mth.m_14031_(Mth.m_14036_(f_102608_ * 1.6F - 0.6F, 0.0F, 1.0F) * (float) Math.PI);

        // Jaw idles open slightly and opens further during an attack.
        jaw.f_104203_ += Math.max(0.0F, Mth.m_14031_(ageInTicks * 0.12F)) * 0.07F + swing * 0.22F;

        // At the swing peak, the right arm's -2.5 rest becomes -0.2.
        armR.f_104203_ += swing * 2.3F;
        foreR.f_104203_ += swing * 0.5F;
        // The left arm's follow-through turns it by up to 0.9 rad about the vertical axis while it
        // pitches by 0.4 the other way.
        armL.f_104204_ += snap * 0.9F;
        armL.f_104203_ -= snap * 0.4F;
        foreL.f_104203_ += snap * 0.3F;
        // The idle rates 0.06 and 0.08, and the 1.0 phase, keep the two arms from drifting in
        // step.
        armR.f_104205_ += Mth.m_14031_(ageInTicks * 0.06F) * 0.05F;
        armL.f_104203_ += Mth.m_14031_(ageInTicks * 0.08F + 1.0F) * 0.06F;    // fidget

        // Math.abs makes the walking lift of the cape peak twice per stride cycle and never push
        // it below its rest angle. A small idle term is added on top.
        cape.f_104203_ += Math.abs(Mth.m_14031_(stride)) * 0.25F * amt + Mth.m_14031_(ageInTicks * 0.05F) * 0.04F;

        // Trim strips sway gently and lean back while walking.
        strip1.f_104205_ += Mth.m_14031_(ageInTicks * 0.1F) * 0.15F;
        // The 2.0 rad phase offset keeps the two strips from swaying together.
        strip2.f_104205_ += Mth.m_14031_(ageInTicks * 0.1F + 2.0F) * 0.15F;
        // At full walk speed (amt 1) each strip tilts back by 0.3 rad, and standing still leaves
        // it at rest.
        strip1.f_104203_ -= amt * 0.3F;
        strip2.f_104203_ -= amt * 0.3F;
    }
}

/*
 * Builds and animates a client-side model of a large two-legged mob. createBodyLayer defines the
 * part tree and its rest poses. The constructor fetches the animated parts from that tree by the
 * same names, and m_6973_ rewrites their rotations every frame. Each frame first assigns an idle,
 * breathing and walk baseline to every animated field. Then, when the entity is a TitanAnimated in
 * a non-idle pose, it adds offsets scaled by a bell envelope or read from keyframe tracks over the
 * pose's progress. Because the baseline assigns rather than adds, no pose offset carries over into
 * the next frame.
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
 * The Colosse — hierarchical model with an idle/walk baseline and pose overrides layered on top in
 * {@code setupAnim}. FK chain: body → torso → {head/jaw, arm_{r,l}(+elbow), back crystals};
 * body → leg_{r,l}(+knee).
 */
@OnlyIn(Dist.CLIENT)
public class ColosseModel<T extends Mob> extends HierarchicalModel<T> {

    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(new ResourceLocation("torlavel", "colosse"), "main");

    /** Resting forward pitch of the torso (the head counter-rotates by the same amount). */
    private static final float TORSO_X = 0.32F;

    // === Phase rotation tracks [t0, a0, t1, a1, ...] (t∈[0,1] over the phase, a in radians) ===
    private static final float[] SLAM_ARM = {
            0.00F, 0.00F, 0.15F, -1.20F, 0.45F, -2.95F, 0.58F, -1.10F, 0.85F, -1.10F, 1.00F, 0.00F};
    /**
     * Added to the torso angle on top of the breathing baseline. It dips to -0.18 at 0.45, jumps
     * to +0.50 by 0.58, holds that value until 0.85 and returns to 0 at the end of the phase.
     */
    private static final float[] SLAM_TORSO = {
            0.00F, 0.00F, 0.45F, -0.18F, 0.58F, 0.50F, 0.85F, 0.50F, 1.00F, 0.00F};
    /**
     * One value drives three things: it is subtracted from each leg, doubled onto each knee and
     * scaled by 10 into body height. At the 0.55 plateau that is knee +1.10 and body y = -40 + 5.5
     * = -34.5.
     */
    private static final float[] SLAM_KNEE = {
            0.00F, 0.00F, 0.45F, 0.10F, 0.58F, 0.55F, 0.85F, 0.55F, 1.00F, 0.00F};
    /**
     * Repeated times give flat holds. The arm stays at -0.75 from 0.30 to 0.40 and at -2.90 from
     * 0.62 to 0.75, and keyframe interpolates only between the holds.
     */
    private static final float[] THROW_ARM = {
            0.00F, 0.00F, 0.30F, -0.75F, 0.40F, -0.75F, 0.62F, -2.90F, 0.75F, -2.90F, 0.86F, -1.00F, 1.00F, 0.00F};
    /**
     * Its key times match THROW_ARM, so the torso leans to 0.55 during the arm's wind-up hold and
     * to -0.20 during the overhead hold.
     */
    private static final float[] THROW_TORSO = {
            0.00F, 0.00F, 0.30F, 0.55F, 0.40F, 0.55F, 0.62F, -0.20F, 0.75F, -0.20F, 0.86F, 0.35F, 1.00F, 0.00F};
    /**
     * Crouch held at 0.60 during the wind-up, then back to 0 by 0.62. The last segment from 0.62
     * to 1.00 stays at 0.
     */
    private static final float[] THROW_KNEE = {
            0.00F, 0.00F, 0.30F, 0.60F, 0.40F, 0.60F, 0.62F, 0.00F, 1.00F, 0.00F};
    /**
     * Shares key times with CHARGE_ARM, so the lean and the arm swing rise, plateau and release
     * together.
     */
    private static final float[] CHARGE_LEAN = {
            0.00F, 0.00F, 0.50F, 0.30F, 0.62F, 0.45F, 0.95F, 0.45F, 1.00F, 0.00F};
    /**
     * Positive values are added to the arm baseline of -0.37. At the 0.95 plateau the arm sits at
     * about +0.58.
     */
    private static final float[] CHARGE_ARM = {
            0.00F, 0.00F, 0.50F, 0.75F, 0.62F, 0.95F, 0.95F, 0.95F, 1.00F, 0.00F};

    /**
     * Kept only so m_142109_ can hand back the whole tree, including the crystal parts that are
     * never fetched here.
     */
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart jaw;
    /**
     * Elbows and knees are children of these arm and leg parts, so they inherit their parent's
     * rotation before adding their own.
     */
    private final ModelPart[] arm = new ModelPart[2];   // 0 = right, 1 = left
    private final ModelPart[] elbow = new ModelPart[2];
    private final ModelPart[] leg = new ModelPart[2];
    private final ModelPart[] knee = new ModelPart[2];

    /**
     * Expects the baked tree from createBodyLayer. Every lookup below uses a name defined there,
     * and a renamed part there must be renamed here too.
     */
    public ColosseModel(ModelPart root) {
        this.root = root;
        this.body = root.m_171324_("body");
        this.torso = body.m_171324_("torso");
        this.head = torso.m_171324_("head");
        this.jaw = head.m_171324_("jaw");
        // Elbow and knee names are built by suffixing, e.g. "arm_r" + "_elbow" gives
        // "arm_r_elbow". Index 0 gets the right-hand parts, matching SIDE[0].
        String[] armDef = {"arm_r", "arm_l"};
        String[] legDef = {"leg_r", "leg_l"};
        for (int i = 0; i < 2; i++) {
            arm[i] = torso.m_171324_(armDef[i]);
            elbow[i] = arm[i].m_171324_(armDef[i] + "_elbow");
            leg[i] = body.m_171324_(legDef[i]);
            knee[i] = leg[i].m_171324_(legDef[i] + "_knee");
        }
    }

    /**
     * Part names, parents and rest poses here must agree with the constructor's lookups. Rest
     * rotations of animated parts equal the baseline values in m_6973_, so the first frame does
     * not jump.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Rest height -40 equals the value m_6973_ reassigns to body every frame.
        PartDefinition body = root.m_171599_("body",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 111).m_171481_(-21.0F, -12.0F, -13.0F, 42.0F, 15.0F, 26.0F),
                PartPose.m_171423_(0.0F, -40.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Right leg sits at x -15 and the left at +15, attached to body rather than torso, so
        // torso lean does not tilt the legs.
        PartDefinition legR = body.m_171599_("leg_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(252, 0).m_171481_(-10.0F, 0.0F, -10.0F, 20.0F, 31.0F, 20.0F),
                PartPose.m_171423_(-15.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The knee pivot sits at y 30, near the bottom of the 31-tall upper-leg box, so knee
        // rotation bends the lower leg there.
        legR.m_171599_("leg_r_knee",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 63).m_171481_(-11.0F, 0.0F, -11.0F, 22.0F, 26.0F, 22.0F)
                        .m_171514_(136, 111).m_171481_(-12.0F, 24.0F, -15.0F, 24.0F, 10.0F, 26.0F)
                        .m_171514_(334, 152).m_171481_(-8.0F, -3.0F, -13.0F, 16.0F, 8.0F, 4.0F),
                PartPose.m_171423_(0.0F, 30.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition legL = body.m_171599_("leg_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(252, 0).m_171481_(-10.0F, 0.0F, -10.0F, 20.0F, 31.0F, 20.0F),
                PartPose.m_171423_(15.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        legL.m_171599_("leg_l_knee",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 63).m_171481_(-11.0F, 0.0F, -11.0F, 22.0F, 26.0F, 22.0F)
                        .m_171514_(136, 111).m_171481_(-12.0F, 24.0F, -15.0F, 24.0F, 10.0F, 26.0F)
                        .m_171514_(334, 152).m_171481_(-8.0F, -3.0F, -13.0F, 16.0F, 8.0F, 4.0F),
                PartPose.m_171423_(0.0F, 30.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Rest pitch 0.32 equals TORSO_X. Torso is the parent of head, arms and back crystals, so
        // tilting it carries all of them.
        PartDefinition torso = body.m_171599_("torso",
                CubeListBuilder.m_171558_()
                        .m_171514_(160, 63).m_171481_(-16.0F, -22.0F, -12.0F, 32.0F, 23.0F, 24.0F)
                        .m_171514_(0, 0).m_171481_(-25.0F, -52.0F, -16.0F, 50.0F, 31.0F, 32.0F)
                        .m_171514_(236, 111).m_171481_(-20.0F, -58.0F, -12.0F, 40.0F, 7.0F, 26.0F)
                        .m_171514_(368, 111).m_171481_(-15.0F, -48.0F, 15.0F, 30.0F, 22.0F, 6.0F)
                        .m_171514_(92, 152).m_171481_(-8.0F, -43.0F, -18.0F, 16.0F, 16.0F, 1.0F)
                        .m_171514_(40, 174).m_171481_(-11.0F, -45.0F, -19.0F, 22.0F, 3.0F, 2.0F)
                        .m_171514_(40, 174).m_171481_(-11.0F, -27.0F, -19.0F, 22.0F, 3.0F, 2.0F)
                        .m_171514_(146, 152).m_171481_(-11.0F, -42.0F, -19.0F, 3.0F, 15.0F, 2.0F)
                        .m_171514_(146, 152).m_171481_(8.0F, -42.0F, -19.0F, 3.0F, 15.0F, 2.0F),
                PartPose.m_171423_(0.0F, -10.0F, 2.0F, 0.32F, 0.0F, 0.0F));
        // The crystals are never fetched in the constructor, so they move only with their parent
        // part.
        torso.m_171599_("back_crystal0",
                CubeListBuilder.m_171558_()
                        .m_171514_(156, 152).m_171481_(-3.0F, -10.0F, -3.0F, 6.0F, 10.0F, 6.0F)
                        .m_171514_(318, 152).m_171481_(-2.0F, -19.0F, -2.0F, 4.0F, 9.0F, 4.0F)
                        .m_171514_(0, 174).m_171481_(-1.0F, -25.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(-9.0F, -54.0F, 14.0F, 0.6F, 0.0F, -0.3F));
        torso.m_171599_("back_crystal1",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 152).m_171481_(-4.0F, -13.0F, -4.0F, 8.0F, 13.0F, 8.0F)
                        .m_171514_(180, 152).m_171481_(-2.5F, -24.0F, -2.5F, 5.0F, 11.0F, 5.0F)
                        .m_171514_(414, 152).m_171481_(-1.0F, -32.0F, -1.0F, 2.0F, 8.0F, 2.0F),
                PartPose.m_171423_(6.0F, -54.0F, 15.0F, 0.75F, 0.0F, 0.25F));
        torso.m_171599_("back_crystal2",
                CubeListBuilder.m_171558_()
                        .m_171514_(200, 152).m_171481_(-3.0F, -9.0F, -3.0F, 6.0F, 9.0F, 6.0F)
                        .m_171514_(374, 152).m_171481_(-1.5F, -17.0F, -1.5F, 3.0F, 8.0F, 3.0F)
                        .m_171514_(0, 174).m_171481_(-1.0F, -23.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(0.0F, -54.0F, 10.0F, 0.4F, 0.0F, 0.05F));

        // Rest pitch -0.32 cancels the torso's +0.32, matching the -TORSO_X baseline in m_6973_.
        PartDefinition head = torso.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(370, 63).m_171481_(-13.0F, -19.0F, -13.0F, 26.0F, 20.0F, 22.0F)
                        .m_171514_(422, 152).m_171481_(-14.0F, -13.0F, -16.0F, 28.0F, 4.0F, 5.0F)
                        .m_171514_(96, 174).m_171481_(-10.0F, -9.0F, -14.0F, 6.0F, 3.0F, 1.0F)
                        .m_171514_(96, 174).m_171481_(4.0F, -9.0F, -14.0F, 6.0F, 3.0F, 1.0F),
                PartPose.m_171423_(0.0F, -55.0F, -14.0F, -0.32F, 0.0F, 0.0F));
        head.m_171599_("head_crystal0",
                CubeListBuilder.m_171558_()
                        .m_171514_(386, 152).m_171481_(-2.0F, -6.0F, -2.0F, 4.0F, 6.0F, 4.0F)
                        .m_171514_(8, 174).m_171481_(-1.0F, -12.0F, -1.0F, 2.0F, 6.0F, 2.0F)
                        .m_171514_(32, 174).m_171481_(-1.0F, -16.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(-5.0F, -19.0F, 2.0F, 0.3F, 0.0F, -0.35F));
        head.m_171599_("head_crystal1",
                CubeListBuilder.m_171558_()
                        .m_171514_(496, 152).m_171481_(-1.5F, -5.0F, -1.5F, 3.0F, 5.0F, 3.0F)
                        .m_171514_(16, 174).m_171481_(-1.0F, -10.0F, -1.0F, 2.0F, 5.0F, 2.0F)
                        .m_171514_(88, 174).m_171481_(-1.0F, -13.0F, -1.0F, 2.0F, 3.0F, 2.0F),
                PartPose.m_171423_(5.0F, -19.0F, 4.0F, 0.45F, 0.0F, 0.3F));
        // A child of head, so its angle is relative to the head. The baseline keeps it slightly
        // open.
        head.m_171599_("jaw",
                CubeListBuilder.m_171558_()
                        .m_171514_(440, 111).m_171481_(-10.0F, 0.0F, -12.0F, 20.0F, 6.0F, 16.0F)
                        .m_171514_(224, 152).m_171481_(-8.0F, -1.0F, -11.0F, 16.0F, 1.0F, 13.0F),
                PartPose.m_171423_(0.0F, -2.0F, -2.0F, 0.0F, 0.0F, 0.0F));

        // Rest angles -0.37 and 0.3 equal the baseline for index 0, where -SIDE[0] * 0.30 = +0.30.
        PartDefinition armR = torso.m_171599_("arm_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(332, 0).m_171481_(-13.0F, -14.0F, -13.0F, 26.0F, 24.0F, 26.0F)
                        .m_171514_(88, 63).m_171481_(-9.0F, 8.0F, -9.0F, 18.0F, 30.0F, 18.0F),
                PartPose.m_171423_(-36.0F, -46.0F, -2.0F, -0.37F, 0.0F, 0.3F));
        armR.m_171599_("arm_r_crystal0",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 152).m_171481_(-4.0F, -14.0F, -4.0F, 8.0F, 14.0F, 8.0F)
                        .m_171514_(126, 152).m_171481_(-2.5F, -26.0F, -2.5F, 5.0F, 12.0F, 5.0F)
                        .m_171514_(414, 152).m_171481_(-1.0F, -34.0F, -1.0F, 2.0F, 8.0F, 2.0F),
                PartPose.m_171423_(0.0F, -14.0F, -3.0F, 0.15F, 0.0F, -0.55F));
        armR.m_171599_("arm_r_crystal1",
                CubeListBuilder.m_171558_()
                        .m_171514_(156, 152).m_171481_(-3.0F, -10.0F, -3.0F, 6.0F, 10.0F, 6.0F)
                        .m_171514_(318, 152).m_171481_(-2.0F, -19.0F, -2.0F, 4.0F, 9.0F, 4.0F)
                        .m_171514_(0, 174).m_171481_(-1.0F, -25.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(-5.0F, -14.0F, 6.0F, 0.5F, 0.0F, -0.85F));
        armR.m_171599_("arm_r_crystal2",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 152).m_171481_(-3.5F, -11.0F, -3.5F, 7.0F, 11.0F, 7.0F)
                        .m_171514_(282, 152).m_171481_(-2.0F, -21.0F, -2.0F, 4.0F, 10.0F, 4.0F)
                        .m_171514_(488, 152).m_171481_(-1.0F, -28.0F, -1.0F, 2.0F, 7.0F, 2.0F),
                PartPose.m_171423_(4.0F, -14.0F, 4.0F, 0.35F, 0.0F, -0.2F));
        armR.m_171599_("arm_r_crystal3",
                CubeListBuilder.m_171558_()
                        .m_171514_(298, 152).m_171481_(-2.5F, -8.0F, -2.5F, 5.0F, 8.0F, 5.0F)
                        .m_171514_(402, 152).m_171481_(-1.5F, -15.0F, -1.5F, 3.0F, 7.0F, 3.0F)
                        .m_171514_(24, 174).m_171481_(-1.0F, -20.0F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.m_171423_(-7.0F, -14.0F, -7.0F, -0.2F, 0.0F, -1.0F));
        // Pivot at y 36, the lower end of the upper arm. Rest pitch -0.15 equals the elbow
        // baseline.
        PartDefinition armRElbow = armR.m_171599_("arm_r_elbow",
                CubeListBuilder.m_171558_()
                        .m_171514_(164, 0).m_171481_(-11.0F, 0.0F, -11.0F, 22.0F, 32.0F, 22.0F)
                        .m_171514_(272, 63).m_171481_(-12.0F, 30.0F, -13.0F, 24.0F, 18.0F, 25.0F),
                PartPose.m_171423_(0.0F, 36.0F, 0.0F, -0.15F, 0.0F, 0.0F));
        armRElbow.m_171599_("arm_r_fore_crystal",
                CubeListBuilder.m_171558_()
                        .m_171514_(298, 152).m_171481_(-2.5F, -8.0F, -2.5F, 5.0F, 8.0F, 5.0F)
                        .m_171514_(402, 152).m_171481_(-1.5F, -15.0F, -1.5F, 3.0F, 7.0F, 3.0F)
                        .m_171514_(24, 174).m_171481_(-1.0F, -20.0F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.m_171423_(-3.0F, 4.0F, 9.0F, 1.1F, 0.0F, -0.3F));

        // Mirror of arm_r: x +36 and z -0.3, which equals -SIDE[1] * 0.30.
        PartDefinition armL = torso.m_171599_("arm_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(332, 0).m_171481_(-13.0F, -14.0F, -13.0F, 26.0F, 24.0F, 26.0F)
                        .m_171514_(88, 63).m_171481_(-9.0F, 8.0F, -9.0F, 18.0F, 30.0F, 18.0F),
                PartPose.m_171423_(36.0F, -46.0F, -2.0F, -0.37F, 0.0F, -0.3F));
        armL.m_171599_("arm_l_crystal0",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 152).m_171481_(-4.0F, -14.0F, -4.0F, 8.0F, 14.0F, 8.0F)
                        .m_171514_(126, 152).m_171481_(-2.5F, -26.0F, -2.5F, 5.0F, 12.0F, 5.0F)
                        .m_171514_(414, 152).m_171481_(-1.0F, -34.0F, -1.0F, 2.0F, 8.0F, 2.0F),
                PartPose.m_171423_(0.0F, -14.0F, -3.0F, 0.15F, 0.0F, 0.55F));
        armL.m_171599_("arm_l_crystal1",
                CubeListBuilder.m_171558_()
                        .m_171514_(156, 152).m_171481_(-3.0F, -10.0F, -3.0F, 6.0F, 10.0F, 6.0F)
                        .m_171514_(318, 152).m_171481_(-2.0F, -19.0F, -2.0F, 4.0F, 9.0F, 4.0F)
                        .m_171514_(0, 174).m_171481_(-1.0F, -25.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(5.0F, -14.0F, 6.0F, 0.5F, 0.0F, 0.85F));
        armL.m_171599_("arm_l_crystal2",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 152).m_171481_(-3.5F, -11.0F, -3.5F, 7.0F, 11.0F, 7.0F)
                        .m_171514_(282, 152).m_171481_(-2.0F, -21.0F, -2.0F, 4.0F, 10.0F, 4.0F)
                        .m_171514_(488, 152).m_171481_(-1.0F, -28.0F, -1.0F, 2.0F, 7.0F, 2.0F),
                PartPose.m_171423_(-4.0F, -14.0F, 4.0F, 0.35F, 0.0F, 0.2F));
        armL.m_171599_("arm_l_crystal3",
                CubeListBuilder.m_171558_()
                        .m_171514_(298, 152).m_171481_(-2.5F, -8.0F, -2.5F, 5.0F, 8.0F, 5.0F)
                        .m_171514_(402, 152).m_171481_(-1.5F, -15.0F, -1.5F, 3.0F, 7.0F, 3.0F)
                        .m_171514_(24, 174).m_171481_(-1.0F, -20.0F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.m_171423_(7.0F, -14.0F, -7.0F, -0.2F, 0.0F, 1.0F));
        PartDefinition armLElbow = armL.m_171599_("arm_l_elbow",
                CubeListBuilder.m_171558_()
                        .m_171514_(164, 0).m_171481_(-11.0F, 0.0F, -11.0F, 22.0F, 32.0F, 22.0F)
                        .m_171514_(272, 63).m_171481_(-12.0F, 30.0F, -13.0F, 24.0F, 18.0F, 25.0F),
                PartPose.m_171423_(0.0F, 36.0F, 0.0F, -0.15F, 0.0F, 0.0F));
        armLElbow.m_171599_("arm_l_fore_crystal",
                CubeListBuilder.m_171558_()
                        .m_171514_(298, 152).m_171481_(-2.5F, -8.0F, -2.5F, 5.0F, 8.0F, 5.0F)
                        .m_171514_(402, 152).m_171481_(-1.5F, -15.0F, -1.5F, 3.0F, 7.0F, 3.0F)
                        .m_171514_(24, 174).m_171481_(-1.0F, -20.0F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.m_171423_(3.0F, 4.0F, 9.0F, 1.1F, 0.0F, 0.3F));

        return LayerDefinition.m_171565_(mesh, 512, 256);
    }

    /**
     * Returns the tree root passed to the constructor.
     */
    @Override
    public ModelPart m_142109_() {
        return root;
    }

    /** Bell envelope sin(πt): 0 → 1 → 0 over the phase */
    private static float envelope(float t) {
        // t is clamped first, so out-of-range progress gives 0 instead of a negative lobe.
        // Example: t = 0.25 gives sin(π/4) ≈ 0.707, and t = 0.5 gives 1.
        return Mth.m_14031_(3.1415927F * Mth.m_14036_(t, 0.0F, 1.0F));
    }

    /** Keyframe track [t0, a0, t1, a1, ...] interpolated with smoothstep easing over t */
    private static float keyframe(float t, float[] track) {
        // Before the first key the first angle is returned unchanged.
        if (t <= track[0]) {
            return track[1];
        }
        // Steps over (time, angle) pairs. The i + 3 bound ensures both keys of a segment exist,
        // and the first segment whose end time reaches t is used.
        for (int i = 0; i + 3 < track.length; i += 2) {
            float t0 = track[i];
            float a0 = track[i + 1];
            float t1 = track[i + 2];
            float a1 = track[i + 3];
            if (t <= t1) {
                // When two keys share a time the segment has zero length, so u = 1 gives the later
                // angle without dividing by zero.
                float u = t1 > t0 ? (t - t0) / (t1 - t0) : 1.0F;
                // Smoothstep easing. Example with SLAM_ARM at t = 0.30: segment 0.15→0.45 gives u
                // = 0.5, eased to 0.5, so the angle is -1.20 + (-1.75 × 0.5) = -2.075.
                u = u * u * (3.0F - 2.0F * u);
                return a0 + (a1 - a0) * u;
            }
        }
        // Past the last key the final angle holds. Every track here ends at time 1.00 with angle
        // 0.
        return track[track.length - 1];
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // One breathing wave is shared by torso, jaw and arm spread, so they pulse in phase.
        float breathe = Mth.m_14031_(ageInTicks * 0.08F);

        // === Idle baseline: forward slump with breathing ===
        body.f_104201_ = -40.0F;
        // Every field a pose touches is assigned here first, so the later += and -= offsets start
        // from a fresh baseline each frame. The body height just above is reset the same way.
        torso.f_104203_ = TORSO_X + 0.025F * breathe;
        torso.f_104204_ = 0.0F;
        torso.f_104205_ = 0.0F;

        // Subtracting TORSO_X undoes the torso's forward pitch so the head stays roughly level. A
        // slower, separate wave adds a nod.
        head.f_104203_ = -TORSO_X + 0.03F * Mth.m_14031_(ageInTicks * 0.05F);
        head.f_104204_ = 0.12F * Mth.m_14031_(ageInTicks * 0.021F);
        jaw.f_104203_ = 0.04F + 0.03F * breathe;

        // Loop index picks the part; s is -1 for the right side and +1 for the left.
        for (int i = 0; i < 2; i++) {
            int s = SIDE[i];
            // Adding s to the phase offsets the two arms by 2 radians, so they do not sway in
            // unison.
            arm[i].f_104203_ = -0.37F + 0.04F * Mth.m_14031_(ageInTicks * 0.06F + s);
            arm[i].f_104204_ = 0.0F;
            // Example: the right arm (s = -1) gets +0.30 + 0.02 × breathe, the left gets the
            // negated value, mirroring the two rest poses.
            arm[i].f_104205_ = -s * (0.30F + 0.02F * breathe);
            elbow[i].f_104203_ = -0.15F;
            // Heavy walk cycle
            float legAnim = Mth.m_14089_(limbSwing * 0.4F + (s > 0 ? 3.1415927F : 0.0F)) * 0.55F * limbSwingAmount;
            // The left leg's phase is shifted by π, so the legs swing opposite.
            leg[i].f_104203_ = legAnim;
            // The knee bends only while its leg angle is negative, e.g. legAnim = -0.5 gives knee
            // 0.4, and legAnim ≥ 0 gives 0.
            knee[i].f_104203_ = Math.max(0.0F, -legAnim) * 0.8F;
        }

        // === Pose overrides layered on top of the baseline ===
        if (!(entity instanceof TitanAnimated titan)) {
            // Entities that are not TitanAnimated keep only the baseline.
            return;
        }
        TitanAnimated.Pose pose = titan.titanPose();
        // A missing pose is treated like IDLE.
        if (pose == null || pose == TitanAnimated.Pose.IDLE) {
            return;
        }
        // Clamped so keyframe tracks and the envelope only see phase values from 0 to 1.
        float t = Mth.m_14036_(titan.titanPoseProgress(ageInTicks), 0.0F, 1.0F);
        // env is 0 at both ends of a phase, so envelope-scaled offsets fade in and out without a
        // jump.
        float env = envelope(t);

        // Cases that use env return to the baseline at the phase ends. SLAM, THROW and CHARGE read
        // keyframe tracks that also end at 0.
        switch (pose) {
            case ROAR -> {
                // Torso and head thrown back, jaw open, arms raised and spread
                torso.f_104203_ -= 0.30F * env;
                head.f_104203_ -= 0.45F * env;
                jaw.f_104203_ += 0.55F * env;
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_ -= 0.45F * env;
                    // Multiplying by SIDE makes the spread push each arm to its own side.
                    arm[i].f_104205_ -= SIDE[i] * 0.5F * env;
                    elbow[i].f_104203_ -= 0.95F * env;
                }
                // Assigned rather than added because the baseline sets torso z to 0; a fast shake
                // fades with env.
                torso.f_104205_ = 0.02F * Mth.m_14031_(ageInTicks * 1.6F) * env;
            }
            case BEAM -> {
                // Torso sweeps from one side to the other over the phase
                float sweep = Mth.m_14036_(t * 2.4F - 1.2F, -1.0F, 1.0F);
                torso.f_104203_ -= 0.22F * env;
                // sweep runs from -1 at t ≤ 0.083 through 0 at t = 0.5 to +1 at t ≥ 0.917.
                // Example: t = 0.25 gives sweep -0.6 and env 0.707, so yaw ≈ -0.17.
                torso.f_104204_ = 0.40F * sweep * env;
                head.f_104203_ -= 0.20F * env;
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_ += 0.55F * env;
                    arm[i].f_104205_ -= SIDE[i] * 0.35F * env;
                }
            }
            // Arm pitch, torso pitch and crouch come from keyframe tracks. Only the sideways arm
            // spread and the jaw use env.
            case SLAM -> {
                // Read once and reused for both arms, so they move identically.
                float armPitch = keyframe(t, SLAM_ARM);
                torso.f_104203_ += keyframe(t, SLAM_TORSO);
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_ += armPitch;
                    arm[i].f_104205_ += SIDE[i] * 0.12F * env;
                }
                float legPitch = keyframe(t, SLAM_KNEE);
                for (int i = 0; i < 2; i++) {
                    // Leg back, knee forward by twice that amount, so the lower leg turns forward
                    // by legPitch relative to the body.
                    leg[i].f_104203_ -= legPitch;
                    knee[i].f_104203_ += 2.0F * legPitch;
                }
                // Absolute assignment over the -40 baseline. A positive offset lowers the body the
                // same way STUNNED does.
                body.f_104201_ = -40.0F + 10.0F * legPitch;
                jaw.f_104203_ += 0.35F * env;
            }
            // Same structure as SLAM but with THROW tracks, and the jaw stays at its baseline.
            case THROW -> {
                // Wind-up, overhead throw and follow-through
                float armPitch = keyframe(t, THROW_ARM);
                torso.f_104203_ += keyframe(t, THROW_TORSO);
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_ += armPitch;
                    arm[i].f_104205_ += SIDE[i] * 0.15F * env;
                }
                // Zero after t = 0.62, so the crouch ends before the follow-through.
                float legPitch = keyframe(t, THROW_KNEE);
                for (int i = 0; i < 2; i++) {
                    leg[i].f_104203_ -= legPitch;
                    knee[i].f_104203_ += 2.0F * legPitch;
                }
                // At the 0.60 crouch hold, body y = -40 + 6 = -34.
                body.f_104201_ = -40.0F + 10.0F * legPitch;
            }
            // Envelope-driven only, so all offsets peak together at t = 0.5.
            case SUMMON -> {
                // Arms spread wide and raised, head tilted back
                torso.f_104203_ -= 0.25F * env;
                head.f_104203_ -= 0.40F * env;
                jaw.f_104203_ += 0.40F * env;
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_ -= 0.25F * env;
                    // The largest spread in this method: at env = 1 each arm opens by 2.30 on its
                    // own side.
                    arm[i].f_104205_ -= SIDE[i] * 2.30F * env;
                    elbow[i].f_104203_ -= 0.30F * env;
                }
            }
            // Torso yaw is assigned over the baseline 0. The head counter-pitches by 0.6 times the
            // lean to offset the forward lean.
            case CHARGE -> {
                // Forward lean with twisted torso; running legs in the second half of the phase
                float lean = keyframe(t, CHARGE_LEAN);
                torso.f_104203_ += lean;
                torso.f_104204_ = -0.30F * lean;
                head.f_104203_ -= 0.60F * lean;
                float armPitch = keyframe(t, CHARGE_ARM);
                // rush is 0 in the first half and rises linearly to 1, e.g. t = 0.75 gives 0.5.
                float rush = t > 0.5F ? (t - 0.5F) / 0.5F : 0.0F;
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_ += armPitch;
                    // Driven by ageInTicks rather than limbSwing, so the legs keep running even
                    // when the entity's own walk input is small. Right and left are offset by π.
                    float legAnim = Mth.m_14031_(ageInTicks * 0.9F + (SIDE[i] > 0 ? 3.1415927F : 0.0F)) * 0.6F * rush;
                    leg[i].f_104203_ += legAnim;
                    // As in the walk, the knee bends only on the negative half of the swing.
                    knee[i].f_104203_ += Math.max(0.0F, -legAnim) * 0.9F;
                }
            }
            case STUNNED -> {
                // Sinks onto bent knees with the body lowered, plus a slow groggy sway
                float kneel = (float) Math.sqrt(env);
                // kneel = sqrt(env) rises faster than env, e.g. env 0.25 gives 0.5, so the knees
                // bend before the body drops.
                for (int i = 0; i < 2; i++) {
                    leg[i].f_104203_ -= 0.25F * kneel;
                    knee[i].f_104203_ += 1.75F * kneel;
                    arm[i].f_104203_ -= 0.35F * env;
                    arm[i].f_104205_ += SIDE[i] * 0.05F * env;
                }
                // env squared lags further. At env 0.5 the body sits at -40 + 4.5 = -35.5, and at
                // the peak at -22.
                body.f_104201_ = -40.0F + 18.0F * env * env;   // heavy settle down-weight
                torso.f_104203_ += 0.40F * env;
                head.f_104203_ += 0.35F * env;
                jaw.f_104203_ += 0.20F * env;
                // Assigned like ROAR's shake, but slower and larger.
                torso.f_104205_ = 0.05F * Mth.m_14031_(ageInTicks * 0.25F) * env;
            }
            // Only the torso, head and jaw move; arms and legs keep the baseline.
            case HURT -> {
                // Brief recoil from a hit
                torso.f_104203_ -= 0.22F * env;
                head.f_104203_ -= 0.30F * env;
                jaw.f_104203_ += 0.25F * env;
            }
            // Any other pose leaves the baseline untouched.
            default -> {
            }
        }
    }

    /**
     * Static, so the earlier methods can read it despite its position. The sign is used as the
     * outward direction when spreading arms.
     */
    private static final int[] SIDE = {-1, 1};  // index 0 = right (outward = −X), 1 = left (outward = +X)
}

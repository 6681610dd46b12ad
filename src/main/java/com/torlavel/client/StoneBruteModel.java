/*
 * Builds the stone brute's geometry and sets its pose each frame. createBodyLayer lays out a part
 * tree: pelvis, torso and both legs hang off the root; head and both arms hang off the torso;
 * shins, forearms, the flower and three crystal clusters hang off the limbs. The constructor then
 * picks the animated parts out of that tree by the same names. The pose method rebuilds a walking
 * gait from limb swing and idle time, then adds a melee smash and a keyframed throw on top with
 * +=. The throw's keyframes are read through kf, which eases between pairs of time and value.
 */
package com.torlavel.client;

import com.torlavel.entity.StoneBrute;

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
public class StoneBruteModel<T extends StoneBrute> extends HierarchicalModel<T> {
    /**
     * Layer key that StoneBruteRenderer hands to its context to get the part tree this model is
     * built from.
     */
    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(new ResourceLocation("torlavel", "stone_brute"), "main");

    /**
     * Forward pitch of the torso, cancelled on the head by an equal negative pitch, both in the
     * layer pose and again in the per-frame pose, so the brute stoops while its head stays level.
     */
    private static final float HUNCH = 0.14F;
    /**
     * Top of the part tree; every part is reset from here and the whole model is scaled through it
     * each frame.
     */
    private final ModelPart root;
    private final ModelPart pelvis;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart armL;
    private final ModelPart armR;
    private final ModelPart foreL;
    private final ModelPart foreR;
    private final ModelPart legL;
    private final ModelPart legR;
    private final ModelPart shinL;
    private final ModelPart shinR;
    private final ModelPart flower;

    /**
     * Each name must match the one used in createBodyLayer, and each lookup goes through the part
     * that holds it there: head and arms through torso, forearms and flower through the arms,
     * shins through the legs. The crystal clusters are not kept, so they only move with armL.
     */
    public StoneBruteModel(ModelPart root) {
        this.root = root;
        this.pelvis = root.m_171324_("pelvis");
        this.torso = root.m_171324_("torso");
        this.head = torso.m_171324_("head");
        this.armL = torso.m_171324_("arm_l");
        this.armR = torso.m_171324_("arm_r");
        this.foreL = armL.m_171324_("arm_l_fore");
        this.foreR = armR.m_171324_("arm_r_fore");
        this.flower = armR.m_171324_("flower");
        this.legL = root.m_171324_("leg_l");
        this.legR = root.m_171324_("leg_r");
        this.shinL = legL.m_171324_("leg_l_shin");
        this.shinR = legR.m_171324_("leg_r_shin");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        root.m_171599_("pelvis", CubeListBuilder.m_171558_()
                .m_171514_(88, 134).m_171481_(-15.0F, -4.0F, -9.0F, 30.0F, 12.0F, 18.0F),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // ---- legs & bunker boots ----
        PartDefinition legR = root.m_171599_("leg_r", CubeListBuilder.m_171558_()
                .m_171514_(88, 96).m_171481_(-8.0F, 0.0F, -8.0F, 16.0F, 20.0F, 16.0F),
                PartPose.m_171423_(-11.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The shin hangs from a pivot 19 units down the 20-unit thigh box, so the two boxes
        // overlap by one unit and the shin pitches about that knee point.
        legR.m_171599_("leg_r_shin", CubeListBuilder.m_171558_()
                .m_171514_(152, 96).m_171481_(-9.0F, 0.0F, -9.0F, 18.0F, 17.0F, 18.0F)
                .m_171514_(100, 166).m_171481_(-10.0F, 15.0F, -12.0F, 20.0F, 6.0F, 22.0F), // boot slab
                PartPose.m_171423_(0.0F, 19.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Mirror of the right leg at x = +11 with the same boxes and UV offsets, so both legs draw
        // from the same texture region.
        PartDefinition legL = root.m_171599_("leg_l", CubeListBuilder.m_171558_()
                .m_171514_(88, 96).m_171481_(-8.0F, 0.0F, -8.0F, 16.0F, 20.0F, 16.0F),
                PartPose.m_171423_(11.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        legL.m_171599_("leg_l_shin", CubeListBuilder.m_171558_()
                .m_171514_(152, 96).m_171481_(-9.0F, 0.0F, -9.0F, 18.0F, 17.0F, 18.0F)
                .m_171514_(100, 166).m_171481_(-10.0F, 15.0F, -12.0F, 20.0F, 6.0F, 22.0F),
                PartPose.m_171423_(0.0F, 19.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // ---- torso: waist + main block + shoulder plate + back spikes ----
        PartDefinition torso = root.m_171599_("torso", CubeListBuilder.m_171558_()
                .m_171514_(0, 134).m_171481_(-13.0F, -14.0F, -9.0F, 26.0F, 14.0F, 18.0F) // waist
                .m_171514_(0, 0).m_171481_(-23.0F, -44.0F, -12.0F, 46.0F, 30.0F, 24.0F)  // main torso
                .m_171514_(0, 194).m_171481_(-18.0F, -50.0F, -8.0F, 36.0F, 7.0F, 20.0F)  // shoulder plate
                .m_171514_(110, 221).m_171481_(-4.0F, -34.0F, -13.0F, 8.0F, 8.0F, 1.0F)  // belly plate
                // back spikes
                .m_171514_(222, 194).m_171481_(-19.0F, -44.0F, -13.0F, 4.0F, 20.0F, 1.0F)
                .m_171514_(112, 194).m_171481_(-12.0F, -44.0F, -13.0F, 4.0F, 26.0F, 1.0F)
                .m_171514_(28, 221).m_171481_(9.0F, -44.0F, -13.0F, 4.0F, 16.0F, 1.0F)
                .m_171514_(122, 194).m_171481_(16.0F, -44.0F, -13.0F, 4.0F, 23.0F, 1.0F),
                PartPose.m_171423_(0.0F, -4.0F, 0.0F, HUNCH, 0.0F, 0.0F));

        // The head's pivot sits just above the main torso box, and its -HUNCH pitch undoes the
        // torso's forward tilt.
        torso.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(72, 54).m_171481_(-10.0F, -22.0F, -10.0F, 20.0F, 22.0F, 18.0F) // skull
                .m_171514_(142, 194).m_171481_(-10.5F, -23.0F, -10.5F, 21.0F, 3.0F, 19.0F) // top cap
                .m_171514_(144, 221).m_171481_(-11.0F, -17.0F, -13.0F, 22.0F, 4.0F, 4.0F) // brow ridge
                .m_171514_(26, 238).m_171481_(-8.0F, -13.0F, -10.5F, 5.0F, 2.0F, 1.0F)    // left eye slit (glow)
                .m_171514_(26, 238).m_171481_(3.0F, -13.0F, -10.5F, 5.0F, 2.0F, 1.0F)     // right eye slit (glow)
                .m_171514_(38, 221).m_171481_(-2.5F, -13.0F, -15.0F, 5.0F, 11.0F, 5.0F)   // snout
                .m_171514_(0, 238).m_171481_(-6.0F, -3.0F, -10.5F, 12.0F, 2.0F, 1.0F),    // maw core (glow)
                PartPose.m_171423_(0.0F, -48.0F, -7.0F, -HUNCH, 0.0F, 0.0F));

        // ---- right arm + single white flower ----
        PartDefinition armR = torso.m_171599_("arm_r", CubeListBuilder.m_171558_()
                .m_171514_(140, 0).m_171481_(-12.0F, -12.0F, -12.0F, 24.0F, 20.0F, 24.0F) // deltoid
                .m_171514_(0, 166).m_171481_(-12.5F, -13.0F, -12.5F, 25.0F, 3.0F, 25.0F) // shoulder cap
                .m_171514_(132, 194).m_171481_(-10.0F, -10.0F, -13.0F, 4.0F, 22.0F, 1.0F) // back fin
                .m_171514_(148, 54).m_171481_(-8.0F, 6.0F, -8.0F, 16.0F, 24.0F, 16.0F),// long upper arm
                PartPose.m_171423_(-31.0F, -42.0F, 0.0F, -0.09F, 0.0F, 0.1F));
        // The forearm pivot is at y 28 on the arm, two units above the bottom of the 6-to-30
        // upper-arm box. The -0.12 rest pitch is restated in the per-frame pose for foreR and
        // foreL, so change both together.
        armR.m_171599_("arm_r_fore", CubeListBuilder.m_171558_()
                .m_171514_(0, 54).m_171481_(-9.0F, 0.0F, -9.0F, 18.0F, 24.0F, 18.0F)
                .m_171514_(0, 96).m_171481_(-11.0F, 22.0F, -11.0F, 22.0F, 16.0F, 22.0F),  // fist ball
                PartPose.m_171423_(0.0F, 28.0F, 0.0F, -0.12F, 0.0F, 0.0F));
        // flower: stem on top of the shoulder, head at its tip; swings with the arm
        PartDefinition flower = armR.m_171599_("flower", CubeListBuilder.m_171558_()
                .m_171514_(140, 221).m_171481_(-0.5F, -8.0F, -0.5F, 1.0F, 8.0F, 1.0F)   // stem
                .m_171514_(196, 221).m_171481_(-2.5F, -11.0F, -2.5F, 5.0F, 3.0F, 5.0F),   // flower head
                PartPose.m_171423_(-4.0F, -13.0F, -3.0F, 0.25F, 0.0F, -0.35F));

        // ---- left arm + crystals ----
        PartDefinition armL = torso.m_171599_("arm_l", CubeListBuilder.m_171558_()
                .m_171514_(140, 0).m_171481_(-12.0F, -12.0F, -12.0F, 24.0F, 20.0F, 24.0F)
                .m_171514_(0, 166).m_171481_(-12.5F, -13.0F, -12.5F, 25.0F, 3.0F, 25.0F) // shoulder cap
                .m_171514_(132, 194).m_171481_(6.0F, -10.0F, -13.0F, 4.0F, 22.0F, 1.0F)  // back fin
                .m_171514_(148, 54).m_171481_(-8.0F, 6.0F, -8.0F, 16.0F, 24.0F, 16.0F),
                PartPose.m_171423_(31.0F, -42.0F, 0.0F, -0.09F, 0.0F, -0.1F));
        armL.m_171599_("arm_l_fore", CubeListBuilder.m_171558_()
                .m_171514_(0, 54).m_171481_(-9.0F, 0.0F, -9.0F, 18.0F, 24.0F, 18.0F)
                .m_171514_(0, 96).m_171481_(-11.0F, 22.0F, -11.0F, 22.0F, 16.0F, 22.0F),
                PartPose.m_171423_(0.0F, 28.0F, 0.0F, -0.12F, 0.0F, 0.0F));
        // left shoulder: a 3-crystal cluster of varying sizes
        armL.m_171599_("arm_l_crystal0", CubeListBuilder.m_171558_()
                .m_171514_(0, 221).m_171481_(-3.5F, -10.0F, -3.5F, 7.0F, 10.0F, 7.0F)    // big centre shard
                .m_171514_(78, 221).m_171481_(-2.0F, -18.0F, -2.0F, 4.0F, 8.0F, 4.0F)    // tall upper shard
                .m_171514_(216, 221).m_171481_(-1.0F, -24.0F, -1.0F, 2.0F, 6.0F, 2.0F),   // tiny tip
                PartPose.m_171423_(2.0F, -13.0F, 2.0F, 0.20F, 0.0F, 0.45F));
        // Like crystal0, this cluster is a child of armL with no field, so it is never animated
        // directly and only follows the left arm.
        armL.m_171599_("arm_l_crystal1", CubeListBuilder.m_171558_()
                .m_171514_(58, 221).m_171481_(-2.5F, -7.0F, -2.5F, 5.0F, 7.0F, 5.0F)     // medium shard
                .m_171514_(128, 221).m_171481_(-1.5F, -13.0F, -1.5F, 3.0F, 6.0F, 3.0F)   // tall spike
                .m_171514_(232, 221).m_171481_(-1.0F, -17.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(-4.0F, -13.0F, 5.0F, 0.55F, 0.0F, 0.15F));
        armL.m_171599_("arm_l_crystal2", CubeListBuilder.m_171558_()
                .m_171514_(94, 221).m_171481_(-2.0F, -6.0F, -2.0F, 4.0F, 6.0F, 4.0F)     // small shard
                .m_171514_(224, 221).m_171481_(-1.0F, -11.0F, -1.0F, 2.0F, 5.0F, 2.0F)   // spike
                .m_171514_(240, 221).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 3.0F, 2.0F),
                PartPose.m_171423_(6.0F, -13.0F, -4.0F, -0.25F, 0.0F, 0.70F));

        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    @Override
    public ModelPart m_142109_() { return root; }

    /** Keyframe table k = [t0, v0, t1, v1, ...], smoothstep-eased between keys. */
    private static float kf(float p, float[] k) {
        // Before the first key, the first value is held; for example, a negative throw progress
        // would return 0.
        if (p <= k[0]) return k[1];
        // Keys are scanned in pairs, so times must ascend: the first segment whose end time is at
        // or past p is used. Example: p = 0.45 on THROW_ARM falls in the 0.38-to-0.60 segment, so
        // u = 0.07/0.22 ≈ 0.318 and eases to ≈ 0.239, giving -0.90 + (-2.10 × 0.239) ≈ -1.40.
        for (int i = 0; i + 3 < k.length; i += 2) {
            float t0 = k[i], v0 = k[i + 1], t1 = k[i + 2], v1 = k[i + 3];
            if (p <= t1) {
                // smoothstep eases each segment in/out so keys don't read linear
                float u = t1 > t0 ? (p - t0) / (t1 - t0) : 1.0F;
                u = u * u * (3.0F - 2.0F * u);
                return v0 + (v1 - v0) * u;
            }
        }
        // Past the last key, the last value holds; the tables all end at 1.0 on 0.00, so a
        // finished throw leaves no offset.
        return k[k.length - 1];
    }

    // Throw: pickup (plant) -> big windmill overhead swing -> follow through back to rest.
    private static final float[] THROW_ARM = {
            0.0F, 0.00F, 0.30F, -0.90F, 0.38F, -0.90F, 0.60F, -3.00F, 0.68F, -3.00F, 0.80F, -1.20F, 1.0F, 0.00F};
    /**
     * Shares key times 0, 0.30, 0.38, 0.60, 0.68 and 0.80 with THROW_ARM, so the torso leans
     * forward while the arms load up and back as they swing over.
     */
    private static final float[] THROW_TORSO = {
            0.0F, 0.00F, 0.30F, 0.50F, 0.38F, 0.50F, 0.60F, -0.25F, 0.68F, -0.25F, 0.80F, 0.35F, 1.0F, 0.00F};
    /**
     * Holds 0.55 from 0.30 to 0.38, the same hold as the arm's pickup, then returns to 0 by 0.60
     * and stays there.
     */
    private static final float[] THROW_KNEE = {
            0.0F, 0.00F, 0.30F, 0.55F, 0.38F, 0.55F, 0.60F, 0.00F, 1.0F, 0.00F};

    /**
     * The order is fixed. The gait section assigns absolute values, and the attack and throw
     * sections then add to them. Moving an assignment after the += blocks would wipe out that
     * action's motion.
     */
    @Override
    public void m_6973_(T brute, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // reset every part so motion never accumulates across frames
        root.m_171331_().forEach(ModelPart::m_233569_);
        root.f_233553_ = 0.5F; root.f_233554_ = 0.5F; root.f_233555_ = 0.5F; // render the whole model at half scale

        float swingSpeed = 0.42F;   // slow, heavy stomps
        // The gait strength grows 1.4 times as fast as limbSwingAmount and is capped at 1. For
        // example, 0.5 gives 0.7, while 0.8 gives 1.12, clamped to 1.
        float amount = Math.min(1.0F, limbSwingAmount * 1.4F);

        // ---- legs: heavy alternating stomp ----
        legL.f_104203_ = Mth.m_14089_(limbSwing * swingSpeed) * 0.85F * amount;
        // The right leg uses the left leg's phase plus π, matching the opposite-swing pattern used
        // for the arms below.
        legR.f_104203_ = Mth.m_14089_(limbSwing * swingSpeed + 3.1415927F) * 0.85F * amount;
        // The clamp at 0 lets each knee bend only one way. The left shin takes the negated term
        // and the right the plain one, so they bend on opposite halves of the stride.
        shinL.f_104203_ = Math.max(0.0F, -Mth.m_14031_(limbSwing * swingSpeed)) * 0.7F * amount;
        shinR.f_104203_ = Math.max(0.0F, Mth.m_14031_(limbSwing * swingSpeed)) * 0.7F * amount;

        // ---- body: jarring forward lurch + landing dip ----
        float impact = 1.0F - Math.abs(Mth.m_14031_(limbSwing * swingSpeed));
        // Starts from the torso's layer height of -4. With impact 1 and amount 1, this gives -4 +
        // 3 = -1; with impact 0 it stays at -4.
        torso.f_104201_ = -4.0F + impact * impact * 3.0F * amount; // dip at foot strike
        // At full stride, the base pitch is 0.14 + 0.08 = 0.22, plus a small idle sway from
        // ageInTicks that runs even when standing.
        torso.f_104203_ = HUNCH + 0.08F * amount + 0.02F * Mth.m_14031_(ageInTicks * 0.05F); // hunch + lean
        torso.f_104204_ = Mth.m_14089_(limbSwing * swingSpeed) * 0.12F * amount;
        torso.f_104205_ = Mth.m_14031_(limbSwing * swingSpeed) * 0.13F * amount;    // weight shift

        // 0.017453292 is π/180, turning the degrees of headPitch into radians before the 0.4
        // damping; 30 degrees gives about 0.209 rad added.
        head.f_104203_ = -HUNCH + 0.03F * Mth.m_14031_(ageInTicks * 0.04F) + headPitch * 0.017453292F * 0.4F;
        // The yaw turns against the torso's gait yaw. netHeadYaw is damped by 0.6, so 45 degrees
        // gives about 0.471 rad.
        head.f_104204_ = -Mth.m_14089_(limbSwing * swingSpeed) * 0.08F * amount + netHeadYaw * 0.017453292F * 0.6F;
        head.f_104205_ = -Mth.m_14031_(limbSwing * swingSpeed) * 0.10F * amount;

        // white flower bobbing gently
        flower.f_104203_ = 0.25F + 0.06F * Mth.m_14031_(ageInTicks * 0.09F);
        flower.f_104205_ = -0.35F + 0.05F * Mth.m_14031_(ageInTicks * 0.07F);

        // ---- arms swing opposite each other around their rest pitch ----
        armR.f_104203_ = -0.09F + Mth.m_14089_(limbSwing * swingSpeed) * 0.7F * amount;
        armL.f_104203_ = -0.09F + Mth.m_14089_(limbSwing * swingSpeed + 3.1415927F) * 0.7F * amount;
        armR.f_104205_ = 0.10F + 0.06F * amount + 0.02F * Mth.m_14031_(ageInTicks * 0.04F);
        // The negation mirrors the right arm's roll, matching the -0.1 roll of arm_l in the layer.
        armL.f_104205_ = -(0.10F + 0.06F * amount + 0.02F * Mth.m_14031_(ageInTicks * 0.04F));
        // forearms (fists) trail the swing a touch
        foreR.f_104203_ = -0.12F - Math.max(0.0F, Mth.m_14031_(limbSwing * swingSpeed - 0.6F)) * 0.35F * amount;
        // Uses the left arm's +π phase with the same 0.6 lag as the right forearm. The clamp means
        // the fist only bends further, never less than its -0.12 rest.
        foreL.f_104203_ = -0.12F - Math.max(0.0F, Mth.m_14031_(limbSwing * swingSpeed + 3.1415927F - 0.6F)) * 0.35F * amount;

        // ---- melee swing: brief vertical smash of the fists ----
        int atk = brute.m_28874_();
        // Only a positive timer triggers the smash. The right arm's offset runs from -2.7 at t = 0
        // to -0.1 at t = 1, and the torso's from 0.25 to 0.
        if (atk > 0) {
            float t = Mth.m_14156_(atk, 10.0F); // triangle wave over the attack timer
            armR.f_104203_ += -2.7F + 2.6F * t;                  // arm sweeps from overhead to slammed down
            foreR.f_104203_ += 0.3F;
            torso.f_104203_ += 0.25F * (1.0F - t);               // wind-up then over-commit
            armL.f_104203_ += 0.2F;
        }

        // ---- throw: pickup -> overhead windmill heave -> follow-through ----
        float throwP = brute.getThrowProgress(ageInTicks);
        // A negative progress means no throw is running, and the whole block is skipped.
        if (throwP >= 0.0F) {
            float arm = kf(throwP, THROW_ARM);
            armR.f_104203_ += arm;
            armL.f_104203_ += arm; // the off-hand joins the heave
            torso.f_104203_ += kf(throwP, THROW_TORSO);
            // crouch through the load, drive up through the release
            float k = kf(throwP, THROW_KNEE);
            // The thighs rotate back by k while the shins bend by 2k, so at the 0.55 peak the
            // shins bend 1.10 against the thighs.
            legL.f_104203_ -= k;
            legR.f_104203_ -= k;
            shinL.f_104203_ += 2.0F * k;
            shinR.f_104203_ += 2.0F * k;
            // lower torso, pelvis and legs together with the crouch
            float rise = 9.0F * k; // px
            // The torso, pelvis and both legs are all shifted by the same amount, 4.95 units at
            // the 0.55 peak, so their joints stay lined up.
            torso.f_104201_ += rise;
            pelvis.f_104201_ += rise;
            legL.f_104201_ += rise;
            legR.f_104201_ += rise;
        }
    }
}

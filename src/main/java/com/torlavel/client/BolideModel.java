/*
 * Builds and animates a two-form mob model: a spiked, tumbling sphere and a crystal-backed
 * humanoid, both hung from one root. createBodyLayer defines the part tree. The constructor looks
 * parts up by the names and parents given there, and m_6973_ poses them each time it runs. Posing
 * reads a state and a progress value from FailleAnimated entities. State 0 shows only the spinning
 * sphere and other states show the humanoid; state 1 adds a crouch that eases into standing, and
 * state 3 adds a right-arm strike.
 */
package com.torlavel.client;

import com.torlavel.entity.FailleAnimated;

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

@OnlyIn(Dist.CLIENT)
public class BolideModel<T extends Mob> extends HierarchicalModel<T> {
    /**
     * Key BolideRenderer passes in to fetch the baked parts handed to this model's constructor.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(new ResourceLocation("torlavel", "bolide"), "main");

    private final ModelPart root;
    /**
     * Handles to the parts m_6973_ poses; the back crystals and the sphere's spikes have no field
     * because they only follow their parents.
     */
    private final ModelPart ball, pelvis, torso, head, armL, armR, foreL, foreR, legL, legR, shinL, shinR;

    /**
     * Each lookup uses the exact name and parent that createBodyLayer gives the part, so renaming
     * a part there, or moving it to another parent, has to be mirrored here. The _1 parts are kept
     * in the L fields and the _-1 parts in the R fields.
     */
    public BolideModel(ModelPart root) {
        this.root = root;
        this.ball = root.m_171324_("ball");
        this.pelvis = root.m_171324_("pelvis");
        this.torso = pelvis.m_171324_("torso");
        this.head = torso.m_171324_("head");
        this.armL = torso.m_171324_("arm_1");
        this.armR = torso.m_171324_("arm_-1");
        this.foreL = armL.m_171324_("fore_1");
        this.foreR = armR.m_171324_("fore_-1");
        this.legL = pelvis.m_171324_("leg_1");
        this.legR = pelvis.m_171324_("leg_-1");
        this.shinL = legL.m_171324_("shin_1");
        this.shinR = legR.m_171324_("shin_-1");
    }

    /**
     * Each pose position is relative to the parent part, so the torso sits 3 units above the
     * pelvis origin and the head 33 above the torso's. The sphere hangs off the root on its own at
     * y 26, so hiding one form never touches the other's subtree.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Rest height 8 is the standing pose; m_6973_ overwrites this y on every humanoid pass
        // with 8 plus 12 times the crouch amount.
        PartDefinition pelvis = root.m_171599_("pelvis", CubeListBuilder.m_171558_()
                .m_171514_(132, 114).m_171481_(-10.0F, -4.0F, -7.0F, 20.0F, 10.0F, 14.0F), PartPose.m_171423_(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The right and left legs are mirror copies at x -7 and +7 with the same texture offsets,
        // so both sample the same region of the skin.
        PartDefinition legR = pelvis.m_171599_("leg_-1", CubeListBuilder.m_171558_()
                .m_171514_(76, 86).m_171481_(-5.0F, 0.0F, -5.0F, 10.0F, 18.0F, 10.0F), PartPose.m_171423_(-7.0F, 4.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The shin starts 17 units down the 18-unit thigh, overlapping it by one unit; its second
        // box is a wider block at the bottom that reaches further forward.
        legR.m_171599_("shin_-1", CubeListBuilder.m_171558_()
                .m_171514_(88, 114).m_171481_(-5.5F, 0.0F, -5.5F, 11.0F, 14.0F, 11.0F)
                .m_171514_(130, 140).m_171481_(-6.0F, 12.0F, -8.0F, 12.0F, 5.0F, 14.0F), PartPose.m_171423_(0.0F, 17.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition legL = pelvis.m_171599_("leg_1", CubeListBuilder.m_171558_()
                .m_171514_(76, 86).m_171481_(-5.0F, 0.0F, -5.0F, 10.0F, 18.0F, 10.0F), PartPose.m_171423_(7.0F, 4.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        legL.m_171599_("shin_1", CubeListBuilder.m_171558_()
                .m_171514_(88, 114).m_171481_(-5.5F, 0.0F, -5.5F, 11.0F, 14.0F, 11.0F)
                .m_171514_(130, 140).m_171481_(-6.0F, 12.0F, -8.0F, 12.0F, 5.0F, 14.0F), PartPose.m_171423_(0.0F, 17.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // torso with the chest gem; the head is a child of the torso so it follows its tilt
        PartDefinition torso = pelvis.m_171599_("torso", CubeListBuilder.m_171558_()
                .m_171514_(0, 86).m_171481_(-11.0F, -12.0F, -8.0F, 22.0F, 12.0F, 16.0F)
                .m_171514_(0, 0).m_171481_(-15.0F, -32.0F, -11.0F, 30.0F, 22.0F, 22.0F)
                .m_171514_(0, 140).m_171481_(-12.0F, -36.0F, -9.0F, 24.0F, 5.0F, 18.0F)
                .m_171514_(112, 163).m_171481_(-4.0F, -24.0F, -11.6F, 8.0F, 8.0F, 1.0F), // chest gem
                PartPose.m_171423_(0.0F, -3.0F, 0.0F, 0.2F, 0.0F, 0.0F));
        // The head's rest pitch of -0.2 offsets the torso's 0.2 lean, since the head inherits that
        // lean; m_6973_ reuses both numbers as the standing ends of its tilt blends.
        torso.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(84, 140).m_171481_(-6.0F, -9.0F, -6.0F, 12.0F, 10.0F, 11.0F)
                .m_171514_(178, 163).m_171481_(-4.0F, -5.0F, -6.6F, 8.0F, 2.0F, 1.0F), // mouth gem
                PartPose.m_171423_(0.0F, -33.0F, -7.0F, -0.2F, 0.0F, 0.0F));
        // crystal spikes on the back: each is three stacked, narrowing boxes
        torso.m_171599_("back_c0", CubeListBuilder.m_171558_()
                .m_171514_(214, 140).m_171481_(-3.0F, -9.0F, -3.0F, 6.0F, 9.0F, 6.0F)   // base
                .m_171514_(64, 163).m_171481_(-2.0F, -17.0F, -2.0F, 4.0F, 8.0F, 4.0F)   // middle
                .m_171514_(162, 163).m_171481_(-1.0F, -22.0F, -1.0F, 2.0F, 5.0F, 2.0F), // tip
                PartPose.m_171423_(-9.0F, -34.0F, 4.0F, 0.5F, 0.0F, -0.5F));
        // The crystals are never stored or posed, so they move only with the torso.
        torso.m_171599_("back_c1", CubeListBuilder.m_171558_()
                .m_171514_(182, 140).m_171481_(-4.0F, -11.0F, -4.0F, 8.0F, 11.0F, 8.0F) // base
                .m_171514_(0, 163).m_171481_(-2.5F, -21.0F, -2.5F, 5.0F, 10.0F, 5.0F)   // middle
                .m_171514_(154, 163).m_171481_(-1.0F, -27.0F, -1.0F, 2.0F, 6.0F, 2.0F), // tip
                PartPose.m_171423_(-2.0F, -34.0F, 7.0F, 0.7F, 0.0F, 0.1F));
        torso.m_171599_("back_c2", CubeListBuilder.m_171558_()
                .m_171514_(20, 163).m_171481_(-3.0F, -8.0F, -3.0F, 6.0F, 8.0F, 6.0F)   // base
                .m_171514_(80, 163).m_171481_(-2.0F, -15.0F, -2.0F, 4.0F, 7.0F, 4.0F)   // middle
                .m_171514_(162, 163).m_171481_(-1.0F, -20.0F, -1.0F, 2.0F, 5.0F, 2.0F), // tip
                PartPose.m_171423_(6.0F, -34.0F, 5.0F, 0.5F, 0.0F, 0.4F));
        torso.m_171599_("back_c3", CubeListBuilder.m_171558_()
                .m_171514_(96, 163).m_171481_(-2.0F, -6.0F, -2.0F, 4.0F, 6.0F, 4.0F)   // base
                .m_171514_(142, 163).m_171481_(-1.5F, -11.0F, -1.5F, 3.0F, 5.0F, 3.0F) // middle
                .m_171514_(170, 163).m_171481_(-1.0F, -15.0F, -1.0F, 2.0F, 4.0F, 2.0F), // tip
                PartPose.m_171423_(12.0F, -34.0F, -2.0F, 0.1F, 0.0F, 0.9F));
        // arms: shoulder block and upper arm, then the forearm with its fist
        PartDefinition armR = torso.m_171599_("arm_-1", CubeListBuilder.m_171558_()
                .m_171514_(176, 86).m_171481_(-7.0F, -6.0F, -7.0F, 14.0F, 12.0F, 14.0F)
                .m_171514_(48, 114).m_171481_(-5.0F, 4.0F, -5.0F, 10.0F, 16.0F, 10.0F), PartPose.m_171423_(-18.0F, -28.0F, 0.0F, 0.0F, 0.0F, 0.15F));
        // The right forearm's rest pitch of -0.3 is replaced in m_6973_ by -0.3 - 0.2·curl; the
        // left forearm is never set there and keeps this value.
        armR.m_171599_("fore_-1", CubeListBuilder.m_171558_()
                .m_171514_(0, 114).m_171481_(-6.0F, 0.0F, -6.0F, 12.0F, 14.0F, 12.0F)
                .m_171514_(116, 86).m_171481_(-7.5F, 12.0F, -7.5F, 15.0F, 11.0F, 15.0F), PartPose.m_171423_(0.0F, 18.0F, 0.0F, -0.3F, 0.0F, 0.0F));
        // The left arm mirrors the right with x +18 and roll -0.15; m_6973_ adds to these rolls
        // with += instead of replacing them, so the splay survives the crouch.
        PartDefinition armL = torso.m_171599_("arm_1", CubeListBuilder.m_171558_()
                .m_171514_(176, 86).m_171481_(-7.0F, -6.0F, -7.0F, 14.0F, 12.0F, 14.0F)
                .m_171514_(48, 114).m_171481_(-5.0F, 4.0F, -5.0F, 10.0F, 16.0F, 10.0F), PartPose.m_171423_(18.0F, -28.0F, 0.0F, 0.0F, 0.0F, -0.15F));
        armL.m_171599_("fore_1", CubeListBuilder.m_171558_()
                .m_171514_(0, 114).m_171481_(-6.0F, 0.0F, -6.0F, 12.0F, 14.0F, 12.0F)
                .m_171514_(116, 86).m_171481_(-7.5F, 12.0F, -7.5F, 15.0F, 11.0F, 15.0F), PartPose.m_171423_(0.0F, 18.0F, 0.0F, -0.3F, 0.0F, 0.0F));

        // the falling sphere: a core cube with three crossing slabs and five spikes
        PartDefinition ball = root.m_171599_("ball",
                CubeListBuilder.m_171558_()
                .m_171514_(104, 0).m_171481_(-11.0F, -11.0F, -11.0F, 22.0F, 22.0F, 22.0F)   // core
                .m_171514_(148, 44).m_171481_(-13.0F, -8.0F, -8.0F, 26.0F, 16.0F, 16.0F)    // along x
                .m_171514_(84, 44).m_171481_(-8.0F, -13.0F, -8.0F, 16.0F, 26.0F, 16.0F)     // along y
                .m_171514_(0, 44).m_171481_(-8.0F, -8.0F, -13.0F, 16.0F, 16.0F, 26.0F),     // along z
                PartPose.m_171423_(0.0F, 26.0F, 0.0F, 0.0F, 0.0F, 0.4F));
        // The five spikes share one box list and differ only in pose. bc0 points straight up from
        // the core's top face at y -13, and the others are rolled or pitched to leave other faces;
        // bc3 is pitched by 3.1 radians, nearly pointing down.
        ball.m_171599_("bc0", CubeListBuilder.m_171558_()
                .m_171514_(44, 163).m_171481_(-2.5F, -7.0F, -2.5F, 5.0F, 7.0F, 5.0F)
                .m_171514_(130, 163).m_171481_(-1.5F, -13.0F, -1.5F, 3.0F, 6.0F, 3.0F)
                .m_171514_(170, 163).m_171481_(-1.0F, -17.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(0.0F, -13.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        ball.m_171599_("bc1", CubeListBuilder.m_171558_()
                .m_171514_(44, 163).m_171481_(-2.5F, -7.0F, -2.5F, 5.0F, 7.0F, 5.0F)
                .m_171514_(130, 163).m_171481_(-1.5F, -13.0F, -1.5F, 3.0F, 6.0F, 3.0F)
                .m_171514_(170, 163).m_171481_(-1.0F, -17.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(12.0F, -4.0F, 3.0F, 0.0F, 0.0F, -1.4F));
        ball.m_171599_("bc2", CubeListBuilder.m_171558_()
                .m_171514_(44, 163).m_171481_(-2.5F, -7.0F, -2.5F, 5.0F, 7.0F, 5.0F)
                .m_171514_(130, 163).m_171481_(-1.5F, -13.0F, -1.5F, 3.0F, 6.0F, 3.0F)
                .m_171514_(170, 163).m_171481_(-1.0F, -17.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(-11.0F, 2.0F, -4.0F, 0.0F, 0.0F, 1.6F));
        ball.m_171599_("bc3", CubeListBuilder.m_171558_()
                .m_171514_(44, 163).m_171481_(-2.5F, -7.0F, -2.5F, 5.0F, 7.0F, 5.0F)
                .m_171514_(130, 163).m_171481_(-1.5F, -13.0F, -1.5F, 3.0F, 6.0F, 3.0F)
                .m_171514_(170, 163).m_171481_(-1.0F, -17.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(3.0F, 12.0F, 6.0F, 3.1F, 0.0F, 0.0F));
        ball.m_171599_("bc4", CubeListBuilder.m_171558_()
                .m_171514_(44, 163).m_171481_(-2.5F, -7.0F, -2.5F, 5.0F, 7.0F, 5.0F)
                .m_171514_(130, 163).m_171481_(-1.5F, -13.0F, -1.5F, 3.0F, 6.0F, 3.0F)
                .m_171514_(170, 163).m_171481_(-1.0F, -17.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(-4.0F, -8.0F, 11.0F, 1.4F, 0.0F, 0.0F));

        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    @Override
    public ModelPart m_142109_() {
        // Returns the same root given to the constructor, so the 0.5 scale set on it in m_6973_
        // carries down to every part below.
        return root;
    }

    /**
     * Smoothstep on input clamped to 0..1, flat at both ends: 0.5 gives 0.5, and 0.25 gives 0.0625
     * × 2.5 = 0.15625. Callers pass (progress - start) / length, so anything before start yields 0
     * and anything after start + length yields 1.
     */
    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Writes one factor into all three scale fields; root is the only part it is called on.
     */
    private static void scale(ModelPart part, float s) {
        part.f_233553_ = s;
        part.f_233554_ = s;
        part.f_233555_ = s;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // reset all poses, then draw the whole rig at half scale
        root.m_171331_().forEach(ModelPart::m_233569_);
        // Set on root every pass, so the whole rig, both forms included, is drawn at half size.
        scale(root, 0.5F);
        // Entities that are not FailleAnimated get state 0 and progress 0, so they only ever show
        // the tumbling sphere. Progress is clamped to 0..1 whatever failleProgress returns.
        int state = entity instanceof FailleAnimated f ? f.failleState() : 0;
        float progress = entity instanceof FailleAnimated f ? Mth.m_14036_(f.failleProgress(ageInTicks), 0.0F, 1.0F) : 0.0F;
        // speed is the phase fed to the walk sine. amount reaches full swing at a limbSwingAmount
        // of 2/3 (0.667 × 1.5 ≈ 1) and is capped there.
        float speed = limbSwing * 0.6F;
        float amount = Math.min(1.0F, limbSwingAmount * 1.5F);

        boolean intact = state == 0;
        // Exactly one form is visible: the sphere in state 0, otherwise the pelvis with every
        // humanoid part under it.
        ball.f_104207_ = intact;
        pelvis.f_104207_ = !intact;

        if (intact) {
            // the sphere tumbles
            ball.f_104203_ = ageInTicks * 0.5F;
            ball.f_104204_ = ageInTicks * 0.3F;
            // Returning here leaves the hidden humanoid parts at their reset poses.
            return;
        }

        // 1.0 = crouched, 0.0 = standing; only state 1 crouches, easing up over its progress
        float curl = state == 1 ? 1.0F - smooth((progress - 0.35F) / 0.65F) : 0.0F;
        // Lowers the body as it crouches: y is 20 at curl 1, 14 at curl 0.5, and back to the rest
        // value of 8 at 0.
        pelvis.f_104201_ = 8.0F + 12.0F * curl;
        // Leg and arm pitches are assigned with = here and only then swung with += below, so this
        // block has to come first. The left thigh lifts far more than the right, giving an uneven
        // kneel.
        legL.f_104203_ = -1.3F * curl;
        shinL.f_104203_ = 2.2F * curl;
        legR.f_104203_ = 0.4F * curl;
        shinR.f_104203_ = 1.3F * curl;
        // The 0.2 and -0.2 here are the rest pitches from createBodyLayer, so at curl 0 the torso
        // and head return to standing.
        torso.f_104203_ = Mth.m_14179_(curl, 0.2F, 0.75F);
        head.f_104203_ = Mth.m_14179_(curl, -0.2F, -0.6F);
        armR.f_104203_ = -0.6F * curl;
        armR.f_104205_ += 0.25F * curl;
        foreR.f_104203_ = -0.3F - 0.2F * curl;
        armL.f_104203_ = 0.3F * curl;
        armL.f_104205_ += -0.6F * curl;

        // Walk swing fades as the crouch deepens: amount 1 at curl 0.5 gives half swing, and a
        // full crouch gives none.
        float walk = amount * (1.0F - curl);
        // The legs move opposite each other and each arm moves against the leg on its side, all
        // driven by one sine of speed.
        legL.f_104203_ += Mth.m_14031_(speed) * 0.6F * walk;
        legR.f_104203_ -= Mth.m_14031_(speed) * 0.6F * walk;
        armL.f_104203_ -= Mth.m_14031_(speed) * 0.45F * walk;
        armR.f_104203_ += Mth.m_14031_(speed) * 0.45F * walk;
        torso.f_104204_ = Mth.m_14031_(speed) * 0.1F * walk;
        // Converts degrees to radians and halves the result, so a 90-degree look turns the head by
        // about 0.785 radians.
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F) * 0.5F;

        // state 3: right-arm swing — wind-up, strike, return
        if (state == 3) {
            // Three eased phases across progress: wind-up from 0 to 0.4, strike from 0.4 to 0.6,
            // and recovery from 0.7 to 1, with a hold between 0.6 and 0.7.
            float wind = smooth(progress / 0.4F);
            float slam = smooth((progress - 0.4F) / 0.2F);
            float up = smooth((progress - 0.7F) / 0.3F);
            // The weights sum to zero at progress 1 (-1 - 0.7 + 1.7 for the arm, 0.35 - 0.6 + 0.25
            // for the torso), so the swing ends on the plain walking pose. At progress 0.4 the arm
            // carries the full -1 radian.
            armR.f_104203_ += -1.0F * wind - 0.7F * slam + 1.7F * up;
            torso.f_104204_ += 0.35F * wind - 0.6F * slam + 0.25F * up;
        }
    }
}

/*
 * Builds and animates the BrisePont model: createBodyLayer lays out an abdomen with five spines, a
 * thorax carrying a head with two mandibles, and six legs of three segments each, and the
 * constructor takes the same named parts back out of the root it is given. Each frame m_6973_
 * first calls m_233569_ on every part from m_171331_, then sets the standing-to-gnawing pose from
 * the entity's gnawAmount, and after that adds chewing, a two-group walking sway, head yaw and a
 * pinch. Later steps use += on values set by earlier ones, so their order matters.
 */
package com.torlavel.client;

import com.torlavel.entity.BrisePont;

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
public class BrisePontModel<T extends BrisePont> extends HierarchicalModel<T> {

    /**
     * The renderer passes this key to its context to get the root part handed to the constructor.
     */
    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(new ResourceLocation("torlavel", "brise_pont"), "main");

    private final ModelPart root;
    /**
     * Spines hang from the abdomen, the head from the thorax and the mandibles from the head,
     * matching the parents used in createBodyLayer.
     */
    private final ModelPart abdomen, spine0, spine1, spine2, spine3, spine4;
    private final ModelPart thorax, head, mandible_l, mandible_r;
    private final ModelPart leg0, shin0, claw0;
    private final ModelPart leg1, shin1, claw1;
    private final ModelPart leg2, shin2, claw2;
    private final ModelPart leg3, shin3, claw3;
    private final ModelPart leg4, shin4, claw4;
    private final ModelPart leg5, shin5, claw5;
    /**
     * Indexed 0 to 5 in leg order, so the gait loop's index picks both the phase group and the
     * side.
     */
    private final ModelPart[] legs = new ModelPart[6];

    /**
     * Every lookup name must match a name defined in createBodyLayer, and each child is fetched
     * from the same parent it was added to there.
     */
    public BrisePontModel(ModelPart root) {
        this.root = root;
        this.abdomen = root.m_171324_("abdomen");
        this.spine0 = abdomen.m_171324_("spine0");
        this.spine1 = abdomen.m_171324_("spine1");
        this.spine2 = abdomen.m_171324_("spine2");
        this.spine3 = abdomen.m_171324_("spine3");
        this.spine4 = abdomen.m_171324_("spine4");
        this.thorax = root.m_171324_("thorax");
        this.head = thorax.m_171324_("head");
        this.mandible_l = head.m_171324_("mandible_l");
        this.mandible_r = head.m_171324_("mandible_r");
        this.leg0 = root.m_171324_("leg0"); this.shin0 = leg0.m_171324_("shin0"); this.claw0 = shin0.m_171324_("claw0");
        this.leg1 = root.m_171324_("leg1"); this.shin1 = leg1.m_171324_("shin1"); this.claw1 = shin1.m_171324_("claw1");
        this.leg2 = root.m_171324_("leg2"); this.shin2 = leg2.m_171324_("shin2"); this.claw2 = shin2.m_171324_("claw2");
        this.leg3 = root.m_171324_("leg3"); this.shin3 = leg3.m_171324_("shin3"); this.claw3 = shin3.m_171324_("claw3");
        this.leg4 = root.m_171324_("leg4"); this.shin4 = leg4.m_171324_("shin4"); this.claw4 = shin4.m_171324_("claw4");
        this.leg5 = root.m_171324_("leg5"); this.shin5 = leg5.m_171324_("shin5"); this.claw5 = shin5.m_171324_("claw5");
        legs[0] = leg0; legs[1] = leg1; legs[2] = leg2; legs[3] = leg3; legs[4] = leg4; legs[5] = leg5;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The boxes run from z 0 to 17 behind the pivot at z 4, and the 0.1047 pitch here is the
        // standing value that m_6973_ assigns again every frame.
        PartDefinition abdomen = root.m_171599_("abdomen", CubeListBuilder.m_171558_()
                .m_171514_(0, 17).m_171481_(-8.0F, -8.0F, 0.0F, 16.0F, 8.0F, 5.0F)
                .m_171514_(50, 30).m_171481_(-7.0F, -7.0F, 5.0F, 14.0F, 6.0F, 1.0F)
                .m_171514_(44, 0).m_171481_(-8.5F, -9.0F, 6.0F, 17.0F, 8.5F, 5.0F)
                .m_171514_(50, 30).m_171481_(-7.0F, -7.0F, 11.0F, 14.0F, 6.0F, 1.0F)
                .m_171514_(42, 17).m_171481_(-7.5F, -7.5F, 12.0F, 15.0F, 7.5F, 5.0F)
                .m_171514_(88, 30).m_171481_(-1.5F, -11.5F, 6.5F, 3.0F, 3.0F, 3.0F),
                PartPose.m_171423_(0.0F, 16.0F, 4.0F, 0.1047F, 0.0F, 0.0F));

        abdomen.m_171599_("spine0", CubeListBuilder.m_171558_().m_171514_(26, 30).m_171481_(-1.0F, -6.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(-4.0F, -8.0F, 2.0F, 0.4363F, 0.0F, 0.3142F));
        abdomen.m_171599_("spine1", CubeListBuilder.m_171558_().m_171514_(18, 30).m_171481_(-1.0F, -7.0F, -1.0F, 2.0F, 7.0F, 2.0F),
                PartPose.m_171423_(4.0F, -8.0F, 3.0F, 0.5236F, 0.0F, -0.3491F));
        abdomen.m_171599_("spine2", CubeListBuilder.m_171558_().m_171514_(80, 30).m_171481_(-1.0F, -5.0F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.m_171423_(-3.0F, -8.0F, 11.0F, 0.6981F, 0.0F, 0.2094F));
        abdomen.m_171599_("spine3", CubeListBuilder.m_171558_().m_171514_(26, 30).m_171481_(-1.0F, -6.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(3.0F, -8.0F, 12.0F, 0.7854F, 0.0F, -0.2443F));
        abdomen.m_171599_("spine4", CubeListBuilder.m_171558_().m_171514_(80, 30).m_171481_(-1.0F, -5.0F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.m_171423_(0.0F, -7.5F, 15.0F, 1.0472F, 0.0F, 0.0F));

        PartDefinition thorax = root.m_171599_("thorax", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-6.0F, -6.0F, -9.0F, 12.0F, 7.0F, 10.0F)
                .m_171514_(0, 30).m_171481_(-6.2F, -4.0F, -8.0F, 0.5F, 3.0F, 8.0F)
                .m_171514_(0, 30).m_171481_(5.7F, -4.0F, -8.0F, 0.5F, 3.0F, 8.0F),
                PartPose.m_171423_(0.0F, 16.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition head = thorax.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(82, 17).m_171481_(-4.5F, -4.0F, -6.0F, 9.0F, 6.0F, 6.0F)
                .m_171514_(38, 41).m_171481_(-3.5F, -3.5F, -6.5F, 2.0F, 2.0F, 1.0F)
                .m_171514_(38, 41).m_171481_(1.5F, -3.5F, -6.5F, 2.0F, 2.0F, 1.0F)
                .m_171514_(44, 41).m_171481_(-4.6F, -1.0F, -5.0F, 1.0F, 1.0F, 1.0F)
                .m_171514_(44, 41).m_171481_(3.6F, -1.0F, -5.0F, 1.0F, 1.0F, 1.0F),
                PartPose.m_171423_(0.0F, -2.0F, -9.0F, -0.1745F, 0.0F, 0.0F));

        head.m_171599_("mandible_l", CubeListBuilder.m_171558_()
                .m_171514_(34, 30).m_171481_(-1.0F, -1.0F, -6.0F, 2.0F, 2.0F, 6.0F)
                .m_171514_(48, 41).m_171481_(-1.0F, 0.0F, -7.0F, 2.0F, 1.0F, 1.0F),
                PartPose.m_171423_(-2.5F, 1.5F, -6.0F, -0.0873F, -0.2094F, 0.0F));
        head.m_171599_("mandible_r", CubeListBuilder.m_171558_()
                .m_171514_(34, 30).m_171481_(-1.0F, -1.0F, -6.0F, 2.0F, 2.0F, 6.0F)
                .m_171514_(48, 41).m_171481_(-1.0F, 0.0F, -7.0F, 2.0F, 1.0F, 1.0F),
                PartPose.m_171423_(2.5F, 1.5F, -6.0F, -0.0873F, 0.2094F, 0.0F));

        // Legs - 3 pairs. Femur extends outward from the body side; shin and claw hang from its end.
        builLeg(root, "leg0", -6.0F, -7.0F,  0.4363F, -2.0071F, -0.1745F);
        builLeg(root, "leg1", -6.0F, -2.0F,  0.0F,    -2.0071F, -0.1745F);
        builLeg(root, "leg2", -6.0F, 4.0F,   -0.4363F, -2.0071F, -0.1745F);
        // The right legs sit at x +6 at the same three z values as the left ones, with swing, shin
        // and claw angles negated, so leg0 mirrors leg3, leg1 mirrors leg4 and leg2 mirrors leg5.
        builLeg(root, "leg3",  6.0F, -7.0F,  -0.4363F, 2.0071F, 0.1745F);
        builLeg(root, "leg4",  6.0F, -2.0F,   0.0F,    2.0071F, 0.1745F);
        builLeg(root, "leg5",  6.0F, 4.0F,    0.4363F, 2.0071F, 0.1745F);

        return LayerDefinition.m_171565_(mesh, 128, 64);
    }

    // Builds one leg with its shin and claw; boxes are mirrored for the right side (x > 0).
    private static void builLeg(PartDefinition root, String name, float x, float z, float swing, float shinAngle, float clawAngle) {
        boolean left = x < 0;
        // The sign flips the fixed 0.6981 z-roll of the femur, so the left legs tilt one way and
        // the right legs the other.
        float sx = left ? 1.0F : -1.0F;
        // The femur box spans x -10 to 0 on the left and 0 to 10 on the right, so it always grows
        // away from the body.
        PartDefinition leg = root.m_171599_(name, CubeListBuilder.m_171558_()
                .m_171514_(100, 30).m_171481_(left ? -10.0F : 0.0F, -1.5F, -1.5F, 10.0F, 3.0F, 3.0F),
                PartPose.m_171423_(x, 14.0F, z, 0.0F, swing, 0.6981F * sx));
        // The shin pivot sits at ±10, the far end of the femur, and the claw below sits at ±11,
        // the far end of the 11-long shin.
        PartDefinition shin = leg.m_171599_("shin" + name.charAt(3), CubeListBuilder.m_171558_()
                .m_171514_(0, 41).m_171481_(left ? -11.0F : 0.0F, -1.5F, -1.0F, 11.0F, 2.5F, 2.5F),
                PartPose.m_171423_(left ? -10.0F : 10.0F, 0.0F, 0.0F, 0.0F, 0.0F, shinAngle));
        shin.m_171599_("claw" + name.charAt(3), CubeListBuilder.m_171558_()
                .m_171514_(28, 41).m_171481_(left ? -3.0F : 0.0F, -1.0F, -1.0F, 3.0F, 2.0F, 2.0F),
                PartPose.m_171423_(left ? -11.0F : 11.0F, 0.0F, 0.0F, 0.0F, 0.0F, clawAngle));
    }

    @Override
    public ModelPart m_142109_() { return root; }

    @Override
    public void m_6973_(T e, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        root.m_171331_().forEach(ModelPart::m_233569_);

        // Only the fractional part of ageInTicks is passed, so an age of 37.25 sends 0.25.
        float g = e.gnawAmount(ageInTicks - (int) ageInTicks);

        // Standing default → crouched gnawing
        abdomen.f_104201_ = Mth.m_14179_(g, 16.0F, 18.0F);
        abdomen.f_104203_ = Mth.m_14179_(g, 0.1047F, -0.1396F);
        thorax.f_104201_ = Mth.m_14179_(g, 16.0F, 18.0F);
        thorax.f_104203_ = Mth.m_14179_(g, 0.0F, -0.2443F);
        head.f_104203_ = Mth.m_14179_(g, -0.1745F, -0.5236F);
        mandible_l.f_104203_ = Mth.m_14179_(g, -0.0873F, -0.3491F);
        mandible_l.f_104204_ = Mth.m_14179_(g, -0.2094F, -0.4363F);
        mandible_r.f_104203_ = Mth.m_14179_(g, -0.0873F, -0.3491F);
        mandible_r.f_104204_ = Mth.m_14179_(g, 0.2094F, 0.4363F);

        leg0.f_104201_ = Mth.m_14179_(g, 14.0F, 16.0F);
        shin0.f_104205_ = Mth.m_14179_(g, -2.0071F, -1.3963F);
        leg1.f_104201_ = Mth.m_14179_(g, 14.0F, 16.0F);
        leg2.f_104201_ = Mth.m_14179_(g, 14.0F, 16.0F);
        leg3.f_104201_ = Mth.m_14179_(g, 14.0F, 16.0F);
        shin3.f_104205_ = Mth.m_14179_(g, 2.0071F, 1.3963F);
        leg4.f_104201_ = Mth.m_14179_(g, 14.0F, 16.0F);
        leg5.f_104201_ = Mth.m_14179_(g, 14.0F, 16.0F);

        // Below this threshold the chew and head bob are skipped.
        if (g > 0.01F) {
            // Chew scales with g. At g 1 it adds up to 0.25 times the m_14031_ term, and the two
            // mandibles move in opposite directions because one subtracts and the other adds.
            float chew = Mth.m_14031_(ageInTicks * 1.4F) * 0.25F * g;
            mandible_l.f_104204_ -= chew;
            mandible_r.f_104204_ += chew;
            head.f_104203_ += Mth.m_14031_(ageInTicks * 0.7F) * 0.06F * g;
        }

        // Locomotion: alternating tripod-ish gait (0,2,4) vs (1,3,5)
        float spd = limbSwing * 0.9F;
        // With limbSwingAmount 0.5, amp is min(1, 0.8) = 0.8 while standing. At g 1 it drops to 0,
        // so a fully gnawing model gets no walking sway.
        float amp = Math.min(1.0F, limbSwingAmount * 1.6F) * (1.0F - g);
        for (int i = 0; i < 6; i++) {
            boolean group = i == 0 || i == 2 || i == 4;
            // Legs 0, 2 and 4 share phase 0 and legs 1, 3 and 5 are offset by π, so the two groups
            // of three swing in opposite phase.
            float ph = group ? 0.0F : (float) Math.PI;
            float side = i < 3 ? 1.0F : -1.0F; // left legs swing +, right -
            legs[i].f_104204_ += Mth.m_14031_(spd + ph) * 0.45F * amp * side;
            // Math.max keeps this term from going negative, so the z tilt is only ever added on
            // one side of the base pose, and side mirrors it for the right legs.
            legs[i].f_104205_ += Math.max(0.0F, Mth.m_14089_(spd + ph)) * 0.35F * amp * side;
        }

        // netHeadYaw is converted from degrees to radians and scaled by 0.4. For example, 30
        // degrees adds 0.2094 to the head at g 0 and nothing at g 1.
        head.f_104204_ += netHeadYaw * ((float) Math.PI / 180F) * 0.4F * (1.0F - g);

        if (this.f_102608_ > 0.0F) {
            // The pinch term is weighted 0.4 on head pitch and 0.5 on each mandible in opposite
            // directions, on top of the chew already applied.
            float pinch = Mth.m_14031_(this.f_102608_ * (float) Math.PI);
            head.f_104203_ += pinch * 0.4F;
            mandible_l.f_104204_ -= pinch * 0.5F;
            mandible_r.f_104204_ += pinch * 0.5F;
        }
    }
}

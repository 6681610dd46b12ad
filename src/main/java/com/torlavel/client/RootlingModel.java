/*
 * Builds and animates the client-side mesh for the Rootling mob. createBodyLayer describes a tree
 * of parts on a 256×128 texture, the constructor keeps handles to the parts that move, and m_6973_
 * poses them each frame. Body and both legs hang off the root, while head, arms, forearms and the
 * two hanging vines sit under body, so moving body carries all of those with it. Each frame first
 * resets every part to its defined pose and then adds offsets driven by walk speed, age, look
 * direction and attack progress, so the reset must stay first.
 */
package com.torlavel.client;

import com.torlavel.entity.Rootling;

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

/**
 * Modèle Rootling : tronc d'écorce, masque-bec, cornes, bras à 2 segments + griffes,
 * excroissances (wraps, épines) et lianes d'enracinement, avec animation de course et de frappe.
 */
@OnlyIn(Dist.CLIENT)
public class RootlingModel<T extends Rootling> extends HierarchicalModel<T> {
    /** Layer location du modèle. */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("torlavel", "rootling"), "main");

    /**
     * Handles for the parts the animation touches; the antler tips, claws, mask, wraps, spikes and
     * lower legs are never referenced here and only follow their parents.
     */
    private final ModelPart root, body, head, antlerL, antlerR, armL, armR, foreL, foreR, legL, legR, root1, root2;

    /**
     * Each lookup string must match a name given in createBodyLayer and be taken from the same
     * parent used there: forearms under the arms, legs under the root, and root1/root2 under body
     * rather than the root.
     */
    public RootlingModel(ModelPart root) {
        this.root = root;
        this.body = root.m_171324_("body");
        this.head = body.m_171324_("head");
        this.antlerL = head.m_171324_("antler_l");
        this.antlerR = head.m_171324_("antler_r");
        this.armL = body.m_171324_("arm_l");
        this.armR = body.m_171324_("arm_r");
        this.foreL = armL.m_171324_("arm_l_fore");
        this.foreR = armR.m_171324_("arm_r_fore");
        this.legL = root.m_171324_("leg_l");
        this.legR = root.m_171324_("leg_r");
        this.root1 = body.m_171324_("root1");
        this.root2 = body.m_171324_("root2");
    }

    /**
     * Cubes are placed relative to their part's pivot and child poses relative to their parent, so
     * the head pivot at y -16 lands on top of the torso cube, which spans y -16 to 0 above the
     * body pivot.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.m_171576_();
        // Atlas 256×128.
        PartDefinition body = r.m_171599_("body",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 20).m_171555_(false).m_171481_(-5.0F, -16.0F, -3.0F, 10.0F, 16.0F, 6.0F) // torse
                        .m_171514_(32, 20).m_171555_(false).m_171481_(-1.0F, -10.0F, -3.4F, 2.0F, 2.0F, 2.0F),
                // Posture penchée en avant : le corps pivote autour de la hanche.
                PartPose.m_171423_(0.0F, 32.0F, 0.0F, 0.45F, 0.0F, 0.0F));

        // The head's own -0.35 tilt combines with the body's 0.45 lean, so the face ends up nearly
        // upright while the trunk leans forward.
        PartDefinition head = body.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171555_(false).m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),   // visage
                PartPose.m_171423_(0.0F, -16.0F, -1.0F, -0.35F, 0.0F, 0.0F)); // cou incliné vers l'avant
        // Masque-bec : masque, soudure, nez, mâchoire et deux yeux fendus.
        head.m_171599_("mask",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 0).m_171555_(false).m_171481_(-6.0F, -8.0F, 0.0F, 12.0F, 16.0F, 2.0F) // masque
                        .m_171514_(156, 0).m_171555_(false).m_171481_(-6.5F, -5.0F, -1.5F, 13.0F, 2.0F, 2.0F) // soudure
                        .m_171514_(156, 4).m_171555_(false).m_171481_(-1.0F, -3.0F, -2.0F, 2.0F, 6.0F, 2.0F) // nez
                        .m_171514_(164, 4).m_171555_(false).m_171481_(-4.0F, 7.0F, -1.0F, 8.0F, 2.0F, 2.0F) // mâchoire
                        .m_171514_(164, 8).m_171555_(false).m_171481_(-6.0F, 1.0F, -1.0F, 3.0F, 2.0F, 1.0F) // œil FENDU G
                        .m_171514_(164, 8).m_171555_(true).m_171481_(3.0F, 1.0F, -1.0F, 3.0F, 2.0F, 1.0F),  // œil FENDU D
                PartPose.m_171419_(0.0F, -5.0F, -6.4F));
        // Each antler is a 10-tall shaft carrying two tips, placed 5.2 and 9.2 along it and bent
        // outward by their own z angles.
        PartDefinition antler_l = head.m_171599_("antler_l",   // cornes voûtées en arrière
                CubeListBuilder.m_171558_()
                        .m_171514_(40, 80).m_171555_(false).m_171481_(-1.0F, -10.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.m_171423_(-3.2F, -8.4F, 1.0F, -0.2F, 0.0F, -0.45F));
        antler_l.m_171599_("antler_l_t1",
                CubeListBuilder.m_171558_().m_171514_(48, 80).m_171555_(false).m_171481_(-1.0F, -6.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(0.0F, -5.2F, 0.0F, 0.0F, 0.0F, 0.9F));
        antler_l.m_171599_("antler_l_t2",
                CubeListBuilder.m_171558_().m_171514_(56, 80).m_171555_(false).m_171481_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(0.0F, -9.2F, 0.0F, 0.0F, 0.0F, -0.7F));
        // Mirror of antler_l: same texture offsets with the mirror flag set, x pivot 3.2 instead
        // of -3.2, and every z angle negated, tips included.
        PartDefinition antler_r = head.m_171599_("antler_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(40, 80).m_171555_(true).m_171481_(-1.0F, -10.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.m_171423_(3.2F, -8.4F, 1.0F, -0.2F, 0.0F, 0.45F));
        antler_r.m_171599_("antler_r_t1",
                CubeListBuilder.m_171558_().m_171514_(48, 80).m_171555_(true).m_171481_(-1.0F, -6.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(0.0F, -5.2F, 0.0F, 0.0F, 0.0F, -0.9F));
        antler_r.m_171599_("antler_r_t2",
                CubeListBuilder.m_171558_().m_171514_(56, 80).m_171555_(true).m_171481_(-1.0F, -4.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(0.0F, -9.2F, 0.0F, 0.0F, 0.0F, 0.7F));

        // Arm chain: the 12-long upper arm, a forearm hinged 10.6 down it and bent back by -0.5,
        // then a claw 9.2 down the forearm.
        PartDefinition arm_l = body.m_171599_("arm_l",   // bras tombant lâchement
                CubeListBuilder.m_171558_().m_171514_(0, 80).m_171555_(false).m_171481_(-2.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171423_(-6.6F, -14.0F, 0.0F, 0.25F, 0.0F, -0.12F));
        PartDefinition arm_l_fore = arm_l.m_171599_("arm_l_fore",
                CubeListBuilder.m_171558_().m_171514_(64, 80).m_171555_(false).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.m_171423_(0.0F, 10.6F, 0.0F, -0.5F, 0.0F, 0.0F));
        // The first two fingers sit side by side in x; the third is shorter and set 1.8 further
        // forward in z.
        arm_l_fore.m_171599_("arm_l_claw",            // griffe à 3 doigts
                CubeListBuilder.m_171558_()
                        .m_171514_(80, 80).m_171555_(false).m_171481_(-2.0F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F)
                        .m_171514_(80, 80).m_171555_(false).m_171481_(0.4F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F)
                        .m_171514_(88, 80).m_171555_(false).m_171481_(-0.8F, 0.0F, -2.8F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(0.0F, 9.2F, 0.0F, -0.3F, 0.0F, 0.0F));

        // Mirror of the left arm chain: same texture offsets with the mirror flag true, x pivot
        // 6.6 and z angle 0.12 negated, while the x bends stay equal.
        PartDefinition arm_r = body.m_171599_("arm_r",
                CubeListBuilder.m_171558_().m_171514_(0, 80).m_171555_(true).m_171481_(-2.0F, -1.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171423_(6.6F, -14.0F, 0.0F, 0.25F, 0.0F, 0.12F));
        PartDefinition arm_r_fore = arm_r.m_171599_("arm_r_fore",
                CubeListBuilder.m_171558_().m_171514_(64, 80).m_171555_(true).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.m_171423_(0.0F, 10.6F, 0.0F, -0.5F, 0.0F, 0.0F));
        arm_r_fore.m_171599_("arm_r_claw",
                CubeListBuilder.m_171558_()
                        .m_171514_(80, 80).m_171555_(true).m_171481_(-2.0F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F)
                        .m_171514_(80, 80).m_171555_(true).m_171481_(0.4F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F)
                        .m_171514_(88, 80).m_171555_(true).m_171481_(-0.8F, 0.0F, -2.8F, 2.0F, 4.0F, 2.0F),
                PartPose.m_171423_(0.0F, 9.2F, 0.0F, -0.3F, 0.0F, 0.0F));

        // Excroissances : 2 wraps horizontaux + 1 paire d'épines latérales
        body.m_171599_("wrap1",
                CubeListBuilder.m_171558_().m_171514_(48, 116).m_171555_(false).m_171481_(-6.0F, -1.0F, -1.0F, 12.0F, 2.0F, 2.0F),
                PartPose.m_171423_(0.0F, -10.0F, -3.4F, 0.0F, 0.0F, 0.55F));
        // Same cube as wrap1, 4 units lower and tilted the other way, so the two bands cross in
        // front of the torso at z -3.4, just past its -3 face.
        body.m_171599_("wrap2",
                CubeListBuilder.m_171558_().m_171514_(48, 116).m_171555_(false).m_171481_(-6.0F, -1.0F, -1.0F, 12.0F, 2.0F, 2.0F),
                PartPose.m_171423_(0.0F, -6.0F, -3.4F, 0.0F, 0.0F, -0.5F));
        body.m_171599_("spike_l",
                CubeListBuilder.m_171558_().m_171514_(96, 100).m_171555_(false).m_171481_(-1.0F, -6.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(-4.8F, -15.6F, 0.0F, 0.3F, 0.0F, -0.6F));
        // Unlike the other right-side parts, this one keeps the mirror flag false; only its x
        // position and z angle are negated from spike_l.
        body.m_171599_("spike_r",
                CubeListBuilder.m_171558_().m_171514_(96, 100).m_171555_(false).m_171481_(-1.0F, -6.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(4.8F, -15.6F, 0.0F, 0.3F, 0.0F, 0.6F));
        // Enracinement : lianes tombantes à l'arrière du corps
        body.m_171599_("root1",
                CubeListBuilder.m_171558_().m_171514_(96, 80).m_171555_(false).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.m_171423_(-2.0F, -2.0F, 2.8F, 0.5F, 0.0F, 0.2F));
        // Same vine cube as root1, set higher at y -6 and tilted back more (0.7 against 0.5), so
        // the two vines do not overlap.
        body.m_171599_("root2",
                CubeListBuilder.m_171558_().m_171514_(96, 80).m_171555_(false).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.m_171423_(2.4F, -6.0F, 2.8F, 0.7F, 0.0F, -0.25F));

        // Jambes écartées : cuisse + bas de jambe avec semelle.
        PartDefinition leg_l = r.m_171599_("leg_l",
                CubeListBuilder.m_171558_().m_171514_(0, 100).m_171555_(false).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F),
                PartPose.m_171423_(-3.0F, 32.0F, 1.0F, -0.4F, 0.0F, -0.05F));
        // Lower leg hangs 9.2 down the thigh and bends forward 0.55 against the thigh's -0.4, and
        // carries a flat 1.6-high sole at its foot.
        leg_l.m_171599_("leg_l_lo",
                CubeListBuilder.m_171558_().m_171514_(16, 100).m_171555_(false).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                        .m_171514_(28, 100).m_171555_(false).m_171481_(-2.0F, 8.0F, -4.4F, 4.0F, 1.6F, 6.0F),
                PartPose.m_171423_(0.0F, 9.2F, 0.0F, 0.55F, 0.0F, 0.0F));

        PartDefinition leg_r = r.m_171599_("leg_r",
                CubeListBuilder.m_171558_().m_171514_(0, 100).m_171555_(true).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F),
                PartPose.m_171423_(3.0F, 32.0F, 1.0F, -0.4F, 0.0F, 0.05F));
        leg_r.m_171599_("leg_r_lo",
                CubeListBuilder.m_171558_().m_171514_(16, 100).m_171555_(true).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                        .m_171514_(28, 100).m_171555_(true).m_171481_(-2.0F, 8.0F, -4.4F, 4.0F, 1.6F, 6.0F),
                PartPose.m_171423_(0.0F, 9.2F, 0.0F, 0.55F, 0.0F, 0.0F));

        // The size passed here must match the 256×128 atlas that every texture offset above is
        // laid out on.
        return LayerDefinition.m_171565_(mesh, 256, 128);
    }

    /**
     * Returning the root makes the whole tree, legs included, the part this model draws and
     * resets.
     */
    @Override
    public ModelPart m_142109_() { return root; }

    /**
     * Every later line adds to the current angles and offsets, so without the reset at the top the
     * values would pile up from one frame to the next.
     */
    @Override
    public void m_6973_(T e, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // reset des poses
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        // tout le modèle est réduit de moitié puis légèrement décalé
        this.root.f_233555_ = 0.5F; this.root.f_233554_ = 0.5F; this.root.f_233553_ = 0.5F;
        // Assigned, not added, after the reset, so this vertical shift and the 0.5 scale are the
        // same every frame.
        this.root.f_104201_ = -1.0F;
        // Walk phase runs 1.6 times faster than limbSwing, and intensity is capped at 1: a
        // limbSwingAmount of 0.5 gives amt 0.65, while 0.8 gives 1.04, clamped to 1.
        float sp = limbSwing * 1.6F, amt = Math.min(1.0F, limbSwingAmount * 1.3F);
        // jambes en opposition de phase
        this.legL.f_104203_ += Mth.m_14089_(sp) * 1.0F * amt;
        // Adding π to the phase makes this term the negative of the left leg's, so one leg swings
        // forward while the other swings back, each up to 1.0 at amt 1.
        this.legR.f_104203_ += Mth.m_14089_(sp + (float) Math.PI) * 1.0F * amt;
        // le corps rebondit sur le cycle (abs → 2 rebonds/cycle)
        this.body.f_104201_ += Math.abs(Mth.m_14031_(sp)) * -1.8F * amt;
        // léger penchant vers l'avant + sway latéral
        this.body.f_104203_ += 0.2F * amt;
        // The sway shares the bounce's phase but keeps its sign, so it leans one way and then the
        // other once per stride; at amt 1 its size is 0.08.
        this.body.f_104205_ += Mth.m_14031_(sp) * 0.08F * amt;
        // bras portés vers l'avant + balancement de course
        this.armL.f_104203_ += 0.9F * amt + Mth.m_14089_(sp) * 0.45F * amt;
        // Arms carry a steady 0.9 forward offset plus a ±0.45 swing, so at amt 1 each arm moves
        // between 0.45 and 1.35, the right one half a cycle behind the left.
        this.armR.f_104203_ += 0.9F * amt + Mth.m_14089_(sp + (float) Math.PI) * 0.45F * amt;
        // Forearms fold an extra 0.3 at full speed, on top of the -0.5 bend defined in
        // createBodyLayer.
        this.foreL.f_104203_ -= 0.3F * amt;
        this.foreR.f_104203_ -= 0.3F * amt;
        // léger balancement latéral des bras, déphasé entre gauche et droite
        this.armL.f_104205_ -= Mth.m_14031_(ageInTicks * 0.09F) * 0.05F;
        // Driven by ageInTicks rather than amt, so this small sway also runs when standing still;
        // the +1.0 phase keeps the two arms out of step.
        this.armR.f_104205_ += Mth.m_14031_(ageInTicks * 0.09F + 1.0F) * 0.05F;

        // tête : suit le regard
        this.head.f_104204_ += netHeadYaw * 0.017453292F * 0.7F;
        // 0.017453292 converts degrees to radians, and the head follows only part of the look: a
        // yaw of 40° gives 0.698 rad × 0.7 ≈ 0.49.
        this.head.f_104203_ += headPitch * 0.017453292F * 0.5F;
        // tic de tête périodique, décalé selon l'id du mob
        boolean tic = ((int)(ageInTicks / 6.0F + e.m_19879_() * 3) % 5) == 0;
        // The tic window opens one sixth of the time: with e.m_19879_() = 0 the integer is 0 for
        // ticks 0–5, then 1–4 until tick 30, giving 6 of every 30 ticks; with 1 the +3 shift moves
        // the window to ticks 12–18.
        float st = tic ? 1.0F : 0.0F;
        // The fast twitch only counts while st is 1, but the slow 0.03 roll term runs in every
        // frame.
        this.head.f_104205_ += st * Mth.m_14031_(ageInTicks * 3.1F) * 0.22F + Mth.m_14031_(ageInTicks * 0.6F) * 0.03F;
        this.head.f_104204_ += st * Mth.m_14089_(ageInTicks * 2.7F) * 0.18F;
        // cornes qui oscillent et se replient en course
        this.antlerL.f_104205_ += Mth.m_14031_(ageInTicks * 0.12F) * 0.06F - amt * 0.10F;
        // The right antler subtracts the whole expression, so its wobble and its 0.10 fold at amt
        // 1 go the opposite way to the left's, keeping the pair mirrored.
        this.antlerR.f_104205_ -= Mth.m_14031_(ageInTicks * 0.12F + 0.8F) * 0.06F - amt * 0.10F;
        // balancier des lianes d'enracinement
        this.root1.f_104203_ += Mth.m_14031_(ageInTicks * 0.15F) * 0.15F + amt * 0.4F;
        // Both vines add up to 0.4 when running and wobble by ±0.15; the 1.5 phase offset keeps
        // them from moving in step.
        this.root2.f_104203_ += Mth.m_14031_(ageInTicks * 0.15F + 1.5F) * 0.15F + amt * 0.4F;

        // coup de griffe : la progression d'attaque (f_102608_) relève les deux bras-griffes
        float att = Mth.m_14116_(f_102608_);
        // Attack progress f_102608_ goes through Mth.m_14116_ before the π multiply, and swing is
        // what scales every strike offset below.
        float swing = Mth.m_14031_(att * (float) Math.PI);
        // Strike offsets apply only while swing is positive; at zero the arms keep their running
        // pose.
        if (swing > 0.0F) {
            // Subtracting 1.9 × swing lifts both arms against the forward running offset, and the
            // opposite-signed 0.6 terms on the next lines turn them toward each other.
            armL.f_104203_ -= swing * 1.9F;
            armR.f_104203_ -= swing * 1.9F;
            armL.f_104204_ += swing * 0.6F;
            armR.f_104204_ -= swing * 0.6F;
            foreL.f_104203_ -= swing * 0.5F;   // coudes repliés au coup
            foreR.f_104203_ -= swing * 0.5F;
            // Added after the running lean, so the trunk dips further into the blow on top of the
            // 0.2 × amt already applied.
            body.f_104203_ += swing * 0.25F;   // corps qui plonge dans le coup
        }
    }
}

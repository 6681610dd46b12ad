/*
 * Defines the Néant-tide's part tree and animates it each frame. createBodyLayer builds the cubes,
 * pivots and rest rotations into a layer definition. The constructor receives the baked root and
 * keeps handles to the parts that move, looked up along the same parent chain. setupAnim first
 * resets every part to its baked pose, then adds offsets for scale, walking, head, mandibles,
 * antennae, elytra, idle arm sway and, while attack progress is positive, the strike. Parts with
 * no field, such as the hips, secondary arms, second antenna segments and feet, only follow their
 * parents.
 */
package com.torlavel.client;

import com.torlavel.entity.Neantide;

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
 * Modèle custom du Néant-tide. Humanoïde bâti sur un squelette hiérarchique
 * (tête, bras et élytres greffés sur le torse, jambes à la racine) avec :
 *  - mandibules articulées à pointes mobiles ;
 *  - antennes à sous-segment ;
 *  - bras à avant-bras et lame, bras secondaires à pinces ;
 *  - élytres au dos, écartées quand l'entité est agressive.
 * Les animations de setupAnim repartent d'une pose neutre à chaque frame.
 */
@OnlyIn(Dist.CLIENT)
public class NeantideModel<T extends Neantide> extends HierarchicalModel<T> {
    /**
     * Key the renderer passes when baking this model's parts; the tree baked under it must contain
     * every child name the constructor looks up.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            new ResourceLocation("torlavel", "neantide"), "main");

    /**
     * Baked root returned as the model's root part; setupAnim also scales and offsets it, which
     * moves the whole tree.
     */
    private final ModelPart root;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart mandL, mandR, mandTipL, mandTipR;
    private final ModelPart antL, antR;
    private final ModelPart armL, armR, foreL, foreR, bladeL, bladeR;
    private final ModelPart elyL, elyR;
    private final ModelPart legL, legR, shinL, shinR;

    /**
     * Each lookup walks the same parent chain createBodyLayer builds (for instance torso, then
     * arm_l, arm_l_fore, arm_l_blade), so renaming or re-parenting a part there means changing the
     * matching path here.
     */
    public NeantideModel(ModelPart root) {
        this.root = root;
        torso = root.m_171324_("torso");
        head = torso.m_171324_("head");
        mandL = head.m_171324_("mand_l");
        mandR = head.m_171324_("mand_r");
        mandTipL = mandL.m_171324_("mand_l_tip");
        mandTipR = mandR.m_171324_("mand_r_tip");
        antL = head.m_171324_("ant_l");
        antR = head.m_171324_("ant_r");
        armL = torso.m_171324_("arm_l");
        armR = torso.m_171324_("arm_r");
        foreL = armL.m_171324_("arm_l_fore");
        foreR = armR.m_171324_("arm_r_fore");
        bladeL = foreL.m_171324_("arm_l_blade");
        bladeR = foreR.m_171324_("arm_r_blade");
        elyL = torso.m_171324_("ely_l");
        elyR = torso.m_171324_("ely_r");
        legL = root.m_171324_("leg_l");
        legR = root.m_171324_("leg_r");
        shinL = legL.m_171324_("leg_l_shin");
        shinR = legR.m_171324_("leg_r_shin");
    }

    /**
     * Squelette hiérarchique : tête greffée sur le torse, bras et élytres sur
     * le torse, hanches et jambes à la racine. Texture 256×128.
     */
    public static LayerDefinition createBodyLayer() {
        // Coordinates are in model units with y growing downward; each cube is an origin plus a
        // size relative to its part's pivot, and each pose gives the pivot offset from the parent
        // followed by x, y and z rotations in radians.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The torso pivots 4 units below the root origin with a 0.28 rad pitch; its tallest box
        // reaches up to y = -30, which is where the head pivot sits.
        PartDefinition torso = root.m_171599_("torso",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171555_(false).m_171481_(-5.0F, -12.0F, -4.0F, 10.0F, 12.0F, 8.0F)
                        .m_171514_(36, 0).m_171555_(false).m_171481_(-9.0F, -30.0F, -6.0F, 18.0F, 18.0F, 12.0F)
                        .m_171514_(96, 0).m_171555_(false).m_171481_(-8.0F, -29.0F, -7.2F, 16.0F, 14.0F, 2.0F)
                        .m_171514_(132, 0).m_171555_(false).m_171481_(-8.0F, -29.0F, 5.2F, 16.0F, 24.0F, 1.2F),
                PartPose.m_171423_(0.0F, 4.0F, 0.0F, 0.28F, 0.0F, 0.0F));

        // The head hangs on the torso, so torso lean, jerk and attack pitch all carry it along
        // with the arms and elytra.
        PartDefinition head = torso.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(166, 0).m_171555_(false).m_171481_(-6.0F, -12.0F, -8.0F, 12.0F, 12.0F, 12.0F)
                        .m_171514_(214, 0).m_171555_(false).m_171481_(-7.2F, -10.4F, -8.8F, 5.2F, 6.0F, 4.8F)
                        .m_171514_(214, 0).m_171555_(true).m_171481_(2.0F, -10.4F, -8.8F, 5.2F, 6.0F, 4.8F)
                        .m_171514_(234, 0).m_171555_(false).m_171481_(-4.0F, -4.0F, -9.2F, 8.0F, 4.0F, 2.0F)
                        .m_171514_(0, 30).m_171555_(false).m_171481_(-2.0F, -15.0F, -7.0F, 4.0F, 4.0F, 14.0F)
                        .m_171514_(36, 30).m_171555_(false).m_171481_(-6.8F, -5.0F, -6.0F, 2.0F, 6.0F, 8.0F)
                        .m_171514_(56, 30).m_171555_(false).m_171481_(4.8F, -5.0F, -6.0F, 2.0F, 6.0F, 8.0F),
                PartPose.m_171423_(0.0F, -30.0F, -3.0F, 0.1F, 0.0F, 0.0F));

        // Mandibules : articulées à l'avant de la tête, avec une pointe repliée vers le centre.
        PartDefinition mand_l = head.m_171599_("mand_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(76, 30).m_171555_(false).m_171481_(-2.0F, -2.0F, -8.0F, 4.0F, 4.0F, 8.0F),
                PartPose.m_171423_(-3.6F, -2.4F, -7.6F, 0.25F, 0.45F, 0.0F));
        // Tip pivot at z = -7.2 sits just inside the far end of the 8-deep mandible box; the right
        // tip uses +0.95 rad yaw to mirror this -0.95.
        mand_l.m_171599_("mand_l_tip",
                CubeListBuilder.m_171558_()
                        .m_171514_(100, 30).m_171555_(false).m_171481_(-1.2F, -1.2F, -7.0F, 2.4F, 2.4F, 7.0F)
                        .m_171514_(118, 30).m_171555_(false).m_171481_(-1.0F, -1.0F, -3.0F, 2.0F, 2.0F, 2.0F),
                PartPose.m_171423_(0.0F, 0.0F, -7.2F, 0.0F, -0.95F, 0.0F));

        // Right mandible repeats the left one with x and yaw negated and mirror set, which flips
        // the shared texture region instead of needing a second one.
        PartDefinition mand_r = head.m_171599_("mand_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(76, 30).m_171555_(true).m_171481_(-2.0F, -2.0F, -8.0F, 4.0F, 4.0F, 8.0F),
                PartPose.m_171423_(3.6F, -2.4F, -7.6F, 0.25F, -0.45F, 0.0F));
        mand_r.m_171599_("mand_r_tip",
                CubeListBuilder.m_171558_()
                        .m_171514_(100, 30).m_171555_(true).m_171481_(-1.2F, -1.2F, -7.0F, 2.4F, 2.4F, 7.0F)
                        .m_171514_(118, 30).m_171555_(true).m_171481_(-1.0F, -1.0F, -3.0F, 2.0F, 2.0F, 2.0F),
                PartPose.m_171423_(0.0F, 0.0F, -7.2F, 0.0F, 0.95F, 0.0F));

        // Antennes : deux segments chacune, le second replié vers l'avant.
        PartDefinition ant_l = head.m_171599_("ant_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(126, 30).m_171555_(false).m_171481_(-0.8F, -12.0F, -0.8F, 1.6F, 12.0F, 1.6F),
                PartPose.m_171423_(-3.2F, -12.0F, -5.0F, -0.4F, 0.0F, -0.35F));
        // Second segment pivots at y = -11.2, just under the top of the 12-tall first segment so
        // the joint overlaps; it has no field and only follows its parent.
        ant_l.m_171599_("ant_l_2",
                CubeListBuilder.m_171558_()
                        .m_171514_(134, 30).m_171555_(false).m_171481_(-0.8F, -12.0F, -0.8F, 1.6F, 12.0F, 1.6F),
                PartPose.m_171423_(0.0F, -11.2F, 0.0F, 0.9F, 0.0F, -0.15F));
        PartDefinition ant_r = head.m_171599_("ant_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(126, 30).m_171555_(true).m_171481_(-0.8F, -12.0F, -0.8F, 1.6F, 12.0F, 1.6F),
                PartPose.m_171423_(3.2F, -12.0F, -5.0F, -0.4F, 0.0F, 0.35F));
        ant_r.m_171599_("ant_r_2",
                CubeListBuilder.m_171558_()
                        .m_171514_(134, 30).m_171555_(true).m_171481_(-0.8F, -12.0F, -0.8F, 1.6F, 12.0F, 1.6F),
                PartPose.m_171423_(0.0F, -11.2F, 0.0F, 0.9F, 0.0F, 0.15F));

        // Bras principaux : épaulière, avant-bras et lame articulés.
        PartDefinition arm_l = torso.m_171599_("arm_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(142, 30).m_171555_(false).m_171481_(-3.0F, -2.0F, -3.0F, 6.0F, 17.0F, 6.0F)
                        .m_171514_(166, 30).m_171555_(false).m_171481_(-5.0F, -6.0F, -5.0F, 10.0F, 6.0F, 10.0F)
                        .m_171514_(206, 30).m_171555_(false).m_171481_(-1.0F, -12.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(-11.0F, -26.0F, 0.0F, -0.3F, 0.0F, -0.25F));
        // Forearm pivots 15 units down, where the 17-tall upper-arm box starting at y = -2 ends;
        // its -1.5 rad pitch sets a sharp rest bend at the elbow.
        PartDefinition arm_l_fore = arm_l.m_171599_("arm_l_fore",
                CubeListBuilder.m_171558_()
                        .m_171514_(214, 30).m_171555_(false).m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 16.0F, 5.0F),
                PartPose.m_171423_(0.0F, 15.0F, 0.0F, -1.5F, 0.0F, 0.0F));
        // Blade hangs 15 units down the 16-tall forearm; its second box starts at y = 18 on the
        // 22-long blade and sticks out past the blade's front face to z = -5.
        arm_l_fore.m_171599_("arm_l_blade",
                CubeListBuilder.m_171558_()
                        .m_171514_(234, 30).m_171555_(false).m_171481_(-1.0F, 0.0F, -2.5F, 2.0F, 22.0F, 5.0F)
                        .m_171514_(0, 57).m_171555_(false).m_171481_(-1.0F, 18.0F, -5.0F, 2.0F, 6.0F, 3.0F),
                PartPose.m_171423_(0.0F, 15.0F, 0.0F, -2.4F, 0.0F, 0.0F));

        // Right arm mirrors the left: pivot x = 11 instead of -11 and roll 0.25 instead of -0.25.
        PartDefinition arm_r = torso.m_171599_("arm_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(142, 30).m_171555_(true).m_171481_(-3.0F, -2.0F, -3.0F, 6.0F, 17.0F, 6.0F)
                        .m_171514_(166, 30).m_171555_(true).m_171481_(-5.0F, -6.0F, -5.0F, 10.0F, 6.0F, 10.0F)
                        .m_171514_(206, 30).m_171555_(true).m_171481_(-1.0F, -12.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(11.0F, -26.0F, 0.0F, -0.3F, 0.0F, 0.25F));
        PartDefinition arm_r_fore = arm_r.m_171599_("arm_r_fore",
                CubeListBuilder.m_171558_()
                        .m_171514_(214, 30).m_171555_(true).m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 16.0F, 5.0F),
                PartPose.m_171423_(0.0F, 15.0F, 0.0F, -1.5F, 0.0F, 0.0F));
        arm_r_fore.m_171599_("arm_r_blade",
                CubeListBuilder.m_171558_()
                        .m_171514_(234, 30).m_171555_(true).m_171481_(-1.0F, 0.0F, -2.5F, 2.0F, 22.0F, 5.0F)
                        .m_171514_(0, 57).m_171555_(true).m_171481_(-1.0F, 18.0F, -5.0F, 2.0F, 6.0F, 3.0F),
                PartPose.m_171423_(0.0F, 15.0F, 0.0F, -2.4F, 0.0F, 0.0F));

        // Bras secondaires : petits bras à pinces sous la poitrine.
        PartDefinition sarm_l = torso.m_171599_("sarm_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(10, 57).m_171555_(false).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171423_(-7.6F, -14.0F, -2.0F, -0.9F, 0.0F, -0.3F));
        // Secondary arms and their pinch children have no fields, so they keep this rest pose and
        // move only with the torso.
        sarm_l.m_171599_("sarm_l_pinch",
                CubeListBuilder.m_171558_()
                        .m_171514_(26, 57).m_171555_(false).m_171481_(-2.0F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F)
                        .m_171514_(34, 57).m_171555_(false).m_171481_(0.4F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(0.0F, 11.0F, 0.0F, -0.4F, 0.0F, 0.0F));
        PartDefinition sarm_r = torso.m_171599_("sarm_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(10, 57).m_171555_(true).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171423_(7.6F, -14.0F, -2.0F, -0.9F, 0.0F, 0.3F));
        sarm_r.m_171599_("sarm_r_pinch",
                CubeListBuilder.m_171558_()
                        .m_171514_(26, 57).m_171555_(true).m_171481_(-2.0F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F)
                        .m_171514_(34, 57).m_171555_(true).m_171481_(0.4F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.m_171423_(0.0F, 11.0F, 0.0F, -0.4F, 0.0F, 0.0F));

        // Élytres : deux plaques attachées au dos du torse, symétriques.
        torso.m_171599_("ely_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(42, 57).m_171555_(false).m_171481_(-5.0F, 0.0F, -1.5F, 10.0F, 28.0F, 3.0F),
                PartPose.m_171423_(-6.0F, -30.0F, 6.8F, 0.2F, -0.75F, -0.12F));
        // Elytra pivot at the torso's back (z = 6.8) and top (y = -30); setupAnim adds yaw to the
        // ±0.75 rest angles, pushing each further from zero when the entity is aggressive.
        torso.m_171599_("ely_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(42, 57).m_171555_(true).m_171481_(-5.0F, 0.0F, -1.5F, 10.0F, 28.0F, 3.0F),
                PartPose.m_171423_(6.0F, -30.0F, 6.8F, 0.2F, 0.75F, 0.12F));

        // Membres inférieurs : hanches fixes, cuisses, tibias et pieds à orteils.
        root.m_171599_("hips",
                CubeListBuilder.m_171558_()
                        .m_171514_(68, 57).m_171555_(false).m_171481_(-7.0F, 0.0F, -5.0F, 14.0F, 12.0F, 10.0F)
                        .m_171514_(116, 57).m_171555_(false).m_171481_(-5.0F, 6.0F, 4.0F, 10.0F, 12.0F, 6.0F),
                PartPose.f_171404_);

        // Legs hang from the root, not the torso, so torso jerk and attack pitch never move them;
        // the hips part has no field and stays at its zero pose.
        PartDefinition leg_l = root.m_171599_("leg_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(148, 57).m_171555_(false).m_171481_(-3.5F, 0.0F, -3.5F, 7.0F, 16.0F, 7.0F)
                        .m_171514_(176, 57).m_171555_(false).m_171481_(-4.0F, 2.0F, -4.6F, 8.0F, 6.0F, 2.0F),
                PartPose.m_171423_(-6.0F, 10.0F, 0.0F, -0.55F, 0.0F, -0.06F));
        // Shin pivots 15 units down the 16-tall thigh with a 1.05 rad rest bend; walking adds to
        // this bend.
        PartDefinition leg_l_shin = leg_l.m_171599_("leg_l_shin",
                CubeListBuilder.m_171558_()
                        .m_171514_(196, 57).m_171555_(false).m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 18.0F, 5.0F),
                PartPose.m_171423_(0.0F, 15.0F, 0.0F, 1.05F, 0.0F, 0.0F));
        // Foot sits 16 units down the 18-tall shin with a -0.5 rad pitch against the shin bend;
        // the two small boxes at z = -9 extend past the sole's front edge at -7.
        leg_l_shin.m_171599_("leg_l_foot",
                CubeListBuilder.m_171558_()
                        .m_171514_(216, 57).m_171555_(false).m_171481_(-3.0F, 0.0F, -7.0F, 6.0F, 3.0F, 10.0F)
                        .m_171514_(0, 88).m_171555_(false).m_171481_(-3.0F, 1.0F, -9.0F, 2.0F, 2.0F, 3.0F)
                        .m_171514_(10, 88).m_171555_(false).m_171481_(1.0F, 1.0F, -9.0F, 2.0F, 2.0F, 3.0F),
                PartPose.m_171423_(0.0F, 16.0F, 0.0F, -0.5F, 0.0F, 0.0F));

        PartDefinition leg_r = root.m_171599_("leg_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(148, 57).m_171555_(true).m_171481_(-3.5F, 0.0F, -3.5F, 7.0F, 16.0F, 7.0F)
                        .m_171514_(176, 57).m_171555_(true).m_171481_(-4.0F, 2.0F, -4.6F, 8.0F, 6.0F, 2.0F),
                PartPose.m_171423_(6.0F, 10.0F, 0.0F, -0.55F, 0.0F, 0.06F));
        PartDefinition leg_r_shin = leg_r.m_171599_("leg_r_shin",
                CubeListBuilder.m_171558_()
                        .m_171514_(196, 57).m_171555_(true).m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 18.0F, 5.0F),
                PartPose.m_171423_(0.0F, 15.0F, 0.0F, 1.05F, 0.0F, 0.0F));
        leg_r_shin.m_171599_("leg_r_foot",
                CubeListBuilder.m_171558_()
                        .m_171514_(216, 57).m_171555_(true).m_171481_(-3.0F, 0.0F, -7.0F, 6.0F, 3.0F, 10.0F)
                        .m_171514_(0, 88).m_171555_(true).m_171481_(-3.0F, 1.0F, -9.0F, 2.0F, 2.0F, 3.0F)
                        .m_171514_(10, 88).m_171555_(true).m_171481_(1.0F, 1.0F, -9.0F, 2.0F, 2.0F, 3.0F),
                PartPose.m_171423_(0.0F, 16.0F, 0.0F, -0.5F, 0.0F, 0.0F));

        // Texture size must match the image the UV offsets above were laid out on; they reach up
        // to v = 88.
        return LayerDefinition.m_171565_(mesh, 256, 128);
    }

    @Override
    public ModelPart m_142109_() {
        // Returning the same root that setupAnim scales lets the parent class render the whole
        // tree from it.
        return root;
    }

    /**
     * Runs before each render. The reset restores every part's baked pose so the += and -= offsets
     * below do not compound from frame to frame. Apart from the root scale and y, every step is a
     * plain addition, so the blocks' order does not change the result.
     */
    @Override
    public void m_6973_(T neantide, float limbSwing, float limbSwingAmount, float age,
            float netHeadYaw, float headPitch) {
        // Repart d'une pose neutre pour que les animations soient déterministes.
        root.m_171331_().forEach(ModelPart::m_233569_);

        // Modèle rendu à demi-échelle.
        root.f_233555_ = 0.5F;
        root.f_233554_ = 0.5F;
        root.f_233553_ = 0.5F;
        // Assigned, not added, so it replaces whatever offset the reset restored.
        root.f_104201_ = 4.0F;

        // Marche : jambes en opposition, tibias pliés en alternance, buste saccadé.
        float walk = limbSwing * 0.9F;
        // Walk strength grows with limb swing amount and is capped at 1, reached at 1/1.2 ≈ 0.83;
        // e.g. 0.5 gives a = 0.6, so thighs swing ±0.42 rad.
        float a = Math.min(1.0F, limbSwingAmount * 1.2F);
        legL.f_104203_ += Mth.m_14089_(walk) * 0.7F * a;
        // Adding π puts the right thigh half a cycle behind the left, so the two always swing in
        // opposite directions.
        legR.f_104203_ += Mth.m_14089_(walk + (float) Math.PI) * 0.7F * a;
        // Clamping at zero bends each shin only on its half of the cycle, the left while the sine
        // is positive and the right while it is negative, by up to 0.5·a rad.
        shinL.f_104203_ += Math.max(0f, Mth.m_14031_(walk)) * 0.5F * a;
        shinR.f_104203_ += Math.max(0f, -Mth.m_14031_(walk)) * 0.5F * a;
        // Floor snaps twice the sine into steps, giving jerk in {-1, -0.5, 0, 0.5, 1} at double
        // the walk frequency; e.g. sin = 0.6 → 1.2 → floor 1 → jerk 0.5.
        float jerk = (float) Math.floor(Mth.m_14031_(walk * 2.0F) * 2.0F) * 0.5F;
        torso.f_104205_ += jerk * 0.04F * a;
        // Negative y raises the torso, so the absolute value lifts it on every non-zero step, by
        // up to 0.8·a units.
        torso.f_104201_ += Math.abs(jerk) * -0.8F * a;

        // Tête : suit le regard, avec un léger balancement.
        head.f_104204_ += netHeadYaw * 0.017453292F * 0.7F;
        // 0.017453292 converts degrees to radians; e.g. a 40° head yaw turns the head 40 × 0.01745
        // × 0.7 ≈ 0.49 rad, while pitch follows at half strength.
        head.f_104203_ += headPitch * 0.017453292F * 0.5F;
        // Idle roll is driven by age, not limb swing, so it keeps going while the entity stands
        // still.
        head.f_104205_ += Mth.m_14031_(age * 0.9F) * 0.02F;

        // Mandibules : cliquetis en opposition, plus marqué sur les pointes.
        float click = Math.abs(Mth.m_14031_(age * 0.45F));
        // The absolute sine is never negative, so each part only swings one way from rest and
        // back, once every π/0.45 ≈ 7 units of age; tips move up to 0.35 rad, bases 0.08 rad, in
        // mirrored directions.
        mandTipL.f_104204_ -= click * 0.35F;
        mandTipR.f_104204_ += click * 0.35F;
        mandL.f_104204_ -= click * 0.08F;
        mandR.f_104204_ += click * 0.08F;

        // Antennes : oscillations déphasées entre gauche et droite.
        antL.f_104203_ += Mth.m_14031_(age * 0.22F) * 0.10F;
        // Same frequency as the left with a 1.1 rad phase shift, and the roll pair below uses 0.6
        // rad, so left and right stay out of step.
        antR.f_104203_ += Mth.m_14031_(age * 0.22F + 1.1F) * 0.10F;
        antL.f_104205_ -= Mth.m_14031_(age * 0.37F) * 0.05F;
        antR.f_104205_ += Mth.m_14031_(age * 0.37F + 0.6F) * 0.05F;

        // Élytres : écartées et vibrant plus fort quand l'entité est agressive ;
        // sinon repliées avec une légère vibration.
        boolean hunt = neantide.m_5912_();
        // The aggressive flag is a hard switch: t is 0 or 1, so the elytra snap between poses
        // instead of easing.
        float t = hunt ? 1.0F : 0.0F;
        // Flutter amplitude is 0.03 rad at rest and 0.07 when aggressive, at a faster rate (2.6)
        // than the other idle motions.
        float flutter = Mth.m_14031_(age * 2.6F) * (0.03F + 0.04F * t);
        // Yaw moves further outward by 0.30 rad when aggressive, with opposite signs per side;
        // flutter also adds a mirrored roll just below.
        elyL.f_104204_ -= 0.30F * t + flutter;
        elyR.f_104204_ += 0.30F * t + flutter;
        elyL.f_104205_ -= flutter;
        elyR.f_104205_ += flutter;

        // Bras principaux : léger balancement au repos.
        armL.f_104203_ += Mth.m_14031_(age * 0.08F) * 0.04F;
        armR.f_104203_ += Mth.m_14031_(age * 0.08F + 1.0F) * 0.04F;

        // Attaque : bras levés puis frappe des lames (progression normalisée).
        float p = neantide.getAttackProgress(age - (int) age);
        // The fractional part of age is passed to the entity; progress of zero or less skips the
        // whole block, so no attack offsets apply between attacks.
        if (p > 0.0F) {
            // Windup rises along a sine quarter from 0 to 1 over the first 45 % of progress, then
            // falls along a cosine quarter back to 0; both branches give 1 at p = 0.45, so there
            // is no jump.
            float windup = (p < 0.45F)
                    ? Mth.m_14031_(p / 0.45F * (float) Math.PI * 0.5F)
                    : Mth.m_14089_((p - 0.45F) / 0.55F * (float) Math.PI * 0.5F);
            // Strike is 0 during windup, then a sine half-wave peaking at p = 0.725; e.g. at p =
            // 0.725 windup is cos(π/4) ≈ 0.71 and strike is 1.
            float strike = (p < 0.45F) ? 0.0F
                    : Mth.m_14031_((p - 0.45F) / 0.55F * (float) Math.PI);
            // Upper arms pitch by up to -1.6 rad and forearms by up to +1.2 rad, both driven by
            // windup alone, so they return while the strike plays out.
            armL.f_104203_ -= windup * 1.6F;
            armR.f_104203_ -= windup * 1.6F;
            foreL.f_104203_ += windup * 1.2F;
            foreR.f_104203_ += windup * 1.2F;
            // Blades combine both curves: at p = 0.725 they add 0.71 × 0.8 + 0.6 ≈ 1.17 rad.
            bladeL.f_104203_ += windup * 0.8F + strike * 0.6F;
            bladeR.f_104203_ += windup * 0.8F + strike * 0.6F;
            // Strike yaws the two arms in mirrored directions, up to 0.7 rad each at its peak.
            armL.f_104204_ -= strike * 0.7F;
            armR.f_104204_ += strike * 0.7F;
            // Torso pitches by up to -0.12 rad during windup and up to +0.3 rad on the strike,
            // added to any walk offsets; head, arms and elytra follow as its children.
            torso.f_104203_ += strike * 0.3F - windup * 0.12F;
            // Mandible tips add windup on top of the click offset, reaching up to 0.7 rad
            // combined.
            mandTipL.f_104204_ -= windup * 0.35F;
            mandTipR.f_104204_ += windup * 0.35F;
        }
    }
}

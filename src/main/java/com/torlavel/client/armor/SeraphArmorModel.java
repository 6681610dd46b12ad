/*
 * Builds a layered armor model on top of HumanoidModel. createBodyLayer builds the mesh: each
 * humanoid root part (head, body, right_arm, left_arm, right_leg, left_leg) is an empty pivot, and
 * the armor cubes hang beneath it as children, so any pose given to a limb carries its armor
 * along. The constructor receives the baked root and keeps the "leggings" and "boots" children of
 * f_102813_ and f_102814_. forSlot then rewrites f_104207_ flags so that only one equipment slot's
 * pieces are enabled, and returns the same instance. These flags live on the instance and stay set
 * between calls, so forSlot must run again before each slot is drawn.
 */
package com.torlavel.client.armor;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Model paramétrica del Seraph Armor.
 *
 * El rigging reusa las mismas partes (head/body/right_arm/left_arm/
 * right_leg/left_leg) que el humanoide vanilla, así que Minecraft sigue
 * animando correctamente: al caminar, las alas y capa suave se mueven junto
 * al cuerpo porque cuelgan de las partes padre.
 *
 * Las alas del casco van en 2 piezas simétricas ("hwing_l" y "hwing_r"); las
 * variaciones de grosor se simulan con el parámetro `inflate`.
 *
 * El render por slot oculta todo y sólo muestra las partes del slot pedido.
 */
public class SeraphArmorModel extends HumanoidModel<LivingEntity> {

    /**
     * Layer key built from the "torlavel" namespace, path "seraph_armor" and layer name "main";
     * the mesh from createBodyLayer is meant to be looked up under this key.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
        new ResourceLocation("torlavel", "seraph_armor"), "main");

    /**
     * Resource path of the armor texture; its pixel grid has to match the 256 by 64 size declared
     * at the end of createBodyLayer.
     */
    public static final ResourceLocation TEXTURE = new ResourceLocation(
        "torlavel", "textures/models/armor/seraph_armor.png");

    /**
     * Cached references to the per-leg "leggings" and "boots" sub-parts, so forSlot can flip each
     * one separately while both share the same parent leg part.
     */
    private final ModelPart rightLeggings;
    private final ModelPart leftLeggings;
    private final ModelPart rightBoots;
    private final ModelPart leftBoots;

    /**
     * The root must come from the mesh built in createBodyLayer, because the lookups below depend
     * on children named exactly "leggings" and "boots" existing under f_102813_ and f_102814_.
     */
    public SeraphArmorModel(ModelPart root) {
        super(root);
        // Each lookup is done once here, so forSlot reuses the same four ModelPart objects on
        // every call instead of searching by name again.
        this.rightLeggings = f_102813_.m_171324_("leggings");
        this.leftLeggings = f_102814_.m_171324_("leggings");
        this.rightBoots = f_102813_.m_171324_("boots");
        this.leftBoots = f_102814_.m_171324_("boots");
    }

    /**
     * Mutates this shared instance and returns it, so a caller can write model.forSlot(slot)
     * inline; any flag not reset here keeps its value from the previous call.
     */
    public SeraphArmorModel forSlot(EquipmentSlot slot) {
        // Called first with false so that parts enabled for an earlier slot do not leak into this
        // one; only the parts named in the matching case are then set back to true.
        m_8009_(false);
        // Only HEAD, CHEST, LEGS and FEET have cases, so for any other EquipmentSlot nothing is
        // re-enabled after the call above.
        switch (slot) {
            // The helmet cubes, wings and halo all sit under the head part's "armor" child, so
            // this single flag on f_102808_ is all the case sets.
            case HEAD -> f_102808_.f_104207_ = true;
            case CHEST -> {
                // El chestplate incluye hombreras, peto y alas/capa que cuelgan
                // del body, así que body/right_arm/left_arm están visibles.
                f_102810_.f_104207_ = true;
                f_102811_.f_104207_ = true;
                f_102812_.f_104207_ = true;
            }
            // LEGS and FEET enable the same two parent parts, then split the work by toggling the
            // cached children, because leggings and boots hang from the same legs.
            case LEGS -> {
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
                // Leggings are set explicitly rather than left to the earlier call, so the result
                // does not depend on how far m_8009_ reaches into children.
                rightLeggings.f_104207_ = true;   // hijo de right_leg
                leftLeggings.f_104207_ = true;
                // Las botas cuelgan de las mismas piernas pero pertenecen a FEET
                rightBoots.f_104207_ = false;
                leftBoots.f_104207_ = false;
            }
            // Mirror of the LEGS case: the parents stay on, the leggings children are switched off
            // and the boots children are switched on.
            case FEET -> {
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
                rightLeggings.f_104207_ = false;
                leftLeggings.f_104207_ = false;
                rightBoots.f_104207_ = true;
                leftBoots.f_104207_ = true;
            }
        }
        return this;
    }

    /**
     * Defines every part once, with positions in pixels relative to the parent's pivot; the
     * returned definition is what gets baked into the root passed to the constructor.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // hat vacío (HumanoidModel exige esta parte)
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // ─── HEAD + halo ─────────────────────────────────────────────────
        PartDefinition head = root.m_171599_("head",
            CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // Three cubes: a 9x9x9 shell around the head, a 2x2x9 crest on top shrunk by -0.25 on x
        // and -0.4 on y, and a 9x2x8 band at the bottom edge. Each texture offset is chosen so its
        // unwrapped box does not overlap the next one in the row.
        PartDefinition armorHead = head.m_171599_("armor",
            CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171488_(-4.5f, -8.5f, -4.5f, 9, 9, 9, new CubeDeformation(0.0f))
                .m_171514_(36, 0).m_171488_(-1.0f, -10.0f, -4.5f, 2, 2, 9, new CubeDeformation(-0.25f, -0.4f, 0.0f))
                .m_171514_(58, 0).m_171488_(-4.5f, -0.8f, -4.0f, 9, 2, 8, new CubeDeformation(-0.1f, -0.2f, 0.0f)),
            PartPose.f_171404_);

        // Ala izquierda del casco
        armorHead.m_171599_("hwing_l",
            CubeListBuilder.m_171558_()
                .m_171514_(92, 0).m_171488_(-0.5f, -4.75f, -0.4f, 1, 5, 2, new CubeDeformation(-0.1f, -0.25f, -0.4f))
                .m_171514_(98, 0).m_171488_(-0.5f, -6.0f, 0.8f, 1, 5, 2, new CubeDeformation(-0.1f, 0.0f, -0.4f))
                .m_171514_(104, 0).m_171488_(-0.5f, -5.25f, 2.0f, 1, 4, 2, new CubeDeformation(-0.1f, -0.25f, -0.4f)),
            PartPose.m_171423_(-4.8f, -4.5f, -1.0f, -0.5f, 0.0f, 0.25f));

        // Ala derecha del casco
        armorHead.m_171599_("hwing_r",
            CubeListBuilder.m_171558_()
                .m_171514_(92, 0).m_171480_().m_171488_(-0.5f, -4.75f, -0.4f, 1, 5, 2, new CubeDeformation(-0.1f, -0.25f, -0.4f)).m_171555_(false)
                .m_171514_(98, 0).m_171480_().m_171488_(-0.5f, -6.0f, 0.8f, 1, 5, 2, new CubeDeformation(-0.1f, 0.0f, -0.4f)).m_171555_(false)
                .m_171514_(104, 0).m_171480_().m_171488_(-0.5f, -5.25f, 2.0f, 1, 4, 2, new CubeDeformation(-0.1f, -0.25f, -0.4f)).m_171555_(false),
            PartPose.m_171423_(4.8f, -4.5f, -1.0f, -0.5f, 0.0f, -0.25f));

        // Halo — 14 segmentos dispuestos en círculo
        PartDefinition halo = armorHead.m_171599_("halo",
            CubeListBuilder.m_171558_(),
            PartPose.m_171419_(0.0f, -6.0f, 6.2f));

        // Each segment sits on a circle of radius 6.2 in the halo's XY plane, stepping by about
        // 2π/14 ≈ 0.4488 rad. For hs1, 6.2·cos(0.4488) ≈ 5.586 and 6.2·sin(0.4488) ≈ 2.69, and its
        // z-rotation 2.0196 = 0.4488 + 1.5708. The added quarter turn lays each 3-long bar along
        // the tangent, so together the bars close into a ring.
        halo.m_171599_("hs0",  CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(6.2f,     0.0f,     0.0f, 0.0f, 0.0f, 1.5708f));
        halo.m_171599_("hs1",  CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(5.586f,   2.69f,    0.0f, 0.0f, 0.0f, 2.0196f));
        halo.m_171599_("hs2",  CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(3.8658f,  4.8473f,  0.0f, 0.0f, 0.0f, 2.4684f));
        halo.m_171599_("hs3",  CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(1.3799f,  6.0445f,  0.0f, 0.0f, 0.0f, 2.9172f));
        halo.m_171599_("hs4",  CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(-1.3793f, 6.0446f,  0.0f, 0.0f, 0.0f, 3.3659f));
        halo.m_171599_("hs5",  CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(-3.8653f, 4.8476f,  0.0f, 0.0f, 0.0f, 3.8147f));
        halo.m_171599_("hs6",  CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(-5.5858f, 2.6905f,  0.0f, 0.0f, 0.0f, 4.2635f));
        // The halfway segment: angle π gives x = -6.2, and the tiny 0.0006 y value together with
        // the rotation 4.7123 ≈ π + π/2 follows the same formula as the others.
        halo.m_171599_("hs7",  CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(-6.2f,    0.0006f,  0.0f, 0.0f, 0.0f, 4.7123f));
        halo.m_171599_("hs8",  CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(-5.5863f, -2.6895f, 0.0f, 0.0f, 0.0f, 5.1611f));
        halo.m_171599_("hs9",  CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(-3.8662f, -4.8469f, 0.0f, 0.0f, 0.0f, 5.6099f));
        halo.m_171599_("hs10", CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(-1.3804f, -6.0444f, 0.0f, 0.0f, 0.0f, 6.0587f));
        halo.m_171599_("hs11", CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(1.3787f,  -6.0448f, 0.0f, 0.0f, 0.0f, 6.5074f));
        halo.m_171599_("hs12", CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(3.8649f,  -4.848f,  0.0f, 0.0f, 0.0f, 6.9562f));
        // The last segment's angle, 13·0.4488 ≈ 5.834, plus the quarter turn gives 7.405. The
        // angles are left past 2π rather than wrapped, which describes the same rotation.
        halo.m_171599_("hs13", CubeListBuilder.m_171558_().m_171514_(110, 0).m_171488_(-1.5f, -0.5f, -0.5f, 3, 1, 1, new CubeDeformation(-0.4f, 0.0f, -0.1f)), PartPose.m_171423_(5.5855f,  -2.691f,  0.0f, 0.0f, 0.0f, 7.405f));

        // ─── BODY + alas + capa ──────────────────────────────────────────
        PartDefinition body = root.m_171599_("body",
            CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // The torso stack runs from y = -0.7 down to about 19. A 10x8x6 chest piece is followed by
        // three 10-wide bands at 6.55, 7.85 and 9.15, then front and back skirt plates (6x9 and
        // 7x8, 1 deep), and finally a 2x11 side strap. Negative deformations shrink each box
        // slightly on the given axes, which keeps overlapping pieces from fighting for the same
        // surface.
        PartDefinition armorBody = body.m_171599_("armor",
            CubeListBuilder.m_171558_()
                .m_171514_(118, 0).m_171488_(-5.0f, -0.7f, -3.0f, 10, 8, 6, new CubeDeformation(-0.3f, -0.4f, -0.1f))
                .m_171514_(150, 0).m_171488_(-5.0f,  6.55f, -3.0f, 10, 2, 6, new CubeDeformation(-0.25f, -0.25f, -0.15f))
                .m_171514_(182, 0).m_171488_(-5.0f,  7.85f, -3.0f, 10, 2, 6, new CubeDeformation(-0.15f, -0.25f, -0.05f))
                .m_171514_(214, 0).m_171488_(-5.0f,  9.15f, -3.5f, 10, 2, 7, new CubeDeformation(-0.05f, -0.35f, -0.45f))
                .m_171514_(0, 18).m_171488_(-3.0f,  10.35f, -3.35f, 6, 9, 1, new CubeDeformation(0.0f, -0.25f, -0.25f))
                .m_171514_(14, 18).m_171488_(-3.5f,  10.6f, 2.35f, 7, 8, 1, new CubeDeformation(0.0f, 0.0f, -0.25f))
                .m_171514_(30, 18).m_171488_(-5.1f,  -0.75f, -3.5f, 2, 11, 1, new CubeDeformation(-0.2f, -0.25f, -0.25f)),
            PartPose.f_171404_);

        // Alas traseras (espejo)
        armorBody.m_171599_("bwing_l",
            CubeListBuilder.m_171558_()
                .m_171514_(36, 18).m_171488_(-0.5f, 0.0f, -1.0f, 1, 9, 2, new CubeDeformation(0.0f, 0.0f, -0.4f))
                .m_171514_(42, 18).m_171488_(-0.5f, 1.0f, 0.2f, 1, 7, 2, new CubeDeformation(-0.05f, 0.0f, -0.4f))
                .m_171514_(48, 18).m_171488_(-0.5f, 2.15f, 0.2f, 1, 7, 2, new CubeDeformation(-0.05f, -0.45f, -0.4f))
                .m_171514_(54, 18).m_171488_(-0.5f, 3.8f, 0.2f, 1, 6, 2, new CubeDeformation(-0.05f, -0.4f, -0.4f))
                .m_171514_(60, 18).m_171488_(-0.5f, 5.45f, 0.2f, 1, 5, 2, new CubeDeformation(-0.05f, -0.35f, -0.4f))
                .m_171514_(66, 18).m_171488_(-0.5f, 7.1f, 0.2f, 1, 4, 2, new CubeDeformation(-0.05f, -0.3f, -0.4f)),
            PartPose.m_171423_(-2.5f, 1.0f, 3.2f, 0.25f, 0.35f, 0.35f));

        // Copy of bwing_l with identical cubes and texture offsets. Only the pose's x (2.5 against
        // -2.5), y-rotation and z-rotation change sign, so the right wing fans out opposite to the
        // left one from the same spot behind the back.
        armorBody.m_171599_("bwing_r",
            CubeListBuilder.m_171558_()
                .m_171514_(36, 18).m_171480_().m_171488_(-0.5f, 0.0f, -1.0f, 1, 9, 2, new CubeDeformation(0.0f, 0.0f, -0.4f)).m_171555_(false)
                .m_171514_(42, 18).m_171480_().m_171488_(-0.5f, 1.0f, 0.2f, 1, 7, 2, new CubeDeformation(-0.05f, 0.0f, -0.4f)).m_171555_(false)
                .m_171514_(48, 18).m_171480_().m_171488_(-0.5f, 2.15f, 0.2f, 1, 7, 2, new CubeDeformation(-0.05f, -0.45f, -0.4f)).m_171555_(false)
                .m_171514_(54, 18).m_171480_().m_171488_(-0.5f, 3.8f, 0.2f, 1, 6, 2, new CubeDeformation(-0.05f, -0.4f, -0.4f)).m_171555_(false)
                .m_171514_(60, 18).m_171480_().m_171488_(-0.5f, 5.45f, 0.2f, 1, 5, 2, new CubeDeformation(-0.05f, -0.35f, -0.4f)).m_171555_(false)
                .m_171514_(66, 18).m_171480_().m_171488_(-0.5f, 7.1f, 0.2f, 1, 4, 2, new CubeDeformation(-0.05f, -0.3f, -0.4f)).m_171555_(false),
            PartPose.m_171423_(2.5f, 1.0f, 3.2f, 0.25f, -0.35f, -0.35f));

        // ─── RIGHT ARM ───────────────────────────────────────────────────
        PartDefinition rightArm = root.m_171599_("right_arm",
            CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0f, 2.0f, 0.0f));
        // The arm pivot is at (-5, 2, 0), so these cubes are relative to the shoulder. Five
        // stacked pieces with x from -3.5 or -4 cover the upper arm to the wrist, and widths
        // alternate between 5 and 6 to form banded cuffs.
        PartDefinition armorRightArm = rightArm.m_171599_("armor",
            CubeListBuilder.m_171558_()
                .m_171514_(72, 18).m_171488_(-3.5f, 2.0f, -2.5f, 5, 4, 5, new CubeDeformation(-0.2f, 0.0f, -0.1f))
                .m_171514_(92, 18).m_171488_(-4.0f, 5.4f, -3.0f, 6, 2, 6, new CubeDeformation(-0.4f, 0.0f, -0.3f))
                .m_171514_(116, 18).m_171488_(-3.5f, 7.2f, -2.5f, 5, 3, 5, new CubeDeformation(-0.1f, 0.0f, -0.1f))
                .m_171514_(136, 18).m_171488_(-4.0f, 8.95f, -3.0f, 6, 1, 6, new CubeDeformation(-0.3f, -0.05f, -0.3f))
                .m_171514_(160, 18).m_171488_(-4.0f, 9.5f, -3.0f, 6, 3, 6, new CubeDeformation(-0.3f, -0.4f, -0.3f)),
            PartPose.f_171404_);

        // Three pauldron plates follow (p1 to p3). Each is lower (y -0.8, 1.0, 2.3), further out
        // (x -1.0, -1.3, -1.6) and more tilted (z 0.2, 0.32, 0.42) than the last, so they overlap
        // like layered scales.
        armorRightArm.m_171599_("arm_r_p1",
            CubeListBuilder.m_171558_()
                .m_171514_(184, 18).m_171488_(-3.5f, -1.8f, -3.5f, 7, 3, 7, new CubeDeformation(-0.1f, 0.0f, -0.2f)),
            PartPose.m_171423_(-1.0f, -0.8f, 0.0f, 0.0f, 0.0f, 0.2f));

        armorRightArm.m_171599_("arm_r_p2",
            CubeListBuilder.m_171558_()
                .m_171514_(212, 18).m_171488_(-3.5f, -0.2f, -3.5f, 7, 2, 7, new CubeDeformation(-0.3f, -0.2f, -0.4f)),
            PartPose.m_171423_(-1.3f, 1.0f, 0.0f, 0.0f, 0.0f, 0.32f));

        armorRightArm.m_171599_("arm_r_p3",
            CubeListBuilder.m_171558_()
                .m_171514_(0, 30).m_171488_(-3.0f, -0.25f, -3.0f, 6, 2, 6, new CubeDeformation(0.0f, -0.25f, -0.1f)),
            PartPose.m_171423_(-1.6f, 2.3f, 0.0f, 0.0f, 0.0f, 0.42f));

        // ─── LEFT ARM (espejo) ───────────────────────────────────────────
        PartDefinition leftArm = root.m_171599_("left_arm",
            CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0f, 2.0f, 0.0f));
        // Left-arm boxes are the right-arm ones reflected across x = 0. For example, -3.5 with
        // width 5 spans -3.5..1.5, while -1.5 with width 5 spans -1.5..3.5. The same texture
        // offsets are reused for both sides.
        PartDefinition armorLeftArm = leftArm.m_171599_("armor",
            CubeListBuilder.m_171558_()
                .m_171514_(72, 18).m_171480_().m_171488_(-1.5f, 2.0f, -2.5f, 5, 4, 5, new CubeDeformation(-0.2f, 0.0f, -0.1f)).m_171555_(false)
                .m_171514_(92, 18).m_171480_().m_171488_(-2.0f, 5.4f, -3.0f, 6, 2, 6, new CubeDeformation(-0.4f, 0.0f, -0.3f)).m_171555_(false)
                .m_171514_(116, 18).m_171480_().m_171488_(-1.5f, 7.2f, -2.5f, 5, 3, 5, new CubeDeformation(-0.1f, 0.0f, -0.1f)).m_171555_(false)
                .m_171514_(136, 18).m_171480_().m_171488_(-2.0f, 8.95f, -3.0f, 6, 1, 6, new CubeDeformation(-0.3f, -0.05f, -0.3f)).m_171555_(false)
                .m_171514_(160, 18).m_171480_().m_171488_(-2.0f, 9.5f, -3.0f, 6, 3, 6, new CubeDeformation(-0.3f, -0.4f, -0.3f)).m_171555_(false),
            PartPose.f_171404_);

        // Same plate as arm_r_p1 with the pose's x and z-rotation negated. The same holds for p2
        // and p3 below, so changing one side's numbers without the other breaks the symmetry.
        armorLeftArm.m_171599_("arm_l_p1",
            CubeListBuilder.m_171558_()
                .m_171514_(184, 18).m_171480_().m_171488_(-3.5f, -1.8f, -3.5f, 7, 3, 7, new CubeDeformation(-0.1f, 0.0f, -0.2f)).m_171555_(false),
            PartPose.m_171423_(1.0f, -0.8f, 0.0f, 0.0f, 0.0f, -0.2f));

        armorLeftArm.m_171599_("arm_l_p2",
            CubeListBuilder.m_171558_()
                .m_171514_(212, 18).m_171480_().m_171488_(-3.5f, -0.2f, -3.5f, 7, 2, 7, new CubeDeformation(-0.3f, -0.2f, -0.4f)).m_171555_(false),
            PartPose.m_171423_(1.3f, 1.0f, 0.0f, 0.0f, 0.0f, -0.32f));

        armorLeftArm.m_171599_("arm_l_p3",
            CubeListBuilder.m_171558_()
                .m_171514_(0, 30).m_171480_().m_171488_(-3.0f, -0.25f, -3.0f, 6, 2, 6, new CubeDeformation(0.0f, -0.25f, -0.1f)).m_171555_(false),
            PartPose.m_171423_(1.6f, 2.3f, 0.0f, 0.0f, 0.0f, -0.42f));

        // ─── RIGHT LEG ───────────────────────────────────────────────────
        PartDefinition rightLeg = root.m_171599_("right_leg",
            CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9f, 12.0f, 0.0f));
        // Relative to the leg pivot at (-1.9, 12, 0). Three pieces cover the thigh, knee and shin,
        // from y -0.4 down to about 10.8, just above where the boots start at 9.45.
        PartDefinition leggingsR = rightLeg.m_171599_("leggings",
            CubeListBuilder.m_171558_()
                .m_171514_(24, 30).m_171488_(-2.5f, -0.4f, -2.5f, 5, 6, 5, new CubeDeformation(0.0f, -0.4f, 0.0f))
                .m_171514_(44, 30).m_171488_(-3.0f, 4.65f, -3.15f, 6, 3, 6, new CubeDeformation(-0.35f, -0.35f, -0.2f))
                .m_171514_(68, 30).m_171488_(-2.5f, 6.8f, -2.5f, 5, 4, 5, new CubeDeformation(-0.1f, -0.4f, -0.1f)),
            PartPose.f_171404_);

        // The knee wing is a child of the leggings rather than the leg, so it is switched on and
        // off together with the leggings in forSlot.
        leggingsR.m_171599_("leg_r_kw",
            CubeListBuilder.m_171558_()
                .m_171514_(140, 30).m_171488_(-0.5f, -2.4f, -0.5f, 1, 3, 2, new CubeDeformation(-0.2f, -0.2f, -0.2f))
                .m_171514_(146, 30).m_171488_(-0.5f, -1.6f, 0.8f, 1, 2, 2, new CubeDeformation(-0.2f, 0.0f, -0.3f)),
            PartPose.m_171423_(-2.65f, 6.1f, -2.2f, -0.6f, 0.0f, -0.35f));

        // Attached directly to the leg, beside the leggings and not inside them, so forSlot can
        // enable the boots alone for FEET. The cubes form a 6x3x6 cuff and two toe pieces that
        // reach forward to z -5.35.
        rightLeg.m_171599_("boots",
            CubeListBuilder.m_171558_()
                .m_171514_(88, 30).m_171488_(-3.0f, 9.45f, -3.0f, 6, 3, 6, new CubeDeformation(-0.4f, -0.35f, -0.3f))
                .m_171514_(112, 30).m_171488_(-2.5f, 10.35f, -4.2f, 5, 2, 2, new CubeDeformation(0.0f, -0.25f, -0.3f))
                .m_171514_(126, 30).m_171488_(-2.5f, 10.55f, -5.35f, 5, 2, 2, new CubeDeformation(-0.2f, -0.45f, -0.45f)),
            PartPose.f_171404_);

        // ─── LEFT LEG (espejo) ───────────────────────────────────────────
        PartDefinition leftLeg = root.m_171599_("left_leg",
            CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9f, 12.0f, 0.0f));
        // Mirror of the right leggings. The box coordinates are unchanged because the leg cubes
        // are centred on x = 0; only the parent pivot's x is flipped (1.9 against -1.9).
        PartDefinition leggingsL = leftLeg.m_171599_("leggings",
            CubeListBuilder.m_171558_()
                .m_171514_(24, 30).m_171480_().m_171488_(-2.5f, -0.4f, -2.5f, 5, 6, 5, new CubeDeformation(0.0f, -0.4f, 0.0f)).m_171555_(false)
                .m_171514_(44, 30).m_171480_().m_171488_(-3.0f, 4.65f, -3.15f, 6, 3, 6, new CubeDeformation(-0.35f, -0.35f, -0.2f)).m_171555_(false)
                .m_171514_(68, 30).m_171480_().m_171488_(-2.5f, 6.8f, -2.5f, 5, 4, 5, new CubeDeformation(-0.1f, -0.4f, -0.1f)).m_171555_(false),
            PartPose.f_171404_);

        // Same knee wing as leg_r_kw, with x (2.65) and z-rotation (0.35) negated in the pose.
        leggingsL.m_171599_("leg_l_kw",
            CubeListBuilder.m_171558_()
                .m_171514_(140, 30).m_171480_().m_171488_(-0.5f, -2.4f, -0.5f, 1, 3, 2, new CubeDeformation(-0.2f, -0.2f, -0.2f)).m_171555_(false)
                .m_171514_(146, 30).m_171480_().m_171488_(-0.5f, -1.6f, 0.8f, 1, 2, 2, new CubeDeformation(-0.2f, 0.0f, -0.3f)).m_171555_(false),
            PartPose.m_171423_(2.65f, 6.1f, -2.2f, -0.6f, 0.0f, 0.35f));

        // Mirror of the right boots, again using the same centred coordinates and texture offsets.
        leftLeg.m_171599_("boots",
            CubeListBuilder.m_171558_()
                .m_171514_(88, 30).m_171480_().m_171488_(-3.0f, 9.45f, -3.0f, 6, 3, 6, new CubeDeformation(-0.4f, -0.35f, -0.3f)).m_171555_(false)
                .m_171514_(112, 30).m_171480_().m_171488_(-2.5f, 10.35f, -4.2f, 5, 2, 2, new CubeDeformation(0.0f, -0.25f, -0.3f)).m_171555_(false)
                .m_171514_(126, 30).m_171480_().m_171488_(-2.5f, 10.55f, -5.35f, 5, 2, 2, new CubeDeformation(-0.2f, -0.45f, -0.45f)).m_171555_(false),
            PartPose.f_171404_);

        // Declares a 256 by 64 texture. Every texture offset above, such as (214, 0) for the
        // widest torso band, has to unwrap inside this area, or that cube will sample outside the
        // image.
        return LayerDefinition.m_171565_(mesh, 256, 64);
    }

}

/*
 * Builds the part tree for a heavy mob that carries an anchor on its back, and poses that tree
 * every frame from the entity's movement, attack value and a three-way state. createBodyLayer
 * defines the mesh, and the constructor then fetches the parts it needs by the same names. m_6973_
 * first runs m_233569_ over every part and halves the root's scale. It then applies walking,
 * head-yaw and state-0 attack motion, and finally overwrites the arm and torso values in states 1
 * and 2. The anchor exists as two identical copies, one under the torso and one under the root,
 * and the state decides which copy's f_104207_ flag is true.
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

/** AncreurModel — forme expressive avec ANCRES AMOVIBLES.
 * Charge : ancre repliée SUR LE DOS, masse LOURDE. Transition : s'accroupit,
 * soulève son ancre et LA JETTE au sol, où elle SE PLANTE. Fixé :
 * accroupi sur l'ancre fichée dans le sol. */
@OnlyIn(Dist.CLIENT)
public class AncreurModel<T extends Mob> extends HierarchicalModel<T> {
    /**
     * Layer key that AncreurRenderer hands to ctx.m_174023_ to get the root part this model's
     * constructor receives.
     */
    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(new ResourceLocation("torlavel", "ancreur"), "main");

    /**
     * These are handles for the parts m_6973_ writes to. head_c and the three back_c spikes get no
     * field, so no code here sets them one by one.
     */
    private final ModelPart root, pelvis, torso, head, armL, armR, foreL, foreR, legL, legR,
            anchorBack, anchorPlanted;

    /**
     * The torso's built pose and the state-1 torso formula both start from this value, so changing
     * it shifts the rest lean and the crouch together.
     */
    private static final float TORSO = 0.35f;

    /**
     * Each lookup starts from the parent under which createBodyLayer added that name. Both arms
     * own a child called fore, and that works only because each lookup starts from the specific
     * arm. anchor_planted is fetched from root, not from torso, matching where it was added.
     */
    public AncreurModel(ModelPart root) {
        this.root = root;
        this.pelvis = root.m_171324_("pelvis");
        ModelPart torso = pelvis.m_171324_("torso");
        this.torso = torso;
        this.head = torso.m_171324_("head");
        this.armL = torso.m_171324_("arm_l");
        this.armR = torso.m_171324_("arm_r");
        this.foreL = armL.m_171324_("fore");
        this.foreR = armR.m_171324_("fore");
        this.legL = pelvis.m_171324_("leg_l");
        this.legR = pelvis.m_171324_("leg_r");
        this.anchorBack = torso.m_171324_("anchor_back");
        this.anchorPlanted = root.m_171324_("anchor_planted");
    }

    /**
     * pelvis holds both legs and the torso. The torso holds the head, both arms, three back spikes
     * and anchor_back. anchor_planted hangs directly from root, so the torso lean and crouch set
     * in m_6973_ are not passed down to it. The mesh is handed to m_171565_ together with 256 and
     * 256.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        PartDefinition pelvis = root.m_171599_("pelvis", CubeListBuilder.m_171558_()
                .m_171514_(120, 76).m_171481_(-12.0F, -4.0F, -8.0F, 24, 10, 16), PartPose.m_171423_(0, 6.0F, 0, 0, 0, 0));

        // leg_r and leg_l use identical cubes, and the first pose value differs only in sign (−8
        // and 8). This mirrors the legs about the pelvis centre.
        pelvis.m_171599_("leg_r", CubeListBuilder.m_171558_()
                .m_171514_(144, 46).m_171481_(-6.0F, 0.0F, -6.0F, 12, 18, 12)
                .m_171514_(60, 102).m_171481_(-7.0F, 16.0F, -9.0F, 14, 7, 16)
                .m_171514_(192, 102).m_171481_(-6.5F, 6.0F, -6.5F, 13, 3, 13), PartPose.m_171423_(-8.0F, 4.0F, 0, 0, 0, 0));
        pelvis.m_171599_("leg_l", CubeListBuilder.m_171558_()
                .m_171514_(144, 46).m_171481_(-6.0F, 0.0F, -6.0F, 12, 18, 12)
                .m_171514_(60, 102).m_171481_(-7.0F, 16.0F, -9.0F, 14, 7, 16)
                .m_171514_(192, 102).m_171481_(-6.5F, 6.0F, -6.5F, 13, 3, 13), PartPose.m_171423_(8.0F, 4.0F, 0, 0, 0, 0));

        // TORSO fills the fourth pose slot here, the same field m_6973_ later writes as f_104203_.
        PartDefinition torso = pelvis.m_171599_("torso", CubeListBuilder.m_171558_()
                .m_171514_(0, 46).m_171481_(-12.0F, -14.0F, -8.0F, 24, 14, 16)               // ventre
                .m_171514_(0, 0).m_171481_(-18.0F, -36.0F, -11.0F, 36, 24, 22)               // lourde masse massive
                .m_171514_(0, 76).m_171481_(-18.5F, -26.0F, -11.5F, 37, 3, 23)               // ceinture d'écailles 1
                .m_171514_(0, 76).m_171481_(-18.5F, -32.0F, -11.5F, 37, 3, 23)               // ceinture d'écailles 2
                .m_171514_(52, 127).m_171481_(-2.0F, -30.0F, -11.6F, 4, 12, 1),
                PartPose.m_171423_(0, -4.0F, 0, TORSO, 0, 0));

        PartDefinition head = torso.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(200, 76).m_171481_(-7.0F, -12.0F, -8.0F, 14, 13, 13)
                .m_171514_(172, 127).m_171481_(-8.0F, -9.0F, -10.0F, 16, 3, 4)               // armure faciale dure (barbute)
                .m_171514_(228, 127).m_171481_(-5.0F, -6.0F, -8.6F, 3, 2, 1)
                .m_171514_(228, 127).m_171481_(2.0F, -6.0F, -8.6F, 3, 2, 1),                  // yeux
                PartPose.m_171423_(0, -34.0F, -9.0F, -0.25F, 0, 0));
        head.m_171599_("head_c", CubeListBuilder.m_171558_()                        // corne
                .m_171514_(62, 127).m_171481_(-2.0F, -6.0F, -2.0F, 4, 6, 4)
                .m_171514_(160, 127).m_171481_(-1.5F, -11.0F, -1.5F, 3, 5, 3)
                .m_171514_(212, 127).m_171481_(-1.0F, -15.0F, -1.0F, 2, 4, 2),
                PartPose.m_171423_(0, -12.0F, 1.0F, -0.4F, 0, 0));

        // The arms share cube lists but not poses: 0.2 against −0.4 in the fourth slot and 0.15
        // against −0.2 in the last. Their fore parts also differ (−0.3 and −0.6), so the rest
        // stance is deliberately uneven.
        PartDefinition armR = torso.m_171599_("arm_r", CubeListBuilder.m_171558_()
                .m_171514_(80, 46).m_171481_(-8.0F, -8.0F, -8.0F, 16, 14, 16)                // épaule massive
                .m_171514_(136, 0).m_171481_(-6.0F, 4.0F, -6.0F, 12, 20, 12),                // bras
                PartPose.m_171423_(-20.0F, -30.0F, 0, 0.2F, 0, 0.15F));
        armR.m_171599_("fore", CubeListBuilder.m_171558_()
                .m_171514_(184, 0).m_171481_(-6.5F, 0.0F, -6.5F, 13, 18, 13)
                .m_171514_(0, 102).m_171481_(-7.5F, 16.0F, -7.5F, 15, 10, 15)                // GROS POING
                .m_171514_(136, 102).m_171481_(-7.0F, 4.0F, -7.0F, 14, 3, 14),
                PartPose.m_171423_(0, 22.0F, 0, -0.3F, 0, 0));

        PartDefinition armL = torso.m_171599_("arm_l", CubeListBuilder.m_171558_()
                .m_171514_(80, 46).m_171481_(-8.0F, -8.0F, -8.0F, 16, 14, 16)
                .m_171514_(136, 0).m_171481_(-6.0F, 4.0F, -6.0F, 12, 20, 12),
                PartPose.m_171423_(20.0F, -30.0F, 0, -0.4F, 0, -0.2F));
        armL.m_171599_("fore", CubeListBuilder.m_171558_()
                .m_171514_(184, 0).m_171481_(-6.5F, 0.0F, -6.5F, 13, 18, 13)
                .m_171514_(0, 102).m_171481_(-7.5F, 16.0F, -7.5F, 15, 10, 15)
                .m_171514_(136, 102).m_171481_(-7.0F, 4.0F, -7.0F, 14, 3, 14),
                PartPose.m_171423_(0, 22.0F, 0, -0.6F, 0, 0));

        // Pointes dorsales
        torso.m_171599_("back_c0", CubeListBuilder.m_171558_()                      // pointe -X
                .m_171514_(62, 127).m_171481_(-2.0F, -6.0F, -2.0F, 4, 6, 4)
                .m_171514_(160, 127).m_171481_(-1.5F, -11.0F, -1.5F, 3, 5, 3)
                .m_171514_(220, 127).m_171481_(-1.0F, -14.0F, -1.0F, 2, 3, 2),
                PartPose.m_171423_(-9.0F, -36.0F, 6.0F, -0.5F, 0, -0.3F));
        torso.m_171599_("back_c1", CubeListBuilder.m_171558_()                      // dard central
                .m_171514_(0, 127).m_171481_(-3.0F, -8.0F, -3.0F, 6, 8, 6)
                .m_171514_(78, 127).m_171481_(-1.5F, -15.0F, -1.5F, 3, 7, 3)
                .m_171514_(212, 127).m_171481_(-1.0F, -19.0F, -1.0F, 2, 4, 2),
                PartPose.m_171423_(0, -36.0F, 6.0F, -0.5F, 0, 0));
        torso.m_171599_("back_c2", CubeListBuilder.m_171558_()                      // pointe +X (symétrique à back_c0)
                .m_171514_(62, 127).m_171481_(-2.0F, -6.0F, -2.0F, 4, 6, 4)
                .m_171514_(160, 127).m_171481_(-1.5F, -11.0F, -1.5F, 3, 5, 3)
                .m_171514_(220, 127).m_171481_(-1.0F, -14.0F, -1.0F, 2, 3, 2),
                PartPose.m_171423_(9.0F, -36.0F, 6.0F, -0.5F, 0, 0.3F));

        // Ancre repliée sur le dos (visible tant qu'elle n'est pas plantée)
        PartDefinition anchorBack = torso.m_171599_("anchor_back", CubeListBuilder.m_171558_()
                .m_171514_(116, 0).m_171481_(-2.5F, -36.0F, -2.5F, 5, 40, 5)                // tige
                .m_171514_(112, 127).m_171481_(-10.0F, -32.0F, -2.0F, 20, 4, 4)             // barre de traverse
                .m_171514_(90, 127).m_171481_(-4.0F, -42.0F, -1.5F, 8, 6, 3)                // tête
                .m_171514_(24, 127).m_171481_(-3.5F, 2.0F, -3.5F, 7, 6, 7),                 // couronnement
                PartPose.m_171423_(4.0F, -30.0F, 13.0F, 0.25F, 0, -0.75F));
        // The flukes are a mirrored pair, with offsets −2 and 2 and last pose values −2.3 and 2.3.
        // Each carries a three-box tip whose pose puts 3.1416 (π) in the fourth slot, turning the
        // tip half round relative to its fluke.
        PartDefinition anchorBackFlukeM1 = anchorBack.m_171599_("anchor_back_fluke_-1", CubeListBuilder.m_171558_()
                .m_171514_(120, 102).m_171481_(-2.0F, -2.0F, -2.0F, 4, 14, 4),
                PartPose.m_171423_(-2.0F, 6.0F, 0.0F, 0, 0, -2.3F));
        anchorBackFlukeM1.m_171599_("anchor_back_fluke_c-1", CubeListBuilder.m_171558_()
                .m_171514_(62, 127).m_171481_(-2.0F, -6.0F, -2.0F, 4, 6, 4)
                .m_171514_(160, 127).m_171481_(-1.5F, -11.0F, -1.5F, 3, 5, 3)
                .m_171514_(212, 127).m_171481_(-1.0F, -15.0F, -1.0F, 2, 4, 2),
                PartPose.m_171423_(0.0F, 13.0F, 0.0F, 3.1416F, 0, 0));
        PartDefinition anchorBackFluke1 = anchorBack.m_171599_("anchor_back_fluke_1", CubeListBuilder.m_171558_()
                .m_171514_(120, 102).m_171481_(-2.0F, -2.0F, -2.0F, 4, 14, 4),
                PartPose.m_171423_(2.0F, 6.0F, 0.0F, 0, 0, 2.3F));
        anchorBackFluke1.m_171599_("anchor_back_fluke_c1", CubeListBuilder.m_171558_()
                .m_171514_(62, 127).m_171481_(-2.0F, -6.0F, -2.0F, 4, 6, 4)
                .m_171514_(160, 127).m_171481_(-1.5F, -11.0F, -1.5F, 3, 5, 3)
                .m_171514_(212, 127).m_171481_(-1.0F, -15.0F, -1.0F, 2, 4, 2),
                PartPose.m_171423_(0.0F, 13.0F, 0.0F, 3.1416F, 0, 0));
        // Ancre plantée au sol (visible une fois jetée)
        PartDefinition anchorPlanted = root.m_171599_("anchor_planted", CubeListBuilder.m_171558_()
                .m_171514_(116, 0).m_171481_(-2.5F, -36.0F, -2.5F, 5, 40, 5)                // tige
                .m_171514_(112, 127).m_171481_(-10.0F, -32.0F, -2.0F, 20, 4, 4)             // barre de traverse
                .m_171514_(90, 127).m_171481_(-4.0F, -42.0F, -1.5F, 8, 6, 3)                // tête
                .m_171514_(24, 127).m_171481_(-3.5F, 2.0F, -3.5F, 7, 6, 7),                 // couronnement
                PartPose.m_171423_(0, 38.0F, -36.0F, 0.12F, 0, 0));
        // Same fluke and tip geometry and poses as the anchor_back copy, only under distinct names
        // so both trees can coexist. Any change to the anchor's shape must be made in both copies.
        PartDefinition anchorPlantedFlukeM1 = anchorPlanted.m_171599_("anchor_planted_fluke_-1", CubeListBuilder.m_171558_()
                .m_171514_(120, 102).m_171481_(-2.0F, -2.0F, -2.0F, 4, 14, 4),
                PartPose.m_171423_(-2.0F, 6.0F, 0.0F, 0, 0, -2.3F));
        anchorPlantedFlukeM1.m_171599_("anchor_planted_fluke_c-1", CubeListBuilder.m_171558_()
                .m_171514_(62, 127).m_171481_(-2.0F, -6.0F, -2.0F, 4, 6, 4)
                .m_171514_(160, 127).m_171481_(-1.5F, -11.0F, -1.5F, 3, 5, 3)
                .m_171514_(212, 127).m_171481_(-1.0F, -15.0F, -1.0F, 2, 4, 2),
                PartPose.m_171423_(0.0F, 13.0F, 0.0F, 3.1416F, 0, 0));
        PartDefinition anchorPlantedFluke1 = anchorPlanted.m_171599_("anchor_planted_fluke_1", CubeListBuilder.m_171558_()
                .m_171514_(120, 102).m_171481_(-2.0F, -2.0F, -2.0F, 4, 14, 4),
                PartPose.m_171423_(2.0F, 6.0F, 0.0F, 0, 0, 2.3F));
        anchorPlantedFluke1.m_171599_("anchor_planted_fluke_c1", CubeListBuilder.m_171558_()
                .m_171514_(62, 127).m_171481_(-2.0F, -6.0F, -2.0F, 4, 6, 4)
                .m_171514_(160, 127).m_171481_(-1.5F, -11.0F, -1.5F, 3, 5, 3)
                .m_171514_(212, 127).m_171481_(-1.0F, -15.0F, -1.0F, 2, 4, 2),
                PartPose.m_171423_(0.0F, 13.0F, 0.0F, 3.1416F, 0, 0));

        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * Returns the same root the constructor received; m_6973_ applies its 0.5 scale to this root.
     */
    @Override
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Cubic ease t²(3−2t), applied after Mth.m_14036_ with 0 and 1. For inputs 0, 0.5 and 1 it
     * gives 0, 0.5 and 1, with zero slope at both ends, so lift and cast start and stop gently.
     */
    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Writes one value into all three of f_233553_, f_233554_ and f_233555_ of the given part.
     */
    private static void scale(ModelPart part, float s) {
        part.f_233553_ = s;
        part.f_233554_ = s;
        part.f_233555_ = s;
    }

    /**
     * Steps run in a fixed order: reset pass, base motion, attack, anchor flags, then state
     * overrides. Moving the overrides earlier would let walking or attack values win in states 1
     * and 2. Entities that are not FailleAnimated get state 0 and prog 0, so they only walk, turn
     * the head and swing.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // m_233569_ runs on every part before any value is set. The later += lines on armL, armR,
        // foreR and torso add to whatever each part holds after this pass.
        root.m_171331_().forEach(ModelPart::m_233569_);
        // Set on every call, after the pass above, so the halved size holds on each frame.
        scale(root, 0.5f); // taille réduite de moitié, animations inchangées
        // État : 0 = charge, 1 = transition, 2 = fixé
        int state = entity instanceof FailleAnimated anim ? anim.failleState() : 0;
        float prog = entity instanceof FailleAnimated anim
                ? Mth.m_14036_(anim.failleProgress(ageInTicks), 0f, 1f) : 0f;

        // amt is limbSwingAmount × 1.5, capped at 1. For example, 0.4 gives 0.6, and anything from
        // about 0.667 up gives full amplitude.
        float t = limbSwing * 0.6f;
        float amt = Math.min(1.0f, limbSwingAmount * 1.5f);
        // legL and legR receive equal and opposite values, so one leg moves forward while the
        // other moves back. Torso roll uses the same term at 0.06.
        this.legL.f_104203_ = Mth.m_14031_(t) * 0.55f * amt;
        this.legR.f_104203_ = -Mth.m_14031_(t) * 0.55f * amt;
        this.torso.f_104205_ = Mth.m_14031_(t) * 0.06f * amt;
        // 0.017453292 converts degrees to radians, and the extra 0.5 halves the turn. A netHeadYaw
        // of 60 gives 60 × 0.01745 × 0.5 ≈ 0.52.
        this.head.f_104204_ = netHeadYaw * 0.017453292f * 0.5f;
        // Only armL follows the gait. In states 1 and 2 its f_104203_ is overwritten with =, which
        // drops this term.
        this.armL.f_104203_ += -Mth.m_14031_(t) * 0.4f * amt;

        // s is the inherited f_102608_. Attack motion runs only when s is above zero and the state
        // is 0. It adds to armR, foreR and torso f_104203_, but replaces torso f_104204_. Every
        // term scales with sw = Mth.m_14031_(s·π).
        float s = this.f_102608_;
        if (s > 0f && state == 0) {
            float sw = Mth.m_14031_(s * (float) Math.PI);
            this.armR.f_104203_ += -1.9f * sw;
            this.armR.f_104205_ += 0.35f * sw;
            this.foreR.f_104203_ += -0.5f * sw;
            this.torso.f_104204_ = -0.35f * sw;
            this.torso.f_104203_ += 0.15f * sw;
        }

        // Bascule des ancres selon l'état (transition soulève+jette, fixé assis)
        boolean planted = state == 2
                || (state == 1 && prog > 0.55f);
        // The two flags are always opposite, so exactly one anchor copy is flagged true. The swap
        // happens at prog 0.55, while the cast input is (0.55−0.45)/0.15 ≈ 0.67, partway through
        // the throw.
        this.anchorBack.f_104207_ = !planted;
        this.anchorPlanted.f_104207_ = planted;

        // Both arms share one f_104203_ value here. Their f_104205_ values are mirrored at −0.25
        // and 0.25.
        if (state == 1) {
            // S'accroupit, soulève les ancres, puis les jette au sol.
            final float TLOW = 0.45f;
            // The lift input reaches 1 at prog 0.45, and the cast input reaches 1 at prog 0.6.
            float lift = smooth(prog / TLOW);                      // garde les ancres, s'abaisse
            float cast = smooth((prog - TLOW) / 0.15f);            // les jette en avant
            // At prog 0.45, lift = smooth(1) = 1 and cast = smooth(0) = 0. That gives arm = −2.6
            // and torso = 0.35 − 0.2 = 0.15. Once both inputs sit at 1, arm = −1.2 and torso =
            // 0.35 − 0.2 + 0.6 = 0.75, matching the state-2 values.
            float arm = -2.6f * lift + 1.4f * cast;
            this.armL.f_104203_ = arm;
            this.armR.f_104203_ = arm;
            this.armL.f_104205_ = -0.25f;           // bras écartés
            this.armR.f_104205_ = 0.25f;
            this.foreL.f_104203_ = -0.2f;
            this.foreR.f_104203_ = -0.2f;
            this.torso.f_104203_ = TORSO - 0.2f * lift + 0.6f * cast;   // s'accroupit puis plonge en avant
        } else if (state == 2) {
            // Tassé assis sur les ancres plantées.
            this.torso.f_104203_ = 0.75f;
            // State 2 fixes the arms at −1.2 and the torso at 0.75, the same values state 1
            // reaches once both inputs are at 1, so the hand-over shows no jump there.
            this.armL.f_104203_ = -1.2f;
            this.armR.f_104203_ = -1.2f;
            this.armL.f_104205_ = -0.25f;
            this.armR.f_104205_ = 0.25f;
            this.foreL.f_104203_ = -0.2f;
            this.foreR.f_104203_ = -0.2f;
            // This term is added on top of the fixed 0.75 and depends only on ageInTicks, not on
            // movement.
            this.torso.f_104203_ += 0.03f * Mth.m_14031_(ageInTicks * 0.5f);
        }
    }
}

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
 * Modèle procédural de l'Archonte, construit et animé en Java.
 *
 * Animations ({@link #m_6973_}) : idle (flottement du corps, halo pivotant, fragments orbitaux, lambeaux de
 * robe), puis réactions aux poses du boss ({@link TitanAnimated}) — SUMMON, ROAR, SLAM, BEAM, CHARGE, THROW,
 * STUNNED, HURT — superposées à l'idle.
 */
@OnlyIn(Dist.CLIENT)
public class ArchonteModel<T extends Mob> extends HierarchicalModel<T> {

    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(new ResourceLocation("torlavel", "archonte"), "main");

    /** Hauteur de repos du corps dans {@link #root} (axe Y inversé, comme toutes les parts entité). */
    private static final float BODY_Y = -56F;

    private final ModelPart root;

    // --- Corps ---
    private final ModelPart body;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart halo;        // anneau derrière la tête

    // --- Bras & lambeaux de robe ---
    private final ModelPart orbit;       // pivot des fragments orbitaux
    private final ModelPart[] arm  = new ModelPart[2];   // épaules (enfants du torse)
    private final ModelPart[] elbow = new ModelPart[2];  // coudes (enfants des épaules)
    private final ModelPart[] hand  = new ModelPart[2];  // mains en griffes (enfants des coudes)
    private final ModelPart[] tatter = new ModelPart[10];

    // --- Fragments orbitaux (enfants de `orbit`) ---
    private final ModelPart[] rock = new ModelPart[6];

    public ArchonteModel(ModelPart root) {
        this.root = root;
        this.body    = root.m_171324_("body");
        this.torso   = body.m_171324_("torso");
        this.head    = torso.m_171324_("head");
        this.jaw     = head.m_171324_("jaw");
        this.halo    = head.m_171324_("halo");
        // orbit hangs from root, not body, so the body bob, the STUNNED sink and the BEAM and
        // THROW yaw never move the rocks. Only orbit's own yaw does.
        this.orbit   = root.m_171324_("orbit");
        ModelPart bot = body.m_171324_("robe");
        // Parts are looked up by name, so tatter0 to tatter9 here, and the rock, arm, elbow and
        // hand names below, must match createBodyLayer.
        for (int t = 0; t < 10; t++) tatter[t] = bot.m_171324_("tatter" + t);
        for (int i = 0; i < rock.length; i++) rock[i] = orbit.m_171324_("rock" + i);
        // Index 0 is the right arm and index 1 the left, matching SIDE.
        String[] arms = {"arm_r", "arm_l"};
        for (int i = 0; i < 2; i++) {
            arm[i]   = torso.m_171324_(arms[i]);
            elbow[i] = arm[i].m_171324_(arms[i] + "_elbow");
            hand[i]  = elbow[i].m_171324_(arms[i] + "_hand");
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // --- CORPS ---
        // Les offsets Y des parts entité sont inversés : le corps est ancré à BODY_Y et la robe descend
        // jusqu'au sol, tandis que torse → tête → halo montent au-dessus.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, BODY_Y, 0F, 0F, 0F, 0F));
        // Robe évasée en quatre étages, du col jusqu'à l'ourlet au sol.
        PartDefinition bot = body.m_171599_("robe", CubeListBuilder.m_171558_()
                .m_171514_(238, 62).m_171481_(-11.0F, -2.0F, -8.0F, 22.0F, 12.0F, 16.0F)
                .m_171514_(0, 62).m_171481_(-14.0F, 10.0F, -10.0F, 28.0F, 16.0F, 20.0F)
                .m_171514_(152, 0).m_171481_(-18.0F, 26.0F, -13.0F, 36.0F, 16.0F, 26.0F)
                .m_171514_(0, 0).m_171481_(-22.0F, 42.0F, -16.0F, 44.0F, 30.0F, 32.0F), // ourlet au sol
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        // 10 lambeaux autour de la base, juste sous l'ourlet, longueurs alternées.
        bot.m_171599_("tatter0", CubeListBuilder.m_171558_().m_171514_(376, 98)
                .m_171481_(-2.5F, 0.0F, -0.5F, 5.0F, 9.0F, 1.0F), PartPose.m_171423_(4.0F, 71.0F, 14.0F, 0F, 0F, 0F));
        bot.m_171599_("tatter1", CubeListBuilder.m_171558_().m_171514_(352, 98)
                .m_171481_(-2.5F, 0.0F, -0.5F, 5.0F, 10.0F, 1.0F), PartPose.m_171423_(14.0F, 71.0F, 9.0F, 0F, 0F, 0F));
        bot.m_171599_("tatter2", CubeListBuilder.m_171558_().m_171514_(332, 98)
                .m_171481_(-2.5F, 0.0F, -0.5F, 5.0F, 11.0F, 1.0F), PartPose.m_171423_(19.0F, 71.0F, 2.0F, 0F, 0F, 0F));
        bot.m_171599_("tatter3", CubeListBuilder.m_171558_().m_171514_(304, 98)
                .m_171481_(-2.5F, 0.0F, -0.5F, 5.0F, 12.0F, 1.0F), PartPose.m_171423_(17.0F, 71.0F, -7.0F, 0F, 0F, 0F));
        bot.m_171599_("tatter4", CubeListBuilder.m_171558_().m_171514_(292, 98)
                .m_171481_(-2.5F, 0.0F, -0.5F, 5.0F, 13.0F, 1.0F), PartPose.m_171423_(8.0F, 71.0F, -13.0F, 0F, 0F, 0F));
        bot.m_171599_("tatter5", CubeListBuilder.m_171558_().m_171514_(212, 98)
                .m_171481_(-2.5F, 0.0F, -0.5F, 5.0F, 14.0F, 1.0F), PartPose.m_171423_(-4.0F, 71.0F, -14.0F, 0F, 0F, 0F));
        // Same size as tatter0, so it reuses that texture area; tatters 0 to 3 and 6 to 9 pair up
        // this way. The hem spans Y 42 to 72, so tatters at 71 start one unit inside it.
        bot.m_171599_("tatter6", CubeListBuilder.m_171558_().m_171514_(376, 98)
                .m_171481_(-2.5F, 0.0F, -0.5F, 5.0F, 9.0F, 1.0F), PartPose.m_171423_(-14.0F, 71.0F, -9.0F, 0F, 0F, 0F));
        bot.m_171599_("tatter7", CubeListBuilder.m_171558_().m_171514_(352, 98)
                .m_171481_(-2.5F, 0.0F, -0.5F, 5.0F, 10.0F, 1.0F), PartPose.m_171423_(-19.0F, 71.0F, -2.0F, 0F, 0F, 0F));
        bot.m_171599_("tatter8", CubeListBuilder.m_171558_().m_171514_(332, 98)
                .m_171481_(-2.5F, 0.0F, -0.5F, 5.0F, 11.0F, 1.0F), PartPose.m_171423_(-17.0F, 71.0F, 7.0F, 0F, 0F, 0F));
        bot.m_171599_("tatter9", CubeListBuilder.m_171558_().m_171514_(304, 98)
                .m_171481_(-2.5F, 0.0F, -0.5F, 5.0F, 12.0F, 1.0F), PartPose.m_171423_(-8.0F, 71.0F, 13.0F, 0F, 0F, 0F));
        // Tronc encastré dans le haut de la robe.
        PartDefinition torso = body.m_171599_("torso", CubeListBuilder.m_171558_()
                .m_171514_(354, 0).m_171481_(-12.0F, -24.0F, -7.0F, 24.0F, 24.0F, 14.0F)  // torse
                .m_171514_(124, 62).m_171481_(-18.0F, -30.0F, -10.0F, 36.0F, 8.0F, 21.0F)  // épaulière
                .m_171514_(410, 62).m_171481_(-15.0F, -22.0F, 7.0F, 30.0F, 18.0F, 4.0F),  // plaque dorsale
                PartPose.m_171423_(0F, -2F, 0F, 0F, 0F, 0F));
        // Tête ancrée au col (Y -30).
        PartDefinition head = torso.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(276, 0).m_171481_(-10.0F, -21.0F, -9.0F, 20.0F, 22.0F, 19.0F)  // crâne
                .m_171514_(224, 98).m_171481_(-7.0F, -17.0F, -10.0F, 14.0F, 12.0F, 2.0F)  // masque
                .m_171514_(490, 98).m_171481_(-6.0F, -13.0F, -10.5F, 4.0F, 2.0F, 1.0F)   // oeil
                .m_171514_(490, 98).m_171481_(2.0F, -13.0F, -10.5F, 4.0F, 2.0F, 1.0F)    // oeil
                .m_171514_(484, 98).m_171481_(-1.0F, -10.0F, -10.5F, 2.0F, 3.0F, 1.0F),  // arête sous les yeux
                PartPose.m_171423_(0F, -30F, -1F, 0F, 0F, 0F));
        // Mâchoire : pivot en haut, bas du visage.
        head.m_171599_("jaw", CubeListBuilder.m_171558_()
                .m_171514_(420, 98).m_171481_(-5.0F, 0.0F, -1.5F, 10.0F, 6.0F, 2.0F),
                PartPose.m_171423_(0F, -5F, -9F, 0F, 0F, 0F));
        // Couronne de six cornes en éventail, symétriques deux à deux.
        head.m_171599_("horn0", CubeListBuilder.m_171558_()
                .m_171514_(256, 98).m_171481_(-2.5F, -9.0F, -2.5F, 5.0F, 9.0F, 5.0F)
                .m_171514_(364, 98).m_171481_(-1.5F, -17.0F, -1.5F, 3.0F, 8.0F, 3.0F)
                .m_171514_(408, 98).m_171481_(-1.0F, -24.0F, -1.0F, 2.0F, 7.0F, 2.0F),
                PartPose.m_171423_(-8F, -21F, 0F, -0.3F, 0F, 1.1606F));
        // This is the middle pair of the crown. horn0 and horn5 lean most (roll ±1.1606), horn2
        // and horn3 least (±0.2321).
        head.m_171599_("horn1", CubeListBuilder.m_171558_()
                .m_171514_(132, 98).m_171481_(-3.0F, -11.0F, -3.0F, 6.0F, 11.0F, 6.0F)
                .m_171514_(276, 98).m_171481_(-2.0F, -21.0F, -2.0F, 4.0F, 10.0F, 4.0F)
                .m_171514_(400, 98).m_171481_(-1.0F, -29.0F, -1.0F, 2.0F, 8.0F, 2.0F),
                PartPose.m_171423_(-5F, -21F, 2F, -0.3F, 0F, 0.6964F));
        head.m_171599_("horn2", CubeListBuilder.m_171558_()
                .m_171514_(48, 98).m_171481_(-3.5F, -13.0F, -3.5F, 7.0F, 13.0F, 7.0F)
                .m_171514_(192, 98).m_171481_(-2.5F, -24.0F, -2.5F, 5.0F, 11.0F, 5.0F)
                .m_171514_(344, 98).m_171481_(-1.0F, -34.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.m_171423_(-2F, -21F, 3F, -0.3F, 0F, 0.2321F));
        head.m_171599_("horn3", CubeListBuilder.m_171558_()
                .m_171514_(48, 98).m_171481_(-3.5F, -13.0F, -3.5F, 7.0F, 13.0F, 7.0F)
                .m_171514_(192, 98).m_171481_(-2.5F, -24.0F, -2.5F, 5.0F, 11.0F, 5.0F)
                .m_171514_(344, 98).m_171481_(-1.0F, -34.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.m_171423_(2F, -21F, 3F, -0.3F, 0F, -0.2321F));
        // Mirror of horn1: X and roll are negated, with the same boxes and texture.
        head.m_171599_("horn4", CubeListBuilder.m_171558_()
                .m_171514_(132, 98).m_171481_(-3.0F, -11.0F, -3.0F, 6.0F, 11.0F, 6.0F)
                .m_171514_(276, 98).m_171481_(-2.0F, -21.0F, -2.0F, 4.0F, 10.0F, 4.0F)
                .m_171514_(400, 98).m_171481_(-1.0F, -29.0F, -1.0F, 2.0F, 8.0F, 2.0F),
                PartPose.m_171423_(5F, -21F, 2F, -0.3F, 0F, -0.6964F));
        head.m_171599_("horn5", CubeListBuilder.m_171558_()
                .m_171514_(256, 98).m_171481_(-2.5F, -9.0F, -2.5F, 5.0F, 9.0F, 5.0F)
                .m_171514_(364, 98).m_171481_(-1.5F, -17.0F, -1.5F, 3.0F, 8.0F, 3.0F)
                .m_171514_(408, 98).m_171481_(-1.0F, -24.0F, -1.0F, 2.0F, 7.0F, 2.0F),
                PartPose.m_171423_(8F, -21F, 0F, -0.3F, 0F, -1.1606F));
        // Halo : anneau vertical de 28 petits cubes derrière la tête.
        head.m_171599_("halo", CubeListBuilder.m_171558_()
                .m_171514_(476, 98).m_171481_(19.5F, -1.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(18.5F, 3.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(17.5F, 7.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(14.5F, 11.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(11.5F, 14.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(7.5F, 17.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(3.5F, 18.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-1.5F, 19.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-6.5F, 18.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-10.5F, 17.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-14.5F, 14.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-17.5F, 11.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-20.5F, 7.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-21.5F, 3.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-22.5F, -1.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-21.5F, -6.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-20.5F, -10.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-17.5F, -14.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-14.5F, -17.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-10.5F, -20.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-6.5F, -21.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(-1.5F, -22.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(3.5F, -21.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(7.5F, -20.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(11.5F, -17.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(14.5F, -14.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(17.5F, -10.5F, -0.5F, 3.0F, 3.0F, 1.0F)
                .m_171514_(476, 98).m_171481_(18.5F, -6.5F, -0.5F, 3.0F, 3.0F, 1.0F),
                PartPose.m_171423_(0F, -14F, 13F, 0F, 0F, 0F));

        // BRAS DROIT (enfant du torse) : épaule → coude → main à quatre griffes.
        PartDefinition ra = torso.m_171599_("arm_r", CubeListBuilder.m_171558_()
                .m_171514_(96, 62).m_171481_(-3.5F, -2.0F, -3.5F, 7.0F, 24.0F, 7.0F), // biceps
                PartPose.m_171423_(-16F, -26F, 0F, -0.1F, 0F, 0.22F));
        // Y 21 sits near the lower end of the biceps (-2 to 22). The -0.45 pitch is also the idle
        // base set in the animation.
        PartDefinition rm = ra.m_171599_("arm_r_elbow", CubeListBuilder.m_171558_()
                .m_171514_(314, 62).m_171481_(-5.5F, 0.0F, -5.5F, 11.0F, 13.0F, 11.0F) // coude
                .m_171514_(116, 98).m_171481_(-2.0F, 8.0F, -2.0F, 4.0F, 14.0F, 4.0F), // avant-bras
                PartPose.m_171423_(0F, 21F, 0F, -0.45F, 0F, 0F));
        // Y 22 is the lower end of the forearm (8 to 22).
        PartDefinition rh = rm.m_171599_("arm_r_hand", CubeListBuilder.m_171558_()
                .m_171514_(444, 98).m_171481_(-3.0F, 0.0F, -2.0F, 6.0F, 4.0F, 4.0F), // paume
                PartPose.m_171423_(0F, 22F, 0F, 0F, 0F, 0F));
        // Fingers are never looked up, so they only follow the hand. The outer fingers are shorter
        // and fan out more (roll ±0.18 against ±0.06).
        rh.m_171599_("arm_r_f0", CubeListBuilder.m_171558_().m_171514_(472, 98)
                .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 7.05F, 1.0F), PartPose.m_171423_(-2.25F, 4F, 0F, 0F, 0F, -0.18F));
        rh.m_171599_("arm_r_f1", CubeListBuilder.m_171558_().m_171514_(416, 98)
                .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 8.35F, 1.0F), PartPose.m_171423_(-0.75F, 4F, 0F, 0F, 0F, -0.06F));
        rh.m_171599_("arm_r_f2", CubeListBuilder.m_171558_().m_171514_(416, 98)
                .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 8.35F, 1.0F), PartPose.m_171423_(0.75F, 4F, 0F, 0F, 0F, 0.06F));
        rh.m_171599_("arm_r_f3", CubeListBuilder.m_171558_().m_171514_(472, 98)
                .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 7.05F, 1.0F), PartPose.m_171423_(2.25F, 4F, 0F, 0F, 0F, 0.18F));

        // BRAS GAUCHE (miroir X) : même assemblage.
        PartDefinition la = torso.m_171599_("arm_l", CubeListBuilder.m_171558_()
                .m_171514_(96, 62).m_171481_(-3.5F, -2.0F, -3.5F, 7.0F, 24.0F, 7.0F), // biceps
                PartPose.m_171423_(16F, -26F, 0F, -0.1F, 0F, -0.22F));
        PartDefinition lm = la.m_171599_("arm_l_elbow", CubeListBuilder.m_171558_()
                .m_171514_(314, 62).m_171481_(-5.5F, 0.0F, -5.5F, 11.0F, 13.0F, 11.0F) // coude
                .m_171514_(116, 98).m_171481_(-2.0F, 8.0F, -2.0F, 4.0F, 14.0F, 4.0F), // avant-bras
                PartPose.m_171423_(0F, 21F, 0F, -0.45F, 0F, 0F));
        PartDefinition lh = lm.m_171599_("arm_l_hand", CubeListBuilder.m_171558_()
                .m_171514_(444, 98).m_171481_(-3.0F, 0.0F, -2.0F, 6.0F, 4.0F, 4.0F), // paume
                PartPose.m_171423_(0F, 22F, 0F, 0F, 0F, 0F));
        lh.m_171599_("arm_l_f0", CubeListBuilder.m_171558_().m_171514_(472, 98)
                .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 7.05F, 1.0F), PartPose.m_171423_(-2.25F, 4F, 0F, 0F, 0F, -0.18F));
        lh.m_171599_("arm_l_f1", CubeListBuilder.m_171558_().m_171514_(416, 98)
                .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 8.35F, 1.0F), PartPose.m_171423_(-0.75F, 4F, 0F, 0F, 0F, -0.06F));
        lh.m_171599_("arm_l_f2", CubeListBuilder.m_171558_().m_171514_(416, 98)
                .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 8.35F, 1.0F), PartPose.m_171423_(0.75F, 4F, 0F, 0F, 0F, 0.06F));
        lh.m_171599_("arm_l_f3", CubeListBuilder.m_171558_().m_171514_(472, 98)
                .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 7.05F, 1.0F), PartPose.m_171423_(2.25F, 4F, 0F, 0F, 0F, 0.18F));

        // --- FRAGMENTS ORBITAUX (enfants de la racine, pas du corps) ---
        // 6 rochers autour du boss, dont trois portent un cristal.
        PartDefinition orbit = root.m_171599_("orbit", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F)); // pivot de la rotation Y animée
        PartDefinition r0 = orbit.m_171599_("rock0", CubeListBuilder.m_171558_().m_171514_(358, 62).m_171481_(-6.5F, -6.5F, -6.5F, 13.0F, 10.0F, 13.0F), PartPose.m_171423_(41F, -96F, 7F, 0F, 0F, 0F));
        // The pivot at -6.5 is the top face of the rock box (-6.5 to 3.5), so the crystal stands
        // on the rock and turns with it. rock5's crystal uses -6.0 to match its smaller box.
        r0.m_171599_("rock0_crystal", CubeListBuilder.m_171558_().m_171514_(316, 98).m_171481_(-2.0F, -8.0F, -2.0F, 4.0F, 8.0F, 4.0F).m_171514_(388, 98).m_171481_(-1.5F, -15.0F, -1.5F, 3.0F, 7.0F, 3.0F).m_171514_(464, 98).m_171481_(-1.0F, -21.0F, -1.0F, 2.0F, 6.0F, 2.0F), PartPose.m_171423_(0F, -6.5F, 0F, 0.2F, 0F, 0.3F));
        orbit.m_171599_("rock1", CubeListBuilder.m_171558_().m_171514_(76, 98).m_171481_(-5.0F, -5.0F, -5.0F, 10.0F, 8.0F, 10.0F), PartPose.m_171423_(12F, -46F, 44F, 0.7F, 0.9F, 0.4F));
        orbit.m_171599_("rock2", CubeListBuilder.m_171558_().m_171514_(156, 98).m_171481_(-4.5F, -4.5F, -4.5F, 9.0F, 7.0F, 9.0F), PartPose.m_171423_(-31F, -126F, 26F, 0.4F, 1.8F, 0F));
        PartDefinition r3 = orbit.m_171599_("rock3", CubeListBuilder.m_171558_().m_171514_(358, 62).m_171481_(-6.5F, -6.5F, -6.5F, 13.0F, 10.0F, 13.0F), PartPose.m_171423_(-41F, -71F, -15F, 0.1F, 2.7F, 0.4F));
        r3.m_171599_("rock3_crystal", CubeListBuilder.m_171558_().m_171514_(316, 98).m_171481_(-2.0F, -8.0F, -2.0F, 4.0F, 8.0F, 4.0F).m_171514_(388, 98).m_171481_(-1.5F, -15.0F, -1.5F, 3.0F, 7.0F, 3.0F).m_171514_(464, 98).m_171481_(-1.0F, -21.0F, -1.0F, 2.0F, 6.0F, 2.0F), PartPose.m_171423_(0F, -6.5F, 0F, 0.2F, 0F, 0.3F));
        orbit.m_171599_("rock4", CubeListBuilder.m_171558_().m_171514_(76, 98).m_171481_(-5.0F, -5.0F, -5.0F, 10.0F, 8.0F, 10.0F), PartPose.m_171423_(-7F, -111F, -41F, 0.8F, 3.6F, 0F));
        PartDefinition r5 = orbit.m_171599_("rock5", CubeListBuilder.m_171558_().m_171514_(0, 98).m_171481_(-6.0F, -6.0F, -6.0F, 12.0F, 10.0F, 12.0F), PartPose.m_171423_(35F, -31F, -30F, 0.5F, 4.5F, 0.4F));
        r5.m_171599_("rock5_crystal", CubeListBuilder.m_171558_().m_171514_(316, 98).m_171481_(-2.0F, -8.0F, -2.0F, 4.0F, 8.0F, 4.0F).m_171514_(388, 98).m_171481_(-1.5F, -15.0F, -1.5F, 3.0F, 7.0F, 3.0F).m_171514_(464, 98).m_171481_(-1.0F, -21.0F, -1.0F, 2.0F, 6.0F, 2.0F), PartPose.m_171423_(0F, -6.0F, 0F, 0.2F, 0F, 0.3F));

        // The texture is 512×128. A w×h×d box at (u,v) takes 2(w+d) by d+h texels. So the robe
        // hem, 44×30×32 at (0,0), fills 152×62, which is why the next boxes start at u=152 and
        // v=62.
        return LayerDefinition.m_171565_(mesh, 512, 128);
    }

    @Override
    public ModelPart m_142109_() {
        // Both body and orbit hang from this root.
        return root;
    }

    /**
     * Must equal the tatter array length and the number of tatter parts; the constructor loop uses
     * its own literal 10.
     */
    private static final int TATTERS = 10;
    // Hauteurs de repos des fragments orbitaux, autour desquelles ils flottent.
    private static final float[] ROCK_Y = {-96f, -46f, -126f, -71f, -111f, -31f};
    // Keyframes [p0,v0, p1,v1, …] lues par kf().
    // Frappe : recul du corps vers le haut, puis plongée à l'impact ; bras levés puis abattus.
    private static final float[] SLAM_RISE  = {0f,0f, .45f,-14f, .58f,6f, .85f,6f, 1f,0f};
    /**
     * The key times match SLAM_RISE. The arms peak at p=0.45 while the body is highest (-14, that
     * is 14 units up, since Y is inverted), then fall at 0.58 when it drops.
     */
    private static final float[] SLAM_ARM   = {0f,0f, .45f,-2.6f,.58f,-.7f, .85f,-.7f, 1f,0f};
    // Lancer : le bras droit s'arme haut puis s'abat, le torse recule puis se penche en avant.
    private static final float[] THROW_ARM  = {0f,0f, .45f,-2.7f,.60f,-2.7f,.72f,-1.35f,.90f,-1.35f, 1f,0f};
    /**
     * Same key times as THROW_ARM, so the torso leans back while the arm is cocked (0.45 to 0.60)
     * and leans forward from 0.72 as the arm comes down.
     */
    private static final float[] THROW_LEAN = {0f,0f, .45f,-.15f,.60f,-.15f,.72f,.25f, .90f,.25f, 1f,0f};
    // Charge : bref recul, puis le corps plonge en avant.
    private static final float[] CHARGE_LEAN = {0f,0f, .50f,-.15f,.62f,.55f, .95f,.55f, 1f,0f};
    private static final int[] SIDE = {-1, 1}; // [bras droit, bras gauche]

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Idle : le corps flotte doucement ; les poses ci-dessous s'ajoutent ensuite.
        body.f_104201_ = BODY_Y + 2.5F * Mth.m_14031_(ageInTicks * 0.05F);
        // Body rotations are reset every frame because BEAM, THROW, CHARGE and STUNNED assign them
        // outright. Every field a pose touches is first set absolutely in this idle block, so a
        // finished pose leaves nothing behind. The body Y above swings 2.5 either side of BODY_Y,
        // from -58.5 to -53.5.
        body.f_104204_ = 0F;
        body.f_104203_ = 0F;
        body.f_104205_ = 0F;
        torso.f_104203_ = 0.04F * Mth.m_14031_(ageInTicks * 0.04F);
        head.f_104203_ = 0.05F * Mth.m_14031_(ageInTicks * 0.03F);
        head.f_104204_ = 0.15F * Mth.m_14031_(ageInTicks * 0.017F);
        // The jaw pitch stays between 0 and 0.06, so it never closes past its rest pose.
        jaw.f_104203_ = 0.03F + 0.03F * Mth.m_14031_(ageInTicks * 0.06F);            // murmure perpétuel

        // Pitch and scale are reset here because STUNNED tilts the halo and SUMMON and ROAR
        // enlarge it. The ring's cubes circle the pivot at radius 21 in the XY plane, so a Z
        // rotation spins it in place and scaling grows it around the head.
        halo.f_104203_ = 0F; halo.f_104205_ = ageInTicks * 0.01F; scale(halo, 1F);  // halo qui tourne lentement dans son plan

        // One full turn every 524 ticks (2π/0.012).
        orbit.f_104204_ = ageInTicks * 0.012F;                                    // orbite lente autour du boss
        // Chaque fragment flotte autour de sa hauteur de repos, en phase décalée.
        for (int i = 0; i < rock.length; i++) {
            // ROCK_Y[i] must match the Y of rock i in createBodyLayer, because this assignment
            // replaces it. The 1.3 rad phase step per rock keeps them from bobbing together, each
            // by ±3 units.
            rock[i].f_104201_ = ROCK_Y[i] + 3F * Mth.m_14031_(ageInTicks * 0.04F + i * 1.3F);
        }

        // Lambeaux de robe : ondulation propre à chacun.
        for (int t = 0; t < TATTERS; t++) {
            // Phase steps of 0.9 and 1.7 rad keep neighbouring tatters out of step.
            tatter[t].f_104203_ = 0.12F * Mth.m_14031_(ageInTicks * 0.07F + t * 0.9F);
            tatter[t].f_104205_ = 0.08F * Mth.m_14031_(ageInTicks * 0.05F + t * 1.7F);
        }

        // Bras en chaîne épaule → coude → main, balancement décalé selon le côté.
        for (int i = 0; i < 2; i++) {
            int s = SIDE[i];
            // The -0.10 repeats the rest pitch from createBodyLayer. Adding s offsets the two
            // arms' sway by 2 rad.
            arm[i].f_104203_ = -0.10F + 0.05F * Mth.m_14031_(ageInTicks * 0.045F + s);
            arm[i].f_104204_ = 0.0F;
            // With s=-1 on the right this gives +0.22, and -0.22 on the left, the same rest roll
            // as in createBodyLayer.
            arm[i].f_104205_ = -s * 0.22F;                               // bras écartés du corps
            // The -0.45 repeats the elbow's rest pitch from createBodyLayer, since this assignment
            // replaces it.
            elbow[i].f_104203_ = -0.45F + 0.05F * Mth.m_14031_(ageInTicks * 0.05F + s);
            hand[i].f_104203_ = 0.10F * Mth.m_14031_(ageInTicks * 0.06F + s);
        }

        // -------------------------------------------------------------------------------------
        // ANIMATIONS DE POSE : pose et progression viennent de TitanAnimated. Elles s'ajoutent
        // à l'idle calculé plus haut (ou l'écrasent pour certaines rotations du corps) :
        //   • progression p ∈ [0,1], enveloppe sin(πp) (rien à p=0, à fond au milieu, rien à p=1)
        //   • SLAM, THROW et CHARGE suivent en plus des keyframes.
        if (!(entity instanceof TitanAnimated armored)) return;
        TitanAnimated.Pose pose = armored.titanPose();
        // A non-TitanAnimated entity, a null pose or IDLE keeps just the idle computed above.
        if (pose == null || pose == TitanAnimated.Pose.IDLE) return;
        // Progress is clamped, so env, win and kf always see [0,1].
        float raw = Mth.m_14036_(armored.titanPoseProgress(ageInTicks), 0f, 1f);
        float env = ArchonteModel.env(raw);

        switch (pose) {
            case SUMMON -> {
                // invocation : bras écartés vers le haut, mains ouvertes, tête renversée, halo dilaté.
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_  -= 0.35F * env;
                    // SIDE[i] is -1 on the right, so both arms roll outward, up to 1.35 rad past
                    // rest at p=0.5.
                    arm[i].f_104205_  -= SIDE[i] * 1.35F * env;
                    hand[i].f_104203_ -= 0.60F * env;
                }
                head.f_104203_     -= 0.30F * env;
                scale(halo, 1F + 0.45F * env);
                // This uses raw, not env, so the extra spin grows to 1.5 rad at the end instead of
                // returning to zero.
                halo.f_104205_     += 1.5F * raw;
            }
            case ROAR -> {
                // rugissement : tête renversée, gueule ouverte, torse cambré, bras levés.
                head.f_104203_     -= 0.40F * env;
                jaw.f_104203_      += 0.50F * env;
                torso.f_104203_    -= 0.20F * env;              // cambre arrière
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_ -= 0.60F * env;
                    arm[i].f_104205_ -= SIDE[i] * 1.00F * env;
                    elbow[i].f_104203_ += 0.30F * env;
                }
                halo.f_104205_    += 3.0F * raw;                        // halo tournoie
                scale(halo, 1F + 0.15F * env);
            }
            case SLAM -> {
                // frappe : le corps se soulève puis plonge, les bras s'abattent, le torse se penche à l'impact.
                body.f_104201_ += kf(raw, SLAM_RISE);
                for (int i = 0; i < 2; i++) arm[i].f_104203_ += kf(raw, SLAM_ARM);
                for (int i = 0; i < 2; i++) elbow[i].f_104203_ += 0.3F * env;
                // win(raw, 0.5, 1) is 0 until p=0.5 and peaks at 0.3 rad at p=0.75.
                torso.f_104203_ += 0.3F * ArchonteModel.win(raw, 0.5F, 1F); // penché sur la seconde moitié
                jaw.f_104203_ += 0.35F * env;
            }
            case BEAM -> {
                // rayon : bras levés devant, le corps balaie d'un bord à l'autre en rotation Y.
                float sweep = Mth.m_14036_(raw * 2.4F - 1.2F, -1F, 1F);
                // sweep runs from -1 to 1 between p≈0.083 and p≈0.917 and is 0 at p=0.5. Times
                // env, the yaw stays under 0.45; p=0.25 gives 0.45·(-0.6)·0.707 ≈ -0.19. The yaw
                // is assigned, not added, relying on the reset above.
                body.f_104204_ = 0.45F * sweep * env;
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_ -= 1.35F * env;
                    // This has the opposite sign to the spreading roll of SUMMON and ROAR, so the
                    // arms close in toward the front. At full env the right arm goes from 0.22 to
                    // -0.10.
                    arm[i].f_104205_ += SIDE[i] * 0.32F * env;
                    elbow[i].f_104203_ += 0.4F * env;
                }
                head.f_104203_ += 0.10F * env;
            }
            case CHARGE -> {
                // charge : bref recul, puis corps penché en avant, bras tendus, lambeaux soulevés.
                float dash = kf(raw, CHARGE_LEAN);
                float lunge = Math.max(0F, dash);                // seule la phase avant entraîne bras et robe
                // The pitch is assigned from the keyframes: -0.15 around p=0.5 for the recoil,
                // then 0.55 from 0.62 to 0.95.
                body.f_104203_ = dash;
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_ += 1.10F * lunge;
                    arm[i].f_104205_ -= SIDE[i] * 0.25F * lunge;
                }
                // The tatters lift by up to 0.70·0.55 ≈ 0.39 rad on top of their idle flutter.
                for (int t = 0; t < TATTERS; t++) tatter[t].f_104203_ += 0.70F * lunge;
                head.f_104203_ -= 0.50F * lunge;
            }
            case THROW -> {
                // lancer : le bras droit s'arme puis s'abat, le gauche se lève en contrepoids,
                // le corps pivote et les fragments orbitaux accélèrent.
                arm[0].f_104203_ += kf(raw, THROW_ARM);
                // Only arm[0], the right arm, follows THROW_ARM; the left arm below only rises
                // with env.
                arm[0].f_104205_ -= 0.25F * env;
                arm[1].f_104203_ -= 0.6F * env;
                arm[1].f_104205_ -= 0.4F * env;
                torso.f_104203_ += kf(raw, THROW_LEAN);
                body.f_104204_ = -0.25F * env;
                // The added spin grows with raw squared: 1 rad at p=0.5, 4 rad at p=1.
                orbit.f_104204_ += 4.0F * raw * raw;
            }
            // The +10 on body Y lowers the body, since Y is inverted: -46 instead of -56 at p=0.5,
            // before the bob.
            case STUNNED -> {
                // assommé : le corps s'affaisse, tête et torse penchés, halo basculé, léger roulis.
                body.f_104201_ += 10.0F * env;
                torso.f_104203_ += 0.35F * env;
                head.f_104203_ += 0.45F * env;
                for (int i = 0; i < 2; i++) {
                    arm[i].f_104203_ += 0.15F * env;
                    arm[i].f_104205_ += SIDE[i] * 0.12F * env;
                    elbow[i].f_104203_ += 0.4F * env;
                }
                // The halo pitch is assigned, relying on its reset to 0 in the idle block.
                halo.f_104203_ = 0.5F * env;
                // The roll wobble has a period of about 31 ticks (2π/0.2) and fades with env.
                body.f_104205_ = 0.08F * Mth.m_14031_(ageInTicks * 0.2F) * env;
            }
            case HURT -> {
                // coup encaissé : petit sursaut arrière + gueule ouverte.
                torso.f_104203_ -= 0.25F * env;
                head.f_104203_ -= 0.30F * env;
                jaw.f_104203_ += 0.30F * env;
            }
            default -> { }
        }
    }

    /** Enveloppe en cloche 0→1→0 sur p ∈ [0,1] : hors de l'intervalle → 0, pleine au milieu. */
    private static float env(float p) {
        // The clamp gives any p outside [0,1] the value of the nearest end; the peak of 1 is at
        // p=0.5.
        return Mth.m_14031_(3.1415927F * Mth.m_14036_(p, 0f, 1f));
    }

    /** Enveloppe en cloche restreinte à la fenêtre [a,b], nulle en dehors. */
    private static float win(float p, float a, float b) {
        // Inside [a,b], p is remapped to [0,1], so win(0.75, 0.5, 1) = env(0.5) = 1. b must be
        // greater than a.
        if (p < a || p > b) return 0f;
        return env((p - a) / (b - a));
    }

    /** Keyframes [t0,v0, t1,v1, …] interpolées en smoothstep ; valeurs extrêmes tenues hors de la plage. */
    private static float kf(float p, float[] k) {
        // A time at or before the first key returns the first value, and one past the last key
        // returns the last value. Times must be ascending and the array must hold whole pairs;
        // with a single pair the loop is skipped.
        if (p <= k[0]) return k[1];
        for (int i = 0; i + 3 < k.length; i += 2) {
            float p0 = k[i], v0 = k[i + 1], p1 = k[i + 2], v1 = k[i + 3];
            if (p <= p1) {
                // Two keys with the same time jump straight to v1 instead of dividing by zero.
                float u = (p1 > p0) ? (p - p0) / (p1 - p0) : 1f;
                u = u * u * (3f - 2f * u);                // smoothstep : départ/arrivée douces
                // Worked example: SLAM_RISE at p=0.515 is halfway between 0.45 (-14) and 0.58 (6).
                // u=0.5 stays 0.5 after smoothstep, giving -14 + 20·0.5 = -4.
                return v0 + (v1 - v0) * u;
            }
        }
        return k[k.length - 1];
    }

    /** Échelle uniforme d'une part. */
    private static void scale(ModelPart p, float s) {
        p.f_233553_ = s;
        p.f_233554_ = s;
        p.f_233555_ = s;
    }
}

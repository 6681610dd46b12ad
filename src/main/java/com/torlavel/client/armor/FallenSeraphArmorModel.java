package com.torlavel.client.armor;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

/**
 * Model of the <b>Fallen Seraph</b> set: the {@link SeraphArmorModel} geometry with
 * the halo moved and tilted, some halo segments hidden or shifted, and the head
 * and body wings angled.
 */
public class FallenSeraphArmorModel extends SeraphArmorModel {

    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "torlavel", "textures/models/armor/fallen_seraph_armor.png");
    public static final ResourceLocation GLOW = new ResourceLocation(
            "torlavel", "textures/models/armor/fallen_seraph_armor_glow.png");

    public FallenSeraphArmorModel(ModelPart root) {
        super(root);
        // All child names used here must exist in SeraphArmorModel.LAYER.
        ModelPart headArmor = f_102808_.m_171324_("armor");
        ModelPart halo = headArmor.m_171324_("halo");
        // Halo dropped behind the head and tilted.
        halo.m_104227_(0.5f, -4.6f, 6.4f);
        halo.m_171327_(0.3f, 0.0f, 0.42f);
        // Broken segments: hidden.
        for (int k : new int[]{3, 4, 10}) {
            halo.m_171324_("hs" + k).f_104207_ = false;
        }
        nudge(halo.m_171324_("hs2"), 0.6f, 0.9f, 0.5f);
        nudge(halo.m_171324_("hs5"), -0.5f, 1.4f, -0.6f);
        nudge(halo.m_171324_("hs11"), 0.4f, -0.7f, 0.4f);
        // Left and right wings use mirrored Y and Z angles.
        headArmor.m_171324_("hwing_l").m_171327_(0.55f, 0.0f, 0.9f);
        headArmor.m_171324_("hwing_r").m_171327_(0.55f, 0.0f, -0.9f);
        ModelPart bodyArmor = f_102810_.m_171324_("armor");
        bodyArmor.m_171324_("bwing_l").m_171327_(1.0f, 0.25f, 0.95f);
        bodyArmor.m_171324_("bwing_r").m_171327_(1.0f, -0.25f, -0.95f);
    }

    /** Shifts a part's position and adds to its Z rotation. */
    private static void nudge(ModelPart p, float dx, float dy, float dzRot) {
        p.f_104200_ += dx;
        p.f_104201_ += dy;
        p.f_104205_ += dzRot;
    }
}

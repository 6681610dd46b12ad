// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** A humanoid model: the seven named parts of its root. Nothing is drawn. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;

    public HumanoidModel(ModelPart root) {
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    /** Poses the parts from the entity: the game's posing is not run here. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                        float headPitch) {
    }

    /** Draws the model: nothing is drawn here. */
    @Override
    public void m_7695_(PoseStack ps, VertexConsumer vc, int light, int overlay,
                        float r, float g, float b, float a) {
    }

    /** Shows or hides all seven parts. */
    public void m_8009_(boolean visible) {
        f_102808_.f_104207_ = visible;
        f_102809_.f_104207_ = visible;
        f_102810_.f_104207_ = visible;
        f_102811_.f_104207_ = visible;
        f_102812_.f_104207_ = visible;
        f_102813_.f_104207_ = visible;
        f_102814_.f_104207_ = visible;
    }

    /** Copies the pose (position and rotation) of each of the seven parts onto the other model. */
    public void m_102872_(HumanoidModel<?> other) {
        other.f_102808_.m_233560_(f_102808_.m_233566_());
        other.f_102809_.m_233560_(f_102809_.m_233566_());
        other.f_102810_.m_233560_(f_102810_.m_233566_());
        other.f_102811_.m_233560_(f_102811_.m_233566_());
        other.f_102812_.m_233560_(f_102812_.m_233566_());
        other.f_102813_.m_233560_(f_102813_.m_233566_());
        other.f_102814_.m_233560_(f_102814_.m_233566_());
    }
}

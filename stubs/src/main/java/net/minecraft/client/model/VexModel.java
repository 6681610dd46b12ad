// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.monster.Vex;

/** The vex model: a root part, posed by the game. */
public class VexModel extends HierarchicalModel<Vex> implements ArmedModel {
    private final ModelPart root;

    public VexModel(ModelPart root) {
        super(net.minecraft.client.renderer.RenderType::m_110473_);
        this.root = root;
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(Vex entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void m_6002_(HumanoidArm arm, PoseStack ps) {
    }
}

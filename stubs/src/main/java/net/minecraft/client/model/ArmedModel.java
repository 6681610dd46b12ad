// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.HumanoidArm;

/** A model with arms an item can be held in. */
public interface ArmedModel {
    void m_6002_(HumanoidArm arm, PoseStack ps);
}

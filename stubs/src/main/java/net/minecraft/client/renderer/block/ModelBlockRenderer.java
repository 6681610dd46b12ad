// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Draws block models (nothing is drawn here). */
public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer vc, BlockState state, BakedModel model,
                            float r, float g, float b, int light, int overlay, ModelData data, RenderType type) {
    }
}

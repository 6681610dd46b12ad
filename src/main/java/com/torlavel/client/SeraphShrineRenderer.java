/*
 * Draws the shrine block entity with a model whose animation follows level time and the shrine's
 * stage, and whose texture pair is picked by that stage. The model is drawn twice in the same
 * pose: once into the stage texture with the block's light, and once into the glow texture with a
 * fixed light value.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.torlavel.shrine.SeraphShrineBlock;
import com.torlavel.shrine.SeraphShrineBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** 客户端：渲染圣女之神祠 BE，按 stage 切 5 段贴图，
 *  另叠一层满亮的发光贴图。 */
@OnlyIn(Dist.CLIENT)
public class SeraphShrineRenderer implements BlockEntityRenderer<SeraphShrineBlockEntity> {
    /**
     * Both arrays hold stages 0–4, so getStage must stay in that range for the lookups in m_6922_.
     */
    private static final ResourceLocation[] TEX = new ResourceLocation[5];
    private static final ResourceLocation[] GLOW = new ResourceLocation[5];
    static {
        for (int i = 0; i < 5; i++) {
            TEX[i] = new ResourceLocation("torlavel", "textures/block/seraph_shrine/stage" + i + ".png");
            GLOW[i] = new ResourceLocation("torlavel", "textures/block/seraph_shrine/stage" + i + "_glow.png");
        }
    }
    private final SeraphShrineModel model;

    public SeraphShrineRenderer(BlockEntityRendererProvider.Context ctx) {
        this.model = new SeraphShrineModel(ctx.m_173582_(SeraphShrineModel.MODEL_LAYER));
    }

    @Override
    public void m_6922_(SeraphShrineBlockEntity shrine, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        int stage = shrine.getStage();
        // Without a level the time falls back to 0, so only partialTick drives the animation.
        long gt = shrine.m_58904_() != null ? shrine.m_58904_().m_46467_() : 0L;
        model.setupAnim(gt + partialTick, stage);

        pose.m_85836_();
        // The offset, the turn by 180 minus yaw and the (-1, -1, 1) flip are applied in this order
        // inside the bracket opened above. For example, a facing yaw of 90 gives a 90-degree turn.
        pose.m_85837_(0.5D, 1.5D, 0.5D);
        float yaw = shrine.m_58900_().m_61143_(SeraphShrineBlock.FACING).m_122435_(); // 按方块朝向旋转
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);

        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110452_(TEX[stage])),
                light, OverlayTexture.f_118083_, 1, 1, 1, 1);
        // 发光层：满亮
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(GLOW[stage])),
                15728880, OverlayTexture.f_118083_, 1, 1, 1, 1);
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(SeraphShrineBlockEntity shrine) { return true; }
    @Override
    public int m_142163_() { return 128; }
}

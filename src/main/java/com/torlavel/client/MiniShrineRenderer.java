/*
 * Draws the shrine block entity with the shared shrine model at reduced size. It uses the stage 4
 * corrupt textures when the block entity's camp is 2 and the stage 0 pure textures otherwise. Each
 * frame it animates the model from level time plus partial tick, turns it to the block's FACING,
 * then draws it twice: the base texture under world light, and the glow texture at full
 * brightness.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.torlavel.shrine.MiniShrineBlock;
import com.torlavel.shrine.MiniShrineBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Version réduite du sanctuaire séraphin : textures pure ou corrompue selon le camp. */
@OnlyIn(Dist.CLIENT)
public class MiniShrineRenderer implements BlockEntityRenderer<MiniShrineBlockEntity> {
    public static final float SCALE = 0.4f;

    private static final ResourceLocation TEX_PURE = new ResourceLocation("torlavel", "textures/block/seraph_shrine/stage0.png");
    private static final ResourceLocation GLOW_PURE = new ResourceLocation("torlavel", "textures/block/seraph_shrine/stage0_glow.png");
    private static final ResourceLocation TEX_CORRUPT = new ResourceLocation("torlavel", "textures/block/seraph_shrine/stage4.png");
    private static final ResourceLocation GLOW_CORRUPT = new ResourceLocation("torlavel", "textures/block/seraph_shrine/stage4_glow.png");

    private final SeraphShrineModel model;

    /**
     * The model is built from the baked layer that the renderer context supplies.
     */
    public MiniShrineRenderer(BlockEntityRendererProvider.Context ctx) {
        this.model = new SeraphShrineModel(ctx.m_173582_(SeraphShrineModel.MODEL_LAYER));
    }

    @Override
    public void m_6922_(MiniShrineBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Any camp value other than 2 renders as pure.
        boolean corrupt = be.camp() == 2;
        int stage = corrupt ? 4 : 0;
        // With no level, time is just partialTick, so the animation still runs without reading a
        // null level.
        float time = (be.m_58904_() != null ? be.m_58904_().m_46467_() : 0) + partialTick;
        model.setupAnim(time, stage);

        pose.m_85836_();
        // Centres the model horizontally in the block and raises it 0.6 blocks.
        pose.m_85837_(0.5, 0.6f, 0.5);
        float yaw = be.m_58900_().m_61143_(MiniShrineBlock.FACING).m_122435_();
        // The rotation is 180 minus the facing yaw.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        pose.m_85841_(-0.4f, -0.4f, 0.4f); // inversion X/Y : le modèle est en y-up local
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110452_(corrupt ? TEX_CORRUPT : TEX_PURE)),
                light, OverlayTexture.f_118083_, 1, 1, 1, 1);
        // The second pass uses packed light 0xF000F0, so the glow layer keeps the same brightness
        // at any world light level.
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(corrupt ? GLOW_CORRUPT : GLOW_PURE)),
                0xF000F0, OverlayTexture.f_118083_, 1, 1, 1, 1);
        // This pop pairs with the push before the translate and must stay after both draws.
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(MiniShrineBlockEntity be) {
        return true;
    }
}

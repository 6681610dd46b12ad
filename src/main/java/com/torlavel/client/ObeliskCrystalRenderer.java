/*
 * Draws a small textured box above each obelisk-kind CraftUtilityBlock, turning about the vertical
 * axis and bobbing up and down with time. The render method checks the block, sets up the pose
 * from time, then emits six quads through side and cap. Each of those hands four corners to
 * vertex, which applies the pose matrices along with a fixed color, light and overlay.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlavel.craft.CraftUtilityBlock;
import com.torlavel.craft.CraftUtilityBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the crystal that floats and spins above the obelisk,
 * drawn as its own textured box.
 */
@OnlyIn(Dist.CLIENT)
public class ObeliskCrystalRenderer implements BlockEntityRenderer<CraftUtilityBlockEntity> {

    private static final ResourceLocation TEX =
            new ResourceLocation("torlavel", "textures/block/profane_obelisk_crystal.png");
    private static final int FULL_BRIGHT = 0xF000F0;

    public ObeliskCrystalRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(CraftUtilityBlockEntity be, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Any other block at this position draws nothing.
        if (!(be.m_58900_().m_60734_() instanceof CraftUtilityBlock cb)) return;
        if (cb.kind != CraftUtilityBlock.Kind.OBELISK || be.m_58904_() == null) return;

        // The level's m_46467_ value plus partialTicks gives a continuous time, so spin and bob
        // move smoothly between ticks. The null check above keeps this read from failing.
        float time = be.m_58904_().m_46467_() + partialTicks;
        float spin = time * 4.5F;
        // Bob swings between -0.04 and +0.04, with a period of about 2π/0.10 ≈ 63 time units.
        float bob = (float) Math.sin(time * 0.10F) * 0.04F;

        pose.m_85836_();
        // An x and z of 0.5 center the box on the block. The base sits 1.8125 up, so with bob it
        // moves between 1.7725 and 1.8525.
        pose.m_85837_(0.5, 1.8125 + bob, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(spin));

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(TEX));
        PoseStack.Pose last = pose.m_85850_();
        // The box is 0.125 wide and 0.1875 tall, resting on the translated origin, which the
        // rotation spins about its center.
        float h = 0.1875F, x = 0.0625F; // height and half-width
        // 4 side walls (each covers U0.25-0.75)
        side(vc, last, -x, 0, x,  x, h, x,   0, 0, 1);
        side(vc, last,  x, 0, -x, -x, h, -x, 0, 0, -1);
        side(vc, last,  x, 0, x,  x, h, -x,  1, 0, 0);
        side(vc, last, -x, 0, -x, -x, h, x,  -1, 0, 0);
        // The top lies at y = h facing up, and the bottom at y = 0 facing down.
        cap(vc, last, h, x, 1);
        cap(vc, last, 0, x, -1);
        pose.m_85849_();
    }

    /** A side wall quad facing horizontally (U 0.25-0.75). */
    private static void side(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float nx, float ny, float nz) {
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        // All four walls sample the same texture region, U 0.25 to 0.75 and V 0 to 0.75.
        float u0 = 0.25F, u1 = 0.75F, v0 = 0.0F, v1 = 0.75F;
        vertex(vc, m, n, ax, by, az, u0, v0, nx, ny, nz);
        vertex(vc, m, n, ax, ay, az, u0, v1, nx, ny, nz);
        vertex(vc, m, n, bx, ay, bz, u1, v1, nx, ny, nz);
        vertex(vc, m, n, bx, by, bz, u1, v0, nx, ny, nz);
    }

    /** Top (dir=1) or bottom (dir=-1) cap. */
    private static void cap(VertexConsumer vc, PoseStack.Pose p, float y, float x, int dir) {
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        float u0 = 0.25F, u1 = 0.75F, v0 = 0.25F, v1 = 0.75F;
        // The bottom branch mirrors the top's corners in z, which reverses their order to suit the
        // downward normal.
        if (dir > 0) {
            vertex(vc, m, n, -x, y, -x, u0, v0, 0, 1, 0);
            vertex(vc, m, n, -x, y,  x, u0, v1, 0, 1, 0);
            vertex(vc, m, n,  x, y,  x, u1, v1, 0, 1, 0);
            vertex(vc, m, n,  x, y, -x, u1, v0, 0, 1, 0);
        } else {
            vertex(vc, m, n, -x, y,  x, u0, v0, 0, -1, 0);
            vertex(vc, m, n, -x, y, -x, u0, v1, 0, -1, 0);
            vertex(vc, m, n,  x, y, -x, u1, v1, 0, -1, 0);
            vertex(vc, m, n,  x, y,  x, u1, v0, 0, -1, 0);
        }
    }

    /**
     * Each vertex is white and opaque. It uses FULL_BRIGHT instead of the render method's light
     * argument, so its shading does not follow the surrounding light. The normal passes through n
     * so that it turns with the box.
     */
    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n,
                               float x, float y, float z, float u, float v,
                               float nx, float ny, float nz) {
        vc.m_252986_(m, x, y, z).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT)
                .m_252939_(n, nx, ny, nz).m_5752_();
    }

    @Override
    public int m_142163_() {
        return 64;
    }
}

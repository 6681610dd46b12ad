package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlavel.fusion.FusedRelic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Rendu monde / inventaire d'une relique fusionnee : la texture de la forme
 * donneuse, recoloree selon les couleurs de l'autre relique, est dessinee sur
 * un quad a deux faces. Sans recoloration, le modele de la forme est rendu tel quel.
 */
@OnlyIn(Dist.CLIENT)
public class FusedRelicRenderer extends BlockEntityWithoutLevelRenderer {

    private static FusedRelicRenderer instance;

    /**
     * Created lazily on first use, because the constructor reads from the running client.
     */
    public static FusedRelicRenderer get() {
        if (instance == null) instance = new FusedRelicRenderer();
        return instance;
    }

    private FusedRelicRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack st, ItemDisplayContext ctx, PoseStack pose,
                          MultiBufferSource buf, int light, int overlay) {
        ItemStack shape = FusedRelic.shape(st);
        ItemStack colours = FusedRelic.colours(st);
        // Without a shape item, nothing is drawn.
        if (shape.m_41619_()) return;
        // Pas de recoloration : rendre le modele de la forme.
        ResourceLocation tex = colours.m_41619_() ? null : FusionRecolor.texture(shape, colours);
        if (tex == null) {
            pose.m_85836_();
            // Centres the shape's model in the renderer's unit cube.
            pose.m_85837_(0.5, 0.5, 0.5);
            Minecraft.m_91087_().m_91291_().m_269128_(shape, ItemDisplayContext.NONE,
                    light, overlay, pose, buf, null, 0);
            pose.m_85849_();
            return;
        }
        // Texture recoloree : quad 2D plein, une face de chaque cote.
        VertexConsumer vc = buf.m_6299_(RenderType.m_110458_(tex));
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        float z = 0.5f;
        // The two faces sit 0.03 either side of the cube centre, so they never share a depth and
        // each shows from one side.
        quad(vc, m, n, z + 0.03f, light, overlay, 1);   // face avant
        quad(vc, m, n, z - 0.03f, light, overlay, -1);  // face arriere (winding inverse)
    }

    /** Quad plein de la texture, en [face>0 = avant]. */
    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n, float z,
                             int light, int overlay, int face) {
        // Each row is x, y, u, v. v runs opposite to y (y=0 uses v=1) so the texture is upright.
        // The back face lists the corners in reverse order for opposite winding.
        float[][] v = face > 0
                ? new float[][]{{0, 0, 0, 1}, {1, 0, 1, 1}, {1, 1, 1, 0}, {0, 1, 0, 0}}
                : new float[][]{{0, 1, 0, 0}, {1, 1, 1, 0}, {1, 0, 1, 1}, {0, 0, 0, 1}};
        for (float[] p : v) {
            // Overlay 0 is replaced by the no-overlay value. The normal points along z, signed by
            // face.
            vc.m_252986_(m, p[0], p[1], z).m_6122_(255, 255, 255, 255)
                    .m_7421_(p[2], p[3])
                    .m_86008_(overlay == 0 ? OverlayTexture.f_118083_ : overlay)
                    .m_85969_(light).m_252939_(n, 0, 0, face).m_5752_();
        }
    }
}

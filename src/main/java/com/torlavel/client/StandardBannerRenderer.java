/*
 * Draws the standard block entity in three parts: a stretched block model as the pole, a canvas of
 * layered textured quads tinted from the banner type and its design, and an item emblem. The
 * overridden entry method turns the model to the block's rotation, draws the pole, applies a small
 * sway, then calls drawCanvas twice, the second time turned 180 degrees. drawCanvas stacks layers
 * through layer, which emits one quad via vert and advances a shared depth counter so each later
 * layer lies slightly in front. Each m_85836_ is matched by an m_85849_, so the caller's pose
 * stack is left as it was found.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlavel.horde.conquest.BannerDesign;
import com.torlavel.horde.conquest.ConquestBanner;
import com.torlavel.horde.conquest.StandardBannerBlock;
import com.torlavel.horde.conquest.StandardBannerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Rendu de l'Étendard : hampe, puis toile composée depuis la conception,
 * dessinée des deux côtés avec un léger flottement.
 */
@OnlyIn(Dist.CLIENT)
public class StandardBannerRenderer implements BlockEntityRenderer<StandardBannerBlockEntity> {

    private static final float PX = 1f / 40f;
    /**
     * Height in blocks used both to stretch the pole model (TOP + 0.10, so 2.85 high) and to lift
     * the canvas pivot, so the canvas hangs from just below the pole's top.
     */
    private static final float TOP = 2.75f;

    /**
     * Every layer path resolves under textures/gui/conquest/banner in the torlavel namespace, e.g.
     * "pole/bar" becomes textures/gui/conquest/banner/pole/bar.png.
     */
    private static ResourceLocation tex(String p) {
        return new ResourceLocation("torlavel", "textures/gui/conquest/banner/" + p + ".png");
    }

    public StandardBannerRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public void m_6922_(StandardBannerBlockEntity be, float pt, PoseStack p, MultiBufferSource buf,
                        int light, int overlay) {
        // Without a level there is no counter to animate from and no world to pass to the emblem
        // call, so nothing is drawn.
        if (be.m_58904_() == null) return;
        // t is the level's counter plus the fractional pt, divided by 20, so sway and shine move
        // smoothly between updates.
        float t = (be.m_58904_().m_46467_() + pt) / 20f;
        // Block states lacking ROTATION fall back to 0; each step is 22.5 degrees, so rot 4 turns
        // the whole model by -90 degrees about the vertical axis through the block centre set on
        // the next line.
        int rot = be.m_58900_().m_61138_(StandardBannerBlock.ROTATION)
                ? be.m_58900_().m_61143_(StandardBannerBlock.ROTATION) : 0;
        p.m_85836_();
        p.m_85837_(0.5, 0.0, 0.5);
        p.m_252781_(Axis.f_252436_.m_252977_(-rot * 22.5f));
        // Hampe : bloc étiré en hauteur
        p.m_85836_();
        // Undoes the centring in x and shifts back in z inside the rotated frame, then the y scale
        // stretches the one-block model; this pose is dropped before the canvas so the stretch
        // does not reach it.
        p.m_85837_(-0.5, 0.0, -0.75);
        p.m_85841_(1.0f, TOP + 0.10f, 1.0f);
        Minecraft.m_91087_().m_91289_().renderSingleBlock(Blocks.f_50483_.m_49966_(), p, buf,
                light, overlay, ModelData.EMPTY, null);
        p.m_85849_();
        // Toile composée, double face + flottement
        p.m_85837_(0.0, TOP, -0.06);
        // Sway of at most 3 degrees either way about X, phase-shifted by the position value modulo
        // 7 so neighbouring standards do not swing in step.
        p.m_252781_(Axis.f_252529_.m_252977_(
                (float) Math.sin(t * 1.3 + be.m_58899_().m_121878_() % 7L) * 3f));
        // Both faces share the sway; the second pass is turned 180 degrees about Y so the same
        // layers face the other way, and each pass has its own pose level so that turn does not
        // carry over.
        for (int i = 0; i < 2; i++) {
            p.m_85836_();
            if (i == 1) p.m_252781_(Axis.f_252436_.m_252977_(180f));
            drawCanvas(be, p, buf, light, t);
            p.m_85849_();
        }
        p.m_85849_();
    }

    private void drawCanvas(StandardBannerBlockEntity be, PoseStack p, MultiBufferSource buf, int light, float t) {
        ConquestBanner b = be.bannerType();
        // A null design falls back to the defaults; cloth and trim keep only the low 24 RGB bits.
        BannerDesign d = be.design == null ? BannerDesign.defaults() : be.design;
        int cloth = b.cloth & 0xFFFFFF;
        int trim = b.trim & 0xFFFFFF;
        // One-element depth cursor shared with layer: it starts at 0 for each face and grows per
        // layer, so draw order decides what lies in front.
        float[] z = {0f};
        // Fond = queue
        int tail = d.motif()[5];
        // The tail index is clamped into MOTIFS[5], e.g. 9 with four entries gives 3 and -2 gives
        // 0; the chosen id also selects the frame texture and the fringe threads.
        String tailId = BannerDesign.MOTIFS[5][Math.max(0, Math.min(BannerDesign.MOTIFS[5].length - 1, tail))];
        layer(p, buf, light, "cloth/" + tailId, cloth, 1.0f, 1.0f, z);
        layer(p, buf, light, "fixed/bottom_band", trim, 1.25f, 1.0f, z);
        // Zones (ordre de profondeur)
        for (int zone : new int[]{4, 1, 0, 2, 3}) {
            int m = d.motif()[zone];
            // The order 4, 1, 0, 2, 3 fixes stacking; index 0 and out-of-range indexes draw
            // nothing.
            if (m <= 0 || m >= BannerDesign.MOTIFS[zone].length) continue;
            String id = BannerDesign.MOTIFS[zone][m] == null ? null : BannerDesign.MOTIFS[zone][m];
            if (id == null) continue;
            if ("signature".equals(id)) id = "signature_" + b.id;
            String path = BannerDesign.ZONE_IDS[zone] + "/" + id;
            int c = d.color()[zone];
            layer(p, buf, light, path, BannerDesign.rgb(c, trim, t), 1.25f, 1.0f, z);
            if (d.shine() && BannerDesign.metal(c)) {
                // Sine peaks once every 3 units of t, negative halves become 0 and the 8th power
                // narrows the peak: at sin 0.5, s is about 0.004 and is skipped, at the peak a
                // 0.45-alpha overlay is added.
                double s = Math.pow(Math.max(0, Math.sin(t * 2f * Math.PI / 3.0)), 8);
                if (s > 0.01) {
                    layer(p, buf, light, path, 0xFFFFF0, 1.25f, (float) (0.45 * s), z);
                }
            }
        }
        if ("fringe".equals(tailId)) {
            layer(p, buf, light, "tail/fringe_threads", BannerDesign.rgb(d.color()[5], trim, t), 1.0f, 1.0f, z);
        }
        // Bord
        int lv = be.level;
        // Per channel the frame blends 0.85 × cloth toward a level-dependent colour, weight 0.55
        // below level 7 and 0.85 from 7; e.g. a cloth channel of 200 gives 170, which with target
        // 255 and k 0.55 becomes 217.
        int fr = lv < 7 ? 0xFFFFFF : (lv < 10 ? 0xC3CBD9 : 0xE9C25A);
        float k = lv < 7 ? 0.55f : 0.85f;
        int fc = 0;
        for (int sh = 16; sh >= 0; sh -= 8) {
            float a = ((cloth >> sh) & 0xFF) * 0.85f;
            float bb = (fr >> sh) & 0xFF;
            fc |= Math.min(255, Math.round(a + (bb - a) * k)) << sh;
        }
        layer(p, buf, light, "frame/" + tailId, fc, 1.0f, 1.0f, z);
        // Barre sommitale
        layer(p, buf, light, "pole/bar", lv >= 15 ? 0xE9C25A : 0xFFFFFF, lv >= 15 ? 1.1f : 1.0f, 1.0f, z);
        // Étoiles
        if (lv > 10) {
            // Level 11 selects renown1, each further level one more, capped at renown5 from level
            // 15.
            layer(p, buf, light, "fixed/renown" + Math.min(5, lv - 10), 0xE9C25A, 1.2f, 1.0f, z);
        }
        // Motif de hampe
        int pole = d.motif()[6];
        if (pole > 0 && pole < BannerDesign.MOTIFS[6].length) {
            layer(p, buf, light, "pole/" + BannerDesign.MOTIFS[6][pole], BannerDesign.rgb(d.color()[6], trim, t), 1.25f, 1.0f, z);
        }
        // Emblème central
        ItemStack em = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(b.emblem)));
        p.m_85836_();
        // Set 0.004 beyond the current depth so it sits in front of every canvas layer, then
        // flattened to 0.02 depth.
        p.m_252880_(0f, -1.1750001f, z[0] + 0.004f);
        p.m_252781_(Axis.f_252436_.m_252977_(180f));
        p.m_85841_(0.8f, 0.8f, 0.02f);
        Minecraft.m_91087_().m_91291_().m_269128_(em, ItemDisplayContext.FIXED, light,
                OverlayTexture.f_118083_, p, buf, be.m_58904_(), 0);
        p.m_85849_();
    }

    private static void layer(PoseStack p, MultiBufferSource buf, int light, String path,
                              int rgb, float boost, float alpha, float[] z) {
        // Each channel is scaled by boost and capped at 1, e.g. 0xC0 with 1.25 gives about 0.94
        // while 0xFF stays 1.0.
        float r = Math.min(1f, ((rgb >> 16) & 0xFF) / 255f * boost);
        float g = Math.min(1f, ((rgb >> 8) & 0xFF) / 255f * boost);
        float bl = Math.min(1f, (rgb & 0xFF) / 255f * boost);
        VertexConsumer vc = buf.m_6299_(RenderType.m_110473_(tex(path)));
        Matrix4f m = p.m_85850_().m_252922_();
        Matrix3f n = p.m_85850_().m_252943_();
        // Quad 1.35 wide centred on x, hanging from the pivot down to y -2, with the whole texture
        // mapped top to bottom.
        float x0 = -0.675f, x1 = 0.675f, y1 = 0, y0 = -2f;
        float zz = z[0];
        vert(vc, m, n, x0, y1, zz, r, g, bl, alpha, 0, 0, light);
        vert(vc, m, n, x0, y0, zz, r, g, bl, alpha, 0, 1, light);
        vert(vc, m, n, x1, y0, zz, r, g, bl, alpha, 1, 1, light);
        vert(vc, m, n, x1, y1, zz, r, g, bl, alpha, 1, 0, light);
        z[0] += 0.0015f;
    }

    private static void vert(VertexConsumer vc, Matrix4f m, Matrix3f n, float x, float y, float z,
                             float r, float g, float b, float a, float u, float v, int light) {
        // The normal is fixed to +Z of the current pose, the side the quad faces before the second
        // pass turns it.
        vc.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_252939_(n, 0.0f, 0.0f, 1.0f).m_5752_();
    }

    @Override
    public int m_142163_() { return 96; }
}

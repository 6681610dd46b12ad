/*
 * Draws a sagging, tinted chain between each Ancreur whose failleState is 2 and the entity it has
 * chained, once the entity render stage has finished. render finds the two endpoints for each
 * pair, draw samples a drooping line between them and emits two crossed quads per segment through
 * quad, and quad writes four corners through vert. Every chain goes into one shared buffer for the
 * chain render type, which render ends once, and only if at least one chain was drawn.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlavel.entity.Ancreur;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AncreurChainFx {
    private AncreurChainFx() {}

    private static final ResourceLocation CHAIN = new ResourceLocation("minecraft", "textures/block/chain.png");
    /**
     * 16 segments give 17 sample points and 32 quads per chain.
     */
    private static final int SEGMENTS = 16;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        boolean any = false;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            // Only anchors in state 2 that currently hold a chained entity get a chain.
            if (!(entity instanceof Ancreur ancreur) || ancreur.failleState() != 2) continue;
            Entity chained = ancreur.chained();
            if (chained == null) continue;
            // The start is lifted 1.1 above the anchor position, and the end is raised by half of
            // the chained entity's m_20206_ value.
            Vec3 from = ancreur.anchorPos().m_82520_(0.0, 1.1, 0.0);
            Vec3 to = chained.m_20318_(pt).m_82520_(0.0, chained.m_20206_() * 0.5, 0.0);
            // Pairs whose m_82557_ result exceeds 1600 are skipped before any vertices are
            // written.
            if (from.m_82557_(to) > 1600.0) continue;
            draw(event.getPoseStack(), buf.m_6299_(RenderType.m_110458_(CHAIN)), cam, from, to, mc);
            any = true;
        }
        // Ending the batch only when something was queued avoids a needless flush on frames
        // without chains.
        if (any) buf.m_109912_(RenderType.m_110458_(CHAIN));
    }

    private static void draw(PoseStack ps, VertexConsumer vc, Vec3 cam, Vec3 start, Vec3 end, Minecraft mc) {
        double len = start.m_82554_(end);
        // Shorter chains sag more; the drop follows a parabola peaking at the midpoint.
        double sag = Math.max(0.05, (6.5 - len) * 0.25);
        Vec3[] pts = new Vec3[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            double t = i / (double) SEGMENTS;
            pts[i] = start.m_165921_(end, t).m_82520_(0.0, -sag * 4.0 * t * (1.0 - t), 0.0);
        }
        ps.m_85836_();
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        var pose = ps.m_85850_().m_252922_();
        var normal = ps.m_85850_().m_252943_();
        double vAcc = 0.0;
        for (int i = 0; i < SEGMENTS; i++) {
            Vec3 startPt = pts[i];
            Vec3 endPt = pts[i + 1];
            Vec3 dir = endPt.m_82546_(startPt);
            double segLen = dir.m_82553_();
            // Near-zero segments are skipped, which keeps the division by segLen on the next line
            // finite.
            if (segLen < 0.0001) continue;
            Vec3 unit = dir.m_82490_(1.0 / segLen);
            Vec3 side = unit.m_82537_(new Vec3(0.0, 1.0, 0.0));
            // A fixed x-axis vector replaces a degenerate side vector, so the width direction is
            // never zero.
            if (side.m_82556_() < 0.0001) side = new Vec3(1.0, 0.0, 0.0);
            side = side.m_82541_().m_82490_(0.09);
            Vec3 up = unit.m_82537_(side).m_82541_().m_82490_(0.09);
            float v0 = (float) vAcc;
            // Each 0.9 units of length advance v by 1.0, and vAcc carries across segments so v
            // stays continuous. For example, a 0.45 segment adds 0.5.
            float v1 = (float) (vAcc + segLen / 0.9);
            vAcc += segLen / 0.9;
            Vec3 mid = startPt.m_82549_(endPt).m_82490_(0.5);
            // Light is sampled once per segment, at its midpoint.
            int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(mid));
            // Two perpendicular quads per segment, each using one half of the chain texture.
            quad(vc, pose, normal, startPt, endPt, side, 0.0f, 0.1875f, v0, v1, light);
            quad(vc, pose, normal, startPt, endPt, up, 0.1875f, 0.375f, v0, v1, light);
        }
        ps.m_85849_();
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n, Vec3 start, Vec3 end, Vec3 offset,
                             float u0, float u1, float v0, float v1, int light) {
        // All four corners share this fixed tint at full alpha.
        float r = 0.72f;
        float g = 0.84f;
        float b = 1.0f;
        // The corners run start−offset, start+offset, end+offset, end−offset, so u spans the width
        // and v runs from start to end.
        vert(vc, m, n, start.m_82546_(offset), u0, v0, r, g, b, light);
        vert(vc, m, n, start.m_82549_(offset), u1, v0, r, g, b, light);
        vert(vc, m, n, end.m_82549_(offset), u1, v1, r, g, b, light);
        vert(vc, m, n, end.m_82546_(offset), u0, v1, r, g, b, light);
    }

    private static void vert(VertexConsumer vc, Matrix4f m, Matrix3f n, Vec3 pos, float u, float v,
                             float r, float g, float b, int light) {
        // Every vertex gets the same normal (0, 1, 0), whatever way its quad faces.
        vc.m_252986_(m, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(r, g, b, 1.0f)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(n, 0.0f, 1.0f, 0.0f)
                .m_5752_();
    }
}

/*
 * Draws a block entity as two counter-rotating rings, a spinning core and floating items, all
 * positioned relative to the block at render time. A per-block-entity phase is kept across frames
 * in a weak map and advanced by elapsed time, with a speed multiplier while be.anim() is nonzero.
 * Modes 1 and 2 run timed sequences keyed on t, the ticks since be.animStart(), which scale the
 * core and move items along spirals between the two sides and the center. In idle mode the sides
 * and center show whichever of the slots read through be.get are filled.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlavel.fusion.FusionAstrolabeBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.ModelData;

@OnlyIn(Dist.CLIENT)
public class FusionAstrolabeRenderer implements BlockEntityRenderer<FusionAstrolabeBlockEntity> {

    public static final ResourceLocation RING_OUTER =
            new ResourceLocation("torlavel", "block/fusion_astrolabe_ring_outer");
    public static final ResourceLocation RING_INNER =
            new ResourceLocation("torlavel", "block/fusion_astrolabe_ring_inner");
    public static final ResourceLocation CORE =
            new ResourceLocation("torlavel", "block/fusion_astrolabe_core");

    /**
     * One sixteenth of a block; the pivot and side offsets below are given in these units.
     */
    private static final float PX = 1.0f / 16.0f;
    private static final float PIV_X = 8 * PX;
    private static final float PIV_Y = 14 * PX;
    private static final float PIV_Z = 8 * PX;
    private static final float SIDE = 7.5f * PX;
    /**
     * Phase gained per tick at rest; the outer ring turns by the phase, the inner ring by INNER
     * times it (reversed, 1.35x) and the core by twice it.
     */
    private static final double BASE = 0.03;
    private static final double TAU = 2.0 * Math.PI;
    /**
     * Accumulated phase wraps at this value so it stays bounded.
     */
    private static final double PERIOD = 125.66370614359172;
    private static final double INNER = -1.35;
    private static final double CORE_SPEED = 2.0;

    public FusionAstrolabeRenderer(BlockEntityRendererProvider.Context ctx) {}
    /**
     * Speed multiplier for animation time t; negative t means idle, giving 1. In mode 1, at t=16
     * it returns 1+7*0.5^1.6, about 3.3, and it peaks at 8 at t=32 before falling linearly back to
     * 1 at t=52. Mode 2 starts at 8 and eases down to 1 by t=36.
     */
    private static double mult(int anim, double t) { if (t < 0) return 1.0;
        if (anim == 1) { if (t < 32) return 1.0 + 7.0 * Math.pow(t / 32.0, 1.6); return 8.0 - 7.0 * Math.min(1.0, (t - 32) / 20.0); }
        if (anim == 2) { if (t < 36) return 8.0 - 7.0 * Math.pow(t / 36.0, 0.6); return 1.0; }
        return 1.0; }
    /**
     * Maps each block entity to {phase, last time}; weak keys let entries go once a block entity
     * is no longer referenced.
     */
    private final java.util.Map<FusionAstrolabeBlockEntity, double[]> phases = new java.util.WeakHashMap<>();
    // 逐 tick 累積相位，動畫期間依速度倍率加速
    private double phase(FusionAstrolabeBlockEntity be, double now, int anim, double t) {
        // A first sight seeds the phase from the absolute time, so separate blocks start at
        // different angles.
        double[] st = phases.computeIfAbsent(be, k -> new double[]{ (now * BASE) % PERIOD, now });
        // Backward time or a gap over 40 ticks adds nothing, so a jump does not spin the rings
        // wildly.
        double dt = now - st[1]; if (dt < 0 || dt > 40) dt = 0;
        // Integrates in substeps of at most one tick, sampling mult at each substep midpoint; for
        // dt=2.5 the samples fall at t-2, t-1 and t-0.25. A repeated call at the same time has
        // dt=0 and leaves the phase unchanged.
        for (double done = 0; done < dt;) { double step = Math.min(1.0, dt - done);
            double tm = anim != 0 ? (t - dt + done + step / 2.0) : -1.0;
            st[0] += step * BASE * (anim != 0 ? mult(anim, tm) : 1.0); done += step; }
        st[0] %= PERIOD; st[1] = now; return st[0]; }
    /**
     * Java's % keeps the sign, so negative inner-ring phases stay negative but within one turn.
     */
    private static float ang(double a) { return (float) (a % TAU); }

    @Override
    public void m_6922_(FusionAstrolabeBlockEntity be, float pt, PoseStack pose,
                        MultiBufferSource buf, int light, int overlay) {
        // With no level there is no time source, so nothing is drawn and the phase state is
        // untouched.
        if (be.m_58904_() == null) return;
        double now = be.m_58904_().m_46467_() + pt;
        int anim = be.anim();
        // -1 when idle, which mult reads as no speedup.
        double t = anim != 0 ? now - be.animStart() : -1;
        double ph = phase(be, now, anim, t);

        ModelManager models = Minecraft.m_91087_().m_91304_();
        ModelBlockRenderer mr = Minecraft.m_91087_().m_91289_().m_110937_();
        VertexConsumer vc = buf.m_6299_(Sheets.m_110790_());

        // 外環
        pose.m_85836_();
        // Each rotation sits between pivot and unpivot so the part turns about the point
        // (8,14,8)/16, not the block corner.
        pivot(pose);
        pose.m_252781_(Axis.f_252436_.m_252961_(ang(ph)));
        pose.m_252781_(Axis.f_252529_.m_252961_(0.5f));
        unpivot(pose);
        draw(mr, pose, vc, models.getModel(RING_OUTER), light, overlay);
        pose.m_85849_();

        // 內環（反向旋轉）
        pose.m_85836_();
        pivot(pose);
        pose.m_252781_(Axis.f_252436_.m_252961_(ang(INNER * ph)));
        pose.m_252781_(Axis.f_252403_.m_252961_(-0.5f));
        unpivot(pose);
        draw(mr, pose, vc, models.getModel(RING_INNER), light, overlay);
        pose.m_85849_();

        // 內核：動畫期依時間縮放；待機時中心兩格皆空才顯示
        float cs;
        // Mode 1 grows the core from 1 to 1.5 over 32 ticks then hides it; mode 2 keeps it hidden
        // until t=36 and regrows it to full size over 10 ticks.
        if (anim == 1) cs = t < 32 ? (float)(1.0 + 0.5 * t / 32.0) : 0.0F;
        else if (anim == 2) cs = t < 36 ? 0.0F : (float) Math.min(1.0, (t - 36) / 10.0);
        else cs = (be.get(3).m_41619_() && be.get(4).m_41619_()) ? 1.0F : 0.0F;
        // Skips a core too small to see.
        if (cs > 0.01F) {
            pose.m_85836_();
            pivot(pose); pose.m_252781_(Axis.f_252436_.m_252961_(ang(CORE_SPEED * ph)));
            pose.m_85841_(cs, cs, cs); unpivot(pose);
            draw(mr, pose, vc, models.getModel(CORE), 15728880, overlay); // 全亮
            pose.m_85849_();
        }

        // ── 物品：恆朝玩家、上下浮動；兩側對稱於中心 ──
        float camYaw = Minecraft.m_91087_().f_91063_.m_109153_().m_90590_();
        double sideA = Math.toRadians(camYaw);
        double bob = Math.sin(now * 0.08) * 0.4 * PX;
        // Idle side position: radius SIDE at the camera yaw; the two side items sit at plus and
        // minus this point, mirrored through the center.
        double cx = Math.cos(sideA) * SIDE, cz = Math.sin(sideA) * SIDE;

        if (anim == 1 && t < 32) {                                 // 沿螺旋收向中心
            double u = t / 32.0;
            double s = t / 20.0;
            // At t=0 theta is sideA+pi and rad is SIDE, which is exactly the idle left position
            // -(cx,cz), so the motion starts without a jump; rad reaches 0 at t=32.
            double theta = TAU * (0.35 * s + 1.353846153846154 * Math.pow(u, 2.6)) + sideA + Math.PI;
            double rad = SIDE * (1.0 - Math.pow(u, 1.4));
            // Reflects theta across the line at sideA+pi/2; at t=0 this gives sideA, the idle
            // right position, so the second item traces the mirrored spiral.
            double tb = Math.PI - theta + 2 * sideA;
            item(be, pose, buf, be.animA, Math.cos(theta) * rad, bob, Math.sin(theta) * rad, 0.45f, camYaw, light, now);
            item(be, pose, buf, be.animB, Math.cos(tb) * rad, -bob, Math.sin(tb) * rad, 0.45f, camYaw, light, now);
        } else if (anim == 1) { // 中心：優先顯示第 3 格，否則顯示融合結果
            ItemStack mid = !be.get(3).m_41619_() ? be.get(3) : be.animFused;
            // Center item grows from 0.2 to 0.55 over ten ticks after arriving.
            float sc = (float)(0.2 + 0.35 * Math.min(1.0, (t-32) / 10.0));
            item(be, pose, buf, mid, 0, bob, 0, sc, camYaw, light, now);
        } else if (anim == 2 && t < 8) {                            // 抖動並縮小
            float sh = (float)(Math.sin(t * 3.0) * 0.6 * PX);
            // Scale shrinks by 0.02 per tick, from 0.55 to 0.39 at t=8.
            item(be, pose, buf, be.animFused, sh, bob, 0, (float)(0.55 - 0.02 * t), camYaw, light, now);
        } else if (anim == 2 && t < 36) {                            // 由中心螺旋散向兩側
            double u = (t - 8) / 28.0;
            // At u=1 the 5*pi*(1-u)*u term vanishes and theta is sideA+pi with rad SIDE, landing
            // on the same side spots used afterwards; bob is scaled by u so it fades in.
            double theta = 5.0 * Math.PI * (1 - u) * u + sideA + Math.PI * u;
            double rad = SIDE * Math.pow(u, 0.7);
            double tb = Math.PI - theta + 2 * sideA;
            item(be, pose, buf, be.animA, Math.cos(theta) * rad, bob * u, Math.sin(theta) * rad, 0.45f, camYaw, light, now);
            item(be, pose, buf, be.animB, Math.cos(tb) * rad, -bob * u, Math.sin(tb) * rad, 0.45f, camYaw, light, now);
        } else if (anim == 2) { // 兩側顯示取回的物品
            ItemStack a = !be.get(5).m_41619_() ? be.get(5) : be.animA;
            ItemStack b = !be.get(6).m_41619_() ? be.get(6) : be.animB;
            item(be, pose, buf, a, -cx, bob, -cz, 0.45f, camYaw, light, now);
            item(be, pose, buf, b,  cx, -bob,  cz, 0.45f, camYaw, light, now);
        } else {                                                    // 待機：兩側對稱，中心另顯示
            ItemStack left = !be.get(0).m_41619_() ? be.get(0) : be.get(5);
            ItemStack right = !be.get(1).m_41619_() ? be.get(1) : be.get(6);
            item(be, pose, buf, left, -cx, bob, -cz, 0.45f, camYaw, light, now);
            item(be, pose, buf, right, cx, -bob, cz, 0.45f, camYaw, light, now);
            ItemStack mid = !be.get(3).m_41619_() ? be.get(3) : be.get(4);
            if (!mid.m_41619_()) item(be, pose, buf, mid, 0, bob, 0, 0.55f, camYaw, light, now);
        }
    }

    /**
     * Applied before rotations and undone after them, so the pose is only rotated about the pivot.
     */
    private static void pivot(PoseStack p) { p.m_252880_(PIV_X, PIV_Y, PIV_Z); }
    private static void unpivot(PoseStack p) { p.m_252880_(-PIV_X, -PIV_Y, -PIV_Z); }

    private static void draw(ModelBlockRenderer mr, PoseStack pose, VertexConsumer vc,
                             net.minecraft.client.resources.model.BakedModel m, int light, int overlay) {
        // A null model is skipped rather than passed to the model renderer.
        if (m == null) return;
        mr.renderModel(pose.m_85850_(), vc, null, m, 1f, 1f, 1f, light, overlay,
                net.minecraftforge.client.model.data.ModelData.EMPTY, Sheets.m_110790_());
    }

    private static void item(FusionAstrolabeBlockEntity be, PoseStack pose, MultiBufferSource buf,
                             ItemStack st, double dx, double dy, double dz, float scale,
                             float camYaw, int light, double now) {
        // Null or empty stacks and near-zero scales draw nothing.
        if (st == null || st.m_41619_() || scale <= 0.001f) return;
        pose.m_85836_();
        // Offsets are relative to the block center at pivot height, 14/16.
        pose.m_85837_(0.5 + dx, 14 * PX + dy, 0.5 + dz);
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - camYaw));   // 恆朝玩家
        // A sway of up to 4 degrees; dx in the phase keeps the two side items out of step.
        pose.m_252781_(Axis.f_252403_.m_252977_((float) Math.sin(now * 0.05 + dx * 10.0) * 4f));
        pose.m_85841_(scale, scale, scale);
        // Drawn at the same full-bright value as the core.
        Minecraft.m_91087_().m_91291_().m_269128_(st, ItemDisplayContext.FIXED, 15728880,
                OverlayTexture.f_118083_, pose, buf, be.m_58904_(), 0);
        pose.m_85849_();
    }

    /**
     * Returns true for every block entity.
     */
    @Override public boolean m_5932_(FusionAstrolabeBlockEntity be) { return true; }
}

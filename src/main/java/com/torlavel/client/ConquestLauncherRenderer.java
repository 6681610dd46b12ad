package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlavel.horde.conquest.ConquestLauncherBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Renders the Chained Islet launcher: a glowing dais, a spinning islet held by
 * four chains, and two tilted rings around it.
 *
 * <pre>
 *   t < 2        islet rests and bobs slowly
 *   2 .. 4.6     islet rises on a quadratic ease, beam shown until 4.8
 *   1.0+0.25k    chain k snaps (charged from 0.2+0.2k)
 *   4.6 ..       islet sinks back, chain k regrows from 4.6+0.3k
 *   > 6.75       animation over, idle again
 * </pre>
 */
@OnlyIn(Dist.CLIENT)
public class ConquestLauncherRenderer implements BlockEntityRenderer<ConquestLauncherBlockEntity> {

    /**
     * These model locations are looked up through the ModelManager on every frame, and a model
     * that cannot be found is skipped by draw() or chain().
     */
    public static final ResourceLocation ISLAND       = new ResourceLocation("torlavel", "block/chained_islet_islet");
    public static final ResourceLocation ISLAND_GLOW  = new ResourceLocation("torlavel", "block/chained_islet_islet_glow");
    public static final ResourceLocation DAIS_GLOW    = new ResourceLocation("torlavel", "block/chained_islet_dais_glow");
    public static final ResourceLocation CHAIN_LINK   = new ResourceLocation("torlavel", "block/chained_islet_chain_link");
    public static final ResourceLocation RING_TEAL    = new ResourceLocation("torlavel", "block/chained_islet_ring_teal");
    public static final ResourceLocation RING_VIOLET  = new ResourceLocation("torlavel", "block/chained_islet_ring_violet");

    /**
     * One pixel as a fraction of a block (1/16). The pixel distances below are multiplied by it
     * before they go to the pose.
     */
    private static final float PX = 0.0625f;

    /** One turn. */
    private static final double TAU = 6.283185307179586;

    /** Resting Y of the islet centre, in pixels. */
    private static final double ISL_Y = 26.0;
    private static final double ISL_S = 1.0;
    /**
     * The spacing between chain links, in pixels. It sets how many links a chain has.
     */
    private static final double LINK_STEP = 1.18;
    /**
     * This is the mid-span droop of an intact chain in pixels, and also the bob amplitude of the
     * islet.
     */
    private static final double SAG = 0.8;

    private static final RandomSource RAND = RandomSource.m_216327_();

    /**
     * Per-block-entity accumulated phases {spin, teal ring, violet ring, lastNow},
     * in radians. Accumulating rate*dt instead of sampling a closed form keeps
     * the phase continuous when the rate changes. WeakHashMap: no manual eviction.
     */
    private final Map<ConquestLauncherBlockEntity, double[]> phases =
            new WeakHashMap<>();

    public ConquestLauncherRenderer(BlockEntityRendererProvider.Context ctx) {}

    /** Islet spin rate, rad/s. Ramps up during the rise and back down afterwards. */
    private static double spinRate(double t) {
        // The rate stays continuous at each boundary. At t=4.6 the rise branch gives
        // 0.25+2.4*2.6=6.49, the same as 0.25+6.24, and it falls back to 0.25 by t=6.0.
        if (t < 2.0) return 0.25;
        if (t < 4.6) return 0.25 + 2.4 * (t - 2.0);
        if (t < 6.0) return 0.25 + 6.24 * (1.0 - ((t - 4.6) / 1.4));
        return 0.25;
    }

    /** Multiplier on the base ring rate. */
    private static double ringMult(double t) {
        if (t < 0.0) return 1.0;
        // The multiplier reaches its cap of 10 at t=3. Both branches give 10 at t=4.6, and it
        // eases back to 1 at t=6.5.
        if (t < 4.6) return 1.0 + Math.min(9.0, 3.0 * t);
        return 1.0 + 9.0 * Math.max(0.0, 1.0 - (t - 4.6) / 1.9);
    }

    /** Rise offset above the resting centre, in pixels. */
    private static double rise(double t) {
        if (t < 2.0) return 0.0;
        if (t >= 4.6) return Math.max(0.0, 46.0 * (1.0 - (t - 4.6) / 1.4));
        // The quadratic hits the 46-pixel cap at about t=3.6 (18*1.6^2 is about 46) and holds
        // there until 4.6. It then sinks linearly to 0 by t=6.0.
        return Math.min(46.0, 18.0 * (t - 2.0) * (t - 2.0));
    }

    @Override
    public void m_6922_(ConquestLauncherBlockEntity be, float pt, PoseStack pose, MultiBufferSource buf,
                       int light, int overlay) {
        if (be.m_58904_() == null) return;
        double now = be.m_58904_().m_46467_() + pt;
        // now counts ticks including the partial tick, so t is in seconds. The value -1 means
        // idle, and every helper treats a negative t as the resting state.
        double t = be.launching() ? (now - be.animStart()) / 20.0 : -1.0;
        if (t > 6.75) t = -1; // animation over — idle until the state clears

        // Accumulate the islet spin and both ring phases in client ticks,
        // in steps of at most one tick.
        double[] st = phases.computeIfAbsent(be, k -> new double[]{0, (now * 0.04) % TAU, 0, now});
        double dt = now - st[3];
        // After a skip, the phases stay frozen for this frame and carry on from now.
        if (dt < 0 || dt > 40) dt = 0; // skip backwards or large jumps instead of replaying them
        double done = 0;
        while (done < dt) {
            double step = Math.min(1.0, dt - done);
            // Each sub-step samples the animation time at its own midpoint. With dt=2.5 the steps
            // are 1, 1 and 0.5, sampled at 2.0, 1.0 and 0.25 ticks before now.
            double tm = t < 0 ? -1 : t - (dt - done - step * 0.5) / 20.0;
            st[0] += step / 20.0 * spinRate(tm);
            double w = step / 20.0 * 0.8 * ringMult(tm);
            st[1] += w;
            // The violet ring turns 1.4 times faster than teal, in the opposite direction.
            st[2] -= w * 1.4;
            done += step;
        }
        // The wrap keeps the float casts precise. Java's % keeps the sign, so the violet phase
        // stays in (-TAU, 0], which rotates just the same.
        st[0] %= TAU; st[1] %= TAU; st[2] %= TAU; st[3] = now;
        double spin = st[0], ph = st[1], phV = st[2];

        // The bob period is 2π/0.06, about 105 ticks.
        double bob = SAG * Math.sin(now * 0.06);
        double cy = ISL_Y + rise(t) + bob;

        ModelManager models = Minecraft.m_91087_().m_91304_();
        VertexConsumer vc = buf.m_6299_(Sheets.m_110790_());
        int full = 15728880;
        // During a launch the pulse runs from 0.2 to 1.0 every 12.6 ticks or so. When idle it runs
        // from 0.5 to 1.0 every 78.5 ticks or so.
        float k = (float) (t >= 0 ? 0.6 + 0.4 * Math.sin(now * 0.5) : 0.75 + 0.25 * Math.sin(now * 0.08));

        // ── Dais — unrotated, glow pulses faster during a launch ──
        draw(pose, vc, models.getModel(DAIS_GLOW), k, k, k, full, overlay);

        // ── Islet (body + its self-lit glow), rotated about its centre ──
        pose.m_85836_();
        // Transforms reach the vertices in reverse order: shift by -0.5, scale, spin, then move.
        // This order makes the block-sized model turn about its own middle.
        pose.m_85837_(0.5, cy * PX, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252961_((float) spin));
        pose.m_85841_((float) ISL_S, (float) ISL_S, (float) ISL_S);
        pose.m_85837_(-0.5, -0.5, -0.5);
        // The body takes the block's light, while its glow layer always uses the full value.
        draw(pose, vc, models.getModel(ISLAND), 1, 1, 1, light, overlay);
        draw(pose, vc, models.getModel(ISLAND_GLOW), 1, 1, 1, full, overlay);
        pose.m_85849_();

        // ── Twin rings, never coplanar: opposing tilt and opposing spin ──
        pose.m_85836_(); // TEAL — tilted about X
        pose.m_85837_(0.5, (cy + 5.2) * PX, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252961_((float) ph));
        // The tilt reaches the model before the yaw. The tilted plane is then swung around the
        // vertical, so the ring wobbles as it turns.
        pose.m_252781_(Axis.f_252529_.m_252961_(0.35f));
        pose.m_85837_(-0.5, -0.5, -0.5);
        draw(pose, vc, models.getModel(RING_TEAL), 1, 1, 1, full, overlay);
        pose.m_85849_();

        pose.m_85836_(); // VIOLET — opposite spin, tilted about Z
        pose.m_85837_(0.5, (cy + 5.2) * PX, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252961_((float) phV));
        pose.m_252781_(Axis.f_252403_.m_252961_(-0.5f));
        pose.m_85837_(-0.5, -0.5, -0.5);
        draw(pose, vc, models.getModel(RING_VIOLET), 1, 1, 1, full, overlay);
        pose.m_85849_();

        // ── Four chains ──
        BakedModel link = models.getModel(CHAIN_LINK);
        for (int c = 0; c < 4; c++) chain(pose, vc, link, c, t, cy, light, overlay);

        // ── Beam: grows from t=2.0, shown until 4.8 ──
        if (t >= 2.0 && t < 4.8) {
            // The beam starts at 1 segment and reaches 6 at t of about 2.67.
            int h = (int) Math.max(1, 6.0 * Math.min(1.0, (t - 2.0) * 1.5));
            pose.m_85836_();
            pose.m_85837_(0, (cy + 15.0) * PX, 0);
            BeaconRenderer.m_112184_(pose, buf, BeaconRenderer.f_112102_,
                    pt, 1.0f, be.m_58904_().m_46467_(), 0, h, new float[]{0.78f, 1.0f, 1.0f}, 0.12f, 0.2f);
            pose.m_85849_();
        }
    }

    /**
     * Chain k, from near its post up to under the islet. Shortly before it
     * snaps the chain is charged (tinted, full bright). Once broken it splits
     * in the middle: the lower half falls toward the dais, the upper half hangs
     * from the islet. From regrowStart it grows back from the post.
     */
    private void chain(PoseStack pose, VertexConsumer base, BakedModel link, int k,
                       double t, double cy, int light, int overlay) {
        if (link == null) return;
        // POSTS is in pixels with the block centre at (8,8). It must hold at least four rows, one
        // per chain.
        double bx = ConquestLauncherBlockEntity.POSTS[k][0], bz = ConquestLauncherBlockEntity.POSTS[k][1];

        double regrowStart = 4.6 + 0.3 * k;
        double breakAt     = 1.0 + 0.25 * k;
        // A regrow fraction of 0 to 1 is reached over one second, and null means no regrowth.
        // Chain 3 regrows from 5.5 to 6.5, before the 6.75 cutoff.
        Double regrow = t >= regrowStart ? Math.min(1.0, (t - regrowStart) / 1.0) : null;
        // Idle (t=-1) makes all three states false, so the chain is drawn intact. Chain 0 is
        // charged from 0.2 to 1.0, and chain 3 from 0.8 to 1.75.
        boolean broken = t >= breakAt && t < regrowStart;
        boolean charged = t >= (0.2 + 0.2 * k) && t < breakAt;

        // Anchor near the post, end under the islet.
        Vector3d a = new Vector3d(8 + (bx - 8) * 0.97, 10.24, 8 + (bz - 8) * 0.97);
        Vector3d b = new Vector3d(8 + (bx - 8) * 0.33, cy - 3.9, 8 + (bz - 8) * 0.33);
        // The lower half takes a third of a second to fall fully.
        double fall = broken ? Math.min(1.0, (t - breakAt) * 3) : 0;

        // Measure the intact curve so the links are spaced evenly along it.
        double len = 0;
        Vector3d prev = at(a, b, 0, false, 0);
        for (int s = 1; s <= 24; s++) {
            Vector3d q = at(a, b, s / 24.0, false, 0);
            len += q.distance(prev);
            prev = q;
        }
        // The length is always measured on the intact curve, so the link count does not change
        // while the chain falls. The count is never below 2.
        int n = Math.max(2, (int) Math.round(len / LINK_STEP));

        // Charged chains are tinted and fully lit.
        VertexConsumer vc = charged ? new Tinted(base, 0.45f, 1.0f, 0.95f) : base;
        int li = charged ? 15728880 : light;

        for (int i = 0; i < n; i++) {
            // Links sit at the centres of n equal slices. With n=10, u runs from 0.05 to 0.95.
            double u = (i + 0.5) / n;
            // Skip links not yet regrown and the gap at the break.
            if (regrow != null && u > regrow) continue;
            // With n=10 the gap half-width is 0.07, which drops the links at 0.45 and 0.55.
            if (broken && Math.abs(u - 0.5) < 0.5 / n + 0.02) continue;
            Vector3d p = at(a, b, u, broken, fall);
            // Orient the link along the local tangent of the drawn curve
            // (central difference).
            double e = 0.5 / n;
            // Clamping keeps u inside [0,1], so the difference becomes one-sided at the ends.
            Vector3d d = at(a, b, Math.min(1.0, u + e), broken, fall).sub(
                         at(a, b, Math.max(0.0, u - e), broken, fall));
            double dl = d.length();
            if (dl <1e-4) d.set(0, 1, 0); else d.div(dl);

            pose.m_85836_();
            pose.m_85837_(p.x * PX, p.y * PX, p.z * PX);
            pose.m_252781_(new Quaternionf().rotationTo(0, 1, 0, (float) d.x, (float) d.y, (float) d.z));
            // Every second link is turned a quarter turn about its own axis.
            if ((i & 1) == 1) pose.m_252781_(Axis.f_252436_.m_252977_(90));
            draw(pose, vc, link, 1, 1, 1, li, overlay);
            pose.m_85849_();
        }
    }

    /** Intact: straight line with a sine sag mid-span. Broken: lower half falls, upper half hangs. */
    private static Vector3d at(Vector3d a, Vector3d b, double u, boolean broken, double fall) {
        if (!broken) {
            Vector3d q = new Vector3d(b).sub(a).mul(u).add(a);
            // The sag is zero at both ends and SAG pixels at u=0.5.
            q.y -= Math.sin(u * Math.PI) * SAG;
            return q;
        }
        if (u <= 0.5) {
            // As fall goes to 1, the horizontal reach shrinks toward the anchor and the height
            // drops by up to 8u pixels. It never goes below 4.8 pixels.
            double f = u * (1 - fall) * 0.8;
            return new Vector3d(a.x + (b.x - a.x) * f,
                    Math.max(4.8, a.y + (b.y - a.y) * u * (1 - fall) - u * 8.0 * fall),
                    a.z + (b.z - a.z) * f);
        }
        // Upper half hangs straight down from the islet end.
        return new Vector3d(b.x, b.y - (1 - u) * 8.0, b.z);
    }

    private static void draw(PoseStack pose, VertexConsumer vc, BakedModel m,
                             float r, float g, float b, int light, int overlay) {
        if (m == null) return;
        com.mojang.blaze3d.vertex.PoseStack.Pose last = pose.m_85850_();
        // Quads for each face direction are followed by the unculled ones, and all are emitted
        // with no neighbour culling.
        for (Direction d : Direction.values()) {
            for (BakedQuad q : m.getQuads(null, d, RAND, ModelData.EMPTY, null)) {
                vc.m_85987_(last, q, r, g, b, light, overlay);
            }
        }
        for (BakedQuad q : m.getQuads(null, null, RAND, ModelData.EMPTY, null)) {
            vc.m_85987_(last, q, r, g, b, light, overlay);
        }
    }

    @Override public boolean m_5932_(ConquestLauncherBlockEntity be) { return true; }

    @Override public int m_142163_() { return 96; }

    /**
     * Multiplies vertex colour by a fixed tint while passing through every
     * other call.
     */
    private static final class Tinted implements VertexConsumer {
        private final VertexConsumer in;
        private final float r, g, b;

        Tinted(VertexConsumer in, float r, float g, float b) {
            this.in = in; this.r = r; this.g = g; this.b = b;
        }

        @Override
        public void m_5954_(float x, float y, float z, float cr, float cg, float cb, float ca,
                          float u, float v, int ov, int li, float nx, float ny, float nz) {
            // Only RGB is scaled, and alpha passes through unchanged.
            in.m_5954_(x, y, z, cr * r, cg * g, cb * b, ca, u, v, ov, li, nx, ny, nz);
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) { in.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int cr, int cg, int cb, int ca) {
            // The products are truncated, so a 255 red channel times 0.45 becomes 114.
            in.m_6122_((int) (cr * r), (int) (cg * g), (int) (cb * b), ca); return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) { in.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { in.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { in.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { in.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { in.m_5752_(); }
        @Override public void m_7404_(int cr, int cg, int cb, int ca) { in.m_7404_(cr, cg, cb, ca); }
        @Override public void m_141991_() { in.m_141991_(); }
    }
}

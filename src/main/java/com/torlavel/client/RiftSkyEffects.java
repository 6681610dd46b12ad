/*
 * Draws a layered custom sky for the dimension registered under ID and tints its fog, both driven
 * by one phase picked from PHASES. receive sets the shared static state (cur, prev, changeAt,
 * riftYaw), and renderSky reads it each frame to cross-fade the previous phase's textures and
 * colours into the current ones with a smoothstep over FADE units of m_46467_ time. Each frame
 * draws a cube skybox, an additive spinning swirl, a gridded rift patch and an additive scrolling
 * aurora ring, in that order. The Fog subscriber blends FOG_RGB with the same fade. A config flag
 * read once per level can switch all this to a static first-phase sky.
 */
package com.torlavel.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.joml.Matrix4f;

/**
 * Client-only sky effects whose per-phase data lives in parallel five-entry arrays indexed by
 * position in PHASES, with all animation state held in static fields so receive and the fog
 * handler see what renderSky sees.
 */
@OnlyIn(Dist.CLIENT)
public class RiftSkyEffects extends DimensionSpecialEffects {

    public static final ResourceLocation ID = new ResourceLocation("torlavel", "rift");
    /**
     * Order matters: each index selects the matching entry of AURORA_RGB, AURORA_K, AURORA_SPEED,
     * FOG_RGB, SKY, RIFT and SWIRL.
     */
    static final String[] PHASES = { "horde", "siege", "contre", "titan", "victoire" };

    private static final int[] AURORA_RGB = { 0x3CDCC8, 0xAA50F0, 0x50F0DC, 0xD23C82, 0x78FAE6 };
    /**
     * Multiplier applied to the aurora colour before additive blending, so it scales the band's
     * intensity.
     */
    private static final float[] AURORA_K = { 0.35f, 0.60f, 0.80f, 0.55f, 0.55f };
    /**
     * Aurora texture scroll in u per time unit; for example 0.0005 over a clamped step of 10
     * advances u by 0.005.
     */
    private static final float[] AURORA_SPEED = { 0.0005f, 0.0010f, 0.0020f, 0.0015f, 0.0008f };
    private static final int[] FOG_RGB = { 0x26123E, 0x1B0A34, 0x220E3C, 0x380A24, 0x323F6E };

    private static final ResourceLocation[] SKY = new ResourceLocation[5];
    private static final ResourceLocation[] RIFT = new ResourceLocation[5];
    private static final ResourceLocation[] SWIRL = new ResourceLocation[5];
    private static final ResourceLocation AURORA = tex("aurora");

    /**
     * Length of a phase cross-fade in the same units as m_46467_ plus partialTick.
     */
    private static final double FADE = 100.0;
    private static final float CUBE = 50f;
    private static final float AURORA_R = 40f;
    /**
     * Rift radius, angular width and height in degrees, and the pitch in degrees of its centre
     * above the horizon.
     */
    private static final float RIFT_R = 45f, RIFT_W = 44f, RIFT_H = 60f, RIFT_PITCH = 36f;
    private static final float SWIRL_SIZE = 60f;
    /**
     * One full swirl revolution takes 4800 time units; the brightness pulse repeats every 120.
     */
    private static final double SWIRL_TURN = 4800.0;
    private static final double SWIRL_PULSE = 120.0;

    private static int cur = 0, prev = 0;
    /**
     * A far-past change time makes fade return 1, meaning no transition is in progress.
     */
    private static double changeAt = -1e9;
    private static float riftYaw = 0f;
    private static double auroraU = 0;
    /**
     * Negative means no previous frame, so the first frame advances the aurora by zero.
     */
    private static double lastT = -1;
    /**
     * Null means the config flag has not been read for the current level yet.
     */
    private static Boolean animated = null;
    private static ClientLevel lastLevel = null;

    // Per face: atlas column, atlas row, face centre (x,y,z), u axis (x,y,z), v axis (x,y,z)
    private static final int[][] FACES = {
        { 0,0, 0,1,0, 1,0,0, 0,0,1 }, { 1,0, 0,-1,0, 1,0,0, 0,0,-1 },
        { 2,0, 0,0,-1, -1,0,0, 0,-1,0 },
        { 0,1, 0,0,1, 1,0,0, 0,-1,0 }, { 1,1, 1,0,0, 0,0,-1, 0,-1,0 }, { 2,1, -1,0,0, 0,0,1, 0,-1,0 }
    };

    private static ResourceLocation tex(String n) {
        return new ResourceLocation("torlavel", "textures/environment/rift/" + n + ".png");
    }

    static {
        // Builds per-phase texture paths, e.g. "siege" gives sky_siege.png, rift_siege.png and
        // rift_siege_glow.png under the torlavel namespace.
        for (int i = 0; i < PHASES.length; i++) {
            SKY[i] = tex("sky_" + PHASES[i]);
            RIFT[i] = tex("rift_" + PHASES[i]);
            SWIRL[i] = tex("rift_" + PHASES[i] + "_glow");
        }
    }

    public RiftSkyEffects() {
        // NaN cloud height and SkyType.NONE leave the whole sky to renderSky.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, true, false);
    }

    /**
     * Unknown names fall back to index 0. riftYaw is updated even when the phase is unchanged and
     * the method returns early.
     */
    public static void receive(String phase, boolean instant, float yaw) {
        int idx = 0;
        for (int i = 0; i < PHASES.length; i++) {
            if (PHASES[i].equalsIgnoreCase(phase)) idx = i;
        }
        riftYaw = yaw;
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        if (!instant && l != null) {
            if (idx == cur) return;
            // The fade here uses whole m_46467_ time without a partial tick.
            double now = l.m_46467_();
            // If the running fade is under half done, the old prev still dominates the screen, so
            // it stays as prev; e.g. horde to siege at 0, then titan at 30 (fade about 0.22)
            // blends horde into titan.
            prev = (fade(now) < 0.5f) ? prev : cur;
            cur = idx;
            changeAt = now;
        } else {
            // Instant changes, or changes with no level loaded, skip the fade by setting both
            // indices and pushing changeAt into the past.
            prev = idx;
            cur = idx;
            changeAt = -1e9;
        }
    }

    private static float fade(double now) {
        // Clamps elapsed time to 0..1 and applies smoothstep; with changeAt 0, now 25 gives 0.156
        // and now 50 gives 0.5.
        double x = Math.max(0, Math.min(1, (now - changeAt) / FADE));
        return (float) (x * x * (3 - 2 * x));
    }

    /**
     * Reads the riftSky boolean from config/torlavel/client_options.json once and caches it; a
     * missing file, missing key or any read or parse exception leaves it true.
     */
    private static boolean animated() {
        if (animated != null) return animated;
        boolean a = true;
        Path f = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("client_options.json");
        try { if (Files.exists(f)) {
                JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                if (o.has("riftSky")) a = o.get("riftSky").getAsBoolean();
            }
        } catch (Exception e) { }
        animated = a;
        return a;
    }

    private static boolean inRift() {
        Minecraft mc = Minecraft.m_91087_();
        // Compares the location from m_46472_().m_135782_() against ID; false when no level is
        // loaded.
        return mc.f_91073_ != null && mc.f_91073_.m_46472_().m_135782_().equals(ID);
    }

    @Override
    public Vec3 m_5927_(Vec3 color, float brightness) {
        // Returns the incoming colour unchanged.
        return color;
    }

    @Override
    public boolean m_5781_(int x, int y) {
        // Returns false for every x and y.
        return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // A new level clears the cached config flag and lastT, so the file is reread and the
        // aurora step does not jump across levels.
        if (level != lastLevel) { lastLevel = level; animated = null; lastT = -1; }
        double now = level.m_46467_() + partialTick;
        boolean anim = animated();
        Matrix4f m = poseStack.m_85850_().m_252922_();
        // No depth writes so the sky never hides world geometry; culling is off because every quad
        // is seen from inside.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        if (!anim) {
            // With animation off, only the first phase's skybox is drawn at full alpha, without
            // swirl, rift or aurora.
            cube(m, SKY[0], 1f);
        } else {
            float f = fade(now);
            // The old skybox is drawn opaque and the new one on top at alpha f; once f reaches 1
            // only the new one is drawn.
            if (f < 1f) cube(m, SKY[prev], 1f);
            cube(m, SKY[cur], f);
            // Additive colour blending makes the swirl glow add light, while the destination alpha
            // is replaced by the source.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            // Angle grows from 0 to 2π over each SWIRL_TURN window; the pulse varies brightness by
            // ±10%.
            double turn = 2.0 * Math.PI * (now % SWIRL_TURN) / SWIRL_TURN;
            float sb = (float) (1.0 + 0.10 * Math.sin(2.0 * Math.PI * now / SWIRL_PULSE));
            if (f < 1f) swirl(m, SWIRL[prev], turn, sb, 1f - f);
            swirl(m, SWIRL[cur], turn, sb, f);
            RenderSystem.defaultBlendFunc();
            // Shared 80-unit wave that makes the rift breathe by ±1.5% in size and ±6% in
            // brightness.
            double w = Math.sin(2.0 * Math.PI * now / 80.0);
            float scale = (float) (1.0 + 0.015 * w);
            float bright = (float) (1.0 + 0.060 * w);
            if (f < 1f) rift(m, RIFT[prev], scale, bright, 1f - f);
            rift(m, RIFT[cur], scale, bright, f);
            // Frame step clamped to 0..10 so a long pause or a time jump cannot spin the aurora
            // far; going backwards gives 0.
            double dt = lastT < 0 ? 0 : Math.max(0, Math.min(10, now - lastT));
            lastT = now;
            float speed = lerp(AURORA_SPEED[prev], AURORA_SPEED[cur], f);
            // Kept in 0..1 by the modulo so the u offset stays small.
            auroraU = (auroraU + speed * dt) % 1.0;
            float k = lerp(AURORA_K[prev], AURORA_K[cur], f);
            float[] c = lerpRgb(AURORA_RGB[prev], AURORA_RGB[cur], f);
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            // Colour is premultiplied by k because additive blending with alpha 1 turns k directly
            // into brightness.
            aurora(m, c[0] * k, c[1] * k, c[2] * k);
            RenderSystem.defaultBlendFunc();
        }
        // Restores colour, blending, culling and depth state for whatever renders after the sky;
        // true reports the sky as fully handled.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Unpacks 0xRRGGBB channels to 0..1 and blends each; 0x26123E alone gives about 0.149, 0.071,
     * 0.243.
     */
    private static float[] lerpRgb(int a, int b, float t) {
        return new float[] {
            lerp(((a >> 16) & 0xFF) / 255f, ((b >> 16) & 0xFF) / 255f, t),
            lerp(((a >> 8) & 0xFF) / 255f, ((b >> 8) & 0xFF) / 255f, t),
            lerp((a & 0xFF) / 255f, (b & 0xFF) / 255f, t)
        };
    }

    private static void cube(Matrix4f m, ResourceLocation tex, float alpha) {
        // Nearly invisible layers are skipped to avoid a draw call.
        if (alpha <= 0.002f) return;
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        // Small UV insets keep neighbouring atlas cells from bleeding into each face
        float in = 1f / 1536, inV = 1f / 1024;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        int[][] corners = { { -1, -1 }, { -1, 1 }, { 1, 1 }, { 1, -1 } };
        for (int[] fc : FACES) {
            for (int[] uv : corners) {
                int u = uv[0], v = uv[1];
                // Vertex is face centre plus u and v axes scaled by CUBE; face 0 corner (-1,-1)
                // lands at (-50, 50, -50).
                float x = (fc[2] + u * fc[5] + v * fc[8]) * CUBE;
                float y = (fc[3] + u * fc[6] + v * fc[9]) * CUBE;
                float z = (fc[4] + u * fc[7] + v * fc[10]) * CUBE;
                // The atlas is 3 cells wide and 2 high; column 1 with u = -1 starts at u = 1/3
                // plus the inset.
                float tu = (fc[0] + (u + 1) / 2f) / 3f + (u < 0 ? in : -in);
                float tv = (fc[1] + (v + 1) / 2f) / 2f + (v < 0 ? inV : -inV);
                bb.m_252986_(m, x, y, z).m_7421_(tu, tv).m_5752_();
            }
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /**
     * Yaw turns from +z toward +x and pitch lifts toward +y; yaw 90 and pitch 0 give (r, 0, 0).
     */
    private static float[] dir(double yawDeg, double pitchDeg, float r) {
        double y = Math.toRadians(yawDeg), p = Math.toRadians(pitchDeg);
        return new float[] { (float) (Math.cos(p) * Math.sin(y) * r), (float) (Math.sin(p) * r), (float) (Math.cos(p) * Math.cos(y) * r) };
    }

    private static void aurora(Matrix4f m, float r, float g, float b) {
        RenderSystem.setShaderTexture(0, AURORA);
        RenderSystem.setShaderColor(r, g, b, 1f);
        // Band on a radius-40 cylinder from about y 13.0 (18°) up to about y 47.7 (50°), cut into
        // 64 segments.
        float yTop = (float) (AURORA_R * Math.tan(Math.toRadians(50)));
        float yBot = (float) (AURORA_R * Math.tan(Math.toRadians(18)));
        int n = 64;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            float x0 = (float) (Math.sin(a0) * AURORA_R), z0 = (float) (Math.cos(a0) * AURORA_R);
            float x1 = (float) (Math.sin(a1) * AURORA_R), z1 = (float) (Math.cos(a1) * AURORA_R);
            // Adding auroraU to both edges shifts the whole strip's u range, which scrolls the
            // texture around the ring.
            float u0 = (float) ((double) i / n + auroraU);
            float u1 = (float) ((double) (i + 1) / n + auroraU);
            bb.m_252986_(m, x0, yTop, z0).m_7421_(u0, 0f).m_5752_();
            bb.m_252986_(m, x0, yBot, z0).m_7421_(u0, 1f).m_5752_();
            bb.m_252986_(m, x1, yBot, z1).m_7421_(u1, 1f).m_5752_();
            bb.m_252986_(m, x1, yTop, z1).m_7421_(u1, 0f).m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    private static void rift(Matrix4f m, ResourceLocation tex, float scale, float bright, float alpha) {
        if (alpha <= 0.002f) return;
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShaderColor(bright, bright, bright, alpha);
        // An 8 by 12 grid rather than one quad lets the patch follow the sphere's curve.
        int nx = 8, ny = 12;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (int i = 0; i < nx; i++) for (int j = 0; j < ny; j++) {
            float ua = (float) i / nx, ub = (float) (i + 1) / nx;
            float va = (float) j / ny, vb = (float) (j + 1) / ny;
            riftVertex(bb, m, ua, va, scale);
            riftVertex(bb, m, ua, vb, scale);
            riftVertex(bb, m, ub, vb, scale);
            riftVertex(bb, m, ub, va, scale);
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    private static void riftVertex(BufferBuilder bb, Matrix4f m, float u, float v, float scale) {
        // u spans RIFT_W times scale degrees centred on riftYaw; v runs from RIFT_PITCH + 30 at
        // the top to RIFT_PITCH − 30 at the bottom at scale 1.
        double yaw = riftYaw + (u - 0.5) * RIFT_W * scale;
        double pitch = RIFT_PITCH + (0.5 - v) * RIFT_H * scale;
        float[] p = dir(yaw, pitch, RIFT_R);
        bb.m_252986_(m, p[0], p[1], p[2]).m_7421_(u, v).m_5752_();
    }

    /**
     * A 12 by 12 grid centred on the rift, spun by turn while its texture coordinates stay fixed,
     * so the image appears to rotate.
     */
    private static void swirl(Matrix4f m, ResourceLocation tex, double turn, float bright, float alpha) {
        if (alpha <= 0.002f) return;
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShaderColor(bright, bright, bright, alpha);
        int n = 12;
        double cs = Math.cos(turn), sn = Math.sin(turn);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) {
            float ua = (float) i / n, ub = (float) (i + 1) / n;
            float va = (float) j / n, vb = (float) (j + 1) / n;
            swirlVertex(bb, m, ua, va, cs, sn);
            swirlVertex(bb, m, ua, vb, cs, sn);
            swirlVertex(bb, m, ub, vb, cs, sn);
            swirlVertex(bb, m, ub, va, cs, sn);
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    private static void swirlVertex(BufferBuilder bb, Matrix4f m, float u, float v, double cs, double sn) {
        double dy = (u - 0.5) * SWIRL_SIZE;
        double dp = (0.5 - v) * SWIRL_SIZE;
        // Rotates the yaw and pitch offsets by turn in angle space; at turn π/2 the offset (dy,
        // dp) becomes (dp, −dy).
        double ry = dy * cs + dp * sn;
        double rp = -dy * sn + dp * cs;
        float[] p = dir(riftYaw + ry, RIFT_PITCH + rp, RIFT_R);
        bb.m_252986_(m, p[0], p[1], p[2]).m_7421_(u, v).m_5752_();
    }

    @Mod.EventBusSubscriber(modid = "torlavel", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class RiftSkyRegistration {
        private RiftSkyRegistration() { }
        @SubscribeEvent
        public static void register(RegisterDimensionSpecialEffectsEvent e) {
            // Registered on the mod bus under ID, the key the dimension's effects are looked up
            // by.
            e.register(ID, new RiftSkyEffects());
        }
    }

    @Mod.EventBusSubscriber(modid = "torlavel", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Fog {
        private Fog() { }
        @SubscribeEvent
        public static void fogColor(ViewportEvent.ComputeFogColor e) {
            // Other dimensions keep their fog colour untouched; after this check the level read
            // below is non-null.
            if (!RiftSkyEffects.inRift()) return;
            ClientLevel l = Minecraft.m_91087_().f_91073_;
            float[] c;
            if (!RiftSkyEffects.animated()) {
                // Blending a colour with itself just unpacks FOG_RGB[0], matching the static
                // first-phase sky.
                c = RiftSkyEffects.lerpRgb(FOG_RGB[0], FOG_RGB[0], 0f);
            } else {
                // Uses the same fade, with the partial tick, as renderSky, so fog changes in step
                // with the sky textures.
                c = RiftSkyEffects.lerpRgb(FOG_RGB[prev], FOG_RGB[cur], RiftSkyEffects.fade(l.m_46467_() + e.getPartialTick()));
            }
            e.setRed(c[0]);
            e.setGreen(c[1]);
            e.setBlue(c[2]);
        }
    }
}

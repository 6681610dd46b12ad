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
import com.torlavel.TorlaVelMod;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Le ciel du monde de Conquête : un cube-ciel texturé autour de l'œil, une mer qui défile
 * lentement, une bande d'îles en lente rotation et, sous l'orage, des éclairs.
 *
 * Le ciel est peint par {@link DimensionSpecialEffects#renderSky} (SkyType.NONE) ; si ce hook
 * ne joue pas, le relais {@code RenderLevelStageEvent.Stage.AFTER_SKY} le dessine à sa place.
 *
 * L'humeur est annoncée par le serveur ({@link #receive}) et se fond en {@code FADE} ticks.
 * L'option client {@code conquestSky} coupe les animations (humeur figée sur la première).
 * Brume, éclairs et particules suivent l'humeur courante.
 */
@OnlyIn(Dist.CLIENT)
public class ConquestSkyEffects extends DimensionSpecialEffects {

    public static final ResourceLocation ID = new ResourceLocation("torlavel", "conquest");

    /** Humeurs annoncées par le serveur ; l'index choisit textures et couleurs. */
    static final String[] MOODS = {"conquete", "sanctuaire", "maudite", "warlord", "orage", "tresor", "campement", "pacte"};
    /** Couleur de la brume, par humeur (appliquée par {@code Ambient.fogColor}). */
    private static final int[] FOG      = {0xE2C4AA, 0xECE8EC, 0x6E785E, 0x8A2A14, 0x5A5E6E, 0xF0D8A8, 0x6A5068, 0x5A2450};
    /** Couleur de l'ÎLE (silhouette sobre, blendée d'humeur en humeur). */
    private static final int[] ROCK     = {0x5C5C78, 0x96AABE, 0x281E38, 0x1E0E0E, 0x242834, 0x6A6478, 0x2A2840, 0x1E0E26};

    /**
     * WARLORD and ORAGE are indexes into MOODS, so they must follow any reordering of that array.
     */
    private static final int WARLORD = 3; // humeur d'orage
    private static final int ORAGE   = 4; // humeur d'orage, la plus dense en pluie

    /** Textures du cube-ciel et de la mer, une par humeur. */
    private static final ResourceLocation[] SKY = new ResourceLocation[MOODS.length];
    /**
     * Both arrays are indexed by mood. For example, mood "orage" loads
     * textures/environment/conquest/sea_orage.png.
     */
    private static final ResourceLocation[] SEA = new ResourceLocation[MOODS.length];
    static {
        for (int i = 0; i < MOODS.length; i++) {
            SKY[i] = tex("sky_" + MOODS[i]);
            SEA[i] = tex("sea_" + MOODS[i]);
        }
    }
    private static final ResourceLocation ISLANDS  = tex("islands");
    private static final ResourceLocation LIGHTNING = tex("lightning");

    // === Géométrie du ciel (origine = yeux du joueur) ===
    // Le ciel est UN CUBE fermé : six faces prises dans un atlas 3×2
    // (dessus/dessous/nord / sud/est/ouest), la caméra À L'INTÉRIEUR.
    // Les UV sont rentrées d'un demi-texel pour que les faces ne bavent pas sur leurs voisines.
    private static final double FADE = 100.0;          // durée du fondu entre humeurs, en ticks

    private static final float CUBE = 50f;    // demi-côté du cube-ciel

    /** Rayon de la bande d'îles autour de l'œil. */
    private static final float ISLAND_R = 45f;
    /** La mer : la grille écrasée à 0,2 autour de l'œil. */
    private static final float SEA_SCALE = 0.2f;
    /** Hauteur de la mer avant l'écrasement. */
    private static final float SEA_Y = -20f;
    /** Demi-étendue de la grille de mer. */
    private static final float SEA_HALF = 400f;
    /** En deçà, la mer est pleinement opaque ; au-delà, elle s'efface jusqu'au bord. */
    private static final float SEA_NEAR = 150f;
    private static final float SEA_TILE = 60f;

    private static final double SEA_SPEED  = 0.0004;
    private static final double ISLAND_TURN = 72_000.0;

    // === État client (remis à zéro au changement de monde) ===
    private static int cur = 0, prev = 0;
    /**
     * This starts far in the past so that fade() is already 1 before any mood has been received.
     */
    private static double changeAt = -1e9;                    // FADE s'écoule DEPUIS ici (ticks monde)

    /**
     * Null means the option has not been read yet. draw() clears it on a world change, which
     * forces a new read.
     */
    private static Boolean animated = null;
    private static ClientLevel lastLevel = null;

    /**
     * -1 means nothing is scheduled or showing, and every check below compares these against the
     * current tick.
     */
    private static double boltUntil = -1, nextBolt = -1, thunderAt = -1, flashUntil = -1;
    private static float boltYaw, boltPitch;                  // direction de l'éclair [°]

    /**
     * renderSky sets this and the relay clears it, so it only covers the frame just rendered.
     */
    private static boolean drawnByHook = false;               // le hook a peint : le relais s'efface
    private static String loggedPath = "";                    // le diagnostic : UNE ligne par changement

    public ConquestSkyEffects() {
        // skyType = NONE : le ciel est peint par renderSky.
        super(Float.NaN, false, SkyType.NONE, true, false);
    }

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("torlavel", "textures/environment/conquest/" + name + ".png");
    }

    /** Humeur annoncée par le serveur (fondu) ; {@code instant} : sans fondu. */
    public static void receive(String mood, boolean instant) {
        int idx = 0;
        // The loop keeps the last name that matches, ignoring case; an unknown name leaves index
        // 0, the first mood.
        for (int i = 0; i < MOODS.length; i++) if (MOODS[i].equalsIgnoreCase(mood)) idx = i;
        ClientLevel l = Minecraft.m_91087_().f_91073_;
        if (instant || l == null) {
            // Setting changeAt a billion ticks in the past makes fade() return 1 at once, so no
            // blend is drawn.
            prev = idx; cur = idx; changeAt = -1e9;
            return;
        }
        // A repeat of the current mood is ignored, so it never restarts a fade that is already
        // running.
        if (idx == cur) return;
        double now = l.m_46467_();
        // Below the halfway point the old mood still dominates the screen, so it stays the fade
        // source. Example: 30 ticks in, fade is 0.216, so prev is kept. Past halfway, the mood
        // being faded in becomes the source.
        prev = fade(now) < 0.5f ? prev : cur;            // interruption en plein fondu : redémarre de la couleur vue
        cur = idx; changeAt = now;
    }

    /** Fondu en smoothstep : {@code changeAt} est en ticks MONDE, {@code now} = gameTime + partial. */
    private static float fade(double now) {
        // The clamp keeps the value at 0 before changeAt and at 1 once FADE ticks have passed.
        // Example: 25 ticks in, x is 0.25 and the result is 0.15625; 50 ticks in, it is 0.5.
        double x = Math.max(0.0, Math.min(1.0, (now - changeAt) / FADE));
        return (float) (x * x * (3 - 2 * x));
    }

    /** Option client {@code conquestSky} (défaut : allumée), lue une fois dans client_options.json. */
    private static boolean animated() {
        // The file is read only while the cache is null. Any read or parse failure leaves the
        // default, true.
        Boolean a = animated;
        if (a != null) return a;
        a = true;
        Path file = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("client_options.json");
        try {
            if (Files.exists(file)) {
                JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                if (o.has("conquestSky")) a = o.get("conquestSky").getAsBoolean();
            }
        } catch (Exception ignored) {
        }
        return animated = a;
    }

    /** Le joueur est-il dans la dimension de Conquête ? */
    static boolean inConquest() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91073_.m_46472_().m_135782_().equals(ID);
    }
    /** Humeur effective : la première si les animations sont coupées. */
    private static int curMood() { return animated() ? cur : 0; }
    /**
     * With animations off, both of these return 0, so every fade blends mood 0 with itself.
     */
    private static int prevMood() { return animated() ? prev : 0; }

    /** 0..1 — part d'orage (Warlord ou orage), fondue entre humeurs. */
    private static float stormy(double now) {
        if (!animated()) return 0f;
        float t = fade(now);
        float p = (prev == WARLORD || prev == ORAGE) ? 1f : 0f;
        float c = (cur == WARLORD || cur == ORAGE) ? 1f : 0f;
        // This is a linear mix of storm flags. Example: prev is ORAGE, cur is calm and the fade is
        // at 0.5, so the result is 0.5.
        return p + (c - p) * t;
    }

    @Override public Vec3 m_5927_(Vec3 color, float brightness) { return color; } // couleur de brume inchangée
    @Override public boolean m_5781_(int x, int y) { return false; }

    /** Le hook de dimension : peint tout le ciel. */
    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        draw(level, partialTick, poseStack.m_85850_().m_252922_());
        // This tells the AFTER_SKY relay to skip this frame, which prevents the sky being drawn
        // twice.
        drawnByHook = true;
        logPath("renderSky");
        return true; // on a peint
    }

    /** Le diagnostic : quel chemin peint ce ciel ? (UNE ligne par changement). */
    private static void logPath(String path) {
        if (path.equals(loggedPath)) return;
        loggedPath = path;
        TorlaVelMod.LOGGER.info("[Conquête] Ciel dessiné par : {}", path);
    }

    // ==================================================================================
    // TOUT le ciel de Conquête, UNE fonction
    // ==================================================================================
    private static void draw(ClientLevel level, float partialTick, Matrix4f m) {
        // Comparing by reference catches any new ClientLevel, including a re-entry into the same
        // dimension.
        if (level != lastLevel) {                        // nouveau monde : l'état repart de zéro
            lastLevel = level;
            animated = null;                             // l'option a pu bouger entre deux parties
            boltUntil = -1; nextBolt = -1; thunderAt = -1; flashUntil = -1; // un éclair n'orne pas un autre monde
        }
        // The partial tick is included so fades, scroll and rotation move smoothly between ticks.
        double now = level.m_46467_() + partialTick;
        int pm = prevMood(), cm = curMood();
        // With animations off, blend is 1, so only the current mood's layers are drawn.
        float blend = animated() ? fade(now) : 1f;
        float flash = now < flashUntil ? 1.4f : 1f;      // éclair : le ciel s'éclaircit un instant

        // The sky writes no depth, so the world drawn afterwards always covers it.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();                      // le cube est vu de l'intérieur
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);

        // 1. LE CIEL EST UN CUBE AUTOUR DE L'ŒIL ; pendant un fondu, l'ancienne humeur est peinte dessous.
        if (blend < 1f) cube(m, SKY[pm], 1f, flash);
        cube(m, SKY[cm], blend, flash);

        // 2. LA MER, qui défile lentement et s'efface vers son bord.
        RenderSystem.setShader(GameRenderer::m_172820_);
        // The modulo is taken on the double before the cast, so the float stays in 0..1. At 0.0004
        // per tick the texture wraps every 2500 ticks; at now = 1000, scroll is 0.4.
        float scroll = (float) ((now * SEA_SPEED) % 1.0);
        // The sea's alpha reaches the vertices as colour; sea() keeps the shader alpha at 1.
        if (blend < 1f) sea(m, SEA[pm], scroll, 1f, flash);
        sea(m, SEA[cm], scroll, blend, flash);

        // 3. L'ÎLE : bande teintée selon l'humeur, en lente rotation
        RenderSystem.setShader(GameRenderer::m_172817_);
        float[] rp = rgb(ROCK[pm]), rc = rgb(ROCK[cm]);
        // This brightens the dark rock colours, and min(1, ...) caps the result. Example: red 0x5C
        // is about 0.361, times 1.6 is about 0.577. During a flash k is 2.24.
        float k = 1.6f * flash;
        // One full turn takes 72000 ticks, which is an hour at 20 ticks per second.
        islands(m, Math.min(1f, lerp(rp[0], rc[0], blend) * k), Math.min(1f, lerp(rp[1], rc[1], blend) * k),
                Math.min(1f, lerp(rp[2], rc[2], blend) * k), 2.0 * Math.PI * (now % ISLAND_TURN) / ISLAND_TURN);

        // 4. L'ÉCLAIR, en additif
        if (now < boltUntil) {
            // With a destination factor of ONE, the bolt adds light to the sky instead of covering
            // it.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            bolt(m);
            RenderSystem.defaultBlendFunc();
        }

        // Shader colour is global state; leaving the flash or the tint set would colour whatever
        // renders next.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    private static float[] rgb(int c) {
        // This unpacks 0xRRGGBB into three components in 0..1. For example, 0xFF8000 becomes 1,
        // about 0.502, and 0.
        return new float[]{ (c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f };
    }

    // ==================================================================================
    // Le CUBE-CIEL : six faces autour de l'œil, la caméra à l'intérieur.
    // ==================================================================================
    private static final float HG = 0.5f / 1152f;  // demi-texel horizontal de l'atlas
    private static final float VG = 0.5f / 768f;   // demi-texel vertical de l'atlas
    // Chaque face : case de l'atlas (colonne, ligne), centre, axe u, axe v.
    private static final int[][] FACES = {
        {0, 0,  0, 1, 0,   1, 0, 0,   0, 0, 1},    // dessus   (y=+CUBE)
        {1, 0,  0,-1, 0,   1, 0, 0,   0, 0,-1},    // dessous  (y=-CUBE)
        {2, 0,  0, 0,-1,  -1, 0, 0,   0,-1, 0},    // nord     (z=-CUBE)
        {0, 1,  0, 0, 1,   1, 0, 0,   0,-1, 0},    // sud      (z=+CUBE)
        {1, 1,  1, 0, 0,   0, 0,-1,   0,-1, 0},    // est      (x=+CUBE)
        {2, 1, -1, 0, 0,   0, 0, 1,   0,-1, 0},    // ouest    (x=-CUBE)
    };
    /**
     * Each corner is a (u, v) pair in -1..1. Winding does not matter because culling is off.
     */
    private static final int[][] FACES_Q = {{-1,-1},{-1,1},{1,1},{1,-1}}; // coins du quad

    private static void cube(Matrix4f m, ResourceLocation tex, float alpha, float bright) {
        // Layers that are practically invisible are skipped, which saves a draw during the tail of
        // a fade.
        if (alpha <= 0.002f) return;
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShaderColor(bright, bright, bright, alpha);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (int[] fc : FACES) {
            for (int[] q : FACES_Q) {
                int qu = q[0], qv = q[1];
                // Corner = centre + qu·uAxis + qv·vAxis, times CUBE. Example: the top face at (-1,
                // -1) gives (-50, 50, -50).
                float x = (fc[2] + qu * fc[5] + qv * fc[8]) * CUBE;
                float y = (fc[3] + qu * fc[6] + qv * fc[9]) * CUBE;
                float z = (fc[4] + qu * fc[7] + qv * fc[10]) * CUBE;
                // The coordinate is pulled half a texel inward from the cell edge. Example: column
                // 2 with qu = 1 gives 1 - 1/2304.
                float u = (fc[0] + (1 + qu) / 2f) / 3f + (qu < 0 ? HG : -HG);
                float v = (fc[1] + (1 + qv) / 2f) / 2f + (qv < 0 ? VG : -VG);
                bb.m_252986_(m, x, y, z).m_7421_(u, v).m_5752_();
            }
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    // ==================================================================================
    // La mer : une grille régulière, écrasée, sous les yeux.
    // ==================================================================================
    private static void sea(Matrix4f m, ResourceLocation tex, float scroll, float alpha, float bright) {
        if (alpha <= 0.002f) return;
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShaderColor(bright, bright, bright, 1f);
        int n = 32;                                      // grille 32×32
        // 800 / 32 gives cells 25 units wide before scaling.
        float step = (2 * SEA_HALF) / n;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                float x0 = -SEA_HALF + i * step, z0 = -SEA_HALF + j * step;
                float x1 = x0 + step, z1 = z0 + step;
                seaVertex(bb, m, x0, z0, scroll, alpha);
                seaVertex(bb, m, x0, z1, scroll, alpha);
                seaVertex(bb, m, x1, z1, scroll, alpha);
                seaVertex(bb, m, x1, z0, scroll, alpha);
            }
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    // La mer défile selon x et s'efface doucement entre SEA_NEAR et SEA_HALF.
    private static void seaVertex(BufferBuilder bb, Matrix4f m, float x, float z, float scroll, float alpha) {
        double dist = Math.sqrt(x * x + z * z);
        // The edge is fully opaque up to 150 from the centre and reaches 0 at 400, fading over the
        // 250 between them. Example: at a distance of 275, edge is 0.5. The grid corners, at about
        // 566, clamp to 0.
        float edge = (float) Math.max(0, Math.min(1, (SEA_HALF - dist) / 250.0)) * alpha;
        // Positions are scaled by 0.2 while UVs use the unscaled coordinates, so one texture
        // repeat covers 60 units, about 13 across the grid.
        bb.m_252986_(m, x * SEA_SCALE, SEA_Y * SEA_SCALE, z * SEA_SCALE).m_7421_(x / SEA_TILE + scroll, z / SEA_TILE)
                .m_85950_(1f, 1f, 1f, edge).m_5752_();
    }

    // ==================================================================================
    // L'île : un MANCHON ouvert autour de l'œil, de -3° à +9° d'élévation.
    // ==================================================================================
    private static void islands(Matrix4f m, float r, float g, float b, double turn) {
        RenderSystem.setShaderTexture(0, ISLANDS);
        RenderSystem.setShaderColor(r, g, b, 1f);
        // The band runs from 45·tan 9°, about 7.13, down to 45·tan(-3°), about -2.36, around the
        // eye.
        float yTop = (float) (ISLAND_R * Math.tan(Math.toRadians(9.0)));
        float yBot = (float) (ISLAND_R * Math.tan(Math.toRadians(-3.0)));
        int n = 96;                                      // 96 segments, texture répétée trois fois
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (int i = 0; i < n; i++) {
            // turn shifts every segment by the same angle, so the band rotates without changing
            // shape.
            double a0 = 2.0 * Math.PI * i / n + turn, a1 = 2.0 * Math.PI * (i + 1) / n + turn;
            float x0 = (float) (Math.sin(a0) * ISLAND_R), z0 = (float) (Math.cos(a0) * ISLAND_R);
            float x1 = (float) (Math.sin(a1) * ISLAND_R), z1 = (float) (Math.cos(a1) * ISLAND_R);
            // u runs from 0 to 3 around the circle, so each third of the band shows the texture
            // once.
            float u0 = 3f * i / n, u1 = 3f * (i + 1) / n;
            bb.m_252986_(m, x0, yTop, z0).m_7421_(u0, 0).m_5752_();
            bb.m_252986_(m, x0, yBot, z0).m_7421_(u0, 1).m_5752_();
            bb.m_252986_(m, x1, yBot, z1).m_7421_(u1, 1).m_5752_();
            bb.m_252986_(m, x1, yTop, z1).m_7421_(u1, 0).m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    private static float[] dir(double yawDeg, double pitchDeg, float r) {
        double yaw = Math.toRadians(yawDeg), pitch = Math.toRadians(pitchDeg);
        // A yaw of 0 points toward +z and a pitch of 90 points straight up. The vector's length is
        // r.
        return new float[]{ (float) (Math.cos(pitch) * Math.sin(yaw) * r),
                (float) (Math.sin(pitch) * r),
                (float) (Math.cos(pitch) * Math.cos(yaw) * r) };
    }

    /** L'éclair : une bande verticale texturée, orientée selon boltYaw/boltPitch, juste devant le cube. */
    private static void bolt(Matrix4f m) {
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, LIGHTNING);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        int ny = 6; // tranches verticales, pour suivre la courbure
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (int j = 0; j < ny; j++) {
            float va = (float) j / ny, vb = (float) (j + 1) / ny;
            boltVertex(bb, m, 0f, va);
            boltVertex(bb, m, 0f, vb);
            boltVertex(bb, m, 1f, vb);
            boltVertex(bb, m, 1f, va);
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    private static void boltVertex(BufferBuilder bb, Matrix4f m, float u, float v) {
        // The strip spans 6° of yaw and 24° of pitch around its direction, with v = 0 at the top.
        // A radius of 47.5 keeps it just inside the cube.
        float[] p = dir(boltYaw + (u - 0.5) * 6.0, boltPitch + (0.5 - v) * 24.0, CUBE - 2.5f);
        bb.m_252986_(m, p[0], p[1], p[2]).m_7421_(u, v).m_5752_();
    }

    // ==================================================================================
    // CÂBLAGE : enregistrement (MOD, client) + relais + ambiance
    // ==================================================================================
    /** Enregistre ces effets pour la dimension {@link #ID}. */
    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ConquestSkyRegistration {
        private ConquestSkyRegistration() {}

        @SubscribeEvent
        public static void register(RegisterDimensionSpecialEffectsEvent e) {
            e.register(ID, new ConquestSkyEffects());
        }
    }

    /** Le relais de rendu + l'AMBIANCE (brume, éclairs, tonnerre, particules). */
    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Ambient {
        private Ambient() {}

        // Le RELAIS : si le hook renderSky n'a pas peint cette image, le ciel est dessiné ici.
        // Si le hook a peint, le relais s'efface.
        @SubscribeEvent
        public static void afterSky(RenderLevelStageEvent e) {
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
            // The flag is cleared before the dimension check, so a frame drawn by the hook never
            // leaves it set for the next frame.
            if (drawnByHook) { drawnByHook = false; return; }
            if (!inConquest()) return;
            ClientLevel l = Minecraft.m_91087_().f_91073_;
            draw(l, e.getPartialTick(), e.getPoseStack().m_85850_().m_252922_());
            logPath("AFTER_SKY (relais)");
        }

        // ---- BRUME aux couleurs de l'humeur, fondue entre humeurs ----
        @SubscribeEvent
        public static void fogColor(ViewportEvent.ComputeFogColor e) {
            if (!inConquest()) return;
            ClientLevel l = Minecraft.m_91087_().f_91073_;
            float t = animated() ? fade(l.m_46467_() + e.getPartialTick()) : 1f;
            float[] p = rgb(FOG[prevMood()]), c = rgb(FOG[curMood()]);
            e.setRed(lerp(p[0], c[0], t));
            e.setGreen(lerp(p[1], c[1], t));
            e.setBlue(lerp(p[2], c[2], t));
        }

        // ---- Sous l'orage, la brume se resserre : on recale le plan lointain. ----
        @SubscribeEvent
        public static void fogDistance(ViewportEvent.RenderFog e) {
            if (!inConquest()) return;
            float s = stormy(Minecraft.m_91087_().f_91073_.m_46467_() + e.getPartialTick());
            if (s <= 0f) return;
            // Example: at full storm the far plane is 0.8 times as far; at s = 0.5 it is 0.9
            // times.
            e.setFarPlaneDistance(e.getFarPlaneDistance() * (1f - 0.2f * s)); // le mur est à 0,8× dans l'orage
            e.setCanceled(true); // applique la distance modifiée
        }

        // ---- PARTICULES & ÉCLAIRS : hors pause, seulement si les animations sont allumées ----
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent e) {
            if (e.phase != TickEvent.Phase.END) return;
            if (!inConquest()) return;
            Minecraft mc = Minecraft.m_91087_();
            ClientLevel l = mc.f_91073_;
            LocalPlayer p = mc.f_91074_;
            if (l == null || p == null || mc.m_91104_()) return;
            if (!animated()) return; // animations coupées : ni éclairs ni particules

            double now = l.m_46467_();
            RandomSource rng = l.f_46441_;

            // — Orage : un éclair à intervalle aléatoire, le tonnerre suit une à deux secondes plus tard. —
            if (cur == WARLORD || cur == ORAGE) {
                // -1 means no bolt is scheduled, so entering a storm always starts at least 160
                // ticks of waiting.
                if (nextBolt < 0) nextBolt = now + 160 + rng.m_188503_(240); // le premier, jamais tout de suite
                if (now >= nextBolt) {
                    // une direction au hasard, au-dessus de l'horizon
                    boltYaw = rng.m_188501_() * 360f;
                    boltPitch = 10f + rng.m_188501_() * 35f;
                    // The bolt shows for 4 ticks and the sky flash lasts for 2.
                    boltUntil = now + 4;
                    flashUntil = now + 2;
                    thunderAt = now + 20 + rng.m_188503_(21);
                    nextBolt = now + 160 + rng.m_188503_(241);
                }
            } else {
                // Leaving the storm cancels the next bolt, but thunder that is already scheduled
                // still plays.
                nextBolt = -1;                   // hors orage : plus de prochain éclair prévu
            }
            // thunderAt is reset after the sound, so each bolt plays it only once.
            if (thunderAt > 0 && now >= thunderAt) {
                thunderAt = -1;
                // tonnerre lointain, joué au-dessus du joueur
                l.m_7785_(p.m_20185_(), p.m_20186_() + 20, p.m_20189_(), SoundEvents.f_12090_,
                        SoundSource.WEATHER, 0.4f, 0.6f, false);
            }

            // — Particules : quelques-unes par tick, autour du joueur —
            particles(l, p, rng);
        }

        /** Particules d'ambiance selon l'humeur courante, autour du joueur. */
        private static void particles(ClientLevel l, LocalPlayer p, RandomSource rng) {
            // cur is safe to use directly here, because tick() has already returned when
            // animations are off. Particles switch at once, without a fade.
            int mood = cur;
            // This is the number of particles spawned each tick. Moods 0, 5 and 6 spawn none.
            int n = switch (mood) {
                case ORAGE -> 10;
                case WARLORD -> 4;
                case 7 -> 2;
                case 1 -> 2;
                case 2 -> 2;
                default -> 0;
            };
            for (int k = 0; k < n; k++) {
                double x = p.m_20185_() + (rng.m_188500_() * 2 - 1) * 16;
                double z = p.m_20189_() + (rng.m_188500_() * 2 - 1) * 16;
                double y = p.m_20186_() + (rng.m_188500_() * 2 - 1) * 6;
                ParticleOptions type;
                double vx = 0, vy = 0, vz = 0;
                switch (mood) {
                    case 1 -> { // lente montée, légère dérive
                        type = rng.m_188499_() ? ParticleTypes.f_123810_ : ParticleTypes.f_123790_;
                        vy = 0.005; vx = (rng.m_188500_() - 0.5) * 0.01;
                    }
                    case 2 -> type = rng.m_188499_() ?
                            ParticleTypes.f_123771_ : ParticleTypes.f_123760_;
                    case WARLORD -> {
                        type = rng.m_188503_(40) == 0 ? ParticleTypes.f_123756_ : ParticleTypes.f_123783_;
                        if (type == ParticleTypes.f_123756_) y = p.m_20186_() + rng.m_188500_() * 3;
                    }
                    case ORAGE -> {
                        type = ParticleTypes.f_123804_;
                        y = p.m_20186_() + 6 + rng.m_188500_() * 8; // au-dessus du joueur
                    }
                    case 7 -> type = rng.m_188499_() ? ParticleTypes.f_123760_
                            : new DustParticleOptions(new Vector3f(0.55f, 0.2f, 0.6f), 1.1f);
                    // This branch is never reached because n is 0 for those moods, but it lets
                    // type be definitely assigned on every path.
                    default -> { continue; }
                }
                l.m_7106_(type, x, y, z, vx, vy, vz);
            }
        }
    }
}

/*
 * Draws the roulette chest block entity as cuboids from RouletteChestModel, tinted with the
 * RouletteStyle colours, and then overlays face medallions whose textures come from
 * MedallionTextures. Lid parts turn about a hinge at the back edge. The per-frame method reads the
 * lid angle, a world time and an animation age from the block entity. While a reveal is running,
 * it spins the front medallion and calls renderReveal for a coloured beam and the rising won item.
 * The static renderChest and renderReveal take every input as a parameter and need no block
 * entity. Geometry is in 1/16-block units and is divided by 16 in quad.
 */
package com.torlavel.client.roulette;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlavel.horde.roulette.RouletteAnim;
import com.torlavel.horde.roulette.RouletteChestBlock;
import com.torlavel.horde.roulette.RouletteChestBlockEntity;
import com.torlavel.horde.roulette.RouletteStyle;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Rendu du coffre Roulette : corps en cuboïdes teintés selon le style, blasons via
 * {@link MedallionTextures}.
 */
@OnlyIn(Dist.CLIENT)
public class RouletteChestRenderer implements BlockEntityRenderer<RouletteChestBlockEntity> {

    /** Angle d'ouverture du couvercle (degrés). */
    public static final float LID_OPEN = 70f;
    /** Vitesse d'animation du couvercle. */
    private static final float LID_SPEED = 175f;

    /**
     * There is one texture per model texture key; any key other than wood, iron or trim falls into
     * the gem branch of renderChest.
     */
    private static final ResourceLocation WOOD  = tex("wood");
    private static final ResourceLocation IRON  = tex("iron");
    private static final ResourceLocation TRIM  = tex("trim");
    private static final ResourceLocation GEM   = tex("gem");

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("torlavel", "textures/block/roulette/" + name + ".png");
    }

    public RouletteChestRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public void m_6922_(RouletteChestBlockEntity be, float partialTick, PoseStack ps,
                        MultiBufferSource buf, int light, int overlay) {
        BlockState state = be.m_58900_();
        // A state without FACING cannot be oriented, so nothing is drawn.
        if (!state.m_61138_(RouletteChestBlock.FACING)) return;

        // Rotation selon l'orientation du bloc.
        float rotY = 180f - state.m_61143_(RouletteChestBlock.FACING).m_122435_();
        // The target angle is LID_OPEN when the OPEN property is true and 0 otherwise; the
        // returned value is the lid angle in degrees passed to rotateLid.
        float lid = be.animateLid(state.m_61143_(RouletteChestBlock.OPEN) ? LID_OPEN : 0f, LID_SPEED);

        Level level = be.m_58904_();
        // Game time plus the partial tick gives smooth motion between ticks; with no level the
        // time stays 0.
        float time = (level == null ? 0f : level.m_46467_() + partialTick);

        // Age is the number of ticks since animStart, fractional, and is -1 when animStart is
        // negative. For example, a start of 1000 with game time 1030 and partial tick 0.5 gives
        // 30.5.
        float age = be.animStart() < 0 ? -1f : (float) ((level == null ? 0L : level.m_46467_()) - be.animStart()) + partialTick;
        // The reveal is active from age 0 up to animGive + 60 and needs animGive above 0; animGive
        // 100 keeps it active for ages 0 to 160.
        boolean anim = age >= 0 && be.animGive() > 0 && age <= be.animGive() + 60; // jusqu'à +60 ticks
        RouletteAnim.Timeline tl = anim ? RouletteAnim.of(be.animGive()) : null;
        // Without an active reveal, spin is 0, so the front medallion stays still.
        float spin = anim ? RouletteAnim.spinAngle(tl, age) : 0f;

        ps.m_85836_();
        ps.m_85837_(0.5, 0.0, 0.5);
        // Scaling is applied after the shift to x/z 0.5 but at y 0, so a larger chest grows upward
        // from the floor while staying centred; a scale of exactly 1 skips the transform.
        float s = (float) be.style().scale;
        if (s != 1f) ps.m_85841_(s, s, s);
        // Échelle et rotation autour du centre du bloc.
        ps.m_252781_(Axis.f_252436_.m_252977_(rotY));
        ps.m_85837_(-0.5, 0.0, -0.5);
        renderChest(be.style(), ps, buf, light, overlay, lid, time, spin);
        // The reveal uses the already scaled and rotated stack, so the beam and the item follow
        // the chest's size and facing; the block position serves as the item seed.
        if (anim) renderReveal(be.animColor(), be.animStack(), be.m_58904_(), be.m_58899_().m_121878_(),
                tl, age, time, ps, buf, overlay);
        ps.m_85849_();
    }

    @Override
    public boolean m_5932_(RouletteChestBlockEntity be) {
        return be.style().scale > 1.0; // un coffre géant peut déborder du bloc
    }

    /**
     * Révélation du résultat (rendu seul) : faisceau de lumière à la couleur gagnée, puis l'objet
     * gagné qui s'élève du coffre avec un ease-out et tourne lentement.
     */
    public static void renderReveal(int color, ItemStack shown, Level level,
            long seed, RouletteAnim.Timeline tl, float age, float time,
            PoseStack ps, MultiBufferSource buf, int overlay) {
        // Strengths of 0.01 or less draw no beam.
        float beam = RouletteAnim.beamStrength(tl, age);
        if (beam > 0.01f) {
            // The packed RGB is split into 0..1 floats, for example 0xFF8000 gives 1.0, about
            // 0.502 and 0.0.
            float[] c = {((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f};
            ps.m_85836_();
            // The beam starts one block above the chest's origin, at the top of the block.
            ps.m_85837_(0, 1.0, 0);
            BeaconRenderer.m_112184_(ps, buf,
                    BeaconRenderer.f_112102_,
                    0.0f, 1.0f, (long) time, 0, 6, c, 0.12f * beam, 0.18f * beam);
            ps.m_85849_();
        }

        float rise = RouletteAnim.rise(tl, age);
        // The item appears only while rise is between 0 and 1.05 and a stack is given; values from
        // 1 to 1.05 are clamped to 1 below, so the item holds at the top briefly.
        if (rise < 0 || rise > 1.05f || shown == null || shown.m_41619_()) return;
        // With r = min(1, rise), t = 1 - (1 - r)²; for example, r 0.5 gives t 0.75, so the climb
        // slows near the end.
        float t = 1f - (1f - Math.min(1f, rise)) * (1f - Math.min(1f, rise)); // ease-out quadratique
        ps.m_85836_();
        // The height runs from 1.15 to 2.5 blocks; at t 0.75 it is 2.1625.
        ps.m_85837_(0.5, 1.15 + 1.35 * t, 0.5);
        // The item turns 8 degrees per tick, 160 degrees per second at 20 ticks per second.
        ps.m_252781_(Axis.f_252436_.m_252977_(time * 8f)); // lent tour sur soi
        ps.m_85841_(0.80f, 0.80f, 0.80f);
        // The item is drawn at FULL_BRIGHT regardless of the block's light; the long seed is cast
        // to int.
        Minecraft.m_91087_().m_91291_().m_269128_(shown, ItemDisplayContext.GROUND,
                FULL_BRIGHT, overlay, ps, buf, level, (int) seed);
        ps.m_85849_();
    }

    /**
     * Entrée statique, sans rotation du blason avant.
     */
    public static void renderChest(RouletteStyle style, PoseStack ps, MultiBufferSource buf,
                                   int light, int overlay, float lidAngle, float time) { renderChest(style, ps, buf, light, overlay, lidAngle, time, 0f); }

    /**
     * @param frontSpin angle de rotation (degrés) du blason de la face avant seulement, autour de
     *                  l'axe Z passant par son centre. 0 = immobile.
     */
    public static void renderChest(RouletteStyle style, PoseStack ps, MultiBufferSource buf,
                                   int light, int overlay, float lidAngle, float time, float frontSpin) {
        RouletteChestModel m = RouletteChestModel.get();
        // When the model is null, nothing is drawn, including the medallions.
        if (m == null) return;

        // Pulsation lente des garnitures et des pierres.
        float pulse = 0.90f + 0.10f * Mth.m_14031_(time * (float) Math.PI / 20f);

        // With a top medallion present, gem elements starting at y 14 or higher are skipped, so
        // the medallion replaces the top stone.
        boolean topDef = style.medallions.containsKey("top");
        for (RouletteChestModel.Element e : m.elements) {
            // Le blason avant et la pierre du dessus (si un blason « top » existe) sont remplacés
            // par les blasons dessinés plus bas.
            if (e.name().equals("front_medallion")) continue;
            if (e.name().equals("gem") && e.from()[1] >= 14f && topDef) continue;
            ps.m_85836_();
            // Each element gets its own transform scope, so a lid rotation does not carry over to
            // the next element.
            if (e.lid()) rotateLid(ps, lidAngle);
            int color = style.wood;
            ResourceLocation t = WOOD;
            int eLight = light;
            boolean fullFace = false;
            switch (e.texture()) {
                case "wood" -> { color = style.wood; t = WOOD; }
                case "iron" -> { color = style.iron; t = IRON; }
                // Only trim and gem colours are multiplied by pulse, and both are lit at
                // FULL_BRIGHT so they glow in the dark; wood and iron keep their colour and the
                // block light.
                case "trim" -> { color = scale(style.accent, pulse);   t = TRIM;  eLight = FULL_BRIGHT; }
                // Gem textures are stretched over each face with fullUv instead of following the
                // model grid.
                default     -> { color = scale(style.gem, pulse);      t = GEM;   eLight = FULL_BRIGHT; fullFace = true; }
            }
            // A vertex buffer is requested per element for its texture.
            box(buf.m_6299_(RenderType.m_110458_(t)), ps.m_85850_(),
                e.from(), e.to(), color, eLight, overlay, fullFace, null);
            ps.m_85849_();
        }

        // Blasons, dessinés après le corps du coffre.
        for (String face : RouletteStyle.FACES) {
            List<RouletteStyle.Layer> layers = style.medallions.get(face);
            RouletteChestModel.Slot slot = m.slots.get(face);
            // A face is skipped when the style has no layers for it, the list is empty, or the
            // model has no slot with that name.
            if (layers == null || layers.isEmpty() || slot == null) continue;
            ResourceLocation t = MedallionTextures.get(layers, style.accent, style.customSymbols);
            ps.m_85836_();
            // Medallion slots that sit on the lid follow the lid's rotation.
            if (slot.lid()) rotateLid(ps, lidAngle);
            // Rotation du seul blason avant autour de l'axe Z, pivot au centre de sa face.
            if (face.equals("front") && frontSpin != 0f) {
                // The slot centre in block units is (from + to) / 2 / 16; for example, x from 5 to
                // 11 gives 0.5.
                float fx = (slot.from()[0] + slot.to()[0]) / 32f, fy = (slot.from()[1] + slot.to()[1]) / 32f;
                float fz = slot.from()[2] / 16f; // face avant
                // The stack moves to the pivot, rotates, then moves back, so the medallion turns
                // about its own centre instead of the block origin.
                ps.m_252880_(fx, fy, fz);
                ps.m_252781_(Axis.f_252403_.m_252977_(frontSpin));
                ps.m_252880_(-fx, -fy, -fz);
            }
            // A white tint keeps the texture's own colours; only the slot's face is drawn, with
            // the whole medallion stretched over it, under block light.
            box(buf.m_6299_(RenderType.m_110458_(t)), ps.m_85850_(), slot.from(), slot.to(), 0xFFFFFF, light, overlay, true, slot.face());
            ps.m_85849_();
        }

    }
    /** Pivot du couvercle : arête arrière. */
    private static void rotateLid(PoseStack ps, float angle) {
        if (angle == 0f) return;
        // The hinge is the line at y 9/16 and z 15/16; shifting there and back makes the rotation
        // pivot on it.
        ps.m_85837_(0.0, 9.0 / 16.0, 15.0 / 16.0);
        ps.m_252781_(Axis.f_252529_.m_252977_(angle));
        ps.m_85837_(0.0, -9.0 / 16.0, -15.0 / 16.0);
    }

    /**
     * Each channel is multiplied and rounded, capped at 255, and any top byte is dropped; for
     * example, 0x804020 at 0.9 gives 115, 58 and 29, or 0x733A1D.
     */
    private static int scale(int rgb, float f) {
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, Math.round((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    private static final String[] FACES = {"north", "south", "east", "west", "up", "down"};

    /** Cuboïde texturé (coordonnées en 1/16 de bloc) ; only limite le rendu à une seule face. */
    private static void box(VertexConsumer vc, PoseStack.Pose pose, float[] from, float[] to,
                            int color, int light, int overlay, boolean fullUv, String only) {
        // Alpha is always 1 for every vertex.
        float r = ((color >> 16) & 0xFF) / 255f, g = ((color >> 8) & 0xFF) / 255f, b = (color & 0xFF) / 255f;
        for (String face : FACES) {
            // A null only draws all six faces; otherwise only the named face is drawn.
            if (only != null && !only.equals(face)) continue;
            quad(vc, pose, face, from, to, r, g, b, light, overlay, fullUv);
        }
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, String f,
                             float[] from, float[] to, float r, float gg, float b, int light, int overlay,
                             boolean fullUv) {
        // Each face lists its four corners and a unit normal along one axis; any name other than
        // the first five is drawn as the down face.
        float[][] c; float nx = 0, ny = 0, nz = 0;
        float x0 = from[0], y0 = from[1], z0 = from[2], x1 = to[0], y1 = to[1], z1 = to[2];
        switch (f) {
            case "north" -> { c = new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}}; nz = -1; }
            case "south" -> { c = new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}}; nz = 1; }
            case "east"  -> { c = new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}}; nx = 1; }
            case "west"  -> { c = new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}}; nx = -1; }
            case "up"    -> { c = new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}}; ny = 1; }
            default      -> { c = new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}}; ny = -1; }
        }
        Matrix4f m = pose.m_252922_();
        Matrix3f n = pose.m_252943_();
        for (float[] p : c) {
            float[] uv = fullUv ? fullUv(f, p, from, to) : coordUv(f, p);
            // Model coordinates are divided by 16 to give block units.
            vc.m_252986_(m, p[0] / 16f, p[1] / 16f, p[2] / 16f)
                    .m_85950_(r, gg, b, 1f).m_7421_(uv[0], uv[1])
                    .m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        }
    }

    /** UV par coordonnée du modèle (grille 16), bornées à la texture. */
    private static float[] coordUv(String face, float[] p) {
        float u, v;
        switch (face) {
            // U and V follow the model position on a 16 grid, so neighbouring parts sharing a
            // texture line up; v is 16 - y on side faces so up in the model is up in the image.
            case "north" -> { u = 16f - p[0]; v = 16f - p[1]; }
            case "south" -> { u = p[0];        v = 16f - p[1]; }
            case "east"  -> { u = 16f - p[2];  v = 16f - p[1]; }
            case "west"  -> { u = p[2];        v = 16f - p[1]; }
            case "up"    -> { u = p[0];        v = p[2]; }
            default      -> { u = p[0];        v = 16f - p[2]; }
        }
        // Values are clamped to 0..16 and then normalised; a south corner at x 4, y 12 gives u
        // 0.25 and v 0.25.
        return new float[] { Mth.m_14036_(u, 0f, 16f) / 16f, Mth.m_14036_(v, 0f, 16f) / 16f };
    }

    /** UV relatives pleine face, avec garde anti-division par zéro. */
    private static float[] fullUv(String f, float[] c, float[] from, float[] to) {
        // Extents are floored at 1e-4, so a flat part does not divide by zero; on the north face,
        // the corner at x1 gets u 0 and the one at x0 gets u 1.
        float dx = Math.max(1e-4f, to[0] - from[0]), dy = Math.max(1e-4f, to[1] - from[1]), dz = Math.max(1e-4f, to[2] - from[2]), u, v;
        switch (f) {
            case "north" -> { u = (to[0] - c[0]) / dx; v = (to[1] - c[1]) / dy; }
            case "south" -> { u = (c[0] - from[0]) / dx; v = (to[1] - c[1]) / dy; }
            case "east"  -> { u = (to[2] - c[2]) / dz; v = (to[1] - c[1]) / dy; }
            case "west"  -> { u = (c[2] - from[2]) / dz; v = (to[1] - c[1]) / dy; }
            case "up"    -> { u = (c[0] - from[0]) / dx; v = (c[2] - from[2]) / dz; }
            default      -> { u = (c[0] - from[0]) / dx; v = (to[2] - c[2]) / dz; }
        }
        return new float[] { Mth.m_14036_(u, 0f, 1f), Mth.m_14036_(v, 0f, 1f) };
    }

    static final int NO_OVERLAY = OverlayTexture.f_118083_;

    /**
     * This light value is used for the glowing trim and gems and for the revealed item.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
}

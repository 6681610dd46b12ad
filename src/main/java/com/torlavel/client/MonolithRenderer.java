/*
 * Renders the altar block entity by sending the quads of three baked models through one solid
 * vertex consumer, with each model tinted per channel. Each tint starts from the block state's dye
 * colour, is lightened toward white by mix, then is scaled by a factor that depends on the link
 * state. FREE uses the incoming world light, while BOUND and ACTIVE use full brightness. In the
 * ACTIVE state the glow and rune layers pulse with a sine of be.time plus partial tick. Missing
 * state properties fall back to FREE, PURPLE and SOUTH, and draw skips any model the manager
 * returns as null.
 */
package com.torlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlavel.altar.AltarBlock;
import com.torlavel.altar.AltarBlockEntity;
import com.torlavel.altar.AltarColors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Le Monolithe se dessine lui-même : 3 modèles (cristal / lueur / rune),
 * TEINTÉS par couche selon la couleur de teinture et l'état du lien :
 * - LIBRE : sombre, éclairage du monde ;
 * - LIÉE : plus vive, pleine lumière ;
 * - ACTIVÉE : pleine intensité, lueur pulsée.
 */
@OnlyIn(Dist.CLIENT)
public class MonolithRenderer implements BlockEntityRenderer<AltarBlockEntity> {
    /**
     * These model ids are looked up through the model manager on every frame.
     */
    public static final ResourceLocation CRYSTALS = new ResourceLocation("torlavel", "block/monolith_crystals");
    public static final ResourceLocation GLOW = new ResourceLocation("torlavel", "block/monolith_glow");
    public static final ResourceLocation RUNE = new ResourceLocation("torlavel", "block/monolith_rune");

    /**
     * Packed light with both block and sky light at maximum.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Passed to getQuads for every query.
     */
    private static final RandomSource RAND = RandomSource.m_216327_();

    public MonolithRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(AltarBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.m_58900_();
        // Only altar states carry the LINK, COLOR and FACING properties read below.
        if (!(state.m_60734_() instanceof AltarBlock)) return;
        AltarBlock.Link link = state.m_61138_(AltarBlock.LINK) ? state.m_61143_(AltarBlock.LINK) : AltarBlock.Link.FREE;
        DyeColor dye = state.m_61138_(AltarBlock.COLOR) ? state.m_61143_(AltarBlock.COLOR) : DyeColor.PURPLE;
        Direction facing = state.m_61138_(AltarBlock.FACING) ? state.m_61143_(AltarBlock.FACING) : Direction.SOUTH;
        int rgb = AltarColors.rgb(dye);

        ModelManager models = Minecraft.m_91087_().m_91304_();
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110463_()); // solid

        pose.m_85836_();
        // Translate, rotate, translate back: the rotation pivots on the block's vertical centre
        // line rather than its corner.
        pose.m_85837_(0.5, 0.0, 0.5);
        // For example, EAST maps to 270, so the model turns by -270 degrees; SOUTH stays
        // unrotated.
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot(facing)));
        pose.m_85837_(-0.5, 0.0, -0.5);

        // CRISTAL : intensité selon le lien, pleine lumière sauf quand libre.
        float[] c = mix(rgb, 0.25f);
        // Crystal brightness rises from 0.55 when FREE to 0.7 when BOUND and 1.0 when ACTIVE.
        float crystalScale = switch (link) { case FREE -> 0.55f; case BOUND -> 0.7f; case ACTIVE -> 1.0f; };
        draw(pose, vc, models.getModel(CRYSTALS), c[0] * crystalScale, c[1] * crystalScale, c[2] * crystalScale,
                link == AltarBlock.Link.FREE ? light : FULL_BRIGHT);

        // LUEUR + RUNE : même intensité, pulsée quand activée.
        float[] glow = mix(rgb, 0f);     // teinte pleine, intensité modulée
        // For example, pure red 0xFF0000 at 0.45 becomes (1, 0.45, 0.45).
        float[] rune = mix(rgb, 0.45f);  // éclaircie vers le blanc
        float g = switch (link) {
            case FREE -> 0.3f;
            case BOUND -> 0.55f;
            // The pulse swings between 0.7 and 1.0 and repeats every 20π, about 62.8 units of
            // be.time.
            case ACTIVE -> 0.85f + 0.15f * (float) Math.sin((be.time + pt) / 10f); // pulsation
        };
        // The glow and rune layers share one light value, so they stay equally lit.
        int gl = link == AltarBlock.Link.FREE ? light : FULL_BRIGHT;
        draw(pose, vc, models.getModel(GLOW), glow[0] * g, glow[1] * g, glow[2] * g, gl);
        draw(pose, vc, models.getModel(RUNE), rune[0] * g, rune[1] * g, rune[2] * g, gl);

        pose.m_85849_();
    }

    /**
     * SOUTH, and every direction not listed, gives 0.
     */
    private static int yRot(Direction facing) {
        return switch (facing) {
            case NORTH -> 180; case EAST -> 270; case WEST -> 90; default -> 0;
        };
    }

    /** Teinte vers le blanc : t=0 teinte pure (RGB 0..1), t=1 blanc. */
    private static float[] mix(int rgb, float t) {
        // Unpacks 0xRRGGBB into channels from 0 to 1.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // Each channel moves the fraction t of its distance to 1; for example, 0.2 at t = 0.25
        // becomes 0.4.
        return new float[]{r + (1 - r) * t, g + (1 - g) * t, b + (1 - b) * t};
    }

    private static void draw(PoseStack pose, VertexConsumer vc, BakedModel model, float r, float g, float b, int light) {
        if (model == null) return;
        PoseStack.Pose last = pose.m_85850_();
        // Quads are fetched for each face direction, then the loop below adds the quads with no
        // direction, so every quad is emitted whatever the neighbouring blocks are.
        for (Direction d : Direction.values())
            for (BakedQuad q : model.getQuads(null, d, RAND, ModelData.EMPTY, null))
                vc.m_85987_(last, q, r, g, b, light, OverlayTexture.f_118083_);
        for (BakedQuad q : model.getQuads(null, null, RAND, ModelData.EMPTY, null))
            vc.m_85987_(last, q, r, g, b, light, OverlayTexture.f_118083_);
    }

    @Override
    public boolean m_5932_(AltarBlockEntity be) {
        return true;
    }
}

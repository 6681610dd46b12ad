package com.torlavel.client.roulette;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.torlavel.horde.roulette.RouletteAnim;
import com.torlavel.horde.roulette.RouletteStyle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Roulette case rendering for screens: a preview chest drawn with
 * {@link RouletteChestRenderer}, plus tinted key and symbol icons.
 */
@OnlyIn(Dist.CLIENT)
public final class ChestPreview {

    private ChestPreview() {}

    /** Give tick of the test timeline played by {@link #draw}. */
    public static final int TEST_GIVE = 70;

    /** Draws the preview chest at {@code chestYaw}; while {@code testTicks}
     *  is within 0..130 it also plays the test spin, lid and reveal. */
    public static void draw(GuiGraphics g, RouletteStyle style, int cx, int cy,
                            float size, float chestYaw, float time,
                            float testTicks, int beamColor, ItemStack revealIcon) {
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        // z 200 lifts the chest above the screen's flat GUI layers.
        ps.m_252880_(cx, cy, 200f);
        float s = size * 0.78f;
        // A negative Y scale flips model up to screen down.
        ps.m_85841_(s, -s, s);
        ps.m_252781_(Axis.f_252529_.m_252977_(22f));
        ps.m_252781_(Axis.f_252436_.m_252977_(180 + chestYaw));
        // This centres the block on the pivot. ChestParticlePreview subtracts the same 0.5, 0.45,
        // 0.5.
        ps.m_85837_(-0.5, -0.45, -0.5);
        // Test state: the lid opens over 8 ticks once the spin stops and
        // closes over the 8 ticks before tick 118.
        float lid = 0, spin = 0;
        RouletteAnim.Timeline tl = null;
        // Outside 0 to 130, or when negative, the chest is drawn closed and still, and the reveal
        // is skipped.
        boolean testing = testTicks >= 0 && testTicks <= 130f;
        if (testing) {
            tl = RouletteAnim.of(TEST_GIVE);
            spin = RouletteAnim.spinAngle(tl, testTicks);
            float open = Math.min(1f, Math.max(0f, (testTicks - tl.stop()) / 8f));
            // The lid closes over the 8 ticks before tick 118 (TEST_GIVE + 48). Example: at tick
            // 114, close is 0.5.
            float close = Math.min(1f, Math.max(0f, (TEST_GIVE + 48 - testTicks) / 8f));
            // The smaller of the two factors wins, so the lid is only fully open between the two
            // ramps. The maximum value is 70.
            lid = 70f * Math.min(open, close);
        }
        Lighting.m_166384_();
        RenderSystem.enableDepthTest();
        MultiBufferSource.BufferSource buf = g.m_280091_();
        RouletteChestRenderer.renderChest(style, ps, buf, 0xF000F0,
            OverlayTexture.f_118083_, lid, time, spin);
        if (testing) {
            RouletteChestRenderer.renderReveal(beamColor, revealIcon, null, 0L, tl,
                testTicks, time, ps, buf, OverlayTexture.f_118083_);
        }
        g.m_280262_();
        // Restores the lighting state changed above, after the chest has been drawn.
        Lighting.m_84931_();
        ps.m_85849_();
    }

    // ---- key -----------------------------------------------------------

    private static final ResourceLocation KEY_DIR =
        new ResourceLocation("torlavel", "textures/item/roulette_key/");

    private static ResourceLocation key(String name) {
        return new ResourceLocation("torlavel", "textures/item/roulette_key/" + name + ".png");
    }

    /** Draws the layered key icon: white outline, body parts tinted
     *  {@code bodyRgb}, the head's gem tinted {@code gemRgb}. */
    public static void drawKey(GuiGraphics g, String head, String bit,
                               int bodyRgb, int gemRgb, int x, int y, int px) {
        // The layers are drawn back to front: outline first, gem last on top. The outline texture
        // depends on both head and bit.
        tinted(g, key("outline_" + head + "_" + bit), 0xFFFFFF, x, y, px);
        tinted(g, key("shaft"), bodyRgb, x, y, px);
        tinted(g, key("bit_" + bit), bodyRgb, x, y, px);
        tinted(g, key("head_" + head), bodyRgb, x, y, px);
        tinted(g, key("head_" + head + "_gem"), gemRgb, x, y, px);
    }

    /** A tinted 16px icon drawn at a px screen size. */
    public static void tinted(GuiGraphics g, ResourceLocation tex, int rgb, int x, int y, int px) {
        // The top byte of rgb is ignored and alpha is always 1.
        g.m_280246_(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
            (rgb & 0xFF) / 255f, 1f);
        // The whole 16×16 texture is stretched to px × px.
        g.m_280411_(tex, x, y, px, px, 0, 0, 16, 16, 16, 16);
        // The colour is reset so later GUI draws are not tinted.
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    /** A tinted symbol icon from roulette_symbols/small or large, scaled
     *  to a px screen size. */
    public static void drawSymbol(GuiGraphics g, String id, boolean small,
                                  int rgb, int x, int y, int px) {
        tinted(g, new ResourceLocation("torlavel",
            "textures/roulette_symbols/" + (small ? "small" : "large") + "/" + id + ".png"),
            rgb, x, y, px);
    }
}

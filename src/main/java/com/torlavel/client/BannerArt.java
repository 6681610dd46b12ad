package com.torlavel.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.torlavel.horde.conquest.BannerDesign;
import com.torlavel.horde.conquest.ConquestBanner;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ConquestPackets;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Layered banner renderer on a 54x80 canvas: cloth, fixed band, per-zone
 * motifs (with a shine on metal colours), frame, pole, renown filigree and
 * the banner's emblem item.
 */
@OnlyIn(Dist.CLIENT)
public final class BannerArt {

    public static final int W = 54;
    public static final int H = 80;
    private static final int SILVER = 0xC3CBD9;
    private static final int GOLD = 0xE9C25A;

    private BannerArt() {}

    private static ResourceLocation tex(String path) {
        return new ResourceLocation("torlavel",
                "textures/gui/conquest/banner/" + path + ".png");
    }

    /** Seconds, for the glow pulses (game time + partial tick). */
    public static float time(float pt) {
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        return lvl == null ? 0F : (lvl.m_46467_() + pt) / 20F;
    }

    public static void draw(GuiGraphics g, ConquestBanner b, BannerDesign d, int level,
                            float x, float y, float scale, float t, boolean locked) {
        draw(g, b, d, level, x, y, scale, t, locked, 1F, -1);
    }

    /**
     * @param alpha global opacity
     * @param pulse zone index whose layer pulses in opacity, or -1
     */
    public static void draw(GuiGraphics g, ConquestBanner b, BannerDesign d, int level,
                            float x, float y, float scale, float t, boolean locked,
                            float alpha, int pulse) {
        if (d == null) d = BannerDesign.defaults();
        // The alpha byte is dropped, because tints only use RGB.
        int cloth = b.cloth & 0xFFFFFF;
        int trim = b.trim & 0xFFFFFF;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        // Sprites are drawn with alpha blending.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        int tail = d.motif()[5];
        // The tail index is clamped into MOTIFS[5], so out-of-range values fall back to the first
        // or last tail.
        String tailId = BannerDesign.MOTIFS[5][Math.max(0, Math.min(BannerDesign.MOTIFS[5].length - 1, tail))];

        // ---- base cloth in the cloth hue ----
        layer(g, "cloth/" + tailId, cloth, 1.0F, alpha);
        // ---- fixed solids ----
        layer(g, "fixed/bottom_band", trim, 1.25F, alpha);
        // Pulse opacity swings between 0.45 and 1.0 at 1.5 cycles per second.
        float pa = (float) (0.45 + 0.55 * (0.5 + 0.5 * Math.sin(t * 2 * Math.PI * 1.5)));
        // ---- per-zone figures ----
        for (int z : new int[]{4, 1, 0, 2, 3}) {
            int m = d.motif()[z];
            // Motif 0, and any index outside the zone's table, draws nothing for that zone.
            if (m <= 0 || m >= BannerDesign.MOTIFS[z].length) continue;
            if (BannerDesign.MOTIFS[z][m] == null) continue;
            // The "signature" motif resolves to a sprite named after the banner's id.
            String path = BannerDesign.ZONE_IDS[z] + "/"
                    + ("signature".equals(BannerDesign.MOTIFS[z][m])
                    ? "signature_" + b.id : BannerDesign.MOTIFS[z][m]);
            int c = d.color()[z];
            float a = alpha * (z == pulse ? pa : 1F);
            layer(g, path, BannerDesign.rgb(c, trim, t), 1.25F, a);
            // slow shine on metal colours (3s period)
            if (d.shine() && BannerDesign.metal(c)) {
                // The 8th power of the positive half of the sine gives a short, sharp glint.
                // Values of 0.01 or less skip the layer.
                double s = Math.pow(Math.max(0, Math.sin(t * 2 * Math.PI / 3.0)), 8);
                if (s > 0.01) layer(g, path, 0xFFFFF0, 1.25F, (float) (0.45 * s) * alpha);
            }
        }
        // extra thread layer for the fringe tail
        if ("fringe".equals(tailId))
            layer(g, "tail/fringe_threads",
                    BannerDesign.rgb(d.color()[5], trim, t), 1.0F,
                    alpha * (pulse == 5 ? pa : 1F));
        // ---- frame: cloth hue blended toward white, silver (7+) or gold (10+) ----
        int fr = level < 7 ? 0xFFFFFF : (level < 10 ? SILVER : GOLD);
        float k = level < 7 ? 0.55F : 0.85F;
        int fc = 0;
        // Per channel, the cloth is darkened to 85% and then moved toward fr by k. For example,
        // 128 becomes 108.8, and toward white at k = 0.55 that gives 108.8 + 146.2 * 0.55 ≈ 189.
        for (int sh = 16; sh >= 0; sh -= 8) {
            float a0 = ((cloth >> sh) & 0xFF) * 0.85F;
            float b0 = (fr >> sh) & 0xFF;
            fc |= Math.min(255, Math.round(a0 + (b0 - a0) * k)) << sh;
        }
        layer(g, "frame/" + tailId, fc, 1.0F, alpha);
        // ---- pole: gold from level 15, untinted below ----
        if (level >= 15) {
            layer(g, "pole/bar", GOLD, 1.1F, alpha);
        } else {
            // The untinted pole still needs the global alpha set.
            RenderSystem.setShaderColor(1, 1, 1, alpha);
            g.m_280163_(tex("pole/bar"), 0, 0, 0, 0, W, H, W, H);
        }
        int pole = d.motif()[6];
        if (pole > 0 && pole < BannerDesign.MOTIFS[6].length)
            layer(g, "pole/" + BannerDesign.MOTIFS[6][pole],
                    BannerDesign.rgb(d.color()[6], trim, t), 1.25F,
                    alpha * (pulse == 6 ? pa : 1F));
        // ---- renown filigree ----
        if (level > 10)
            layer(g, "fixed/renown" + Math.min(5, level - 10), GOLD, 1.2F, alpha);
        // layer leaves its tint active, so the colour is reset before the untinted draws that
        // follow.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        // ---- frosted glass over locked designs ----
        if (locked)
            g.m_280509_(9, 18, 45, 80, 0x960A0C14);
        // ---- banner's own item ----
        ItemStack em = new ItemStack(
                BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(b.emblem)));
        // the item is drawn at depth 50; the locked shade over it at 250
        g.m_280168_().m_85836_();
        // The item sits at depth 50 and the locked shade at 250, so the shade stays above the
        // item.
        g.m_280168_().m_252880_(0, 0, 50);
        g.m_280480_(em, 19, 39);
        g.m_280168_().m_85849_();
        if (locked) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 250);
            g.m_280509_(19, 39, 35, 55, 0x99000000);
            g.m_280168_().m_85849_();
        }
        // Pops the pose pushed at the top. Pushes and pops must stay balanced.
        g.m_280168_().m_85849_();
    }

    /** Level text; past 10, one star per extra rank (at most 5). */
    public static String levelText(int rank) {
        if (rank <= 10) return WSLang.t("conquest.banner.level", rank);
        // For example, rank 13 shows the level-10 text followed by three stars.
        return WSLang.t("conquest.banner.level", 10)
                + " §e" + "★".repeat(Math.min(5, rank - 10));
    }

    /**
     * Draws a voter's banner with their face below it. Returns the hit box
     * [x1,y1,x2,y2].
     */
    public static int[] voter(GuiGraphics g, ConquestPackets.VoteView v,
                              float x, float y, float s, float t, float alpha) {
        ConquestBanner[] all = ConquestBanner.values();
        // The banner index is clamped into the enum range.
        ConquestBanner b = all[Math.max(0, Math.min(all.length - 1, v.banner()))];
        float w = W * s;
        float h = H * s;
        // Background alpha is 0xB0 scaled by alpha. For example, alpha 0.5 gives 0x58.
        int bg = ((int) (0xB0 * alpha) << 24) | 0x0E1220;
        // Two rectangles offset by one pixel give a pad with clipped corners.
        g.m_280509_((int) x - 1, (int) y, (int) (x + w) + 1, (int) (y + h), bg);
        g.m_280509_((int) x, (int) y - 1, (int) (x + w), (int) (y + h) + 1, bg);
        draw(g, b, v.design(), v.level(), x, y, s, t, false, alpha, -1);
        // The face is min(w, 56s) wide and at least 8. For example, s = 0.6 gives min(32.4, 33.6),
        // which rounds to 32.
        int face = Math.max(8, Math.round(Math.min(w, 14F * s * 4F)));
        face(g, v.uuid(), (int) (x + (w - face) / 2F), (int) (y + h + 2), face, alpha);
        // The hit box covers the banner, the 2 px gap and the face.
        return new int[]{(int) x, (int) y, (int) (x + w), (int) (y + h + 2 + face)};
    }

    /**
     * A player's face from their loaded skin; a default skin when the player
     * is not known to the connection.
     */
    public static void face(GuiGraphics g, UUID id, int x, int y, int size, float alpha) {
        ClientPacketListener con = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = con != null && id != null ? con.m_104949_(id) : null;
        ResourceLocation skin = info != null ? info.m_105337_()
                : DefaultPlayerSkin.m_118627_(id == null ? UUID.randomUUID() : id);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, alpha);
        PlayerFaceRenderer.m_280354_(g, skin, x, y, size);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** Blit one sprite tinted by `rgb` with `boost` brightness, at `alpha`. */
    private static void layer(GuiGraphics g, String path, int rgb, float boost, float alpha) {
        // Layers at or below alpha 0.003 are skipped.
        if (alpha <= 0.003F) return;
        // Boost brightens each channel, capped at 1. For example, 0xC0 * 1.25 / 255 ≈ 0.94.
        float r = Math.min(1F, ((rgb >> 16) & 0xFF) / 255F * boost);
        float gr = Math.min(1F, ((rgb >> 8) & 0xFF) / 255F * boost);
        float bl = Math.min(1F, (rgb & 0xFF) / 255F * boost);
        RenderSystem.setShaderColor(r, gr, bl, alpha);
        g.m_280163_(tex(path), 0, 0, 0, 0, W, H, W, H);
    }
}

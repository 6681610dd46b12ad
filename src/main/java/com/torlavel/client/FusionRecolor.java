/*
 * Builds a recoloured item texture that keeps the pixel layout of one item's sprite and takes its
 * palette from another's. texture() checks a per-pair cache, loads both sprites as square images
 * through sprite(), and passes them to fuse(), then registers the result as a dynamic texture.
 * fuse() collects opaque, bright pixels with pixels(), groups each image's colours into up to four
 * clusters with a seeded k-means, orders the clusters with rank(), and pairs shape and colour
 * clusters of equal rank. Each bright shape pixel takes its paired colour, scaled to keep its own
 * luminance, while transparent and dark pixels are copied unchanged.
 */
package com.torlavel.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.torlavel.TorlaVelMod;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Crée le skin fusionné : prend le <b>dessin</b> de l'objet {@code shape} et
 * transpose dessus les couleurs de l'objet {@code colours}.
 *
 * <p>L'algorithme (k-means + carte de couleurs par rangs + luminosité conservée) :
 * chaque couleur de la forme est projetée sur le cluster le plus proche, puis la
 * couleur du cluster de même rang de l'autre objet est appliquée, la luminosité
 * d'origine gardée pour ne pas écraser les ombres. Les pixels transparents ou
 * sombres restent inchangés.
 */
@OnlyIn(Dist.CLIENT)
public final class FusionRecolor {

    private FusionRecolor() {}

    /** Cache par paire : identifiant de texture générée, ou {@code null} si impossible. */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    /** Texture fusionnée (cachée) pour ce couple, ou {@code null} si la recoloration est impossible. */
    public static ResourceLocation texture(ItemStack shape, ItemStack colours) {
        String key = BuiltInRegistries.f_257033_.m_7981_(shape.m_41720_()) + "|" + BuiltInRegistries.f_257033_.m_7981_(colours.m_41720_());
        // containsKey rather than a null test from get, so cached failures return null without
        // another attempt.
        if (CACHE.containsKey(key)) return CACHE.get(key);
        ResourceLocation out = null;
        // Both source images are closed on exit; the fused image is not, since it is handed to the
        // DynamicTexture.
        try (NativeImage a = sprite(shape); NativeImage b = sprite(colours)) {
            if (a != null && b != null) {
                NativeImage r = fuse(a, b);
                // The texture name comes from the hex hashCode of the pair key, so the same pair
                // always yields the same name.
                out = new ResourceLocation("torlavel", "fused/" + Integer.toHexString(key.hashCode()));
                Minecraft.m_91087_().m_91097_().m_118495_(out, new DynamicTexture(r));
            }
        } catch (Exception e) {
            // Any failure leaves out as null, which is then cached like a success.
            TorlaVelMod.LOGGER.debug("[Fusion] recoloration impossible pour {} : {}", key, e.toString());
        }
        CACHE.put(key, out);
        return out;
    }

    /** Sprite de l'objet → NativeImage carrée. */
    private static NativeImage sprite(ItemStack st) throws Exception {
        // The sprite's atlas name is turned into a file path under textures/ with a .png suffix.
        TextureAtlasSprite sp = Minecraft.m_91087_().m_91291_()
                .m_174264_(st, null, null, 0).m_6160_();
        ResourceLocation name = sp.m_245424_().m_246162_();
        ResourceLocation file = new ResourceLocation(name.m_135827_(), "textures/" + name.m_135815_() + ".png");
        Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(file);
        // A missing file makes the whole fusion impossible, because texture() needs both images.
        if (res.isEmpty()) return null;
        try (InputStream in = res.get().m_215507_()) {
            NativeImage full = NativeImage.m_85058_(in);
            int w = full.m_84982_();
            // A square image is returned as is and the caller owns it.
            if (full.m_85084_() == w) return full; // déjà carrée
            // 1er carré seulement (évite l'animation)
            NativeImage f0 = new NativeImage(w, w, true);
            for (int y = 0; y < w; y++)
                for (int x = 0; x < w; x++)
                    f0.m_84988_(x, y, full.m_84985_(x, y));
            full.close();
            return f0;
        }
    }

    /**
     * Pixels are packed ABGR: red in the low byte, alpha in the top byte, read with >>> so the
     * sign bit is ignored.
     */
    private static int r(int c) { return c & 255; }
    private static int g(int c) { return (c >> 8) & 255; }
    private static int b(int c) { return (c >> 16) & 255; }
    private static int a(int c) { return (c >>> 24) & 255; }
    /**
     * Uses the BT.601 luma weights; pixels under 40 count as shadow throughout this class.
     */
    private static double lum(double r, double g, double b) { return r * 0.299 + g * 0.587 + b * 0.114; }

    private static NativeImage fuse(NativeImage A, NativeImage B) {
        int wa = A.m_84982_(), ha = A.m_85084_();
        double[][] pa = pixels(A, true);   // couleurs de forme (hors ombres)
        double[][] pb = pixels(B, true);   // motifs du principal
        // With fewer than 4 bright pixels in the colour source, dark opaque pixels are kept as
        // well.
        if (pb.length < 4) pb = pixels(B, false); // fallback si presque tout est sombre
        NativeImage out = new NativeImage(wa, ha, true);
        if (pa.length < 2 || pb.length < 1) { // rien à transposer : copie la forme
            for (int y = 0; y < ha; y++) for (int x = 0; x < wa; x++) out.m_84988_(x, y, A.m_84985_(x, y));
            return out;
        }
        int k = 4;
        double[][] ca = kmeans(pa, k, 0);
        double[][] cb = kmeans(pb, k, 1);
        int[] laba = labels(pa, ca);
        int[] labb = labels(pb, cb);
        int[] ra = rank(ca, laba);
        int[] rb = rank(cb, labb);
        // carte : cluster de forme -> motif du principal (même rang)
        int[] map = new int[ca.length];
        // Shape cluster ranked i gets colour cluster ranked i; when the colour source has fewer
        // clusters, the extra ranks reuse its last one, e.g. 4 shape and 2 colour clusters map
        // ranks 2 and 3 to colour rank 1.
        for (int i = 0; i < ra.length; i++) map[ra[i]] = rb[Math.min(i, rb.length - 1)];
        for (int y = 0; y < ha; y++) {
            for (int x = 0; x < wa; x++) {
                int c = A.m_84985_(x, y);
                double L = lum(r(c), g(c), b(c));
                if (a(c) <= 20 || L < 40) { out.m_84988_(x, y, c); continue; }
                int j = nearest(new double[]{r(c), g(c), b(c)}, ca);
                double[] t = cb[map[j]];
                // Example: pixel luminance 100 in a cluster of luminance 120 gives 108/128 =
                // 0.84375, so target (200,100,50) becomes (169,84,42).
                double ratio = (L + 8) / (lum(ca[j][0], ca[j][1], ca[j][2]) + 8);
                int nr = clamp(t[0] * ratio), ng = clamp(t[1] * ratio), nb = clamp(t[2] * ratio);
                // The original alpha is kept and channels are written back in ABGR order.
                out.m_84988_(x, y, (a(c) << 24) | (nb << 16) | (ng << 8) | nr); // ABGR
            }
        }
        return out;
    }

    /**
     * Rounds, then bounds to 0..255.
     */
    private static int clamp(double v) { return (int) Math.max(0, Math.min(255, Math.round(v))); }

    // ---- k-means (déterministe) ----
    private static double[][] pixels(NativeImage im, boolean body) {
        List<double[]> l = new ArrayList<>();
        for (int y = 0; y < im.m_85084_(); y++) for (int x = 0; x < im.m_84982_(); x++) {
            int c = im.m_84985_(x, y);
            if (a(c) <= 20) continue;
            if (body && lum(r(c), g(c), b(c)) < 40) continue;
            l.add(new double[]{r(c), g(c), b(c)});
        }
        return l.toArray(new double[0][]);
    }

    private static double[][] kmeans(double[][] X, int k, long seed) {
        // k shrinks to the point count, so every centre starts on a real point.
        k = Math.min(k, X.length);
        Random rng = new Random(seed);
        double[][] C = new double[k][];
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < X.length; i++) idx.add(i);
        // The seed fixes the shuffle, so the same pixels always give the same clusters.
        Collections.shuffle(idx, rng);
        for (int j = 0; j < k; j++) C[j] = X[idx.get(j)].clone();
        // Runs exactly 20 passes with no convergence test; an empty cluster keeps its previous
        // centre.
        for (int it = 0; it < 20; it++) {
            double[][] sum = new double[k][3]; int[] n = new int[k];
            for (double[] p : X) { int j = nearest(p, C); sum[j][0] += p[0]; sum[j][1] += p[1]; sum[j][2] += p[2]; n[j]++; }
            for (int j = 0; j < k; j++) if (n[j] > 0) C[j] = new double[]{sum[j][0] / n[j], sum[j][1] / n[j], sum[j][2] / n[j]};
        }
        return C;
    }

    /**
     * Squared RGB distance; on a tie the lower index wins because the comparison is strict.
     */
    private static int nearest(double[] p, double[][] C) {
        int best = 0; double bd = Double.MAX_VALUE;
        for (int j = 0; j < C.length; j++) {
            double d = (p[0] - C[j][0]) * (p[0] - C[j][0]) + (p[1] - C[j][1]) * (p[1] - C[j][1]) + (p[2] - C[j][2]) * (p[2] - C[j][2]);
            if (d < bd) { bd = d; best = j; }
        }
        return best;
    }

    private static int[] labels(double[][] X, double[][] C) {
        int[] l = new int[X.length];
        for (int i = 0; i < X.length; i++) l[i] = nearest(X[i], C);
        return l;
    }

    /**
     * Returns cluster indices ordered by descending score, so out[0] is the top-ranked cluster.
     */
    private static int[] rank(double[][] C, int[] lab) {
        int[] area = new int[C.length];
        for (int l : lab) area[l]++;
        Integer[] order = new Integer[C.length];
        for (int i = 0; i < C.length; i++) order[i] = i;
        Arrays.sort(order, (x, y) -> Double.compare(score(C[y], area[y]), score(C[x], area[x])));
        int[] out = new int[C.length];
        for (int i = 0; i < C.length; i++) out[i] = order[i];
        return out;
    }

    private static double score(double[] c, int area) {
        // Example: 10 pixels of (200,50,50) score 10 × 170 = 1700, beating 30 grey pixels at 30 ×
        // 20 = 600; the +20 lets grey clusters still rank by area.
        double sat = Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2])) + 20.0;
        return area * sat;
    }
}

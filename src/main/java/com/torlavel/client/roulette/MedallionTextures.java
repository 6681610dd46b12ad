package com.torlavel.client.roulette;

import com.mojang.blaze3d.platform.NativeImage;
import com.torlavel.TorlaVelMod;
import com.torlavel.horde.roulette.RouletteStyle;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Composite le MÉDAILLON du coffre (16×16) : le socle (medallion_base), l'anneau
 * (medallion_ring) teinté de la couleur d'accent, puis le(s) symbole(s) du style
 * recolorés à la volée et entourés d'un liseré sombre. NE modifie AUCUN fichier
 * d'assets : la texture est composée en mémoire et mise en cache.
 */
@OnlyIn(Dist.CLIENT)
public final class MedallionTextures {

    /**
     * Keyed by the full layer description; SOURCES also stores null for a missing or unreadable
     * asset, so a failed load is not retried until clear().
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    private static final Map<String, NativeImage> SOURCES = new HashMap<>();
    private static int counter = 0;
    private static final int OUTLINE = 0xFF1E1824; // ombre du contour

    // Décor neutre du médaillon : jamais de recolorisation par la roulette.
    public static final ResourceLocation BASE =
            new ResourceLocation("torlavel", "textures/block/roulette/medallion_base.png");

    private MedallionTextures() {
    }

    /**
     * Unregisters every composed texture and closes the loaded source images; the next get()
     * recomposes from scratch.
     */
    public static void clear() {
        for (ResourceLocation rl : CACHE.values()) Minecraft.m_91087_().m_91097_().m_118513_(rl);
        CACHE.clear();
        for (NativeImage img : SOURCES.values()) if (img != null) img.close();
        SOURCES.clear();
    }

    /** Texture composée du médaillon pour (symboles+couleurs, custom) — mise en cache. */
    public static ResourceLocation get(List<RouletteStyle.Layer> layers, int accent,
                                       Map<String, List<String>> custom) {
        // Key is the accent, then each layer in order as symbol, size flag and colour. Layer order
        // matters because the first layer is drawn underneath. Example: accent 16711680 with one
        // large "star" layer of colour 255 gives "16711680|star:l:255".
        StringBuilder key = new StringBuilder().append(accent);
        for (RouletteStyle.Layer l : layers) {
            key.append('|').append(l.symbol).append(l.small ? ":s:" : ":l:").append(l.color);
            // Custom : clé sur le bitmap (un custom redessiné se recompose).
            if (l.symbol.startsWith("custom:") && custom != null) {
                // substring(7) drops the 7-character "custom:" prefix.
                List<String> rows = custom.get(l.symbol.substring(7));
                if (rows != null) key.append(String.join("/", rows));
            }
        }
        String k = key.toString();
        ResourceLocation rl = CACHE.get(k);
        if (rl != null) return rl;
        try {
            NativeImage img = compose(layers, accent, custom);
            // The counter only grows, so every composition gets its own path and a registered
            // location is never overwritten.
            rl = new ResourceLocation("torlavel", "roulette_medallion/m" + (counter++));
            Minecraft.m_91087_().m_91097_().m_118495_(rl, new DynamicTexture(img));
        } catch (Exception e) {
            TorlaVelMod.LOGGER.error("[Roulette] Médaillon illisible : {}", e.getMessage());
            // The fallback is cached under the same key, so a failing composition is not retried
            // until clear().
            rl = BASE;
        }
        CACHE.put(k, rl);
        return rl;
    }

    private static NativeImage source(String path) {
        // containsKey rather than a null check, so a cached null is returned instead of reloading.
        if (SOURCES.containsKey(path)) return SOURCES.get(path);
        NativeImage img = null;
        Optional<Resource> res = Minecraft.m_91087_().m_91098_()
                .m_213713_(new ResourceLocation("torlavel", path));
        if (res.isPresent()) {
            try (InputStream in = res.get().m_215507_()) {
                img = NativeImage.m_85058_(in);
            } catch (Exception e) {
                TorlaVelMod.LOGGER.warn("[Roulette] Texture illisible {} : {}", path, e.getMessage());
            }
        }
        SOURCES.put(path, img);
        return img;
    }

    private static int argbAt(NativeImage img, int x, int y) {
        // NativeImage pixels are ABGR; red and blue are swapped. Example: ABGR 0xFF0000FF becomes
        // ARGB 0xFFFF0000.
        int c = img.m_84985_(x, y); // ABGR
        int a = (c >>> 24), b = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, r = c & 0xFF;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Inverse of argbAt, used when writing the final image.
     */
    private static int toAbgr(int argb) {
        int a = (argb >>> 24), r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /** Superpose src sur dst (alpha « source over »). */
    private static int over(int dst, int src) {
        int sa = src >>> 24;
        if (sa == 255) return src;
        if (sa == 0) return dst;
        int da = dst >>> 24;
        // Output alpha is sa + da·(1 − sa), and each colour is weighted by its share, then divided
        // by that alpha. Example: src alpha 128 over an opaque dst gives a ≈ 0.502, d ≈ 0.498, out
        // = 1, so the result alpha is 255.
        float a = sa / 255f;
        float d = (da / 255f) * (1f - a);
        float out = a + d;
        if (out <= 0f) return 0;
        int r = Math.round((((src >> 16) & 0xFF) * a + ((dst >> 16) & 0xFF) * d) / out);
        int g = Math.round((((src >> 8) & 0xFF) * a + ((dst >> 8) & 0xFF) * d) / out);
        int b = Math.round(((src & 0xFF) * a + (dst & 0xFF) * d) / out);
        return (Math.round(out * 255f) << 24) | (r << 16) | (g << 8) | b;
    }

    /** Multiplie chaque composante RGB par f (plafonnée à 255) ; résultat opaque. */
    private static int scale(int rgb, float f) {
        // Clamped per channel. Example: 200 × 1.15 = 230, but 240 × 1.15 = 276 is capped at 255.
        // The input alpha is ignored.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, Math.round((rgb & 0xFF) * f));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static NativeImage compose(List<RouletteStyle.Layer> layers, int accent,
                                       Map<String, List<String>> custom) {
        // Indexed [x][y]. Pixels stay fully transparent where the base asset is missing.
        int[][] px = new int[16][16];
        NativeImage base = source("textures/block/roulette/medallion_base.png");
        NativeImage ring = source("textures/block/roulette/medallion_ring.png");
        if (base != null) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) px[x][y] = argbAt(base, x, y);
        // Anneau (asset gris 16×16) teinté de la couleur d'accent selon sa clarté.
        if (ring != null) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            int c = argbAt(ring, x, y);
            if ((c >>> 24) != 0) {
                // The red channel serves as the grey level. Example: grey 128 (≈ 0.5) on accent
                // 0xFF8040 gives 0x804020, and the ring pixel keeps its own alpha.
                float gray = ((c >> 16) & 0xFF) / 255f; // luminance du gris (clarté)
                int tinted = (c & 0xFF000000) | (scale(accent, gray) & 0x00FFFFFF);
                px[x][y] = over(px[x][y], tinted);
            }
        }

        // Calque par calque — les premiers sont DESSOUS. Chaque calque pose d'abord
        // son liseré puis sa teinte, et recouvre donc ce qui vient de dessous.
        for (int i = 0; i < layers.size(); i++) {
            RouletteStyle.Layer l = layers.get(i);
            // A missing symbol yields an all-false mask, so the layer draws nothing.
            boolean[][] mask = mask(l, custom);
            // Passe 1 — LISERÉ autour du motif de ce calque, sur les pixels libres.
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
                if (mask[x][y]) continue;
                if (i == 0) // principal : ombre diagonale semi-transparente
                {
                    // First layer: a 50 % black shadow falls on pixels whose upper-left neighbour
                    // is in the mask, i.e. offset down-right.
                    if (x > 0 && y > 0 && mask[x - 1][y - 1])
                        px[x][y] = over(px[x][y], 0x80000000);
                } else // secondaire : adjacence orthogonale = liseré plein
                {
                    // Later layers replace rather than blend, so their outline also cuts into
                    // layers beneath.
                    if ((x > 0 && mask[x - 1][y]) || (x < 15 && mask[x + 1][y])
                            || (y > 0 && mask[x][y - 1]) || (y < 15 && mask[x][y + 1]))
                        px[x][y] = OUTLINE;
                }
            }
            // Passe 2 — TEINTE : le motif prend la couleur du calque, monochrome
            // avec relief (bord haut-gauche +15 %, bord bas-droit −15 %).
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
                if (!mask[x][y]) continue;
                float f = 1.0f;
                // The second test runs after this one, so a pixel on both edges ends at 0.85. Grid
                // borders count as edges, and the short-circuit keeps indices within 0..15.
                if (x == 0 || y == 0 || !mask[x - 1][y - 1]) f = 1.15f;
                if (x == 15 || y == 15 || !mask[x + 1][y + 1]) f = 0.85f;
                // The layer colour's alpha is discarded; symbol pixels are always opaque.
                px[x][y] = scale(l.color, f);
            }
        }

        NativeImage out = new NativeImage(16, 16, true);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) out.m_84988_(x, y, toAbgr(px[x][y]));
        return out;
    }

    /** Bitmap opaque au symbole du style : custom (bitmap 10×10 de la grille)
     *  ou PNG secondaire par nom/taille. */
    private static boolean[][] mask(RouletteStyle.Layer l, Map<String, List<String>> custom) {
        boolean[][] m = new boolean[16][16];
        if (l.symbol.startsWith("custom:")) {
            List<String> rows = custom == null ? null : custom.get(l.symbol.substring(7));
            if (rows == null) return m;
            // Only the first 10 rows and 10 columns are read, placed at 3..12. Short or missing
            // rows leave pixels empty.
            if (!l.small) { // bitmap 10×10 décalé de 3 px
                for (int y = 0; y < 10 && y < rows.size(); y++)
                    for (int x = 0; x < 10 && x < rows.get(y).length(); x++)
                        if (rows.get(y).charAt(x) == '#') m[x + 3][y + 3] = true;
            } else { // « petit » : contracté en 6×6, décalé de 5 px
                for (int y = 0; y < 6; y++) for (int x = 0; x < 6; x++) {
                    // Nearest-neighbour shrink: x = 0..5 samples source columns 0, 1, 3, 5, 6, 8,
                    // and the result lands at 5..10.
                    int sx = x * 10 / 6, sy = y * 10 / 6;
                    if (sy < rows.size() && sx < rows.get(sy).length() && rows.get(sy).charAt(sx) == '#')
                        m[x + 5][y + 5] = true;
                }
            }
            return m;
        }
        // PNG secondaire : pixel plein si alpha ≥ 128 (la recolorisation fait le reste).
        NativeImage img = source("textures/roulette_symbols/"
                + (l.small ? "small" : "large") + "/" + l.symbol + ".png");
        if (img == null) return m;
        // Larger PNGs are cropped to their top-left 16×16, and smaller ones leave the rest empty.
        for (int y = 0; y < 16 && y < img.m_85084_(); y++)
            for (int x = 0; x < 16 && x < img.m_84982_(); x++)
                m[x][y] = (argbAt(img, x, y) >>> 24) >= 128;
        return m;
    }
}

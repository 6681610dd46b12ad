package com.torlavel.horde.roulette;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tout ce qui donne son aspect à un coffre à roulette vient d'ici : couleur,
 * matière, médaillons par face, clé, particules.
 *
 * Le style vient du fichier custom s'il définit l'aspect. Tout ce qu'il ne dit
 * pas retombe sur les defaults.
 */
public final class RouletteStyle {

    /**
     * resolve reads medallions only for these keys, in this order. Other face names in the custom
     * data are ignored.
     */
    public static final List<String> FACES = List.of("front", "back", "left", "right", "top");

    public int accent;
    public int wood;
    public int iron;
    public int gem; // pierre précieuse

    /** Une couche de médaillon : symbole, taille et couleur. */
    public static final class Layer {
        public String symbol = "dot";
        public boolean small = false;
        public int color;
        public Layer() {}
        public Layer(String symbol, boolean small, int color) {
            this.symbol = symbol;
            this.small = small;
            this.color = color;
        }
    }

    /**
     * Linked maps keep insertion order, so the faces serialise in FACES order.
     */
    public Map<String, List<Layer>> medallions = new LinkedHashMap<>();
    public Map<String, List<String>> customSymbols = new LinkedHashMap<>();

    public String keyHead = "ring";
    public String keyBit = "simple";
    public int keyColor = -1;
    public double scale = 1.0;

    /** Effets de particules, par clé. */
    public Map<String, CustomChestData.Effect> fx = new LinkedHashMap<>();

    /**
     * With HTML escaping off, characters such as < > = ' are written as-is in the JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * A null result or any parse failure falls back to defaults with the fixed accent 0x3DDC84.
     */
    public static RouletteStyle fromJson(String json) {
        try {
            RouletteStyle s = GSON.fromJson(json, RouletteStyle.class);
            return s != null ? s : defaults(0x3DDC84);
        } catch (Exception e) {
            return defaults(0x3DDC84);
        }
    }

    /** Le style d'origine : un point couleur accent sur la face avant, rien d'autre. */
    public static RouletteStyle defaults(int accent) {
        RouletteStyle s = new RouletteStyle();
        s.accent = accent;
        s.wood = RouletteColors.wood(null);
        s.iron = RouletteColors.iron(null);
        s.gem = accent;
        List<Layer> front = new ArrayList<>();
        front.add(new Layer("dot", false, accent));
        s.medallions.put("front", front);
        return s;
    }

    /** Fusionne le style custom par-dessus les defaults d'un type de coffre. */
    public static RouletteStyle resolve(CustomChestData d, int accent) {
        RouletteStyle s = defaults(accent);
        if (d == null) return s;

        // wood and iron are always recomputed. A null colour gives the same value defaults uses.
        s.wood = RouletteColors.wood(d.woodColor);
        s.iron = RouletteColors.iron(d.ironColor);
        s.gem = colorOf(d.gemColor, accent, accent);

        // Any medallions map, even an empty one, drops the default front dot. A face is added only
        // if it has at least one usable layer, so the style can end up with no medallions at all.
        if (d.medallions != null) {
            s.medallions.clear();
            for (String face : FACES) {
                List<CustomChestData.Medallion> in = d.medallions.get(face);
                if (in == null || in.isEmpty()) continue;
                List<Layer> out = new ArrayList<>();
                for (CustomChestData.Medallion m : in) {
                    if (m == null || m.symbol == null || m.symbol.isBlank()) continue;
                    // "custom:nom" garde sa casse ; tout le reste est un nom de forme et se compare sans casse.
                    String sym = m.symbol.trim().toLowerCase(Locale.ROOT).startsWith("custom:")
                            ? m.symbol.trim() : m.symbol.trim().toLowerCase(Locale.ROOT);
                    // Only "small" in any case marks a small layer. Every other size value counts
                    // as large.
                    out.add(new Layer(sym, "small".equalsIgnoreCase(m.size), colorOf(m.color, accent, accent)));
                }
                if (!out.isEmpty()) s.medallions.put(face, out);
            }
        }
        // putAll lets custom entries replace any existing ones with the same key.
        if (d.customSymbols != null) s.customSymbols.putAll(d.customSymbols);

        if (d.keyHead != null && !d.keyHead.isBlank()) s.keyHead = d.keyHead.trim().toLowerCase(Locale.ROOT);
        if (d.keyBit != null && !d.keyBit.isBlank()) s.keyBit = d.keyBit.trim().toLowerCase(Locale.ROOT);
        // -1 means no key colour whenever the value is not a hex colour.
        s.keyColor = RouletteColors.isHex(d.keyColor) ? RouletteColors.parseHex(d.keyColor, -1) : -1;

        if (d.particles != null && d.particles.fx != null) s.fx.putAll(d.particles.fx);

        // Null, zero, negative, NaN or infinite values keep 1.0. Anything else is clamped to
        // 0.25..4.0, so 10 becomes 4.0.
        if (d.scale != null && d.scale > 0 && Double.isFinite(d.scale)) {
            s.scale = Math.max(0.25, Math.min(4.0, d.scale));
        }
        return s;
    }

    private static int colorOf(String v, int accent, int def) {
        // A blank value, "accent" or "auto" returns def. Anything else is parsed as hex, with def
        // on failure.
        if (v == null || v.isBlank() || v.equalsIgnoreCase("accent") || v.equalsIgnoreCase("auto")) return def;
        return RouletteColors.parseHex(v, def);
    }
}

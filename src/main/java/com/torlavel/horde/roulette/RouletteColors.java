package com.torlavel.horde.roulette;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Colors for roulette-chest styles: a 6-digit RGB hex parser and wood/iron
 * swatch presets. Colors are plain 0xRRGGBB ints.
 */
public final class RouletteColors {

    /** wood swatch id → 0xRRGGBB. */
    public static final Map<String, Integer> WOOD = new LinkedHashMap<>();
    static {
        // These maps are LinkedHashMaps, so insertion order is kept. pick uses the first entry as
        // its fallback: dark_oak for wood and iron for metal.
        WOOD.put("dark_oak",  0x462E1A);
        WOOD.put("spruce",    0x745432);
        WOOD.put("birch",     0xC8B47C);
        WOOD.put("acacia",    0xAC5C34);
        WOOD.put("cherry",    0xE2B0AA);
        WOOD.put("mangrove",  0x783630);
        WOOD.put("crimson",   0x6C324A);
        WOOD.put("warped",    0x2E6E68);
        WOOD.put("ebony",     0x2C2428);
    }

    /** iron/metal swatch id → 0xRRGGBB. */
    public static final Map<String, Integer> IRON = new LinkedHashMap<>();
    static {
        IRON.put("iron",           0xC4C6CC);
        IRON.put("gold",           0xFACE50);
        IRON.put("copper",         0xDA8052);
        IRON.put("oxidized_copper",0x54A688);
        IRON.put("netherite",      0x544E54);
        IRON.put("amethyst",      0xA060CC);
        IRON.put("quartz",        0xEEE8E0);
        IRON.put("obsidian",      0x362850);
    }

    private RouletteColors() {}

    /** Parse "#RRGGBB" or "RRGGBB" → 0xRRGGBB; {@code def} on anything else. */
    public static int parseHex(String s, int def) {
        if (s == null) return def;
        String t = s.trim();
        if (t.startsWith("#")) t = t.substring(1);
        // Only exactly 6 hex digits are accepted. For example, "#FFF" returns def.
        if (t.length() != 6) return def;
        try { return Integer.parseInt(t, 16); }
        catch (NumberFormatException e) { return def; }
    }

    /**
     * The value -1 serves as the failure sentinel passed to parseHex.
     */
    public static boolean isHex(String s) { return parseHex(s, -1) != -1; }

    /** Wood swatch → RGB, or accepts a literal hex. */
    public static int wood(String v) { return pick(WOOD, v); }

    /** Iron swatch → RGB, or accepts a literal hex. */
    public static int iron(String v) { return pick(IRON, v); }

    /** Preset by name, else literal hex, else the first preset. */
    private static int pick(Map<String, Integer> presets, String v) {
        int def = presets.values().iterator().next();
        if (v == null || v.isBlank()) return def;
        // Preset names are matched trimmed and lower-cased, so " Gold " gives 0xFACE50. An unknown
        // name such as "nope" falls through to parseHex, which then returns the first preset.
        Integer p = presets.get(v.trim().toLowerCase(Locale.ROOT));
        return p != null ? p : parseHex(v, def);
    }
}

/*
 * Describes a banner as seven per-zone motif indices, seven per-zone colour indices and a shine
 * flag. Static tables give each zone's motif ids and required levels, plus each colour's id and
 * RGB value. motifOk, colorLevel and colored hold the unlock rules, which both sanitize and random
 * apply. The same fifteen-byte layout travels through write/read for the network, toNbt/fromNbt
 * for saving, and the WSB1 share code. equals and hashCode are overridden to compare array
 * contents, because a record's generated versions would compare the arrays by reference.
 */
package com.torlavel.horde.conquest;

import java.awt.Color;
import java.util.Arrays;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Zászló-design: zónánként egy motívum és egy szín, plusz fényes-e.
 */
public record BannerDesign(byte[] motif, byte[] color, boolean shine) {

    /**
     * Every per-zone table has exactly this many rows, and the named constants below index those
     * rows.
     */
    public static final int ZONES = 7;
    public static final int CHEF = 0, BORDER = 1, CORNERS = 2, FLANKS = 3,
        HALO = 4, TAIL = 5, POLE = 6;

    /** Zóna id-k. */
    public static final String[] ZONE_IDS = {
        "chef", "border", "corners", "flanks", "halo", "tail", "pole"};

    /** Zónánkénti motívumok. */
    public static final String[][] MOTIFS = {
        {null, "band", "double", "crenels", "zigzag", "stars", "crown"},
        {null, "line", "dots", "checker", "braid", "runes"},
        {null, "dots", "triangles", "fleuron", "fangs", "gems", "shields"},
        {null, "stars", "moons", "flames", "bolts", "feathers", "waves",
            "chains", "spears", "crosses"},
        {null, "ring", "diamond", "sun", "laurels", "wings", "signature",
            "renown"},
        {"split", "straight", "round", "triple", "fringe", "flame"},
        {"knob", "tassels", "spear", "orb", "crown", "crescent"},
    };

    /** Motívumonként szükséges szint; 21-től a (need - 21). kihívás-bit
     * és legalább 3-as rang kell hozzá. */
    public static final int[][] MOTIF_LV = {
        {1, 1, 3, 3, 6, 9, 23},
        {1, 3, 3, 6, 9, 9},
        {1, 3, 3, 6, 6, 9, 22},
        {1, 6, 6, 6, 6, 6, 6, 9, 9, 21},
        {1, 6, 6, 9, 9, 9, 10, 12},
        {1, 3, 3, 6, 9, 10},
        {1, 6, 9, 9, 9, 9},
    };

    /** Alapértelmezett motívumok. */
    public static final byte[] DEFAULT_MOTIF =
        {1, 0, 0, 0, 0, 0, 0};

    /** Színek: 0 = trim, 1-16 festékek, 17-20 fémek, 21-23 animált. */
    public static final int COLORS = 24;
    public static final int IRIS = 21;
    public static final int EMBER = 22;
    public static final int AURORA = 23;
    public static final String[] COLOR_IDS = {
        "trim", "white", "orange", "magenta", "light_blue", "yellow", "lime",
        "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown",
        "green", "red", "black", "silver", "gold", "bronze", "obsidian",
        "iris", "ember", "aurora"};

    /**
     * For example, colour 18 needs level 9, colour 22 needs level 10, colour 23 needs level 15,
     * and trim (0) is open from level 1.
     */
    public static int colorLevel(int c) {
        // a szín használatához szükséges szint
        return c == 0 ? 1 : (c <= 16 ? 3 : (c <= 20 ? 9 : (c <= 22 ? 10 : 15)));
    }

    /** Elérhető-e a motívum az adott rangon és kihívás-bitmaszkkal. */
    public static boolean motifOk(int z, int i, int rank, int challenges) {
        int need = MOTIF_LV[z][i];
        // For example, the chef motif at index 6 has need 23, so it requires rank 3 or more and
        // bit 2 of challenges (mask 4) set; any rank above 3 does not help on its own.
        if (need >= 21) {
            return rank >= 3 && ((challenges >> (need - 21)) & 1) == 1;
        }
        return need <= rank;
    }

    /** Fémszín-e (17-20). */
    public static boolean metal(int c) {
        return c >= 17 && c <= 20;
    }

    /** Festhető-e a zóna az adott motívummal; a farok csak a fringe motívummal. */
    public static boolean colored(int zone, int motif) {
        return zone != TAIL || motif == 4;
    }

    /** Szín-id → RGB; 0 és tartományon kívül a trim szín, 21-23 időben animált. */
    public static int rgb(int c, int trim, double t) {
        if (c <= 0 || c >= COLORS) {
            // The mask drops any high bits the caller passed in the trim value.
            return trim & 0xFFFFFF;
        }
        if (c == IRIS) {
            // szivárvány, 4-es periódussal körbe
            return Color.HSBtoRGB((float) ((t / 4.0) % 1.0),
                0.55f, 1.0f) & 0xFFFFFF;
        }
        if (c == EMBER) {
            // parázsló izzás, 1.6-os periódussal
            double f = 0.5 + 0.5 * Math.sin(t * 2.0 * Math.PI / 1.6);
            // f stays in 0..1, so channels run from 200/60/20 up to 255/200/80 and never spill
            // into a neighbouring byte.
            int r = (int) (200.0 + 55.0 * f);
            int g = (int) (60.0 + 140.0 * f);
            int b = (int) (20.0 + 60.0 * f);
            return (r << 16) | (g << 8) | b;
        }
        if (c == AURORA) {
            // zöldtől liláig hullámzó árnyalat, 6-os periódussal
            double f = (t / 6.0) % 1.0;
            // The cosine eases the hue from 0.33 up to 0.78 at t = 3, then back to 0.33 at t = 6.
            float h = (float) (0.33 + 0.45 * (0.5 - 0.5 * Math.cos(f * 2.0 * Math.PI)));
            return Color.HSBtoRGB(h, 0.65f, 1.0f) & 0xFFFFFF;
        }
        // Only ids 1-20 reach this lookup, because 0, the out-of-range ids and 21-23 all return
        // earlier.
        return RGB[c];
    }
    /**
     * Indexed by colour id, with length equal to COLORS; entry 0 and the last three are never read
     * by rgb.
     */
    public static final int[] RGB = {
        0,
        0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA, 0xFED83D, 0x80C71F,
        0xF38BAA, 0x474F52, 0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA,
        0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21,
        0xC3CBD9, 0xE9C25A, 0xB87333, 0x3A2858,
        // 21-23: animált színek, ezeket az rgb() számolja
        0, 0, 0};

    public static BannerDesign defaults() {
        // Cloning keeps the shared DEFAULT_MOTIF array from being changed through the new design;
        // the zeroed colour array means trim everywhere.
        return new BannerDesign(DEFAULT_MOTIF.clone(),
            new byte[ZONES], false);
    }

    public BannerDesign copy() {
        return new BannerDesign(motif.clone(), color.clone(), shine);
    }

    public BannerDesign sanitize(ConquestBanner b, int level) {
        // Passing a challenge mask of 0 means any motif with need 21 or more always reverts.
        return sanitize(b, level, 0);
    }

    /** A szinten nem elérhető motívumokat és színeket alapértékre cseréli;
     * challenges: a teljesített kihívások bitmaszkja. */
    public BannerDesign sanitize(ConquestBanner b, int level, int challenges) {
        if (level < 3) {
            // Below level 3 the stored design is discarded entirely, shine included.
            return defaults();
        }
        byte[] m = new byte[ZONES];
        byte[] c = new byte[ZONES];
        for (int z = 0; z < ZONES; ++z) {
            // Arrays shorter than ZONES are tolerated; missing zones take the default motif.
            int mi = z < motif.length ? motif[z] : DEFAULT_MOTIF[z];
            if (mi < 0 || mi >= MOTIFS[z].length
                    || !motifOk(z, mi, level, challenges)) {
                // Every default motif has need 1, so with level at least 3 this fallback always
                // passes motifOk.
                mi = DEFAULT_MOTIF[z];
            }
            int ci = z < color.length ? color[z] : 0;
            // The colour is checked against the already-corrected motif, so a tail that loses the
            // fringe motif also loses its colour.
            if (ci < 0 || ci >= COLORS || colorLevel(ci) > level
                    || !colored(z, mi)) {
                ci = 0;
            }
            m[z] = (byte) mi;
            c[z] = (byte) ci;
        }
        return new BannerDesign(m, c, shine && level >= 10);
    }

    /** Változna-e a design, ha az adott szintre és kihívásokra igazítanánk. */
    public boolean lossyAt(ConquestBanner b, int level, int challenges) {
        // This relies on the content-based equals below. For example, a shining design checked at
        // level 9 is lossy.
        return !equals(sanitize(b, level, challenges));
    }

    public static BannerDesign random(int level, int challenges, Random rng) {
        byte[] m = new byte[ZONES];
        byte[] c = new byte[ZONES];
        for (int z = 0; z < ZONES; ++z) {
            int mi;
            // This is rejection sampling. With level 1 or more, index 0 of every zone and colour 0
            // qualify, so both loops end.
            do {
                mi = rng.nextInt(MOTIFS[z].length);
            } while (!motifOk(z, mi, level, challenges));
            int ci;
            do {
                ci = rng.nextInt(COLORS);
            } while (colorLevel(ci) > level);
            m[z] = (byte) mi;
            // A colour is drawn even for an uncolourable tail and then replaced by trim.
            c[z] = (byte) (colored(z, mi) ? ci : 0);
        }
        return new BannerDesign(m, c, level >= 10 && rng.nextBoolean());
    }

    // ---------- hálózat ----------

    public void write(FriendlyByteBuf b) {
        // Padding or cutting to ZONES keeps the 7 + 7 + 1 byte layout that read expects.
        b.writeBytes(Arrays.copyOf(motif, ZONES));
        b.writeBytes(Arrays.copyOf(color, ZONES));
        b.writeBoolean(shine);
    }

    public static BannerDesign read(FriendlyByteBuf b) {
        byte[] m = new byte[ZONES];
        byte[] c = new byte[ZONES];
        // readBytes fills the whole seven-byte array, matching the fixed width written by write.
        b.readBytes(m);
        b.readBytes(c);
        return new BannerDesign(m, c, b.readBoolean());
    }

    // ---------- mentés ----------

    public CompoundTag toNbt() {
        CompoundTag t = new CompoundTag();
        // The same padding is used here, so fromNbt always gets seven entries per array.
        t.m_128382_("m", Arrays.copyOf(motif, ZONES));
        t.m_128382_("c", Arrays.copyOf(color, ZONES));
        t.m_128379_("s", shine);
        return t;
    }

    public static BannerDesign fromNbt(CompoundTag t) {
        // Only "m" is checked; copyOf pads whatever is stored to seven entries with zeros.
        if (t == null || !t.m_128441_("m")) {
            return defaults();
        }
        return new BannerDesign(
            Arrays.copyOf(t.m_128463_("m"), ZONES),
            Arrays.copyOf(t.m_128463_("c"), ZONES),
            t.m_128471_("s"));
    }

    // ---------- megosztókód ----------

    /** Megosztható kód: `WSB1-<base64url>` (7 motívum, 7 szín, shine bájt). */
    public String toCode() {
        // Layout: bytes 0-6 are motifs, 7-13 are colours, and 14 is shine. Fifteen bytes encode to
        // exactly 20 base64 characters, so the full code is 25 characters long.
        byte[] raw = new byte[ZONES * 2 + 1];
        System.arraycopy(Arrays.copyOf(motif, ZONES), 0, raw, 0, ZONES);
        System.arraycopy(Arrays.copyOf(color, ZONES), 0, raw, ZONES, ZONES);
        raw[ZONES * 2] = (byte) (shine ? 1 : 0);
        return "WSB1-" + java.util.Base64.getUrlEncoder()
            .withoutPadding().encodeToString(raw);
    }

    /** Érvénytelen kód esetén null. */
    public static BannerDesign fromCode(String code) {
        if (code == null) {
            return null;
        }
        code = code.trim();
        if (!code.startsWith("WSB1-")) {
            return null;
        }
        try {
            // The substring strips the five-character "WSB1-" prefix. Byte values are not
            // range-checked here; sanitize is what clamps them.
            byte[] raw = java.util.Base64.getUrlDecoder()
                .decode(code.substring(5));
            if (raw.length != ZONES * 2 + 1) {
                return null;
            }
            return new BannerDesign(
                Arrays.copyOfRange(raw, 0, ZONES),
                Arrays.copyOfRange(raw, ZONES, 2 * ZONES),
                raw[2 * ZONES] != 0);
        } catch (IllegalArgumentException e) {
            // The URL decoder throws this on characters outside its alphabet, and that is reported
            // as an invalid code.
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BannerDesign d
            && Arrays.equals(motif, d.motif)
            && Arrays.equals(color, d.color)
            && shine == d.shine;
    }

    @Override
    public int hashCode() {
        // Built from the same array contents and flag as equals, so equal designs hash alike.
        return Arrays.hashCode(motif) * 31 + Arrays.hashCode(color)
            + (shine ? 1 : 0);
    }
}

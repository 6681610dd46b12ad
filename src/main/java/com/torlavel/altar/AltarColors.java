package com.torlavel.altar;

import java.util.Locale;

import net.minecraft.world.item.DyeColor;

/** Teinte RGB du monolithe pour chaque couleur de teinture (cristal, lueur, rune, particules). */
public final class AltarColors {
    private AltarColors() {}

    /** RGB (0xRRGGBB) de la teinture ; null ou inconnue donne le violet par défaut. */
    public static int rgb(DyeColor dye) {
        if (dye == null) return 0x8932B8;
        return switch (dye.name().toLowerCase(Locale.ROOT)) {
            case "white" -> 0xF9FFFE;
            case "orange" -> 0xF9801D;
            case "magenta" -> 0xC74EBD;
            case "light_blue" -> 0x3AB3DA;
            case "yellow" -> 0xFED83D;
            case "lime" -> 0x80C71F;
            case "pink" -> 0xF38BAA;
            case "gray" -> 0x474F52;
            case "light_gray" -> 0x9D9D97;
            case "cyan" -> 0x169C9C;
            case "blue" -> 0x3C44AA;
            case "brown" -> 0x835432;
            case "green" -> 0x5E7C16;
            case "red" -> 0xB02E26;
            case "black" -> 0x1D1D21;
            default -> 0x8932B8; // purple
        };
    }
}

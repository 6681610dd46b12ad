// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package com.mojang.blaze3d.platform;

/** The game window: its pixel size and the GUI scale applied to it (nothing is drawn here). */
public final class Window {
    private final int width;
    private final int height;
    private double guiScale = 1;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The GUI scale for a setting (0 = as large as fits): the largest that keeps 320x240 on screen, even with forced Unicode. */
    public int m_85385_(int setting, boolean forceUnicode) {
        int scale = 1;
        while (scale != setting && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public double m_85449_() {
        return guiScale;
    }

    public void m_85378_(double scale) {
        guiScale = scale;
    }

    public int m_85445_() {
        return (int) Math.ceil(width / guiScale);
    }

    public int m_85446_() {
        return (int) Math.ceil(height / guiScale);
    }
}

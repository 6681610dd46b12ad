// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * What a screen draws with. Nothing is drawn here, but the text drawn (strings, centred strings,
 * wrapped text and tooltips) is kept in order, so a screen can be printed.
 */
public class GuiGraphics {
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<String> text = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    /** The text drawn so far, one entry per call (tooltips one entry per line), in order. */
    public List<String> drawnText() {
        return text;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public void m_280262_() {
    }

    public void m_280246_(float r, float g, float b, float a) {
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    public void m_280618_() {
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    public void m_280137_(Font font, String s, int x, int y, int color) {
        text.add(s);
    }

    public void m_280653_(Font font, Component c, int x, int y, int color) {
        text.add(c.getString());
    }

    public void m_280364_(Font font, FormattedCharSequence s, int x, int y, int color) {
        text.add(FormattedCharSequence.plain(s));
    }

    /** Draws a string; returns the x just after it. */
    public int m_280488_(Font font, String s, int x, int y, int color) {
        return m_280056_(font, s, x, y, color, true);
    }

    public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) {
        if (s == null) return 0;
        text.add(s);
        return x + font.m_92895_(s) + (shadow ? 1 : 0);
    }

    public int m_280614_(Font font, Component c, int x, int y, int color, boolean shadow) {
        return m_280056_(font, c.getString(), x, y, color, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) {
        return m_280056_(font, FormattedCharSequence.plain(s), x, y, color, shadow);
    }

    /** Text wrapped to the width, one line each 9 pixels. */
    public void m_280554_(Font font, FormattedText t, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(t, width)) {
            m_280649_(font, line, x, y, color, false);
            y += 9;
        }
    }

    public void m_280163_(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {
    }

    public void m_280411_(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh,
                          int texW, int texH) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    public void m_280557_(Font font, Component c, int x, int y) {
        text.add(c.getString());
    }

    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        for (Component c : lines) text.add(c.getString());
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence s : lines) text.add(FormattedCharSequence.plain(s));
    }

    /** The item's tooltip: its name here. */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        text.add(stack.m_41786_().getString());
    }
}

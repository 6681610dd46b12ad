/*
 * Queues incoming event packets and shows at most four at a time on the left edge, below the
 * conquest HUD. push adds to a static waiting queue, and the render override expires old entries,
 * promotes waiting packets into free slots, then draws each one with a slide-in and fade-out. The
 * lowest drawn y is stored in bottom for other code to read. All state is static, so push and the
 * single INSTANCE share it.
 */
package com.torlavel.client;

import com.torlavel.network.EventFeedPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * File d'evenements affichee a l'ecran (bord gauche, sous la HUD de conquete).
 * Pile de 4 max, chaque entree a son icone et sa couleur, glisse depuis la gauche
 * et s'estompe apres 8 s (12 s si importante).
 */
@OnlyIn(Dist.CLIENT)
public final class EventFeedOverlay implements IGuiOverlay {

    public static final EventFeedOverlay INSTANCE = new EventFeedOverlay();
    private EventFeedOverlay() {}

    /**
     * MAX caps the entries on screen; WIDTH is each card's width in pixels.
     */
    private static final int MAX = 4, WIDTH = 240;

    /**
     * start and life are in milliseconds; an entry is dropped once now - start exceeds life.
     */
    private record Entry(Component text, ItemStack icon, int color, boolean important,
                         long start, long life) {}

    private static final List<Entry> SHOWN = new ArrayList<>();
    private static final ArrayDeque<EventFeedPacket> WAITING = new ArrayDeque<>();
    /** Bas de la zone d'evenements. */
    private static int bottom;

    /**
     * Bottom of the last drawn card, or 0 when nothing is shown.
     */
    public static int bottom() { return bottom; }

    public static void push(EventFeedPacket p) {
        WAITING.add(p);
        // The backlog is held to 30 by dropping the oldest packet.
        if (WAITING.size() > 30) WAITING.poll();
    }

    private static ItemStack icon(String id) {
        if (id == null || id.isEmpty()) return ItemStack.f_41583_;
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Item it = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        return it == null ? ItemStack.f_41583_ : new ItemStack(it);
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenW, int screenH) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        // Expired entries are removed first, so their slots free up for queued packets in the same
        // frame.
        SHOWN.removeIf(e -> now - e.start() > e.life());
        // The timer starts when an entry is promoted, not when it was pushed, so queued events
        // still get their full 8 s or 12 s.
        while (SHOWN.size() < MAX && !WAITING.isEmpty()) {
            EventFeedPacket p = WAITING.poll();
            SHOWN.add(new Entry(p.text, icon(p.icon), p.color, p.important,
                    now, p.important ? 12_000 : 8_000));
        }
        if (SHOWN.isEmpty()) {
            bottom = 0;
            return;
        }
        Font font = mc.f_91062_;
        int y = Math.max(28, (int) (screenH * 0.14));
        if (ConquestHud.bottom() > 0) y = Math.max(y, ConquestHud.bottom() + 4);
        for (Entry e : SHOWN) {
            long age = now - e.start();
            // Fades over the last second: with life 8000 and age 7500, alpha = 500 / 1000 = 0.5.
            float alpha = age > e.life() - 1000 ? Math.max(0f, (e.life() - age) / 1000f) : 1f;
            float slide = Math.min(1f, age / 180f);
            // Text and stripe alpha stay at 8 or more, even at the very end of the fade.
            int a = Math.max(8, (int) (alpha * 255));
            List<FormattedCharSequence> lines = font.m_92923_(e.text(), WIDTH - 30);
            if (lines.size() > 2) lines = lines.subList(0, 2);
            // Important entries get 4 extra px: two text lines give 6 + 20 + 4 = 30.
            int h = 6 + lines.size() * 10 + (e.important() ? 4 : 0);
            // Slides in over 180 ms, from x = -240 (off screen) to x = 6.
            int x = (int) (-WIDTH + (WIDTH + 6) * slide);
            int bg = ((int) (alpha * (e.important() ? 208 : 168)) << 24) | 0x101010;
            int col = (a << 24) | (e.color() & 0xFFFFFF);
            g.m_280509_(x, y, x + WIDTH, y + h, bg);
            g.m_280509_(x, y, x + 2, y + h, col);
            if (e.important()) {
                // liseret complet pour les evenements importants
                g.m_280509_(x, y, x + WIDTH, y + 1, col);
                g.m_280509_(x, y + h - 1, x + WIDTH, y + h, col);
                g.m_280509_(x + WIDTH - 1, y, x + WIDTH, y + h, col);
            }
            if (!e.icon().m_41619_() && alpha > 0.3f) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 6, y + (h - 12) / 2f, 0);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                g.m_280480_(e.icon(), 0, 0);
                g.m_280168_().m_85849_();
            }
            int ty = y + 4 + (e.important() ? 2 : 0);
            for (FormattedCharSequence line : lines) {
                g.m_280649_(font, line, x + 22, ty, (a << 24) | 0xFFFFFF, true);
                ty += 10;
            }
            y += h + 3;
        }
        // The next card's top edge, 3 px below the last card.
        bottom = y;
    }
}

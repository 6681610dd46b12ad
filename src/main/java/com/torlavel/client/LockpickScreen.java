/*
 * A timing lock minigame: a needle sweeps back and forth across a track, and each left click or
 * space press checks whether the needle sits inside the current zone. Each hit advances pin; the
 * third hit sends a success Result for the door position to the server, and any miss sends a
 * failure Result at once. The done flag blocks further attempts once a Result has gone out.
 * newZone sizes and places each zone from the pin's tolerance, widened when lockpick is set, and
 * restarts the sweep clock that both needle and the render pass read.
 */
package com.torlavel.client;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.VaultPackets;

import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/** Serrure du coffre : une aiguille oscillante, une zone de passage dont la taille dépend du tumbler et du crochet. */
@OnlyIn(Dist.CLIENT)
public class LockpickScreen extends Screen {
    /**
     * Zone width for pins 0, 1 and 2, as a fraction of the track width.
     */
    private static final float[] WIDTH = {0.22f, 0.16f, 0.11f}; // tolérance par tumbler
    /**
     * Sweep speed for each pin, so later pins move faster; both arrays are read only while pin is
     * below 3.
     */
    private static final float[] SPEED = {0.75f, 1.0f, 1.3f};

    private final BlockPos door;
    private final boolean lockpick;
    private final Random rng = new Random();
    private int pin;
    private float zoneStart, zoneW;
    private long start = Util.m_137550_();
    private long flashUntil;
    private boolean done;

    private LockpickScreen(BlockPos door, boolean lockpick) {
        super(Component.m_237113_(WSLang.t("conquest.vault.title")));
        this.door = door;
        this.lockpick = lockpick;
        // The zone must exist before the first frame draws it, so the constructor builds it; open
        // is the only way to create the screen.
        newZone();
    }

    public static void open(BlockPos door, boolean lockpick) {
        Minecraft.m_91087_().m_91152_(new LockpickScreen(door, lockpick));
    }

    private void newZone() {
        // For example, pin 0 with a lockpick gives 0.22 × 2.4 = 0.528, which is under the 0.6 cap;
        // pin 2 without one gives 0.11.
        zoneW = Math.min(0.6f, WIDTH[pin] * (lockpick ? 2.4f : 1.0f));
        // Keeps the whole zone inside 0.05..0.95 of the track: with zoneW 0.11, zoneStart falls
        // between 0.05 and 0.84.
        zoneStart = 0.05f + rng.nextFloat() * (0.9f - zoneW);
        // Resetting start makes the needle restart from the left edge for every new pin.
        start = Util.m_137550_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private float needle() {
        // Elapsed seconds scaled by speed, slowed to 80% with a lockpick; at pin 1 with a lockpick
        // the rate is 0.8, so one full 0→1→0 sweep takes 2.5 s.
        double t = (Util.m_137550_() - start) / 1000.0 * SPEED[pin] * (lockpick ? 0.8 : 1.0);
        double f = t % 2.0; // triangle wave 0..1..0
        // For example, t = 3.3 gives f = 1.3, so the needle returns 0.7 on its way back.
        return (float) (f < 1.0 ? f : 2.0 - f);
    }

    private void attempt() {
        if (done) return;
        float n = needle();
        // Both bounds are inclusive.
        if (n >= zoneStart && n <= zoneStart + zoneW) {
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11745_, 1.4f + pin * 0.15f));
            pin++;
            // The zone draws white for 250 ms after a hit.
            flashUntil = Util.m_137550_() + 250;
            // Once pin reaches 3, newZone is not called, so the arrays are never indexed out of
            // range.
            if (pin >= 3) {
                done = true;
                NetworkHandler.CHANNEL.sendToServer(new VaultPackets.Result(door, true));
                m_7379_();
            } else {
                newZone();
            }
        } else {
            done = true;
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12018_, 0.8f));
            NetworkHandler.CHANNEL.sendToServer(new VaultPackets.Result(door, false));
            m_7379_();
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0) {
            attempt();
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_SPACE) {
            attempt();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        // The track is at most 320 px wide and keeps 20 px of margin on each side of narrow
        // screens; it is centred horizontally, with y0 set 40 px above mid-height.
        int w = Math.min(320, this.f_96543_ - 40), x0 = (this.f_96543_ - w) / 2, y0 = this.f_96544_ / 2 - 40;
        g.m_280509_(x0 - 10, y0 - 34, x0 + w + 10, y0 + 70, 0xE6101420);
        g.m_280637_(x0 - 10, y0 - 34, w + 20, 104, 0xFFE9C25A);
        g.m_280137_(f_96547_, WSLang.t("conquest.vault.title"), this.f_96543_ / 2, y0 - 26, 0xFFE9C25A);
        g.m_280137_(f_96547_, WSLang.t(lockpick ? "conquest.vault.hint_pick" : "conquest.vault.hint"),
                this.f_96543_ / 2, y0 - 14, 0xFFB8BECC);

        // pins : validés, en cours, restants
        for (int i = 0; i < 3; i++) {
            int cx = this.f_96543_ / 2 - 30 + i * 30;
            // Cleared pins draw green, the current pin gold, and the remaining pins grey.
            int col = i < pin ? 0xFF9CCC65 : i == pin ? 0xFFE9C25A : 0xFF4A5268;
            g.m_280509_(cx - 5, y0, cx + 5, y0 + 14, col);
        }
        // piste + zone verte
        int by = y0 + 26, bh = 14;
        g.m_280509_(x0, by, x0 + w, by + bh, 0xFF1C2232);
        // Zone fractions become pixel edges by truncation.
        int zs = x0 + (int) (zoneStart * w), ze = x0 + (int) ((zoneStart + zoneW) * w);
        g.m_280509_(zs, by, ze, by + bh, Util.m_137550_() < flashUntil ? 0xFFFFFFFF : 0xFF3FAE5A);
        // The needle is 3 px wide and overhangs the track by 4 px above and below.
        int nx = x0 + (int) (needle() * w);
        g.m_280509_(nx - 1, by - 4, nx + 2, by + bh + 4, 0xFFE9C25A);
        g.m_280137_(f_96547_, WSLang.t("conquest.vault.pins", pin, 3), this.f_96543_ / 2, by + bh + 10, 0xFFE2E6EF);
        super.m_88315_(g, mx, my, pt);
    }
}

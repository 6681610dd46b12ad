// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** A boss bar: name, progress, colour and style. */
public abstract class BossEvent {
    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }

    private final UUID id = UUID.randomUUID();
    protected Component f_18840_;
    protected float f_146638_ = 1f;
    protected BossBarColor f_18842_;
    protected BossBarOverlay f_18843_;
    private boolean darkenScreen;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.f_18840_ = name;
        this.f_18842_ = color;
        this.f_18843_ = overlay;
    }

    public UUID m_18860_() {
        return id;
    }

    public Component m_18861_() {
        return f_18840_;
    }

    public void m_6456_(Component name) {
        f_18840_ = name;
    }

    public void m_142711_(float progress) {
        f_146638_ = progress;
    }

    public void m_6451_(BossBarColor color) {
        f_18842_ = color;
    }

    public BossEvent m_7003_(boolean darken) {
        darkenScreen = darken;
        return this;
    }
}

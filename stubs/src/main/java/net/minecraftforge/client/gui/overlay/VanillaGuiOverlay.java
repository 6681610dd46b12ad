// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The game's own overlays, in drawing order; they draw nothing here. */
public enum VanillaGuiOverlay {
    VIGNETTE, CROSSHAIR, BOSS_EVENT_PROGRESS, HOTBAR, CHAT_PANEL;

    private final NamedGuiOverlay type = new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase()),
            (gui, g, partialTick, width, height) -> { });

    public ResourceLocation id() {
        return type.id();
    }

    public NamedGuiOverlay type() {
        return type;
    }
}

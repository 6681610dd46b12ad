// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

/** The client options the mod reads. */
public class Options {
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    /** The held key that skips a cinematic. */
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    /** The attack key. */
    public final KeyMapping f_92095_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    /** The HUD is hidden (F1). */
    public boolean f_92062_;

    public OptionInstance<Boolean> m_231819_() {
        return forceUnicodeFont;
    }

    public OptionInstance<Integer> m_231928_() {
        return guiScale;
    }

    public CameraType m_92176_() {
        return CameraType.FIRST_PERSON;
    }

}

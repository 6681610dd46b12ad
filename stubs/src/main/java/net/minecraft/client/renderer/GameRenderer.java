// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Draws the game view (nothing is drawn here): its camera and its shaders. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera m_109153_() {
        return mainCamera;
    }

    /** Position + texture shader: none is loaded here. */
    public static ShaderInstance m_172817_() {
        return null;
    }

    /** Position + texture + colour shader: none is loaded here. */
    public static ShaderInstance m_172820_() {
        return null;
    }
}

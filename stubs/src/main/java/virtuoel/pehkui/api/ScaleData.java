// Stand-in for the Pehkui mod's API (not served here): only what the torlavel mod calls.
package virtuoel.pehkui.api;

/** One entity's scale of one type (1 until set). */
public final class ScaleData {
    private float scale = 1f;

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}

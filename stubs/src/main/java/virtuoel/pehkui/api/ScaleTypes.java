// Stand-in for the Pehkui mod's API (not served here): only what the torlavel mod calls.
package virtuoel.pehkui.api;

public final class ScaleTypes {
    public static final ScaleType BASE = new ScaleType();

    private ScaleTypes() {}
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

    public OptionInstance<Boolean> m_231819_() {
        return forceUnicodeFont;
    }

    public OptionInstance<Integer> m_231928_() {
        return guiScale;
    }
}

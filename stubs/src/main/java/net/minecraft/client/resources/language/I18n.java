// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.resources.language;

/** Client-side translation. No language file is loaded here: no key has a translation, a key reads as itself. */
public final class I18n {
    private I18n() {
    }

    public static boolean m_118936_(String key) {
        return false;
    }

    public static String m_118938_(String key, Object... args) {
        return key;
    }
}

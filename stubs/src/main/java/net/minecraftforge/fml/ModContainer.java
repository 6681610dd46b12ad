// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private static final Pattern ENTRY = Pattern.compile("(?m)^\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private final String modId;
    private final IModInfo info;

    public ModContainer(String modId) {
        this.modId = modId;
        String name = displayName(modId);
        this.info = () -> name;
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return info;
    }

    /** The displayName of the [[mods]] entry of that id in the mods.toml files on the class path; else the id. */
    private static String displayName(String modId) {
        try {
            Enumeration<URL> tomls = ModContainer.class.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                String text;
                try (InputStream in = tomls.nextElement().openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                for (String block : text.split("\\[\\[")) {
                    if (!block.startsWith("mods]]")) continue;
                    String id = null, name = null;
                    Matcher m = ENTRY.matcher(block);
                    while (m.find()) {
                        if (m.group(1).equals("modId")) id = m.group(2);
                        if (m.group(1).equals("displayName")) name = m.group(2);
                    }
                    if (modId.equals(id) && name != null) return name;
                }
            }
        } catch (IOException ignored) {
            // An unreadable mods.toml leaves the id as the name.
        }
        return modId;
    }
}

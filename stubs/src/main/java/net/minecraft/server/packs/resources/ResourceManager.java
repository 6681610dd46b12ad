// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds the files of the loaded resource packs by id. */
public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation id);

    /** Opens the file as text; a missing file throws FileNotFoundException. */
    default java.io.BufferedReader m_215597_(ResourceLocation id) throws IOException {
        Optional<Resource> r = m_213713_(id);
        if (r.isEmpty()) throw new java.io.FileNotFoundException(id.toString());
        return r.get().m_215508_();
    }

    /** The files under root/namespace/path on the class path (root "assets" or "data"): the mods' own resources. */
    static ResourceManager classpath(String root) {
        return id -> {
            String path = "/" + root + "/" + id.m_135827_() + "/" + id.m_135815_();
            if (ResourceManager.class.getResource(path) == null) return Optional.empty();
            return Optional.of(new Resource(() -> {
                InputStream in = ResourceManager.class.getResourceAsStream(path);
                if (in == null) throw new IOException("Resource vanished: " + path);
                return in;
            }));
        };
    }
}

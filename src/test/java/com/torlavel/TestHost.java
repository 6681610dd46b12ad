package com.torlavel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraftforge.host.Host;

/** Starts the stand-in host once for all tests and returns what each console line prints. */
public final class TestHost {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Host host;

    private TestHost() {}

    /** The host, started at the first call with these other mods of the pack in its run folder (mods/ID.jar). */
    public static synchronized Host host(String... mods) {
        return host(Map.of(), mods);
    }

    /** The same, with these files (path in the run folder, text) written there before it starts. */
    public static synchronized Host host(Map<String, String> files, String... mods) {
        if (host == null) {
            try {
                Path run = Files.createTempDirectory("torlavel-run");
                for (String mod : mods) Files.createFile(Files.createDirectories(run.resolve("mods")).resolve(mod + ".jar"));
                for (var f : files.entrySet()) {
                    Path file = run.resolve(f.getKey());
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, f.getValue());
                }
                host = Host.start(run, new PrintStream(OUT, true, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** Runs a console line and returns the lines it printed. */
    public static synchronized List<String> run(String line) {
        host();
        OUT.reset();
        host.run(line);
        String text = OUT.toString(StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? List.of() : Arrays.asList(text.split("\\R"));
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.server;

import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The game's server: its levels, players and commands, advanced one tick at a time. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;
    /** The durations of the last 100 ticks, in nanoseconds. */
    private final long[] tickTimes = new long[100];

    /** The worldgen data, the vanilla dimensions, then one per dimension file of each mod's data (data/<mod>/dimension/<name>.json); then the recipes. */
    public MinecraftServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
        RegistryDataLoader.loadWorldgen();
        for (ResourceKey<Level> dim : List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) {
            levels.put(dim, new ServerLevel(this, dim));
        }
        ModList.get().forEachModContainer((modId, container) -> {
            for (String name : dataFiles(modId, "dimension")) {
                ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(modId, name));
                levels.computeIfAbsent(dim, k -> new ServerLevel(this, k));
            }
        });
        m_129783_().m_7465_().load();
    }

    public int m_129921_() {
        return tickCount;
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands m_129892_() {
        return commands;
    }

    /** An integrated server: the game of the player whose client runs in this process. */
    public boolean m_6982_() {
        return false;
    }

    public boolean m_129792_() {
        return true;
    }

    /** Not opened to the local network. */
    public boolean m_6992_() {
        return false;
    }

    public int m_7416_() {
        return playerList.m_11314_().size();
    }

    /** Whether the profile is the player who owns this integrated server (the one playing in this process). */
    public boolean m_7779_(GameProfile profile) {
        ServerPlayer owner = SimpleChannel.localPlayer();
        return owner != null && profile != null && profile.getName() != null
                && profile.getName().equalsIgnoreCase(owner.m_36316_().getName());
    }

    /** The mean duration of the last 100 ticks, in milliseconds. */
    public double m_129903_() {
        int n = Math.min(tickCount, tickTimes.length);
        if (n == 0) return 0.0;
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimes[i];
        return sum / (double) n / 1_000_000.0;
    }

    /** The names of the JSON files under data/<namespace>/<folder>/ on the class path (a mod's data pack). */
    public static List<String> dataFiles(String namespace, String folder) {
        List<String> out = new ArrayList<>();
        String dir = "data/" + namespace + "/" + folder + "/";
        try {
            Enumeration<URL> urls = MinecraftServer.class.getClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (url.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String n = e.nextElement().getName();
                            if (n.startsWith(dir) && n.endsWith(".json") && n.indexOf('/', dir.length()) < 0) {
                                out.add(n.substring(dir.length(), n.length() - 5));
                            }
                        }
                    }
                } else {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                                .forEach(n -> out.add(n.substring(0, n.length() - 5)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable data folder " + dir, e);
        }
        out.sort(null);
        return out;
    }

    /** A place in the world folder (run/world). */
    public Path m_129843_(LevelResource resource) {
        return FMLPaths.GAMEDIR.get().resolve("world").resolve(resource.m_78187_()).normalize();
    }

    /** Runs the task on the server thread: at the start of the next tick. */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** One server tick: the queued tasks, START event, the levels, END event. */
    public void tick() {
        long start = System.nanoTime();
        for (Runnable task; (task = pollTask()) != null; ) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) level.tick();
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        tickTimes[(tickCount - 1) % tickTimes.length] = System.nanoTime() - start;
    }

    private Runnable pollTask() {
        synchronized (tasks) {
            return tasks.poll();
        }
    }
}

// Stand-in for Forge's mod loader and the game (not served here): the host example that loads the torlavel mod.
package net.minecraftforge.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Loads the mod as Forge does (construct the @Mod class, register the @EventBusSubscriber classes of
 * both sides, fire the registry and setup events), starts a server with one level and one operator
 * player, then takes lines: "/..." runs a command as the player; "tick N", "hold ITEM [COUNT]",
 * "use", "useblock X Y Z", "suggest TEXT", "screen" stand for what a player does. Each line prints
 * the chat the player received meanwhile.
 */
public final class Host {
    private static Host current;

    public final Object mod;
    public final MinecraftServer server;
    public final ServerPlayer player;
    private final PrintStream out;
    private int chatSeen;

    private Host(Object mod, MinecraftServer server, ServerPlayer player, PrintStream out) {
        this.mod = mod;
        this.server = server;
        this.player = player;
        this.out = out;
    }

    /** The host started in this process (mods are loaded once per process, as in the game). */
    public static synchronized Host start(Path gameDir, PrintStream out) throws Exception {
        if (current != null) return current;
        FMLEnvironment.dist = Dist.CLIENT;
        Bootstrap.m_135870_();
        FMLPaths.setGameDir(gameDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        List<Class<?>> classes = modClasses();
        Object mod = null;
        for (Class<?> c : classes) {
            Mod m = c.getAnnotation(Mod.class);
            if (m != null) {
                mod = c.getConstructor().newInstance();
                ModList.get().add(new ModContainer(m.value()));
            }
        }
        if (mod == null) throw new IllegalStateException("No @Mod class found next to META-INF/mods.toml");
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !List.of(sub.value()).contains(FMLEnvironment.dist)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) modBus.post(new RegisterEvent(registry));
        modBus.post(new EntityAttributeModificationEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());

        MinecraftServer server = new MinecraftServer();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level,
                new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        player.m_7678_(0.5, 64, 0.5, 0f, 0f);
        level.m_7967_(player);
        server.m_6846_().m_11314_().add(player);
        SimpleChannel.setLocalPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out.println("[host] " + ModList.get().getModContainerById(((Mod) mod.getClass().getAnnotation(Mod.class)).value())
                .map(ModContainer::getModId).orElse("?") + " loaded; player Dev (operator) in " + level.m_46472_().m_135782_());
        current = new Host(mod, server, player, out);
        current.printChat();
        return current;
    }

    /** The classes beside META-INF/mods.toml (a folder or a jar), loaded without running them. */
    private static List<Class<?>> modClasses() throws Exception {
        URL toml = Host.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("META-INF/mods.toml is not on the class path");
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) names.add(e.nextElement().getName());
            }
        } else {
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(f -> names.add(root.relativize(f).toString().replace(File.separatorChar, '/')));
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (String n : names) {
            if (!n.endsWith(".class") || n.contains("-")) continue;
            out.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, Host.class.getClassLoader()));
        }
        return out;
    }

    public CommandSourceStack source() {
        return new CommandSourceStack(server, player, 4);
    }

    /** Advances the server and the client by some ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            server.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** Runs one console line, then prints what the player received. */
    public void run(String line) {
        line = line.trim();
        String[] w = line.split("\\s+");
        try {
            if (line.isEmpty() || line.startsWith("#")) {
                return;
            } else if (line.startsWith("/")) {
                server.m_129892_().m_230957_(source(), line);
            } else if (w[0].equals("tick")) {
                tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            } else if (w[0].equals("hold") && w.length > 1) {
                Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(w[1]));
                if (item == null) out.println("[host] unknown item " + w[1]);
                else player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, w.length > 2 ? Integer.parseInt(w[2]) : 1));
            } else if (w[0].equals("use")) {
                out.println("[host] use: " + player.m_21205_().m_41720_()
                        .m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_());
            } else if (w[0].equals("useblock") && w.length == 4) {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                var state = player.m_9236_().m_8055_(pos);
                var hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5), Direction.UP, pos, false);
                out.println("[host] useblock " + state + ": " + state.m_60664_(player.m_9236_(), player, InteractionHand.MAIN_HAND, hit));
            } else if (w[0].equals("suggest")) {
                String text = line.substring(line.indexOf("suggest") + 7).trim().replaceFirst("^/", "");
                var dispatcher = server.m_129892_().m_82094_();
                out.println("[host] suggestions: " + dispatcher.getCompletionSuggestions(dispatcher.parse(text, source())).join().getList());
            } else if (w[0].equals("screen")) {
                var screen = Minecraft.m_91087_().f_91080_;
                out.println("[host] screen: " + (screen == null ? "none" : screen.getClass().getName() + " \"" + screen.m_96636_().getString() + "\""));
            } else {
                out.println("[host] unknown input; try /command, tick N, hold ITEM [COUNT], use, useblock X Y Z, suggest TEXT, screen");
            }
        } catch (RuntimeException e) {
            out.println("[host] error: " + e);
        }
        printChat();
    }

    private void printChat() {
        var received = player.received();
        for (; chatSeen < received.size(); chatSeen++) {
            var r = received.get(chatSeen);
            out.println((r.actionBar() ? "[action bar] " : "[chat] ") + r.text().getString().replaceAll("§.", ""));
        }
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    public static void main(String[] args) throws Exception {
        Host host = start(Paths.get(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            host.run(line);
        }
        host.stop();
        System.out.println("[host] server stopped");
    }
}

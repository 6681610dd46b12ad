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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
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
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Loads the mod as Forge does (construct the @Mod class, register the @EventBusSubscriber classes of
 * both sides, fire the registry, setup and client registration events), starts a server with one
 * level and one operator player whose client is logged in, then takes console lines: "/..." runs a
 * command as the player; the words run() knows stand for what a player does. Each line prints the
 * chat the player received meanwhile (and the lines its client showed by itself).
 */
public final class Host {
    private static Host current;
    /** The HUD overlays, in drawing order, as registered at client start. */
    private static List<NamedGuiOverlay> overlays = List.of();

    public final MinecraftServer server;
    public final ServerPlayer player;
    private final PrintStream out;
    private int chatSeen;
    private LocalPlayer clientChatOf;
    private int clientChatSeen;

    private Host(MinecraftServer server, ServerPlayer player, PrintStream out) {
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
        ForgeMod.ATTRIBUTES.register(modBus);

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
        // Other mods of the pack: each <game>/mods/<modid>.jar is loaded as an (empty) mod of that id.
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> jars = Files.list(mods)) {
                jars.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".jar"))
                        .forEach(n -> ModList.get().add(new ModContainer(n.substring(0, n.length() - 4))));
            }
        }
        // The Pehkui stand-in on the class path counts as that mod loaded beside this one.
        if (Host.class.getClassLoader().getResource("virtuoel/pehkui/api/ScaleTypes.class") != null) {
            ModList.get().add(new ModContainer("pehkui"));
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !List.of(sub.value()).contains(FMLEnvironment.dist)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) modBus.post(new RegisterEvent(registry));
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new EntityAttributeModificationEvent());
        modBus.post(new FMLCommonSetupEvent());
        startClient(modBus, out);

        MinecraftServer server = new MinecraftServer();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel level = server.m_129783_();
        ServerPlayer player = new HostPlayer(server, level,
                new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        player.m_7678_(0.5, 64, 0.5, 0f, 0f);
        File saved = playerFile(server, player);
        if (saved.isFile()) player.m_20258_(NbtIo.m_128937_(saved));
        level.m_7967_(player);
        server.m_6846_().m_11314_().add(player);
        SimpleChannel.setLocalPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        logClientIn(player);
        out.println("[host] " + ModList.get().getModContainerById(mod.getClass().getAnnotation(Mod.class).value())
                .map(ModContainer::getModId).orElse("?") + " loaded; player Dev (operator) in " + level.m_46472_().m_135782_());
        current = new Host(server, player, out);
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

    /** The client's registration events (mod bus), in the order the game loads them. */
    private static void startClient(IEventBus modBus, PrintStream out) {
        Minecraft mc = Minecraft.m_91087_();
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers() {
            @Override
            public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
                super.registerEntityRenderer(type, provider);
                providers.put(type, provider);
            }
        });
        // The renderers are built from the baked layers, then mods add their layers to them. Those
        // that need a vanilla layer (not in the stand-in) are left out.
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(mc.m_167973_(), mc.m_91289_());
        List<String> unbuilt = new ArrayList<>();
        providers.forEach((type, provider) -> {
            try {
                renderers.put(type, provider.m_174009_(ctx));
            } catch (IllegalArgumentException e) {
                unbuilt.add(BuiltInRegistries.f_256780_.m_7981_(type) + " (" + e.getMessage() + ")");
            }
        });
        if (!unbuilt.isEmpty()) out.println("[host] entity renderers not built: " + String.join(", ", unbuilt));
        modBus.post(new EntityRenderersEvent.AddLayers(renderers, new HashMap<>()));
        modBus.post(new RegisterParticleProvidersEvent(mc.f_91061_));
        modBus.post(new ModelEvent.RegisterAdditional());
        modBus.post(new RegisterDimensionSpecialEffectsEvent(new HashMap<>()));
        modBus.post(new RegisterItemDecorationsEvent());
        RegisterGuiOverlaysEvent hud = new RegisterGuiOverlaysEvent("torlavel");
        modBus.post(hud);
        overlays = hud.overlays();
        modBus.post(new FMLClientSetupEvent());
        // A menu opened on the server opens its screen on the client, built from the extra data.
        NetworkHooks.setClientMenuOpener((serverMenu, id, title, extra) -> openScreen(serverMenu.m_6772_(), id, title, extra));
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractContainerMenu> void openScreen(MenuType<?> menuType, int id, Component title, FriendlyByteBuf extra) {
        MenuType<T> type = (MenuType<T>) menuType;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer lp = mc.f_91074_;
        MenuScreens.getScreenFactory(type, mc, id, title).ifPresent(factory -> {
            T menu = type instanceof IForgeMenuType<?> withData
                    ? (T) withData.create(id, lp.m_150109_(), extra) : type.m_39985_(id, lp.m_150109_());
            lp.f_36096_ = menu;
            mc.m_91152_((Screen) factory.m_96214_(menu, lp.m_150109_(), title));
        });
    }

    /** The client joins: its level and local player, the tab list, then the login event. */
    private static void logClientIn(ServerPlayer player) {
        ClientLevel cl = new ClientLevel(player.m_9236_().m_46472_());
        LocalPlayer lp = new LocalPlayer(cl, player.m_36316_());
        lp.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        ClientPacketListener connection = new ClientPacketListener();
        connection.add(new PlayerInfo(player.m_36316_()));
        Minecraft.m_91087_().setLevel(lp, cl, connection);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(lp));
    }

    /** The client follows the server player: same dimension (a new client level when it changes) and place. */
    private void syncClient() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer lp = mc.f_91074_;
        if (lp == null) return;
        if (!mc.f_91073_.m_46472_().equals(player.m_9236_().m_46472_())) {
            ClientLevel cl = new ClientLevel(player.m_9236_().m_46472_());
            lp = new LocalPlayer(cl, player.m_36316_());
            mc.setLevel(lp, cl, mc.m_91403_());
        }
        lp.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        mc.f_91073_.setTime(player.m_9236_().m_46467_(), player.m_9236_().m_46468_());
        syncVehicle(lp);
    }

    /** The client sees the vehicle the player rides: a copy in its level, with the server entity's data. */
    private void syncVehicle(LocalPlayer lp) {
        Entity v = player.m_20202_(), copy = lp.m_20202_();
        if (copy != null && (v == null || copy.m_6095_() != v.m_6095_())) {
            lp.m_8127_();
            copy.m_146870_();
            copy = null;
        }
        if (v == null) return;
        boolean fresh = copy == null;
        if (fresh) copy = v.m_6095_().m_20615_(lp.m_9236_());
        if (copy == null) return;
        copy.m_20088_().copyFrom(v.m_20088_());
        copy.m_6034_(v.m_20185_(), v.m_20186_(), v.m_20189_());
        if (fresh) {
            lp.m_9236_().m_7967_(copy);
            lp.m_20329_(copy);
        }
    }

    public CommandSourceStack source() {
        return new CommandSourceStack(server, player, 4);
    }

    /** Advances the server and the client by some ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            SimpleChannel.deliverReplies();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            server.tick();
            syncClient();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** Runs one console line, then prints what the player received. */
    public void run(String line) {
        SimpleChannel.deliverReplies();
        line = line.trim();
        String[] w = line.split("\\s+");
        try {
            if (line.isEmpty() || line.startsWith("#")) {
                return;
            } else if (line.startsWith("/")) {
                server.m_129892_().m_230957_(source(), line);
            } else if (w[0].equals("tick")) {
                tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            } else if (w[0].equals("hold") && w.length > 1 && w[1].contains("{")) {
                // The data runs to its last brace (a name in it may hold spaces), then the count.
                String data = line.substring(line.indexOf('{'), line.lastIndexOf('}') + 1), after = line.substring(line.lastIndexOf('}') + 1).trim();
                holdWithData(w[1].substring(0, w[1].indexOf('{')), data, after.isEmpty() ? 1 : Integer.parseInt(after));
            } else if (w[0].equals("hold") && w.length > 1) {
                ResourceLocation id = new ResourceLocation(w[1]);
                Item item = BuiltInRegistries.f_257033_.m_7745_(id);
                if (!BuiltInRegistries.f_257033_.m_7804_(id)) out.println("[host] unknown item " + w[1]);
                else player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, w.length > 2 ? Integer.parseInt(w[2]) : 1));
            } else if (w[0].equals("drop")) {
                ItemStack held = player.m_21205_();
                player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                out.println("[host] drop " + (player.m_36176_(held, false) == null ? "nothing" : held));
            } else if (w[0].equals("use")) {
                // Forge posts the right click first: cancelled, it ends the use with its result.
                var click = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
                if (MinecraftForge.EVENT_BUS.post(click)) {
                    out.println("[host] use: cancelled, " + click.getCancellationResult());
                } else {
                    var used = player.m_21205_().m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
                    // The hand takes the stack the use hands back.
                    if (used.m_19095_() != player.m_21205_()) player.m_21008_(InteractionHand.MAIN_HAND, used.m_19095_());
                    out.println("[host] use: " + used.m_19089_());
                }
            } else if (w[0].equals("useblock") && w.length == 4) {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                var state = player.m_9236_().m_8055_(pos);
                var hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5), Direction.UP, pos, false);
                if (!rightClickCancelled("useblock", pos)) out.println("[host] useblock " + state + ": " + state.m_60664_(player.m_9236_(), player, InteractionHand.MAIN_HAND, hit));
            } else if (w[0].equals("useon") && w.length == 4) {
                BlockPos pos = pos(w, 1);
                var hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5), Direction.UP, pos, false);
                if (!rightClickCancelled("useon", pos)) out.println("[host] useon " + player.m_9236_().m_8055_(pos) + ": "
                        + player.m_21205_().m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)));
            } else if (w[0].equals("place") && w.length == 5) {
                place(w[1], pos(w, 2));
            } else if ((w[0].equals("attack") || w[0].equals("kill")) && w.length <= 2) {
                hit(w[0].equals("kill"), w.length > 1 ? w[1] : null);
            } else if (w[0].equals("hurt") && w.length == 2) {
                boolean hurt = player.m_6469_(player.m_269291_().m_269264_(), Float.parseFloat(w[1]));
                out.println("[host] hurt: " + hurt + ", health " + player.m_21223_() + "/" + player.m_21233_());
            } else if (w[0].equals("key") && w.length == 2 && w[1].matches("[A-Za-z]")) {
                // A letter key pressed (GLFW codes of A-Z are their capitals); the client reads it at its next tick.
                KeyMapping.m_90835_(InputConstants.Type.KEYSYM.m_84895_(Character.toUpperCase(w[1].charAt(0))));
                out.println("[host] key " + w[1].toUpperCase());
            } else if (w[0].equals("key") && w.length == 2 && SCREEN_KEYS.containsKey(w[1])) {
                Screen screen = Minecraft.m_91087_().f_91080_;
                boolean[] used = {false};
                if (screen != null) SimpleChannel.clientFrame(() -> used[0] = screen.m_7933_(SCREEN_KEYS.get(w[1]), 0, 0));
                out.println("[host] key " + w[1] + (screen == null ? ": no screen open" : ": " + used[0]));
            } else if (w[0].equals("press") && w.length == 2) {
                press(Integer.parseInt(w[1]));
            } else if (w[0].equals("find") && (w.length == 2 || w.length == 3)) {
                find(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 32);
            } else if (w[0].equals("entities") && w.length <= 2) {
                entities(w.length > 1 ? Integer.parseInt(w[1]) : 32);
            } else if (w[0].equals("break") && w.length == 4) {
                // Forge's break event first; a cancelled break leaves the block. Then the block's own
                // playerWillDestroy (a part may take down what it belongs to), then its removal.
                BlockPos pos = pos(w, 1);
                var level = player.m_9236_();
                BlockState state = level.m_8055_(pos);
                boolean cancelled = MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
                if (!cancelled) {
                    state.m_60734_().m_5707_(level, pos, state, player);
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                }
                out.println("[host] break " + state + ": " + (cancelled ? "cancelled" : "broken"));
            } else if (w[0].equals("gamemode") && w.length == 2) {
                GameType type = GameType.m_46402_(w[1], null);
                out.println("[host] gamemode " + (type != null && player.m_143403_(type) ? type.m_46405_() : "unchanged"));
            } else if (w[0].equals("shoot") && w.length <= 2) {
                shoot(w.length > 1 ? w[1] : null);
            } else if (w[0].equals("interact") && w.length == 2) {
                interact(w[1]);
            } else if (w[0].equals("key") && w.length == 3 && w[1].equals("attack")) {
                Minecraft.m_91087_().f_91066_.f_92095_.m_7249_(w[2].equals("on"));
                out.println("[host] key attack " + w[2]);
            } else if (w[0].equals("sneak") && w.length == 2) {
                sneak(w[1].equals("on"));
            } else if (w[0].equals("tp") && w.length == 4) {
                player.m_8999_(player.m_284548_(), Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        player.m_146908_(), player.m_146909_());
                syncClient();
                out.println("[host] tp " + player.m_20182_());
            } else if (w[0].equals("click") && (w.length == 2 || w.length == 3)) {
                click(w);
            } else if (w[0].equals("suggest")) {
                String text = line.substring(line.indexOf("suggest") + 7).trim().replaceFirst("^/", "");
                var dispatcher = server.m_129892_().m_82094_();
                out.println("[host] suggestions: " + dispatcher.getCompletionSuggestions(dispatcher.parse(text, source())).join().getList());
            } else if (w[0].equals("slot") && w.length == 2) {
                shiftClick(Integer.parseInt(w[1]));
            } else if (w[0].equals("put") && w.length == 2) {
                put(Integer.parseInt(w[1]));
            } else if (w[0].equals("type") && w.length > 1) {
                type(line.substring(line.indexOf("type") + 4).trim());
            } else if (w[0].equals("screen")) {
                printScreen();
            } else if (w[0].equals("hud")) {
                printHud();
            } else {
                out.println("[host] unknown input; try /command, tick N, hold ITEM [COUNT], drop, use, useblock X Y Z, useon X Y Z, "
                        + "place BLOCK X Y Z, attack|kill [RADIUS|UUID], hurt N, shoot [UUID], key LETTER|space|escape|enter, press N, find BLOCK [RADIUS], entities [RADIUS], break X Y Z, sneak on|off, tp X Y Z, click N|X Y, screen, hud, slot N, put N, type TEXT, gamemode MODE, interact UUID, key attack on|off, suggest TEXT");
            }
        } catch (RuntimeException e) {
            out.println("[host] error: " + e);
            if (Boolean.getBoolean("host.trace")) e.printStackTrace(out);
        }
        SimpleChannel.deliverReplies();
        printChat();
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** A block placed by the player: its placement state, set, told who placed it, then the place event (cancel undoes it). */
    private void place(String id, BlockPos pos) {
        Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
        if (!BuiltInRegistries.f_256975_.m_7804_(new ResourceLocation(id))) {
            out.println("[host] unknown block " + id);
            return;
        }
        var level = player.m_9236_();
        ItemStack stack = new ItemStack(block.m_5456_());
        BlockState old = level.m_8055_(pos);
        BlockState state = block.m_5573_(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
        if (state == null || !level.m_7731_(pos, state, 3)) {
            out.println("[host] place " + id + ": not placed");
            return;
        }
        block.m_6402_(level, pos, state, player, stack);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player))) {
            level.m_7731_(pos, old, 3);
            out.println("[host] place " + id + ": cancelled");
        } else {
            out.println("[host] place " + level.m_8055_(pos) + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
        }
    }

    /** The player hits (attack event, its skip rule, then the attack damage) or kills the named entity or the nearest living one. */
    private void hit(boolean kill, String arg) {
        Entity target = target(arg);
        if (target == null) {
            out.println("[host] no " + (arg == null ? "living entity around" : "entity " + arg));
            return;
        }
        String name = target.m_7755_().getString() + " " + target.m_20148_();
        if (!kill && MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) {
            out.println("[host] attack " + name + ": cancelled");
            return;
        }
        // An entity that skips the player's attack (a siege engine) takes no hit from it.
        if (!kill && target.m_7313_(player)) {
            out.println("[host] attack " + name + ": skipped");
            return;
        }
        var attack = player.m_21051_(Attributes.f_22281_);
        float amount = kill ? 1_000_000f : attack == null ? 1f : (float) attack.m_22135_();
        boolean hurt = target.m_6469_(player.m_269291_().m_269075_(player), amount);
        out.println("[host] " + (kill ? "kill " : "attack ") + name + ": " + hurt + (!target.m_6084_() ? ", dead at " + target.m_20183_().m_123344_()
                : target instanceof LivingEntity l ? ", health " + l.m_21223_() + "/" + l.m_21233_() : ""));
    }

    /** By UUID in any level (any entity), else the nearest living one in the player's level (within the radius when one is given). */
    private Entity target(String arg) {
        if (arg != null && arg.contains("-")) {
            UUID id = UUID.fromString(arg);
            for (ServerLevel l : server.m_129785_()) {
                Entity e = l.m_8791_(id);
                if (e != null && e.m_6084_()) return e;
            }
            return null;
        }
        double best = arg == null ? Double.MAX_VALUE : Math.pow(Double.parseDouble(arg), 2);
        LivingEntity found = null;
        for (Entity e : player.m_284548_().m_8583_()) {
            if (e == player || !(e instanceof LivingEntity l) || !l.m_6084_() || e.m_20280_(player) > best) continue;
            best = e.m_20280_(player);
            found = l;
        }
        return found;
    }

    /**
     * The held bow or crossbow, fully drawn, looses an arrow made by its ammunition (the loose event,
     * the arrow joins the level) that hits the named or nearest living entity for 3 x its damage.
     */
    private void shoot(String arg) {
        ItemStack bow = player.m_21205_();
        ItemStack ammo = player.m_6298_(bow);
        Entity target = target(arg);
        if (!(bow.m_41720_() instanceof ProjectileWeaponItem) || ammo.m_41619_() || target == null) {
            out.println("[host] shoot: needs a bow in hand, arrows and a target");
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new ArrowLooseEvent(player, bow, player.m_9236_(), 72000, true))) {
            out.println("[host] shoot: cancelled");
            return;
        }
        ArrowItem kind = ammo.m_41720_() instanceof ArrowItem a ? a : (ArrowItem) Items.f_42412_;
        AbstractArrow arrow = kind.m_6394_(player.m_9236_(), ammo, player);
        player.m_9236_().m_7967_(arrow);
        if (!player.m_150110_().f_35937_) ammo.m_41774_(1);
        boolean hurt = target.m_6469_(player.m_269291_().m_269036_(arrow, player), (float) Math.ceil(3 * arrow.m_36789_()));
        arrow.m_146870_();
        out.println("[host] shoot " + target.m_7755_().getString() + ": " + hurt
                + (target instanceof LivingEntity l ? ", health " + l.m_21223_() + "/" + l.m_21233_() : ""));
    }

    /** A right click on a block first posts Forge's event; a cancelled one ends there with its result. */
    private boolean rightClickCancelled(String word, BlockPos pos) {
        var event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos);
        if (!MinecraftForge.EVENT_BUS.post(event)) return false;
        out.println("[host] " + word + " " + player.m_9236_().m_8055_(pos) + ": cancelled, " + event.getCancellationResult());
        return true;
    }

    /** The player right-clicks an entity (main hand): the interact event, then the entity's own use unless cancelled. */
    private void interact(String arg) {
        Entity target = target(arg);
        if (target == null) {
            out.println("[host] no entity " + arg);
            return;
        }
        var event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target);
        InteractionResult result = MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult()
                : target.m_6096_(player, InteractionHand.MAIN_HAND);
        out.println("[host] interact " + target.m_7755_().getString() + ": " + result);
    }

    /** Holding the sneak key: the client key is down and the player crouches on the server. */
    private void sneak(boolean on) {
        Minecraft.m_91087_().f_91066_.f_92090_.m_7249_(on);
        ((HostPlayer) player).sneaking = on;
        out.println("[host] sneak " + (on ? "on" : "off"));
    }

    /** The console's player: crouches while the console holds the sneak key. */
    private static final class HostPlayer extends ServerPlayer {
        boolean sneaking;

        HostPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
            super(server, level, profile);
        }

        @Override
        public boolean m_6144_() {
            return sneaking;
        }
    }

    /** Clicks the Nth button of the open screen at its centre, or the screen at X Y. */
    private void click(String[] w) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) {
            out.println("[host] no screen open");
            return;
        }
        draw(screen); // a frame passes before the click, as in the game
        double x, y;
        if (w.length == 3) {
            x = Double.parseDouble(w[1]);
            y = Double.parseDouble(w[2]);
        } else {
            List<AbstractButton> buttons = buttons(screen);
            int n = Integer.parseInt(w[1]);
            if (n < 0 || n >= buttons.size()) {
                out.println("[host] no button " + n + " (" + buttons.size() + " on the screen)");
                return;
            }
            AbstractWidget b = buttons.get(n);
            x = b.m_252754_() + b.m_5711_() / 2.0;
            y = b.m_252907_() + b.m_93694_() / 2.0;
        }
        boolean[] used = {false};
        double cx = x, cy = y;
        SimpleChannel.clientFrame(() -> {
            used[0] = screen.m_6375_(cx, cy, 0);
            screen.m_6348_(cx, cy, 0);
        });
        out.println("[host] click " + (int) x + " " + (int) y + ": " + used[0]);
    }

    /** Types the characters into the open screen (its focused text box takes them). */
    private void type(String text) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) {
            out.println("[host] no screen open");
            return;
        }
        boolean used = true;
        for (char c : text.toCharArray()) used &= screen.m_5534_(c, 0);
        out.println("[host] type " + text + ": " + used);
    }

    /** An item with its data tag (hold ITEM{snbt} [COUNT]), as a give command with data hands it. */
    private void holdWithData(String id, String snbt, int count) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        ItemStack stack = new ItemStack(item, count);
        try {
            stack.m_41751_(TagParser.m_129359_(snbt));
        } catch (CommandSyntaxException e) {
            out.println("[host] bad item data " + snbt + ": " + e.getMessage());
            return;
        }
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
    }

    /** Shift-click on slot N of the open menu: the server's menu moves its stack, as on the click packet. */
    private void shiftClick(int n) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu == player.f_36095_ || n < 0 || n >= menu.f_38839_.size()) {
            out.println("[host] no slot " + n + " in the open menu");
            return;
        }
        out.println("[host] slot " + n + ": moved " + menu.m_7648_(player, n));
    }

    /** The held stack put into slot N of the open menu (as much as the slot takes), as a click with it on the slot. */
    private void put(int n) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu == player.f_36095_ || n < 0 || n >= menu.f_38839_.size()) {
            out.println("[host] no slot " + n + " in the open menu");
            return;
        }
        Slot slot = menu.f_38839_.get(n);
        ItemStack held = player.m_21205_();
        if (held.m_41619_() || slot.m_6657_() || !slot.m_5857_(held)) {
            out.println("[host] put " + n + ": refused");
            return;
        }
        slot.m_5852_(held.m_41620_(slot.m_5866_(held)));
        out.println("[host] put " + n + ": " + slot.m_7993_());
    }

    /** The keys a screen takes by name (GLFW codes). */
    private static final Map<String, Integer> SCREEN_KEYS = Map.of("space", 32, "escape", 256, "enter", 257);

    /** The Nth button taken from the keyboard: focused (as with Tab), then Enter. */
    private void press(int n) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        List<AbstractButton> buttons = screen == null ? List.of() : buttons(screen);
        if (n < 0 || n >= buttons.size()) {
            out.println("[host] no button " + n + " (" + buttons.size() + " on the screen)");
            return;
        }
        draw(screen);
        boolean[] used = {false};
        SimpleChannel.clientFrame(() -> {
            screen.m_7522_(buttons.get(n));
            used[0] = screen.m_7933_(257, 0, 0);
        });
        out.println("[host] press " + buttons.get(n).m_6035_().getString().replaceAll("§.", "") + ": " + used[0]);
    }

    /** What the player sees around: the nearest blocks of that id within the radius (up to five). */
    private void find(String id, int r) {
        Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
        BlockPos at = player.m_20183_();
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-r, -r, -r), at.m_7918_(r, r, r))) {
            if (player.m_9236_().m_8055_(p).m_60713_(block)) found.add(p.m_7949_());
        }
        found.sort(java.util.Comparator.comparingDouble(p -> p.m_123331_(at)));
        out.println("[host] find " + id + ": " + found.stream().limit(5)
                .map(p -> p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_()).toList() + " of " + found.size());
    }

    /** The entities around the player within the radius, nearest first: type, id, position, name and health where they have them. */
    private void entities(int r) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : player.m_284548_().m_8583_()) {
            if (e != player && e.m_6084_() && e.m_20280_(player) <= (double) r * r) found.add(e);
        }
        found.sort(java.util.Comparator.comparingDouble(e -> e.m_20280_(player)));
        out.println("[host] entities within " + r + ": " + found.size());
        for (Entity e : found) {
            out.println(String.format(java.util.Locale.ROOT, "[host]   %s %s at %.1f %.1f %.1f%s%s", BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()),
                    e.m_20148_(), e.m_20185_(), e.m_20186_(), e.m_20189_(),
                    e.m_8077_() ? " \"" + e.m_7770_().getString().replaceAll("§.", "") + "\"" : "",
                    e instanceof LivingEntity l ? ", health " + l.m_21223_() + "/" + l.m_21233_() : ""));
        }
    }

    /** One frame of the screen; returns the text it drew. */
    private static List<String> draw(Screen screen) {
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        screen.m_88315_(g, -1, -1, 0f);
        return g.drawnText();
    }

    private static List<AbstractButton> buttons(Screen screen) {
        List<AbstractButton> out = new ArrayList<>();
        for (var child : screen.m_6702_()) if (child instanceof AbstractButton b) out.add(b);
        return out;
    }

    /** The open screen: its class and title, its buttons, then the text it draws. */
    private void printScreen() {
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        if (screen == null) {
            out.println("[host] screen: none");
            return;
        }
        out.println("[host] screen: " + screen.getClass().getName() + " \"" + screen.m_96636_().getString() + "\"");
        // Drawn first: a frame may (de)activate buttons.
        List<String> drawn = draw(screen);
        List<AbstractButton> buttons = buttons(screen);
        for (int i = 0; i < buttons.size(); i++) {
            out.println("[host]   button " + i + ": " + buttons.get(i).m_6035_().getString().replaceAll("§.", "")
                    + (buttons.get(i).f_93623_ ? "" : " (inactive)"));
        }
        int box = 0;
        for (var child : screen.m_6702_()) {
            if (child instanceof EditBox e) out.println("[host]   box " + box++ + " at " + (e.m_252754_() + 2) + " "
                    + (e.m_252907_() + 2) + ": \"" + e.m_94155_() + "\"" + (e.m_93696_() ? " (focused)" : ""));
        }
        for (String text : drawn) out.println("[host]   | " + text.replaceAll("§.", ""));
        if (!(screen instanceof AbstractContainerScreen<?>) || player.f_36096_ == player.f_36095_) return;
        // The menu's slots as the server holds them (the client copy is not synced here).
        var slots = player.f_36096_.f_38839_;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).m_7993_();
            if (!stack.m_41619_()) out.println("[host]   slot " + i + ": " + stack + (stack.m_41782_() ? stack.m_41783_().toString() : ""));
        }
    }

    /** One frame of the HUD overlays; prints the text they drew, then the player's effects. */
    private void printHud() {
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        for (NamedGuiOverlay o : overlays) o.overlay().render(mc.f_91065_, g, 0f, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        out.println("[host] hud:");
        for (String text : g.drawnText()) out.println("[host]   | " + text.replaceAll("§.", ""));
        // The effect icons, by name, amplifier and ticks left.
        for (var e : player.m_21220_()) {
            out.println("[host]   effect " + e.m_19544_().m_19482_().getString() + " " + e.m_19564_() + " " + e.m_19557_());
        }
    }

    private void printChat() {
        var received = player.received();
        // The chat and action bar the player receives, with the targets of their links.
        for (; chatSeen < received.size(); chatSeen++) {
            var r = received.get(chatSeen);
            out.println((r.actionBar() ? "[action bar] " : "[chat] ") + r.text().getString().replaceAll("§.", "") + links(r.text()));
        }
        // Lines the client shows by itself, with the targets of their links.
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        if (lp != clientChatOf) {
            clientChatOf = lp;
            clientChatSeen = 0;
        }
        for (; lp != null && clientChatSeen < lp.chat().size(); clientChatSeen++) {
            Component c = lp.chat().get(clientChatSeen);
            out.println("[client chat] " + c.getString().replaceAll("§.", "") + links(c));
        }
    }

    private static String links(Component c) {
        var click = c.m_7383_().m_131182_();
        StringBuilder sb = new StringBuilder(click == null ? ""
                : " [" + click.m_130622_().name().toLowerCase() + " " + click.m_130623_() + "]");
        for (Component s : c.m_6111_()) sb.append(links(s));
        return sb.toString();
    }

    /** The player's data file in the world folder (playerdata/UUID.dat), read back when the player joins. */
    private static File playerFile(MinecraftServer server, ServerPlayer player) {
        return server.m_129843_(LevelResource.f_78182_).resolve("playerdata").resolve(player.m_20148_() + ".dat").toFile();
    }

    /** Stops the server: stopping event, the player leaves (his data is written), every level's saved data is written, stopped event. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        try {
            File saved = playerFile(server, player);
            saved.getParentFile().mkdirs();
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), saved);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        for (ServerLevel level : server.m_129785_()) level.m_8895_().m_78151_();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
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

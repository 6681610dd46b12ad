/*
 * Checks that each class under com/torlavel on the test class path is wired in. Classes that
 * declare @SubscribeEvent methods must be registered on the Forge bus or the mod bus, and packet
 * classes in the network package must be registered on NetworkHandler.CHANNEL. A fixed list of
 * command paths must also resolve in the server's command tree. modClasses lists the compiled
 * classes without initializing them, and isPacket recognizes a packet by its decode method. The
 * host is started before anything is checked, so registrations are in place.
 */
package com.torlavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.brigadier.tree.CommandNode;
import com.torlavel.network.NetworkHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;

/** Every part is joined to the start: its handlers on a bus, its packets on the channel, its commands. */
class JoinsTest {

    private static List<Class<?>> modClasses() throws Exception {
        // The two getParent calls climb from META-INF/mods.toml to the folder that holds META-INF,
        // which is taken as the class path root; the resource must be a plain file, since
        // Paths.get needs a file-system URI.
        Path root = Paths.get(JoinsTest.class.getClassLoader().getResource("META-INF/mods.toml").toURI()).getParent().getParent();
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve("com/torlavel"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Turns the relative path into a class name, and the backslash replace keeps this
                // working on Windows; for example com/torlavel/network/NetworkHandler.class
                // becomes com.torlavel.network.NetworkHandler.
                String n = root.relativize(f).toString().replace('\\', '/');
                // Skips files that are not class files, and anonymous classes such as Foo$1.class
                // whose $ is followed by a digit; named nested classes like Foo$Bar are kept.
                if (n.endsWith(".class") && !n.matches(".*\\$\\d+.*")) {
                    // Drops the six characters of .class and loads with initialize set to false,
                    // so listing the classes runs none of their static initializers.
                    out.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, JoinsTest.class.getClassLoader()));
                }
            }
        }
        return out;
    }

    @Test
    void everyHandlerPacketAndCommandRootIsJoined() throws Exception {
        TestHost.host();
        EventBus forge = (EventBus) MinecraftForge.EVENT_BUS;
        EventBus mod = (EventBus) FMLJavaModLoadingContext.get().getModEventBus();
        List<String> unjoined = new ArrayList<>();
        for (Class<?> c : modClasses()) {
            // Only methods declared by the class itself count, not inherited ones.
            boolean handles = Stream.of(c.getDeclaredMethods()).anyMatch(m -> m.isAnnotationPresent(SubscribeEvent.class));
            // The Curios side of the fusion is joined only when Curios is loaded.
            boolean optional = c == com.torlavel.fusion.FusionCurios.class && !com.torlavel.fusion.FusionRules.curios();
            // A handler class passes if either bus knows it; failures are collected so one run
            // reports them all.
            if (handles && !optional && !forge.isRegistered(c) && !mod.isRegistered(c)) unjoined.add("handler " + c.getName());
            if (c.getPackageName().equals("com.torlavel.network") && isPacket(c) && !NetworkHandler.CHANNEL.isRegistered(c)) {
                unjoined.add("packet " + c.getName());
            }
        }
        // Comparing with an empty list makes the failure message print every unjoined name at
        // once.
        assertEquals(List.of(), unjoined);

        // The command check walks down from the root node of the server's command tree.
        CommandNode<CommandSourceStack> root = TestHost.host().server.m_129892_().m_82094_().getRoot();
        for (String path : List.of("ws arena", "ws perf", "ws ready", "ws vocation", "ws conquest room", "ws endless top",
                "rift", "torlavel conquestresume", "torlavel conquestabandon", "torlavel riftresume",
                "torlavel riftabandon", "torlavel riftaltar", "torlavel riftengine")) {
            CommandNode<CommandSourceStack> node = root;
            // Follows one child per word and keeps null once a word is missing, so a path fails if
            // any of its words is absent at that depth.
            for (String word : path.split(" ")) node = node == null ? null : node.getChild(word);
            assertNotNull(node, "/" + path);
        }
    }

    /**
     * A class counts as a packet when it declares a static decode taking exactly one
     * FriendlyByteBuf; the return type is not checked.
     */
    private static boolean isPacket(Class<?> c) {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals("decode") && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == FriendlyByteBuf.class) return true;
        }
        return false;
    }
}

// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A channel of numbered message types. In process: a message is encoded to a buffer, decoded from it
 * by the message's decoder, and handed to its handler on the other side.
 */
public class SimpleChannel {
    private record Message<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {}

    /** The player whose client runs in this process; server packets for others go nowhere. */
    private static ServerPlayer localPlayer;
    /** Packets the server sends while it handles one from the client: the client reads them after its frame. */
    private static final List<Runnable> replies = new ArrayList<>();
    private static boolean fromClient;
    /** Messages to the server held while a client input runs (null outside one). */
    private static List<Runnable> held;

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new LinkedHashMap<>();
    private final Map<Integer, Message<?>> byId = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
    }

    public static void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
    }

    public static ServerPlayer localPlayer() {
        return localPlayer;
    }

    public boolean isRegistered(Class<?> type) {
        return byType.containsKey(type);
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(id, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (byId.containsKey(id)) throw new IllegalArgumentException("Message id " + id + " already used on " + name);
        Message<M> m = new Message<>(id, encoder, decoder, handler, direction);
        byType.put(type, m);
        byId.put(id, m);
    }

    public <M> void sendToServer(M message) {
        if (held != null) {
            held.add(() -> sendToServer(message));
            return;
        }
        boolean outer = !fromClient;
        fromClient = true;
        try {
            deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer);
        } finally {
            if (outer) fromClient = false;
        }
    }

    /**
     * Runs a player's input on the client; what it sends to the server arrives once it has returned,
     * as the server takes its packets after the client's frame.
     */
    public static void clientFrame(Runnable input) {
        if (held != null) {
            input.run();
            return;
        }
        held = new ArrayList<>();
        try {
            input.run();
        } finally {
            List<Runnable> sent = held;
            held = null;
            sent.forEach(Runnable::run);
        }
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (localPlayer != null && target.includes(localPlayer)) {
            if (fromClient) replies.add(() -> deliver(message, NetworkDirection.PLAY_TO_CLIENT, null));
            else deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    /** The client reads the replies held back during its last frame. */
    public static void deliverReplies() {
        while (!replies.isEmpty()) replies.remove(0).run();
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (m.direction().isPresent() && m.direction().get() != direction) {
            throw new IllegalStateException(message.getClass().getSimpleName() + " sent the wrong way: " + direction);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(m.id());
        m.encoder().accept(message, buf);
        Message<M> received = (Message<M>) byId.get(buf.m_130242_());
        M decoded = received.decoder().apply(buf);
        if (buf.isReadable()) {
            throw new IllegalStateException(message.getClass().getSimpleName() + " left " + buf.readableBytes() + " bytes unread");
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        received.handler().accept(decoded, () -> context);
    }
}

// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.network;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/** Which players a server-to-client packet goes to. */
public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            s -> { ServerPlayer target = s.get(); return p -> p == target; });
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(s -> p -> true);

    private final Function<Supplier<T>, Predicate<ServerPlayer>> selector;

    private PacketDistributor(Function<Supplier<T>, Predicate<ServerPlayer>> selector) {
        this.selector = selector;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(selector.apply(input));
    }

    public PacketTarget noArg() {
        return new PacketTarget(selector.apply(() -> null));
    }

    /**
     * PacketTarget here only tests whether a player is included; Forge's PacketTarget instead
     * carries a consumer that sends the packet, and it has no includes method.
     */
    public static final class PacketTarget {
        private final Predicate<ServerPlayer> players;

        PacketTarget(Predicate<ServerPlayer> players) {
            this.players = players;
        }

        public boolean includes(ServerPlayer player) {
            return players.test(player);
        }
    }
}

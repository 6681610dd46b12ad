// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.network;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkHooks {
    /**
     * The client side of an opened menu, as the client stand-in sets it: builds the client menu from
     * the menu type, id and extra data, and opens its screen.
     */
    public interface ClientMenuOpener {
        void open(AbstractContainerMenu serverMenu, int id, Component title, FriendlyByteBuf extraData);
    }

    private static final Map<ServerPlayer, Integer> CONTAINER_COUNTERS = new WeakHashMap<>();
    private static volatile ClientMenuOpener clientMenuOpener;

    private NetworkHooks() {
    }

    public static void setClientMenuOpener(ClientMenuOpener opener) {
        clientMenuOpener = opener;
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        openScreen(player, provider, buf -> { });
    }

    /**
     * Opens a menu for the player: the open one is closed, the server menu is built with the next
     * container id, and the client gets the id, the title and the extra data the writer puts in.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        int id;
        synchronized (CONTAINER_COUNTERS) {
            id = CONTAINER_COUNTERS.getOrDefault(player, 0) % 100 + 1;
            CONTAINER_COUNTERS.put(player, id);
        }
        AbstractContainerMenu menu = provider.m_7208_(id, player.m_150109_(), player);
        if (menu == null) return;
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extra);
        if (extra.readableBytes() > 32600) {
            throw new IllegalArgumentException("Invalid PacketBuffer for openGui, found " + extra.readableBytes() + " bytes");
        }
        player.f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
        ClientMenuOpener opener = clientMenuOpener;
        if (opener != null && SimpleChannel.localPlayer() == player) {
            opener.open(menu, id, provider.m_5446_(), new FriendlyByteBuf(extra));
            menu.m_38946_();
        }
    }

    /** What spawns the entity on the clients: here the entity itself stands for the packet. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity);
    }

    public record SpawnEntity(Entity entity) implements Packet<ClientGamePacketListener> {
    }
}

package com.torlavel.network;

import com.torlavel.client.EventFeedOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Serveur → client : une entrée du fil d'événements (bord gauche de l'écran, cf.
 * {@link EventFeedOverlay}) — texte, icône (id d'item, "" = aucune), couleur ARGB du liseré et
 * importance (affichée plus longtemps, encadrée).
 */
public class EventFeedPacket {

    /** Couleur des entrées simples de {@link #say}. */
    public static final int DEFAULT_COLOR = 0xFFFFE27A;

    public final Component text;
    public final String icon;
    public final int color;
    public final boolean important;

    public EventFeedPacket(Component text, String icon, int color, boolean important) {
        this.text = text == null ? Component.m_237113_("") : text;
        this.icon = icon == null ? "" : icon;
        this.color = color;
        this.important = important;
    }

    /** The text travels as its plain string: the feed's texts are literal, colour codes included. */
    public void encode(FriendlyByteBuf b) {
        b.m_130070_(text.getString());
        b.m_130070_(icon);
        b.writeInt(color);
        b.writeBoolean(important);
    }

    public static EventFeedPacket decode(FriendlyByteBuf b) {
        return new EventFeedPacket(Component.m_237113_(b.m_130277_()), b.m_130277_(), b.readInt(), b.readBoolean());
    }

    public static void handle(EventFeedPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EventFeedOverlay.push(pkt)));
        ctx.get().setPacketHandled(true);
    }

    // ── Envois ────────────────────────────────────────────────────────

    /** Entrée simple (sans icône, couleur par défaut) pour un joueur. */
    public static void say(ServerPlayer p, Component text) {
        toPlayer(p, text, "", DEFAULT_COLOR, false);
    }

    public static void toPlayer(ServerPlayer p, Component text, String icon, int color, boolean important) {
        if (p == null) return;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new EventFeedPacket(text, icon, color, important));
    }

    /** À tous les joueurs connectés du serveur. */
    public static void toAll(MinecraftServer server, Component text, String icon, int color, boolean important) {
        if (server == null) return;
        EventFeedPacket pkt = new EventFeedPacket(text, icon, color, important);
        for (ServerPlayer p : server.m_6846_().m_11314_())
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
    }
}

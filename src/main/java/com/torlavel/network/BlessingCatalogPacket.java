/*
 * Server-to-client transfer of the Blessing catalog and its settings as two JSON strings. The
 * client loads both into BlessingCatalog on its main thread.
 */
package com.torlavel.network;

import com.torlavel.horde.benediction.BlessingCatalog;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: complete catalog of Blessings plus its settings, as JSON. */
public class BlessingCatalogPacket {
    private final String json;
    private final String settings;

    public BlessingCatalogPacket(String json, String settings) {
        this.json = json;
        this.settings = settings;
    }

    public void encode(FriendlyByteBuf buf) {
        // Each limit must equal the one decode passes for the same string. The catalog may be four
        // times the size of the settings.
        buf.m_130072_(json, 1_048_576);
        buf.m_130072_(settings, 262_144);
    }

    public static BlessingCatalogPacket decode(FriendlyByteBuf buf) {
        return new BlessingCatalogPacket(buf.m_130136_(1_048_576), buf.m_130136_(262_144));
    }

    public static void handle(BlessingCatalogPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> BlessingCatalog.loadFromJson(pkt.json, pkt.settings));
        ctx.get().setPacketHandled(true);
    }
}

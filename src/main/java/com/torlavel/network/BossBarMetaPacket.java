package com.torlavel.network;

import com.torlavel.client.BossBarDedup;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Announces a TorlaVel boss for the client-side bossbar dedup: associates the boss bar id
 * with the entity's name, an affix and a mode (0 others, 1 ours, 2 theirs).
 * See {@link com.torlavel.client.BossBarDedup}.
 */
public class BossBarMetaPacket {

    public final UUID bar;
    public final String match;
    public final String affix;
    /** 0 others, 1 ours, 2 theirs. */
    public final int mode;

    public BossBarMetaPacket(UUID bar, String match, String affix, int mode) {
        this.bar = bar;
        // A null match or affix becomes "", so encode never writes null.
        this.match = match == null ? "" : match;
        this.affix = affix == null ? "" : affix;
        this.mode = mode;
    }

    public void encode(FriendlyByteBuf b) {
        // mode is written as a single byte, so only values 0 to 127 come back unchanged from
        // readByte.
        b.m_130077_(bar); b.m_130070_(match); b.m_130070_(affix); b.writeByte(mode);
    }

    public static BossBarMetaPacket decode(FriendlyByteBuf b) {
        return new BossBarMetaPacket(b.m_130259_(), b.m_130277_(), b.m_130277_(), b.readByte());
    }

    public static void handle(BossBarMetaPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BossBarDedup.put(p)));
        ctx.get().setPacketHandled(true);
    }

    // Server side: the announced bars, kept so they can be sent again to a player.

    private static final Map<UUID, BossBarMetaPacket> SENT = new ConcurrentHashMap<>();

    /**
     * Matching ignores case: "Ours" gives 1 and "THEIRS" gives 2. Null or any other text gives 0.
     */
    public static int mode(String s) {
        if (s == null) return 0;
        switch (s.toLowerCase(Locale.ROOT)) {
            case "ours":   return 1;
            case "theirs": return 2;
            default:       return 0;
        }
    }

    /**
     * Associates the BossBar with the entity's name, broadcasts it, and retains
     * it (re-sending to players via {@link #sendAll}).
     */
    public static void announce(MinecraftServer server, UUID bar, Entity e, String affix, int mode) {
        // If the server, bar or entity is missing, nothing is stored or sent.
        if (server == null || bar == null || e == null) return;
        BossBarMetaPacket p = new BossBarMetaPacket(bar,
                e.m_5446_().getString(), affix == null ? "" : affix.trim(), mode);
        // The packet is stored before it is broadcast. Announcing the same bar UUID again replaces
        // the earlier entry.
        SENT.put(bar, p);
        NetworkHandler.CHANNEL.send(PacketDistributor.ALL.noArg(), p);
    }

    /** Forgets a boss bar: stops re-sending it. */
    public static void forget(UUID bar) {
        if (bar != null) SENT.remove(bar);
    }

    /** Re-sends all announced boss bars to a player. */
    public static void sendAll(ServerPlayer sp) {
        // Entries stay until forget removes them, so every bar still stored is re-sent.
        for (BossBarMetaPacket p : SENT.values()) {
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), p);
        }
    }
}

/*
 * Sends one-shot screen effects to clients: a flash colour, a shake strength, a flash lifetime and
 * an icon code. The fields travel in declaration order through encode and decode. heart and send
 * each target one player. shakeNear walks every player in a level and sends each one within range
 * a shake scaled down by distance. Received packets are queued onto the main thread and handed to
 * the client effects code only on the client side.
 */
package com.torlavel.network;

import com.torlavel.client.ScreenFxClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** One-shot screen FX for the local player: screen flash and camera shake. */
public class ScreenFxPacket {
    public final int flashColor;   // flash colour
    public final float shake;      // shake strength, 0 = no shake
    public final int ticks;        // flash lifetime
    public final int icon;         // 0 = none; 1 = heart (see heart())

    /**
     * Leaves icon at 0, so plain flash-and-shake packets carry no icon.
     */
    public ScreenFxPacket(int flashColor, float shake, int ticks) { this(flashColor, shake, ticks, 0); }

    public ScreenFxPacket(int flashColor, float shake, int ticks, int icon) {
        this.flashColor = flashColor; this.shake = shake; this.ticks = ticks; this.icon = icon;
    }

    public void encode(FriendlyByteBuf b) {
        b.writeInt(flashColor); b.writeFloat(shake); b.m_130130_(ticks); b.m_130130_(icon);
    }

    public static ScreenFxPacket decode(FriendlyByteBuf b) {
        return new ScreenFxPacket(b.readInt(), b.readFloat(), b.m_130242_(), b.m_130242_());
    }

    /** Sends the heart icon effect to this player. */
    public static void heart(ServerPlayer p) {
        // Flash, shake and lifetime are all 0 here, so only the icon code carries anything.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new ScreenFxPacket(0, 0f, 0, 1));
    }

    public static void handle(ScreenFxPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ScreenFxClient.onPacket(pkt)));
        ctx.get().setPacketHandled(true);
    }

    // ── Senders ───────────────────────────────────────────────────────────

    public static void send(ServerPlayer p, int flashColor, float shake, int ticks) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new ScreenFxPacket(flashColor, shake, ticks));
    }

    /** Shake every player within {@code radius} of {@code at}, fading with distance. */
    public static void shakeNear(ServerLevel l, BlockPos at, double radius, float shake, int ticks) {
        for (ServerPlayer p : l.m_6907_()) {
            // The offsets aim at the block centre; d is the square root of the returned value and
            // is compared against radius as a distance.
            double d = Math.sqrt(p.m_20275_(at.m_123341_() + .5, at.m_123342_() + .5, at.m_123343_() + .5));
            if (d > radius) continue;
            // Shake falls off linearly to 30% at the edge: with shake 2, radius 10 and d 5, s = 2
            // × (1 − 0.5 × 0.7) = 1.3.
            float s = (float) (shake * (1.0 - d / radius * 0.7));
            // Passes 0 as the flash colour alongside the scaled strength.
            send(p, 0, s, ticks);
        }
    }
}

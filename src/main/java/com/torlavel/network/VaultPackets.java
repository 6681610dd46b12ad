/*
 * Drives the vault lockpick exchange. The server sends Open with a door position and a lockpick
 * flag, and the client handler opens the lockpick screen for that door only on the client. The
 * client answers with Result, carrying the same door position and whether the attempt succeeded.
 * The server then hands the sender, the door and the outcome to the conquest vault code on the
 * main thread.
 */
package com.torlavel.network;

import com.torlavel.client.LockpickScreen;
import com.torlavel.horde.conquest.ConquestVault;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Vault lockpick packets. */
public final class VaultPackets {
    private VaultPackets() {}

    /** Server → client: open the lockpick screen for this door. */
    public static class Open {
        public final BlockPos door;
        public final boolean lockpick;

        public Open(BlockPos door, boolean lockpick) {
            this.door = door;
            this.lockpick = lockpick;
        }

        public void encode(FriendlyByteBuf b) {
            // Position goes first and the flag second; decode reads them in that order.
            b.m_130064_(door);
            b.writeBoolean(lockpick);
        }

        public static Open decode(FriendlyByteBuf b) {
            return new Open(b.m_130135_(), b.readBoolean());
        }

        public static void handle(Open pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LockpickScreen.open(pkt.door, pkt.lockpick)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client → server: the lockpick outcome. */
    public static class Result {
        public final BlockPos door;
        /**
         * True when the client reports a successful pick.
         */
        public final boolean ok;

        public Result(BlockPos door, boolean ok) {
            this.door = door;
            this.ok = ok;
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130064_(door);
            b.writeBoolean(ok);
        }

        public static Result decode(FriendlyByteBuf b) {
            return new Result(b.m_130135_(), b.readBoolean());
        }

        public static void handle(Result pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                // The door and ok flag are forwarded exactly as the client sent them; a packet
                // with no sender does nothing.
                if (p != null) ConquestVault.result(p, pkt.door, pkt.ok);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
